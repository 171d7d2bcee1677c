/*
 * Robolectric tests that drive the account screens by filling their fields and clicking their
 * buttons, then check toasts, started activities, the application status, Settings and what
 * StubApiServer recorded. setUp() resets the server, clears cookies, revokes Google access and
 * clears toasts. Requests run off the main thread, so each check after a click goes through
 * waitFor(), which idles the main looper and polls for up to 10 s.
 */
package com.eltanex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.stubserver.StubApiServer;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;
import com.google.android.gms.auth.api.Auth;

import java.net.HttpCookie;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in, account, reminder, profile, withdrawal, session, maintenance and offline through the
 * screens, against the stand-in API server (seeded account tester@example.com).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String EMAIL = "tester@example.com";
	private static final String PASSWORD = "qwerty123";

	private LPApplication app;

	@Before
	public void setUp() {
		StubApiServer.reset();
		app = LPApplication.getInstance();
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
		// Revoking with null drops any Google sign-in left by an earlier test.
		Auth.GoogleSignInApi.revokeAccess(null);
		ShadowToast.reset();
	}

	@Test
	public void logIn() {
		LoginAuthorizationActivity login = Robolectric.buildActivity(LoginAuthorizationActivity.class).setup().get();
		// An empty password is refused with a string resource message; a wrong one gets the
		// refusal text, and neither changes the status.
		logIn(login, EMAIL, "");
		waitForToast(app.getString(R.string.err_username_password_null));
		logIn(login, EMAIL, "wrong-password");
		waitForToast("Неверный логин или пароль");
		assertEquals(LPApplication.APP_STATUS_UNKNOWN, app.getApplicationStatus());

		logIn(login, EMAIL, PASSWORD);
		// Success goes on to SplashActivity and finishes the login screen.
		waitForStart(SplashActivity.class);
		assertEquals(LPApplication.APP_STATUS_USER_AUTH, app.getApplicationStatus());
		assertEquals("Тестер", Settings.getUser().nickname);
		assertEquals(EMAIL, Settings.getLastUserLogin());
		assertTrue(login.isFinishing());
		// No log line may contain either password tried.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(PASSWORD) || item.msg.contains("wrong-password"));
		}
	}

	@Test
	public void createAccount() {
		LoginCreateUserActivity create = Robolectric.buildActivity(LoginCreateUserActivity.class).setup().get();
		// Each row holds email, password, nickname and expected toast; the first four fail the
		// form checks, the fifth reaches the server with an email it already has, so one register
		// request is counted.
		String[][] refused = {
				{"", "password1", "Ник", app.getString(R.string.err_wrong_email)},
				{"new@example", "password1", "Ник", app.getString(R.string.err_wrong_email)},
				{"new@example.com", "passwor", "Ник", app.getString(R.string.err_registration_pass_not_specified)},
				{"new@example.com", "password1", " ", app.getString(R.string.err_registration_name_not_specified)},
				{EMAIL, "password1", "Ник", app.getString(R.string.err_registration_auth_failed)}};
		for (String[] c : refused) {
			createAccount(create, c[0], c[1], c[2]);
			waitForToast(c[3]);
		}
		assertEquals(1, StubApiServer.getRequestCount("register"));

		createAccount(create, "new@example.com", "password1", "Ник");
		// Registration saves the password as the last password, and opening the splash from its
		// intent leads home.
		Intent splash = waitForStart(SplashActivity.class);
		assertEquals("Ник", StubApiServer.getNickname("new@example.com"));
		assertEquals("password1", Settings.getLastUserPassword());
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		waitForStart(UserHomeActivity.class);
	}

	@Test
	public void googleSignIn() {
		// An account is made beforehand with the decimal CRC32 of android_id_md5 followed by the
		// email as its password; cookies are then cleared so the sign-in starts without a session.
		String known = "known@example.com";
		CRC32 crc32 = new CRC32();
		crc32.update((LPApplication.android_id_md5 + known).getBytes());
		assertTrue(app.getAccountService().createNewUser(known, String.valueOf(crc32.getValue()), "Старое имя").ok);
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();

		// Signing in for that email with a new display name leaves the server holding the new
		// nickname.
		signInWithGoogle(known, "Новое имя");
		waitForStart(SplashActivity.class);
		assertEquals("Новое имя", StubApiServer.getNickname(known));

		// An email the server lacks gets an account named after the display name, which is also
		// stored locally.
		Auth.GoogleSignInApi.revokeAccess(null);
		signInWithGoogle("fresh@example.com", "Новичок");
		waitForStart(SplashActivity.class);
		assertEquals("Новичок", StubApiServer.getNickname("fresh@example.com"));
		assertEquals("Новичок", Settings.getUser().nickname);

		Auth.GoogleSignInApi.revokeAccess(null);
		// A result without an email opens account creation.
		signInWithGoogle(null, null);
		waitForStart(LoginCreateUserActivity.class);
	}

	@Test
	public void passwordReminder() {
		PasswordReminderMainActivity reminder = Robolectric.buildActivity(PasswordReminderMainActivity.class).setup().get();
		EditText login = reminder.findViewById(R.id.reminder_login);
		// A blank login is refused locally, an unknown one gets the server's refusal, and the
		// known one is recorded exactly once.
		login.setText("  ");
		reminder.findViewById(R.id.reminderBtn).performClick();
		waitForToast(app.getString(R.string.str_enter_login_email_or_phone));
		login.setText("nobody@example.com");
		reminder.findViewById(R.id.reminderBtn).performClick();
		waitForToast("Пользователь с таким логином не найден");
		login.setText(EMAIL);
		reminder.findViewById(R.id.reminderBtn).performClick();
		waitFor("reminder sent", () -> StubApiServer.getRemindersSent().contains(EMAIL));
		assertEquals(1, StubApiServer.getRemindersSent().size());
	}

	@Test
	public void profileBalanceAndNickname() {
		UserHomeActivity home = homeOf(EMAIL, PASSWORD);
		UserHomeActivity.addFragment(new MyProfileFragment(), MyProfileFragment.class.getName(), false);
		TextView balance = home.findViewById(R.id.my_profile_balance);
		// The seeded account's balance of 250 is shown.
		waitFor("balance", () -> balance.getText().toString().equals(app.getString(R.string.str_my_profile_balance_value, 250L)));

		EditText nickname = home.findViewById(R.id.my_profile_nickname);
		assertEquals("Тестер", nickname.getText().toString());
		// Emptying the field shows the nickname error; the 2.1 s idle after it lets any delayed
		// save run.
		nickname.setText("Новый");
		nickname.setText("");
		waitForToast(app.getString(R.string.err_registration_name_not_specified));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		nickname.setText("Новый");
		nickname.setText("Новый ник");
		// 1.9 s after the last edit nothing is sent yet; 0.2 s more passes the save delay, and the
		// single request counted shows only the last text, not the earlier edit, was sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals("Тестер", StubApiServer.getNickname(EMAIL));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitFor("nickname saved", () -> "Новый ник".equals(StubApiServer.getNickname(EMAIL)));
		waitFor("stored nickname", () -> "Новый ник".equals(Settings.getUser().nickname));
		assertEquals(1, StubApiServer.getRequestCount("profile/nickname"));
	}

	@Test
	public void withdrawal() {
		UserHomeActivity home = homeOf(EMAIL, PASSWORD);
		UserHomeActivity.addFragment(new WithdrawFragment(), WithdrawFragment.class.getName(), false);
		// Rows hold amount, email and toast: 99 fails the minimum while 100 passes it and fails on
		// the email, and 300 exceeds the balance of 250.
		String[][] refused = {
				{"99", "me@example.com", app.getString(R.string.str_withdraw_minimal_amount_error, WithdrawFragment.MINIMAL_PAYMENT_AMOUNT)},
				{"100", "me@example", app.getString(R.string.str_withdraw_lp_email_error)},
				{"300", "me@example.com", app.getString(R.string.str_withdraw_low_balance, 250L, 300)}};
		for (String[] c : refused) {
			withdraw(home, c[0], c[1]);
			waitForToast(c[2]);
		}

		// 200 passes every check and asks for confirmation; once confirmed, the balance falls from
		// 250 to 50 on screen and on the server, and the amount field is emptied.
		withdraw(home, "200", "me@example.com");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView balance = home.findViewById(R.id.my_profile_balance);
		waitFor("balance lowered", () -> balance.getText().toString().equals(app.getString(R.string.str_my_profile_balance_value, 50L)));
		assertEquals(50, StubApiServer.getBalance(EMAIL));
		assertEquals("", ((TextView) home.findViewById(R.id.payment_amount)).getText().toString());

		// with no user loaded the server checks the balance
		Settings.putUser(null);
		// The server refuses 100 against the remaining 50, and the profile is then loaded into
		// Settings again.
		withdraw(home, "100", "me@example.com");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("Недостаточно средств на балансе");
		waitFor("user reloaded", () -> Settings.getUser() != null);
	}

	@Test
	public void startWithUnknownSessionDropsIt() {
		// The reset server no longer knows the stored session, so the splash drops the stored user
		// and session cookie and opens Google sign-in.
		assertTrue(app.getAccountService().authUser(EMAIL, PASSWORD).ok);
		StubApiServer.reset();
		restart();
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitForStart(LoginGoogleSignInActivity.class);
		assertNull(Settings.getUser());
		assertNull(LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME));
		assertEquals(LPApplication.APP_STATUS_INIT, app.getApplicationStatus());
	}

	@Test
	public void expiredSessionLogsInAgain() {
		// Home's requests with the rejected session lead to a login with the stored credentials
		// and a new session cookie, after which the profile loads and the status is signed in.
		assertTrue(app.getAccountService().authUser(EMAIL, PASSWORD).ok);
		String oldSession = LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME).getValue();
		StubApiServer.reset();
		Robolectric.buildActivity(UserHomeActivity.class).setup();
		waitFor("new session", () -> {
			HttpCookie session = LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME);
			return session != null && !session.getValue().equals(oldSession);
		});
		assertTrue(app.getAccountService().initUser().ok);
		assertEquals(LPApplication.APP_STATUS_USER_AUTH, app.getApplicationStatus());
	}

	@Test
	public void refusedReloginLogsOut() {
		// The re-login with the stored email is refused by the reset server, so the logout task
		// runs, leaving no stored user and opening Google sign-in.
		assertTrue(app.getAccountService().createNewUser("gone@example.com", "password1", "Ник").ok);
		StubApiServer.reset();
		Robolectric.buildActivity(UserHomeActivity.class).setup();
		waitForStart(LoginGoogleSignInActivity.class);
		assertNull(Settings.getUser());
		assertEquals(LPApplication.APP_STATUS_INIT, app.getApplicationStatus());
	}

	@Test
	public void maintenanceOpensStubScreen() {
		// With maintenance on, login opens WorksOnServerStub with the STUB status and stores no
		// user.
		app.init();
		StubApiServer.setMaintenance(true);
		LoginAuthorizationActivity login = Robolectric.buildActivity(LoginAuthorizationActivity.class).setup().get();
		logIn(login, EMAIL, PASSWORD);
		Intent stub = waitForStart(WorksOnServerStub.class);
		assertEquals(LPApplication.APP_STATUS_STUB, app.getApplicationStatus());
		assertNull(Settings.getUser());

		StubApiServer.setMaintenance(false);
		WorksOnServerStub screen = Robolectric.buildActivity(WorksOnServerStub.class, stub).setup().get();
		// With maintenance off, recreateHome() goes back through the splash, which closes the stub
		// screen and, with no user, opens Google sign-in.
		screen.recreateHome(null);
		Robolectric.buildActivity(SplashActivity.class, waitForStart(SplashActivity.class)).setup();
		assertTrue(screen.isFinishing());
		waitForStart(LoginGoogleSignInActivity.class);
	}

	@Test
	public void offlineShowsToastAndSendsNothing() {
		// With no active network, login shows the no-internet toast and sends no login request.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginAuthorizationActivity login = Robolectric.buildActivity(LoginAuthorizationActivity.class).setup().get();
		logIn(login, EMAIL, PASSWORD);
		waitForToast(app.getString(R.string.err_no_internet));
		assertEquals(0, StubApiServer.getRequestCount("login"));
	}

	private void logIn(Activity login, String email, String password) {
		// Toasts are reset first so a toast with the same text from an earlier attempt cannot
		// satisfy the next wait.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.user_email)).setText(email);
		((EditText) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.login_auth_btn_ok).performClick();
	}

	private void createAccount(Activity create, String email, String password, String nickname) {
		ShadowToast.reset();
		((EditText) create.findViewById(R.id.userCreateEmail)).setText(email);
		((EditText) create.findViewById(R.id.userCreatePassword)).setText(password);
		((EditText) create.findViewById(R.id.userCreateNickname)).setText(nickname);
		create.findViewById(R.id.login_create_new_btn_ok).performClick();
	}

	private void signInWithGoogle(String email, String name) {
		LoginGoogleSignInActivity google = Robolectric.buildActivity(LoginGoogleSignInActivity.class).setup().get();
		// The sign-in activity asks for a result; the test answers that request with RESULT_OK and
		// an intent carrying email and display_name, or with no extras when email is null.
		Intent request = shadowOf(google).getNextStartedActivityForResult().intent;
		Intent result = new Intent();
		if (email != null) {
			result.putExtra("email", email).putExtra("display_name", name);
		}
		shadowOf(google).receiveResult(request, Activity.RESULT_OK, result);
	}

	private void withdraw(Activity home, String amount, String email) {
		ShadowToast.reset();
		((TextView) home.findViewById(R.id.payment_amount)).setText(amount);
		((TextView) home.findViewById(R.id.lp_account_email)).setText(email);
		home.findViewById(R.id.withdraw_button).performClick();
	}

	/** Signs in through AccountService and opens home, as the splash does with a session. */
	private UserHomeActivity homeOf(String email, String password) {
		assertTrue(app.getAccountService().authUser(email, password).ok);
		return Robolectric.buildActivity(UserHomeActivity.class).setup().get();
	}

	/** The app's process ends: in-memory status and cookies go, preferences stay. */
	private void restart() {
		app.setApplicationStatus(LPApplication.APP_STATUS_UNKNOWN);
		// The loop below drains the started-activity queue, so later waits see only starts made
		// after the restart.
		LPCookieManager.getInstance().getCookieStore().removeAll();
		while (shadowOf(app).getNextStartedActivity() != null) ;
	}

	private void waitForToast(String text) {
		// Only the latest toast counts, and its text must match exactly.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private Intent waitForStart(Class<?> activity) {
		Intent[] started = new Intent[1];
		waitFor("start of " + activity.getSimpleName(), () -> {
			// Started intents are consumed in order until one for the class is found; starts of
			// other activities are discarded, so a later wait cannot find them.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
					started[0] = i;
					return true;
				}
			}
			return false;
		});
		return started[0];
	}

	private static void waitFor(String what, BooleanSupplier condition) {
		// The condition is checked once more after the last idle before the timeout fails the
		// test; fail() throws, ending the loop.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
