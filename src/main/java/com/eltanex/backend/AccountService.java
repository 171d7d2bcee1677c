/*
 * Sends the app's account and task calls to the API server and keeps the signed-in user. Each
 * server call goes through request(), which turns alternating name and value arguments into form
 * pairs and hands them to one lazily created HttpUtil. Login and registration pass through
 * authorized(), which saves the credentials and, via storeUser(), parses and stores the profile
 * before marking the app signed in. As HttpUtil's listener it shows the no-internet toast, logs in
 * again with stored credentials, opens the maintenance screen or runs the home screen's logout.
 */
package com.eltanex.backend;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.data.user.User;
import com.eltanex.ui.UserHomeActivity;
import com.eltanex.ui.WorksOnServerStub;
import com.eltanex.utill.HttpUtil;
import com.eltanex.utill.Settings;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The app's calls to the API server (BASE_SERVER_API_URL), all through one HttpUtil. The session
 * is the PHPSESSID cookie kept by LPCookieManager; the loaded user is stored in Settings.
 */
public class AccountService implements HttpUtil.HttpStateListener {

	private static final String TAG = AccountService.class.getSimpleName();

	/**
	 * Created on first use; getHttpUtil() is synchronized so threads calling at once share one
	 * instance.
	 */
	private HttpUtil httpUtil;
	private volatile User user;

	public synchronized HttpUtil getHttpUtil() {
		if (httpUtil == null) {
			httpUtil = new HttpUtil(this);
		}
		return httpUtil;
	}

	public boolean isOnline(boolean showToast) {
		boolean online = getHttpUtil().isOnline();
		if (!online && showToast) {
			LPApplication.getInstance().showToast(R.string.err_no_internet);
		}
		return online;
	}

	/**
	 * Arguments alternate name and value, each value passed through String.valueOf: ("amount",
	 * 200, "email", e) gives amount="200" and email=e. An odd count throws
	 * ArrayIndexOutOfBoundsException at i + 1. The URL is BASE_SERVER_API_URL with the method
	 * appended, and post chooses POST over GET.
	 */
	private LPResponse request(String method, boolean post, Object... nameValues) {
		ArrayList<NameValuePair> params = new ArrayList<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i].toString(), String.valueOf(nameValues[i + 1])));
		}
		return getHttpUtil().httpRequestWrapper(LPApplication.BASE_SERVER_API_URL + method, params, post);
	}

	public LPResponse authUser(String login, String password) {
		return authorized(request("login", true, "login", login, "password", password), login, password);
	}

	public LPResponse createNewUser(String email, String password, String nickname) {
		return authorized(request("register", true, "email", email, "password", password, "nickname", nickname), email, password);
	}

	/**
	 * Both answers carry the new user's profile.
	 */
	private LPResponse authorized(LPResponse resp, String login, String password) {
		// Credentials are saved only once the server accepts them, and before the profile is
		// parsed; if parsing then fails they stay saved but the status is not set.
		if (resp.ok) {
			Settings.setLastUserLogin(login);
			Settings.setLastUserPassword(password);
			resp = storeUser(resp);
			if (resp.ok) {
				LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
			}
		}
		return resp;
	}

	private LPResponse storeUser(LPResponse resp) {
		// Failed answers and answers without a JSON body come back unchanged and leave the stored
		// user as it was.
		if (!resp.ok || resp.jsResponse == null) {
			return resp;
		}
		User newUser = new User();
		try {
			LPResponse result = newUser.updateUserData(resp.jsResponse);
			if (!result.ok) {
				return result;
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
			// Any parse exception becomes an UNKNOWN_ERROR with the generic connection message,
			// keeping the raw server text.
			return new LPResponse(LPResponse.UNKNOWN_ERROR, LPApplication.getInstance().getString(R.string.err_internet_failed), resp.strServerResponse);
		}
		Settings.putUser(newUser);
		user = newUser;
		return resp;
	}

	public LPResponse initUser() {
		return storeUser(request("profile", false));
	}

	/**
	 * The loaded user, the stored one after a restart, and none once the stored one is dropped.
	 */
	public User getUser() {
		// Settings decides: with no stored user the in-memory one is dropped too, and with nothing
		// in memory, as after a restart, the stored one is taken; when both exist the in-memory
		// one is returned.
		User stored = Settings.getUser();
		if (stored == null || user == null) {
			user = stored;
		}
		return user;
	}

	public LPResponse updateUserNickName(String nickname) {
		return storeUser(request("profile/nickname", true, "nickname", nickname));
	}

	public LPResponse remindPassword(String login) {
		return request("remind", true, "login", login);
	}

	public LPResponse requestWithDrawal(int amount, String email, int methodId) {
		return request("withdraw", true, "amount", amount, "email", email, "method_id", methodId);
	}

	public LPResponse updateTaskStatus(long taskId, String status) {
		return request("task/status", true, "task_id", taskId, "status", status);
	}

	/**
	 * TaskManager reads the raw answer (errno, tasks, more).
	 */
	public LPResponse loadTaskList(String filter, int page) {
		return request("tasks", false, "filter", filter, "page", page);
	}

	public void cancelAllHttpRequests() {
		// Cancels every queued and running call on the application's shared client, not only this
		// service's.
		LPApplication.getHttpClient().dispatcher().cancelAll();
	}

	@Override
	public void connectionGone() {
		LPApplication.getInstance().showToast(R.string.err_no_internet);
	}

	/**
	 * Logs in again with the stored login and password. A refusal from the server logs out.
	 */
	@Override
	public LPResponse reAuth() {
		LPResponse resp = authUser(Settings.getLastUserLogin(), Settings.getLastUserPassword());
		// A failure that carries a JSON body counts as a refusal and logs out; a failure without a
		// body leaves the user signed in.
		if (!resp.ok && resp.jsResponse != null) {
			doLogout();
		}
		return resp;
	}

	@Override
	public void worksOnServerStub() {
		LPApplication app = LPApplication.getInstance();
		app.setApplicationStatus(LPApplication.APP_STATUS_STUB);
		Intent intent = new Intent(app, WorksOnServerStub.class);
		// NEW_TASK is required because the application context starts the activity; CLEAR_TASK
		// removes the app's other activities, so Back cannot return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
	}

	/**
	 * Runs the home screen's logout task, as the profile's logout button does.
	 */
	@Override
	public void doLogout() {
		final UserHomeActivity home = UserHomeActivity.getInstance();
		if (home != null) {
			// An AsyncTask runs once and is started on the main thread; the PENDING check makes
			// repeated logouts start it only the first time. With no home screen alive, nothing
			// happens.
			home.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (home.logoutTask.getStatus() == AsyncTask.Status.PENDING) {
						home.logoutTask.executeInThreadPool();
					}
				}
			});
		}
	}
}
