/*
 * Robolectric tests of launching SplashActivity against StubApiServer: with no stored user it
 * opens Google sign-in, with a stored user and session it opens home, and cookies set beside the
 * session are restored after a restart. Each test starts from a reset server and cleared cookies,
 * and learns which activity the splash opened by polling the main looper.
 */
package com.eltanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eltanex.app.LPApplication;
import com.eltanex.stubserver.StubApiServer;
import com.eltanex.ui.LoginGoogleSignInActivity;
import com.eltanex.ui.SplashActivity;
import com.eltanex.ui.UserHomeActivity;
import com.eltanex.utill.LPCookieManager;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: the stand-in API server runs and the launcher activity opens.
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private LPApplication app;

	@Before
	public void setUp() {
		// The server is started if needed and reset, and cookies are cleared from clients and
		// preferences, so no session carries over between tests.
		StubApiServer.ensureStarted();
		StubApiServer.reset();
		app = LPApplication.getInstance();
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
	}

	@Test
	public void withoutStoredUserOpensGoogleSignIn() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(LoginGoogleSignInActivity.class.getName(), nextStartedActivity());
		assertEquals(LPApplication.APP_STATUS_INIT, app.getApplicationStatus());
	}

	@Test
	public void withStoredUserAndSessionOpensHome() {
		// Signing in stores the user and the session cookie, which the splash then finds.
		assertTrue(app.getAccountService().authUser("tester@example.com", "qwerty123").ok);
		// A new process: the status and the cookie store start empty, the preferences stay.
		app.setApplicationStatus(LPApplication.APP_STATUS_UNKNOWN);
		LPCookieManager.getInstance().getCookieStore().removeAll();

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(UserHomeActivity.class.getName(), nextStartedActivity());
		assertEquals(LPApplication.APP_STATUS_USER_AUTH, app.getApplicationStatus());
	}

	@Test
	public void cookiesSetBesideTheSessionAreRestored() throws Exception {
		assertTrue(app.getAccountService().authUser("tester@example.com", "qwerty123").ok);
		String session = LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME).getValue();
		// a later answer keeps the session, sets a cookie for an hour and empties another
		LPCookieManager.getInstance().put(new URI(LPApplication.BASE_SERVER_API_URL), Collections.singletonMap("Set-Cookie", Arrays.asList(
				"PHPSESSID=" + session + "; Domain=localhost; Path=/", "lang=ru; Max-Age=3600; Domain=localhost; Path=/", "promo=; Domain=localhost; Path=/")));
		app.setApplicationStatus(LPApplication.APP_STATUS_UNKNOWN);
		LPCookieManager.getInstance().getCookieStore().removeAll();

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(UserHomeActivity.class.getName(), nextStartedActivity());
		// The restore must keep each cookie's Max-Age and an empty value, not only the session.
		assertEquals(3600, LPCookieManager.getInstance().getCookie("lang").getMaxAge());
		assertEquals("", LPCookieManager.getInstance().getCookie("promo").getValue());
	}

	private String nextStartedActivity() {
		// Polls for up to 10 s: each pass runs posted main-thread work, then checks for a started
		// activity, sleeping 20 ms so background requests can finish.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				System.out.println("SplashActivity opened " + started.getComponent().getClassName());
				return started.getComponent().getClassName();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("SplashActivity opened nothing");
		return null;
	}
}
