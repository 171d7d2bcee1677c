/*
 * Exercises the task tabs, paging, pull-to-refresh and the task screen's start, stop and launch
 * buttons against StubApiServer for a freshly created account. setUp creates the account. Each
 * test then builds UserHomeActivity through openHome, switches tabs, opens rows or pulls lists,
 * and changes task states directly through the account service to set up conditions on the server.
 * Server calls finish off the main thread, so waitFor polls with real sleeps while idle drains the
 * main looper several times. Activity starts are read from the application's shadow through
 * nextStarted, which also checks that only one happened.
 */
package com.eltanex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.task.Task;
import com.eltanex.stubserver.StubApiServer;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The task list, task rows and the task screen on the home screen, against the stand-in API server
 * (page size 10; a new account has 14 new tasks 101-114, on execution 115-118, executed 119-122).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {
	/**
	 * The same address creates the account and reads its task states and balance back from
	 * StubApiServer.
	 */
	private static final String EMAIL = "tasks@example.com";
	/**
	 * Toast text expected whenever the server refuses a task action.
	 */
	private static final String REFUSED = "Это действие с заданием недоступно";

	private LPApplication app;
	private UserHomeActivity home;

	@Before
	public void setUp() {
		// Server data, cookies and both static task caches are reset, so no tab starts with
		// another test's tasks or paging position.
		StubApiServer.reset();
		app = LPApplication.getInstance();
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
		LPApplication.taskListMap.clear();
		LPApplication.taskListPageMap.clear();
		// Creating the account also signs it in and gives it the task sets listed in the class
		// comment.
		assertTrue(app.getAccountService().createNewUser(EMAIL, "password1", "Исполнитель").ok);
	}

	@Test
	public void tabsListTasksPageToTheEndAndReloadOnSwitch() {
		ListView available = openHome(R.id.available_list);
		// After the first page the adapter reports 11 entries: the ten tasks plus one more. Once
		// all 14 new tasks are loaded it reports exactly 14.
		waitFor("first page", () -> available.getAdapter().getCount() == 11);
		assertEquals(View.GONE, home.findViewById(R.id.task_absent_overlay).getVisibility());
		// Selecting row 9, the last task of the first page, triggers loading of the next page.
		available.setSelection(9);
		waitFor("second page", () -> available.getAdapter().getCount() == 14);
		// The extra idle and the re-check show that nothing more is added past the last page.
		idle();
		assertEquals(14, available.getAdapter().getCount());
		assertEquals("Установите «Сканер QR»", title(available, 12));

		ListView executing = selectTab(1, R.id.on_execution_list);
		waitFor("on execution", () -> executing.getAdapter().getCount() == 4);
		ListView executed = selectTab(2, R.id.executed_list);
		waitFor("executed", () -> executed.getAdapter().getCount() == 4);
		assertEquals(app.getString(R.string.str_tasks_status_done), rowText(executed, 0, R.id.task_status));

		// Task 101 is started on the server behind the screen's back. Switching to the tab again
		// must show 5 rows, which proves a tab switch refetches instead of reusing its cache.
		assertTrue(app.getAccountService().updateTaskStatus(101, Task.TASK_UPDATE_STATUS_START).ok);
		selectTab(1, R.id.on_execution_list);
		waitFor("reloaded on execution", () -> executing.getAdapter().getCount() == 5);
	}

	@Test
	public void pullToRefreshReloadsPageZeroAndEmptyTabShowsOverlay() {
		ListView available = openHome(R.id.available_list);
		waitFor("first page", () -> available.getAdapter().getCount() == 11);
		available.setSelection(9);
		waitFor("second page", () -> available.getAdapter().getCount() == 14);
		// Starting 101 to 104 leaves ten new tasks. The pull reloads page 0 only, so the list
		// shows exactly those 10, with no extra entry, and "Курс валют" is now first.
		for (long id = 101; id <= 104; id++) {
			assertTrue(app.getAccountService().updateTaskStatus(id, Task.TASK_UPDATE_STATUS_START).ok);
		}
		SwipeRefreshLayout swipe = pull(available);
		waitFor("page 0 again", () -> !swipe.isRefreshing());
		assertEquals(10, available.getAdapter().getCount());
		assertEquals("Найдите «Курс валют»", title(available, 0));
		assertEquals(View.GONE, home.findViewById(R.id.task_absent_overlay).getVisibility());

		// Starting the last ten leaves no new tasks, so the reload comes back empty and the
		// overlay appears.
		for (long id = 105; id <= 114; id++) {
			assertTrue(app.getAccountService().updateTaskStatus(id, Task.TASK_UPDATE_STATUS_START).ok);
		}
		pull(available);
		waitFor("empty", () -> !swipe.isRefreshing() && available.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.task_absent_overlay).getVisibility());
		ListView executing = selectTab(1, R.id.on_execution_list);
		// On execution now holds 4 + 14 = 18 tasks, so its first page shows 11 entries.
		waitFor("on execution", () -> executing.getAdapter().getCount() == 11);
		assertEquals(View.GONE, home.findViewById(R.id.task_absent_overlay).getVisibility());

		// a reload that fails keeps the shown tasks and says why
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SwipeRefreshLayout executingSwipe = pull(executing);
		waitFor("failed reload", () -> !executingSwipe.isRefreshing());
		waitFor("error toast", () -> ShadowToast.showedToast(app.getString(R.string.err_internet_failed)));
		// The count goes from 11 to 10, so the ten tasks stay shown after the failure.
		assertEquals(10, executing.getAdapter().getCount());
		assertEquals(View.GONE, home.findViewById(R.id.task_absent_overlay).getVisibility());
	}

	@Test
	public void rowOpensTaskScreenWhoseStartOpensStoreOrBrowser() {
		ListView available = openHome(R.id.available_list);
		waitFor("first page", () -> available.getAdapter().getCount() == 11);
		// With checkActivities on, Robolectric throws when no activity resolves an intent, so only
		// intents registered with addResolveInfoForIntent can start.
		shadowOf(app).checkActivities(true);
		// Only the market link for task 101's app_id is resolvable at this point.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app1")), resolveInfo("com.android.vending"));

		ListView task = openTask(available, 0);
		assertEquals("Установите «Погода Плюс»", rowText(task, 0, R.id.task_title));
		assertTrue(((TextView) home.findViewById(R.id.task_description)).getText().length() > 0);
		View row = task.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.start_button_container).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.stop_button_container).getVisibility());
		// One click both starts the market intent and marks task 101 executing on the server; the
		// row's status and buttons change only after idle.
		row.findViewById(R.id.start_button).performClick();
		assertEquals("market://details?id=com.example.app1", nextStarted().getData().toString());
		assertEquals(Task.TASK_ON_EXECUTION_STATUS_EXECUTING, StubApiServer.getTaskStatus(EMAIL, 101));
		idle();
		assertEquals(app.getString(R.string.str_tasks_status_on_execution), rowText(task, 0, R.id.task_status));
		assertEquals(View.GONE, row.findViewById(R.id.start_button_container).getVisibility());

		home.onBackPressed();
		// Task 101 left the new list, so task 102 is first after Back.
		waitFor("started task left the list", () -> "Найдите «Заметки Лайт»".equals(title(available, 0)));
		// Moves the looper clock on 1.5 s so that delayed work from the first start runs before
		// the second row is opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Only this https search URL is registered for task 102, and the click must open exactly
		// that URL.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?c=apps&q=заметки лайт")),
				resolveInfo("com.android.chrome"));
		task = openTask(available, 0);
		task.getChildAt(0).findViewById(R.id.start_button).performClick();
		assertEquals("https://play.google.com/store/search?c=apps&q=заметки лайт", nextStarted().getData().toString());
		assertEquals(Task.TASK_ON_EXECUTION_STATUS_EXECUTING, StubApiServer.getTaskStatus(EMAIL, 102));
	}

	@Test
	public void onExecutionInstallLaunchVoteApproveCompletesTask() {
		openHome(R.id.available_list);
		ListView executing = selectTab(1, R.id.on_execution_list);
		waitFor("on execution", () -> executing.getAdapter().getCount() == 4);
		// Row 1 is the task checked later as task 116. Before its app is installed, the launch
		// button offers a store search.
		assertEquals("Оцените «Переводчик»", rowText(executing, 1, R.id.task_title));
		assertEquals(app.getString(R.string.str_tasks_launch_search), rowText(executing, 1, R.id.launch_app_button_text));
		executing.getChildAt(1).findViewById(R.id.launch_app_button).performClick();
		assertEquals("market://search?c=apps&q=переводчик", nextStarted().getData().toString());

		// app16 is installed with a launcher activity. app15 is installed without one, so no
		// launch intent can resolve for it.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.app16";
		shadowOf(app.getPackageManager()).installPackage(installed);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.app16");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, resolveInfo("com.example.app16"));
		PackageInfo noLauncher = new PackageInfo();
		noLauncher.packageName = "com.example.app15";
		shadowOf(app.getPackageManager()).installPackage(noLauncher);
		// The pull reloads the rows so their buttons reflect the installed packages.
		SwipeRefreshLayout swipe = pull(executing);
		waitFor("reloaded", () -> !swipe.isRefreshing());
		executing.getChildAt(0).findViewById(R.id.launch_app_button).performClick();
		idle();
		// Clicking row 0, whose app has no launcher, starts nothing and moves straight to the
		// approve step.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.str_tasks_approve), rowText(executing, 0, R.id.launch_app_button_text));
		assertEquals(app.getString(R.string.str_tasks_launch_app), rowText(executing, 1, R.id.launch_app_button_text));
		// Row 1 then walks through launch, then vote in the store, then approve. Each click
		// changes the button text only after idle.
		executing.getChildAt(1).findViewById(R.id.launch_app_button).performClick();
		assertEquals("com.example.app16", nextStarted().getComponent().getPackageName());
		idle();
		assertEquals(app.getString(R.string.str_tasks_launch_vote_app), rowText(executing, 1, R.id.launch_app_button_text));
		executing.getChildAt(1).findViewById(R.id.launch_app_button).performClick();
		assertEquals("market://details?id=com.example.app16", nextStarted().getData().toString());
		idle();
		assertEquals(app.getString(R.string.str_tasks_approve), rowText(executing, 1, R.id.launch_app_button_text));
		executing.getChildAt(1).findViewById(R.id.launch_app_button).performClick();
		waitFor("completed on server", () -> StubApiServer.getTaskStatus(EMAIL, 116) == Task.TASK_ON_EXECUTION_STATUS_COMPLETED);
		waitFor("checking", () -> app.getString(R.string.str_tasks_status_checking).equals(rowText(executing, 1, R.id.task_status)));
		// The balance is read from the server after task 116 completes.
		assertEquals(32, StubApiServer.getBalance(EMAIL));

		ListView executed = selectTab(2, R.id.executed_list);
		waitFor("executed", () -> executed.getAdapter().getCount() == 5);
		assertEquals(app.getString(R.string.str_tasks_status_done), rowText(executed, 0, R.id.task_status));
		assertEquals("Оцените «Переводчик»", rowText(executed, 0, R.id.task_title));
	}

	@Test
	public void stopAsksCancelsOnServerAndRemovesRowLater() {
		openHome(R.id.available_list);
		ListView executing = selectTab(1, R.id.on_execution_list);
		waitFor("on execution", () -> executing.getAdapter().getCount() == 4);
		executing.getChildAt(0).findViewById(R.id.stop_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button dismisses the dialog and leaves task 115 executing on the server.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Task.TASK_ON_EXECUTION_STATUS_EXECUTING, StubApiServer.getTaskStatus(EMAIL, 115));

		executing.getChildAt(0).findViewById(R.id.stop_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("canceled", () -> app.getString(R.string.str_tasks_status_canceled).equals(rowText(executing, 0, R.id.task_status)));
		assertEquals(Task.TASK_ON_EXECUTION_STATUS_CANCELED, StubApiServer.getTaskStatus(EMAIL, 115));
		// The canceled row stays for at least 400 ms of looper time and is gone by 600 ms, so the
		// removal delay falls between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(4, executing.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(3, executing.getAdapter().getCount());
		assertEquals("Оцените «Переводчик»", rowText(executing, 0, R.id.task_title));
	}

	@Test
	public void serverRefusalsLeaveTasksAsTheyWere() {
		ListView available = openHome(R.id.available_list);
		waitFor("first page", () -> available.getAdapter().getCount() == 11);
		ListView task = openTask(available, 0);
		// Task 101 is started on the server after the screen opened, so the screen's own start is
		// refused.
		assertTrue(app.getAccountService().updateTaskStatus(101, Task.TASK_UPDATE_STATUS_START).ok);
		task.getChildAt(0).findViewById(R.id.start_button).performClick();
		waitForToast(REFUSED);
		// After a refusal the row keeps its "new" status and no activity starts.
		assertEquals(app.getString(R.string.str_tasks_status_new), rowText(task, 0, R.id.task_status));
		assertNull(shadowOf(app).getNextStartedActivity());

		home.onBackPressed();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.app15";
		shadowOf(app.getPackageManager()).installPackage(installed);
		// With app15 installed and marked launched, row 1 offers the approve step, as checked
		// below.
		Settings.setAppIsLaunched(115);
		ListView executing = selectTab(1, R.id.on_execution_list);
		waitFor("on execution", () -> executing.getAdapter().getCount() == 5);
		// Both tasks are canceled on the server, so the stop on row 0 and the approve on row 1 act
		// on stale rows and are refused.
		assertTrue(app.getAccountService().updateTaskStatus(101, Task.TASK_UPDATE_STATUS_CANCEL).ok);
		assertTrue(app.getAccountService().updateTaskStatus(115, Task.TASK_UPDATE_STATUS_CANCEL).ok);
		executing.getChildAt(0).findViewById(R.id.stop_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(REFUSED);
		assertEquals(app.getString(R.string.str_tasks_approve), rowText(executing, 1, R.id.launch_app_button_text));
		executing.getChildAt(1).findViewById(R.id.launch_app_button).performClick();
		waitForToast(REFUSED);
		// After 600 ms of looper time no row has been removed, and both rows still read on
		// execution.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(5, executing.getAdapter().getCount());
		assertEquals(app.getString(R.string.str_tasks_status_on_execution), rowText(executing, 0, R.id.task_status));
		assertEquals(app.getString(R.string.str_tasks_status_on_execution), rowText(executing, 1, R.id.task_status));
	}

	/**
	 * Builds the activity without idling; callers wait for the list they need.
	 */
	private ListView openHome(int listId) {
		home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
		return home.findViewById(listId);
	}

	/**
	 * index is the tab's position in the tab widget, and listId is the list that tab shows.
	 */
	private ListView selectTab(int index, int listId) {
		TabHost tabs = home.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		return home.findViewById(listId);
	}

	/**
	 * position is a visible child index, which matches the adapter position only while the list is
	 * scrolled to the top.
	 */
	private ListView openTask(ListView list, int position) {
		list.getChildAt(position).performClick();
		idle();
		return home.findViewById(R.id.single_task_list);
	}

	/** Pulls the list down as the gesture does: the spinner shows and the listener runs. */
	private SwipeRefreshLayout pull(ListView list) {
		// The list's parent must be the SwipeRefreshLayout. setRefreshing(true) shows the spinner
		// without calling the listener, so the support library's private mListener field is read
		// by reflection and called directly.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
		try {
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			swipe.setRefreshing(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test here.
			throw new AssertionError(e);
		}
		return swipe;
	}

	/**
	 * A minimal match for addResolveInfoForIntent: "com.android.vending" gets activity
	 * "com.android.vending.Main".
	 */
	private static ResolveInfo resolveInfo(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	/** The one activity started since the last call. */
	private Intent nextStarted() {
		// A one-slot array lets the lambda hand back the intent it read. The second read must then
		// be null, so exactly one activity was started.
		Intent[] started = new Intent[1];
		waitFor("an activity start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNull(shadowOf(app).getNextStartedActivity());
		return started[0];
	}

	/**
	 * Reads the adapter item rather than the row view, so it works for rows that are scrolled off,
	 * and it returns null for a null item.
	 */
	private static String title(ListView list, int position) {
		Task task = (Task) list.getAdapter().getItem(position);
		return task != null ? task.title : null;
	}

	/**
	 * child counts visible row views, not adapter positions.
	 */
	private static String rowText(ListView list, int child, int textId) {
		return ((TextView) list.getChildAt(child).findViewById(textId)).getText().toString();
	}

	private static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts means a later wait for the same text needs a new toast.
		ShadowToast.reset();
	}

	/**
	 * Five drains with 20 ms real sleeps between them, about 100 ms in all, give background
	 * threads time to post their results.
	 */
	private static void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Gives up after 10 s of real time, draining the looper between checks.
	 */
	private static void waitFor(String what, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
