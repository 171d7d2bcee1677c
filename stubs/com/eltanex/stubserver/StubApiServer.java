/*
 * A stand-in for the app's API server, which can't be had. It answers the requests AccountService
 * sends (BASE_SERVER_API_URL = http://localhost:18765/api/), keeping accounts, sessions and task
 * states in memory, seeded from tasks.json beside this file, and serves the FAQ page and the
 * tasks' placeholder images. Start it from a test with ensureStarted(). It reads the seed and
 * writes its answers with org.json, which android-all brings.
 */
package com.eltanex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubApiServer implements HttpHandler {

	public static final int PORT = 18765;
	private static final String ORIGIN = "http://localhost:" + PORT;
	private static final String SEED = "/com/eltanex/stubserver/tasks.json";
	private static final String SESSION_COOKIE = "PHPSESSID";
	private static final int MINIMAL_WITHDRAWAL = 100;

	private static StubApiServer instance;

	private static class Account {
		String email, password, nickname, phone;
		long balance;
		final Map<Long, Integer> taskStatus = new LinkedHashMap<>();
	}

	/** An answer with an error: error_code/errno carry the code, error the text. */
	private static class ApiError extends Exception {
		final int code;

		ApiError(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private final HttpServer server;
	private volatile boolean maintenance;
	private int pageSize;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> sessions = new HashMap<>();
	private final Map<Long, JSONObject> tasks = new LinkedHashMap<>();
	private final Set<String> images = new HashSet<>();
	private final List<String> remindersSent = new ArrayList<>();
	private final Map<String, Integer> requestCounts = new HashMap<>();

	private StubApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubApiServer");
			t.setDaemon(true);
			return t;
		}));
		load();
		server.start();
	}

	public static synchronized StubApiServer ensureStarted() {
		if (instance == null) {
			try {
				instance = new StubApiServer();
			} catch (IOException e) {
				throw new IllegalStateException("cannot listen on port " + PORT, e);
			}
		}
		return instance;
	}

	/** Fresh state from the seed: its accounts and tasks, no sessions, no reminders, no maintenance. */
	public static void reset() {
		ensureStarted().load();
	}

	private synchronized void load() {
		try (InputStream in = StubApiServer.class.getResourceAsStream(SEED)) {
			JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
			maintenance = false;
			requestCounts.clear();
			accounts.clear();
			sessions.clear();
			tasks.clear();
			images.clear();
			remindersSent.clear();
			pageSize = seed.getInt("page_size");
			long now = System.currentTimeMillis() / 1000;
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			JSONArray seedTasks = seed.getJSONArray("tasks");
			for (int i = 0; i < seedTasks.length(); i++) {
				JSONObject task = seedTasks.getJSONObject(i);
				long timeEnd = now + ((Number) task.remove("ends_in")).longValue();
				task.put("time_end", timeEnd);
				task.put("time_end_str", format.format(new Date(timeEnd * 1000)));
				task.put("system_comment", task.optString("system_comment"));
				JSONArray attach = task.getJSONArray("attach");
				for (int j = 0; j < attach.length(); j++) {
					JSONObject image = attach.getJSONObject(j);
					String file = (String) image.remove("file");
					images.add(file);
					image.put("url", ORIGIN + "/img/" + file);
				}
				tasks.put(task.getLong("task_id"), task);
			}
			JSONArray seedAccounts = seed.getJSONArray("accounts");
			for (int i = 0; i < seedAccounts.length(); i++) {
				JSONObject a = seedAccounts.getJSONObject(i);
				addAccount(a.getString("email"), a.getString("password"), a.getString("nickname"), a.getString("phone"), a.getLong("balance"));
			}
		} catch (IOException | JSONException | RuntimeException e) {
			throw new IllegalStateException("bad seed " + SEED, e);
		}
	}

	public static void setMaintenance(boolean on) {
		ensureStarted().maintenance = on;
	}

	// Read accessors for tests.

	public static long getBalance(String email) {
		return account(email).balance;
	}

	public static String getNickname(String email) {
		return account(email).nickname;
	}

	public static int getTaskStatus(String email, long taskId) {
		return account(email).taskStatus.get(taskId);
	}

	public static List<String> getRemindersSent() {
		StubApiServer s = ensureStarted();
		synchronized (s) {
			return new ArrayList<>(s.remindersSent);
		}
	}

	/** Requests to /api/METHOD (e.g. "login") since the last reset. */
	public static int getRequestCount(String method) {
		StubApiServer s = ensureStarted();
		synchronized (s) {
			return s.requestCounts.getOrDefault(method, 0);
		}
	}

	public static int getPageSize() {
		return ensureStarted().pageSize;
	}

	private static Account account(String email) {
		StubApiServer s = ensureStarted();
		synchronized (s) {
			return s.accounts.get(email.toLowerCase());
		}
	}

	private Account addAccount(String email, String password, String nickname, String phone, long balance) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.nickname = nickname;
		a.phone = phone;
		a.balance = balance;
		for (Map.Entry<Long, JSONObject> task : tasks.entrySet()) {
			a.taskStatus.put(task.getKey(), task.getValue().optInt("status"));
		}
		accounts.put(email.toLowerCase(), a);
		return a;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (maintenance) {
				sendJson(ex, error(1000, "На сервере ведутся технические работы. Попробуйте зайти позже."), null);
			} else if (path.equals("/faq.html")) {
				send(ex, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>FAQ</title></head><body>"
						+ "<h1>Вопросы и ответы</h1><h3>Как получить деньги за задание?</h3>"
						+ "<p>Начните задание, выполните его условия и нажмите «Подтвердить». Вознаграждение поступит на баланс.</p>"
						+ "<h3>Как вывести деньги?</h3><p>В разделе «Вывод средств» укажите сумму от " + MINIMAL_WITHDRAWAL
						+ " и e-mail.</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/") && images.contains(path.substring(5))) {
				try (InputStream in = StubApiServer.class.getResourceAsStream("/com/eltanex/stubserver/" + path.substring(5))) {
					send(ex, "image/png", readAll(in));
				}
			} else if (path.startsWith("/api/")) {
				Map<String, String> params = params(ex);
				String[] newSession = new String[1];
				JSONObject answer;
				synchronized (this) {
					requestCounts.merge(path.substring(5), 1, Integer::sum);
					try {
						answer = api(path.substring(5), params, session(ex), newSession);
						answer.put("error_code", 0);
						answer.put("errno", 0);
					} catch (ApiError e) {
						answer = error(e.code, e.getMessage());
					}
				}
				sendJson(ex, answer, newSession[0]);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private JSONObject api(String method, Map<String, String> p, Account user, String[] newSession) throws ApiError, JSONException {
		switch (method) {
			case "login": {
				Account a = accounts.get(p.getOrDefault("login", "").toLowerCase());
				if (a == null || !a.password.equals(p.get("password"))) {
					throw new ApiError(3, "Неверный логин или пароль");
				}
				return startSession(a, newSession);
			}
			case "register": {
				String email = p.getOrDefault("email", "");
				String password = p.getOrDefault("password", "");
				String nickname = p.getOrDefault("nickname", "");
				if (email.isEmpty() || password.isEmpty() || nickname.isEmpty()) {
					throw new ApiError(2, "Заполните e-mail, пароль и имя");
				}
				if (accounts.containsKey(email.toLowerCase())) {
					throw new ApiError(4, "Пользователь с таким e-mail уже зарегистрирован");
				}
				return startSession(addAccount(email, password, nickname, "", 0), newSession);
			}
			case "remind": {
				Account a = accounts.get(p.getOrDefault("login", "").toLowerCase());
				if (a == null) {
					throw new ApiError(5, "Пользователь с таким логином не найден");
				}
				remindersSent.add(a.email);
				return map("email", a.email);
			}
		}
		if (user == null) {
			throw new ApiError(98, "Требуется авторизация");
		}
		switch (method) {
			case "profile":
				return profile(user);
			case "profile/nickname": {
				String nickname = p.getOrDefault("nickname", "").trim();
				if (nickname.isEmpty()) {
					throw new ApiError(6, "Имя не может быть пустым");
				}
				user.nickname = nickname;
				return profile(user);
			}
			case "withdraw": {
				long amount = number(p.get("amount"));
				if (amount < MINIMAL_WITHDRAWAL) {
					throw new ApiError(7, "Минимальная сумма вывода " + MINIMAL_WITHDRAWAL);
				}
				if (amount > user.balance) {
					throw new ApiError(8, "Недостаточно средств на балансе");
				}
				user.balance -= amount;
				return profile(user);
			}
			case "tasks":
				return taskList(user, p.getOrDefault("filter", ""), (int) number(p.get("page")));
			case "task/status": {
				long taskId = number(p.get("task_id"));
				Integer status = user.taskStatus.get(taskId);
				if (status == null) {
					throw new ApiError(10, "Задание не найдено");
				}
				String step = p.getOrDefault("status", "");
				if (step.equals("start") && status == 0) {
					user.taskStatus.put(taskId, 1);
				} else if (step.equals("complete") && status == 1) {
					user.taskStatus.put(taskId, 4);
					user.balance += tasks.get(taskId).optLong("price");
				} else if (step.equals("cancel") && status == 1) {
					user.taskStatus.put(taskId, 5);
				} else {
					throw new ApiError(11, "Это действие с заданием недоступно");
				}
				return map("task", task(user, taskId));
			}
			default:
				throw new ApiError(404, "Неизвестный запрос");
		}
	}

	private JSONObject startSession(Account a, String[] newSession) {
		newSession[0] = UUID.randomUUID().toString().replace("-", "");
		sessions.put(newSession[0], a);
		return profile(a);
	}

	private static JSONObject profile(Account a) {
		return map("profile", map("nickname", a.nickname, "phone", a.phone, "balance", a.balance));
	}

	/** new: status 0; executing: 1-3; done: 4-7. Pages count from 0. */
	private JSONObject taskList(Account user, String filter, int page) throws ApiError, JSONException {
		int from, to;
		switch (filter) {
			case "new": from = 0; to = 0; break;
			case "executing": from = 1; to = 3; break;
			case "done": from = 4; to = 7; break;
			default: throw new ApiError(9, "Неизвестный фильтр заданий");
		}
		List<Long> ids = new ArrayList<>();
		for (Map.Entry<Long, Integer> e : user.taskStatus.entrySet()) {
			if (e.getValue() >= from && e.getValue() <= to) {
				ids.add(e.getKey());
			}
		}
		JSONArray list = new JSONArray();
		for (int i = page * pageSize; i >= 0 && i < ids.size() && i < (page + 1) * pageSize; i++) {
			list.put(task(user, ids.get(i)));
		}
		return map("tasks", list, "more", (page + 1) * pageSize < ids.size() ? 1 : 0);
	}

	private JSONObject task(Account user, long taskId) throws JSONException {
		return new JSONObject(tasks.get(taskId).toString()).put("status", user.taskStatus.get(taskId));
	}

	private static long number(String value) throws ApiError {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new ApiError(2, "Неверное значение параметра");
		}
	}

	private static JSONObject error(int code, String text) {
		return map("error_code", code, "errno", code, "error", text);
	}

	private static JSONObject map(Object... namesValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < namesValues.length; i += 2) {
			map.put((String) namesValues[i], namesValues[i + 1]);
		}
		return new JSONObject(map);
	}

	private Account session(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String cookie : header.split(";")) {
				String[] nameValue = cookie.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE) && sessions.containsKey(nameValue[1])) {
					return sessions.get(nameValue[1]);
				}
			}
		}
		return null;
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (!part.isEmpty()) {
				String[] nameValue = part.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static void sendJson(HttpExchange ex, JSONObject answer, String newSession) throws IOException {
		if (newSession != null) {
			ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + newSession + "; Domain=localhost; Path=/");
		}
		send(ex, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
