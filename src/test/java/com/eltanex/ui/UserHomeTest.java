/*
 * Checks the home activity's start from the splash screen, its navigation drawer, Back handling,
 * logout and the user refresh on resume, with the account signed in through the account service
 * before each test. home builds the activity with onResumeClickProtectionTimer zeroed and idles.
 * shown reads the fragment in content_frame, and drawer rows are clicked through performItemClick
 * on freshly built row views. Unlike the other helpers, waitFor here drains the looper before each
 * check.
 */
package com.eltanex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.user.User;
import com.eltanex.stubserver.StubApiServer;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;
import com.google.android.gms.auth.api.Auth;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home, its drawer, Back, logout and the resume refresh, signed in to the stand-in
 * API server as its seeded account.
 */
@RunWith(RobolectricTestRunner.class)
public class UserHomeTest {
	private LPApplication app;

	@Before
	public void signIn() {
		// Shared static state is reset before signing in, as in the other suites.
		StubApiServer.reset();
		app = LPApplication.getInstance();
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
		LPApplication.taskListMap.clear();
		LPApplication.taskListPageMap.clear();
		assertTrue(app.getAccountService().authUser("tester@example.com", "qwerty123").ok);
	}

	@Test
	public void signedInStartOpensHomeWithTaskList() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// For a signed-in account the splash screen starts home; that same intent is used to build
		// home.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(UserHomeActivity.class.getName(), next.getComponent().getClassName());
		UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class, next).setup().get();
		idle();
		assertTrue(shown(home) instanceof TasksListFragment);
		assertEquals(app.getString(R.string.str_task_list_title), home.getTitle().toString());
		// The tasks row, row 0, starts out checked in the drawer.
		assertEquals(0, drawerList(home).getCheckedItemPosition());
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		UserHomeActivity home = home().get();
		TasksListFragment first = (TasksListFragment) shown(home);
		// Waits until the first page of available tasks is full, so the later check on the cached
		// list has a known count.
		waitFor(() -> first.adapterAvailableTaskList.getTaskAdapter().getCount() == StubApiServer.getPageSize());
		LPDrawer drawer = home.findViewById(R.id.drawer_layout);
		shadowOf(home).clickMenuItem(android.R.id.home);
		for (int i = 0; i < 20; i++) { // Robolectric draws nothing, so the drawer's slide is stepped here
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(drawerList(home)));
		// screens[i] is the fragment expected after clicking drawer row rows[i]. Row 0 comes last,
		// so the task list returns after the other screens.
		Class<?>[] screens = {WithdrawFragment.class, MyProfileFragment.class, FAQFragment.class, TasksListFragment.class};
		int[] rows = {1, 2, 3, 0};
		for (int i = 0; i < rows.length; i++) {
			ListView list = drawerList(home);
			// getView builds a new row view, which performItemClick needs as its view argument.
			list.performItemClick(list.getAdapter().getView(rows[i], null, list), rows[i], rows[i]);
			if (rows[i] == 0) { // the tasks tab comes back showing its cached list while it reloads
				assertEquals(StubApiServer.getPageSize(), ((TasksListFragment) shown(home)).adapterAvailableTaskList.getTaskAdapter().getCount());
			}
			idle();
			BaseFragment fragment = shown(home);
			assertEquals(screens[i], fragment.getClass());
			assertEquals(rows[i], drawerList(home).getCheckedItemPosition());
			// The action bar title follows each shown fragment.
			assertEquals(fragment.getActionBarTitle(), home.getTitle().toString());
			if (fragment instanceof FAQFragment) {
				WebView faq = fragment.getRootView().findViewById(R.id.webview_faq);
				assertEquals(app.getString(R.string.FAQ_URL), shadowOf(faq).getLastLoadedUrl());
			}
		}
	}

	@Test
	public void backFromTaskScreenReturnsToList() {
		UserHomeActivity home = home().get();
		TasksListFragment list = (TasksListFragment) shown(home);
		waitFor(() -> list.adapterAvailableTaskList.getTaskAdapter().getCount() > 0);
		ListView listView = list.getRoot().findViewById(R.id.available_list);
		// A row view built by the adapter opens the task screen when clicked, like a row in the
		// list.
		list.adapterAvailableTaskList.getTaskAdapter().getView(0, null, listView).performClick();
		idle();
		BaseFragment task = shown(home);
		assertTrue(task instanceof TaskFragment);
		assertEquals(task.getActionBarTitle(), home.getTitle().toString());
		// Opening a task hides the list fragment instead of removing it, so Back can show the same
		// instance again.
		assertTrue(list.isHidden());

		home.onBackPressed();
		idle();
		assertEquals(list, shown(home));
		assertFalse(list.isHidden());
		assertFalse(task.isAdded());
		assertFalse(home.isFinishing());
		assertEquals(app.getString(R.string.str_task_list_title), home.getTitle().toString());
		// A second Back with only the list left finishes the activity.
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void logoutAsksThenLeavesHome() {
		Auth.GoogleSignInApi.revokeAccess(null);
		// Completes a Google sign-in by feeding the activity's own result request back with an
		// email and display name.
		LoginGoogleSignInActivity google = Robolectric.buildActivity(LoginGoogleSignInActivity.class).setup().get();
		shadowOf(google).receiveResult(shadowOf(google).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("email", "google@example.com").putExtra("display_name", "Гугл"));
		waitFor(google::isFinishing);
		while (shadowOf(google).getNextStartedActivity() != null) ;
		UserHomeActivity home = home().get();
		// Row 2 is the profile screen.
		clickDrawer(home, 2);
		shown(home).getRootView().findViewById(R.id.edit_profile_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(Settings.getUser() != null);
		// The positive button logs out; everything asserted below is checked only after home
		// finishes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(home::isFinishing);

		assertEquals(LoginGoogleSignInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertNull(Settings.getUser());
		assertNull(LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME));
		assertNull(LPCookieManager.getInstance().getCookieFromStorage(LPCookieManager.SESSION_PARAM_NAME));
		assertTrue(LPApplication.taskListMap.isEmpty());
		assertEquals(LPApplication.APP_STATUS_INIT, app.getApplicationStatus());
		// the Google account is signed out too: the sign-in screen asks for one
		while (shadowOf(home).getNextStartedActivityForResult() != null) ;
		LoginGoogleSignInActivity signIn = Robolectric.buildActivity(LoginGoogleSignInActivity.class).setup().get();
		assertNotNull(shadowOf(signIn).getNextStartedActivityForResult());
	}

	@Test
	public void returningToPausedHomeRefreshesUser() {
		User signedIn = app.getAccountService().getUser();
		ActivityController<UserHomeActivity> controller = home();
		// Building home fetches the user again and replaces the object, so the wait ends once the
		// instance has changed.
		waitFor(() -> app.getAccountService().getUser() != signedIn);

		controller.pause();
		assertEquals(LPApplication.APP_STATUS_PAUSED, app.getApplicationStatus());
		// A balance of -1 marks the stale object; resume must replace it with the server's user,
		// whose balance is 250.
		User stale = app.getAccountService().getUser();
		stale.balance = -1;
		controller.resume();
		waitFor(() -> app.isResumed() && app.getAccountService().getUser() != stale);
		assertEquals(250, app.getAccountService().getUser().balance);
	}

	private ActivityController<UserHomeActivity> home() {
		ActivityController<UserHomeActivity> controller = Robolectric.buildActivity(UserHomeActivity.class).setup();
		// Zeroed right after setup, before any test clicks a view.
		controller.get().onResumeClickProtectionTimer = 0;
		idle();
		return controller;
	}

	private static BaseFragment shown(UserHomeActivity home) {
		return (BaseFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static ListView drawerList(UserHomeActivity home) {
		return home.findViewById(R.id.left_drawer);
	}

	/**
	 * row is both the adapter position and the id passed to the click.
	 */
	private static void clickDrawer(UserHomeActivity home, int row) {
		ListView list = drawerList(home);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drains the looper before each check and sleeps 20 ms after a false one, failing after 10 s
	 * of real time.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
