/*
 * Drives the task screen's photo strip and the full-screen photo viewer through Robolectric,
 * building each task from JSON whose image attachments point at the img base. Each test signs in
 * to StubApiServer in openHome. openTask then builds a TaskFragment and adds it to the home
 * activity, and openViewer taps one strip photo to reach TaskImagesViewFragment. Images arrive off
 * the main thread, so waitFor and idleFor poll with real sleeps while draining the main looper,
 * whereas idle only runs work already posted. openTask reads img when it builds the JSON, so a
 * test that changes img must do so before calling it.
 */
package com.eltanex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.task.Task;
import com.eltanex.stubserver.StubApiServer;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.view.LPViewPager;

import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Task photos: the task screen's photo strip and the full-screen viewer, with the images
 * fetched from the stand-in API server, signed in as its seeded account.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskPhotosTest {
	/**
	 * Base of every attachment URL: openTask appends task101_N.png, so photo 0 becomes img +
	 * "task101_1.png". JUnit builds a new instance for each test, so the change made in
	 * unreachablePhotoIsTriedAFewTimesOnly does not carry into other tests.
	 */
	private String img = "http://localhost:18765/img/";
	/**
	 * Attachment descriptions in photo order; openTask indexes this array by photo number, so a
	 * task can have at most three photos.
	 */
	private static final String[] CAPTIONS = {"Главный экран", "Прогноз на неделю", "Настройки"};

	private UserHomeActivity home;

	@Before
	public void openHome() {
		// The server data, cookies and cached task map are static and outlive a test, so all three
		// are reset before each one.
		StubApiServer.reset();
		LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
		LPApplication.taskListMap.clear();
		// Signs in before the activity is built; the assertion stops the test at once if the
		// seeded account is refused.
		assertTrue(LPApplication.getInstance().getAccountService().authUser("tester@example.com", "qwerty123").ok);
		// setup() runs create, start and resume; the idle that follows runs the work those steps
		// posted.
		home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
		idle();
	}

	@Test
	public void stripShowsAttachmentsAndIsHiddenWithout() throws Exception {
		// Price 25.5 with currency " руб." is shown joined as "25.5 руб.".
		View task = openTask(3).getRootView();
		assertEquals("25.5 руб.", ((TextView) task.findViewById(R.id.task_price)).getText().toString());
		HListView strip = task.findViewById(R.id.photoHorizontalList);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(3, strip.getChildCount());
		// Each strip bitmap must end up exactly as tall as this dimension, so the wait checks that
		// the image was loaded and scaled, not only that some drawable was set.
		int height = home.getResources().getDimensionPixelSize(R.dimen.task_image_horizontal_list_height);
		for (int i = 0; i < 3; i++) {
			ImageView photo = strip.getChildAt(i).findViewById(R.id.search_result_horiz_item_btn_image);
			waitFor("photo " + i, () -> photo.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == height);
		}

		// openTask(0) sends "attach":[], and a task without attachments hides the strip with GONE
		// rather than showing it empty.
		strip = openTask(0).getRootView().findViewById(R.id.photoHorizontalList);
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void tappedPhotoOpensViewerThereAndPagingUpdatesCaption() throws Exception {
		View root = openViewer(1);
		LPViewPager pager = root.findViewById(R.id.user_photoalbum_pag_view_image);
		TextView caption = root.findViewById(R.id.task_image_description);
		assertEquals(1, pager.getCurrentItem());
		// The caption counts from one while the pager counts from zero: page 1 reads "2 из 3
		// (Прогноз на неделю)".
		assertEquals("2 из 3 (" + CAPTIONS[1] + ")", caption.getText().toString());
		waitFor("the photo", () -> currentPhoto(pager).getDrawable() != null);
		assertEquals(View.GONE, root.findViewById(R.id.photo_before_loading_stub).getVisibility());
		ImageView stub = root.findViewById(R.id.stub);
		// getCreatedFromResId tells which resource the stub drawable was inflated from.
		assertEquals(R.drawable.stub_default_big_photo, shadowOf(stub.getDrawable()).getCreatedFromResId());
		View upPanel = root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel);
		ViewGroup frame = (ViewGroup) upPanel.getParent();
		// The top panel must be the last child of its parent, because a ViewGroup draws its last
		// child on top, so it stays above the pager.
		assertSame(upPanel, frame.getChildAt(frame.getChildCount() - 1));

		// Paging changes the caption only after the looper runs the page-change callback.
		pager.setCurrentItem(2);
		idle();
		assertEquals("3 из 3 (" + CAPTIONS[2] + ")", caption.getText().toString());
	}

	@Test
	public void singleTapTogglesOverlays() throws Exception {
		View root = openViewer(0);
		LPViewPager pager = root.findViewById(R.id.user_photoalbum_pag_view_image);
		View upPanel = root.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel);
		// Each tap toggles the overlays. The first tap hides both the top panel and the action
		// bar, and the second tap brings both back.
		tap(currentPhoto(pager));
		assertEquals(View.GONE, upPanel.getVisibility());
		assertFalse(home.getSupportActionBar().isShowing());
		tap(currentPhoto(pager));
		assertEquals(View.VISIBLE, upPanel.getVisibility());
		assertTrue(home.getSupportActionBar().isShowing());
	}

	@Test
	public void backReturnsToTaskScreen() throws Exception {
		View root = openViewer(2);
		// This tap hides the action bar first, so the last assertion shows that Back brings it
		// back.
		tap(currentPhoto(root.findViewById(R.id.user_photoalbum_pag_view_image)));
		// openTask adds the fragment under its class name as tag, which is how it is found here.
		TaskFragment task = (TaskFragment) home.getSupportFragmentManager().findFragmentByTag(TaskFragment.class.getName());
		home.onBackPressed();
		idle();
		Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertSame(task, shown);
		assertFalse(shown.isHidden());
		// After Back the viewer fragment is gone from the manager, not just hidden.
		assertEquals(null, home.getSupportFragmentManager().findFragmentByTag(TaskImagesViewFragment.class.getName()));
		assertEquals(task.getActionBarTitle(), home.getTitle().toString());
		assertTrue(home.getSupportActionBar().isShowing());
	}

	@Test
	public void unreachablePhotoIsTriedAFewTimesOnly() throws Exception {
		// Port 0 picks any free port on loopback, with a backlog of 50. Every accepted connection
		// is closed at once, so every image request to it fails, and tries counts the connections.
		try (ServerSocket host = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			AtomicInteger tries = new AtomicInteger();
			// accept blocks until a connection arrives. Closing host at the end of the try block
			// makes accept throw, which ends this loop and the thread.
			Thread closer = new Thread(() -> {
				try {
					while (true) {
						host.accept().close();
						tries.incrementAndGet();
					}
				} catch (IOException closed) {
				}
			});
			// As a daemon the thread cannot keep the JVM running if accept is still blocked.
			closer.setDaemon(true);
			closer.start();
			// Must be set before openTask, which bakes img into the attachment URLs.
			img = "http://127.0.0.1:" + host.getLocalPort() + "/";
			HListView strip = openTask(1).getRootView().findViewById(R.id.photoHorizontalList);
			strip.getChildAt(0).findViewById(R.id.search_result_horiz_item_btn_image).performClick();
			// a few retries, then none for a second
			for (long end = System.currentTimeMillis() + 10000, seen = -1; seen <= 2 || seen != tries.get(); idleFor(1000)) {
				// Fails if the count is still changing after 10 s.
				assertTrue("tries did not settle: " + tries.get(), System.currentTimeMillis() < end);
				seen = tries.get();
			}
		}
	}

	/**
	 * Builds a task with the given number of image attachments (0 to 3) and shows it. For 2 photos
	 * the array is [{..."task101_1.png"...},{..."task101_2.png"...}], each with its caption.
	 */
	private TaskFragment openTask(int photos) throws Exception {
		StringBuilder attach = new StringBuilder("[");
		for (int i = 0; i < photos; i++) {
			// A comma goes before every entry but the first, keeping the array valid JSON.
			attach.append(i == 0 ? "" : ",").append("{\"type\":\"image\",\"url\":\"").append(img).append("task101_").append(i + 1)
					.append(".png\",\"description\":\"").append(CAPTIONS[i]).append("\"}");
		}
		Task task = new Task();
		task.updateTaskData(new JSONObject("{\"task_id\":101,\"title\":\"Установите «Погода Плюс»\",\"description\":\"Откройте прогноз\","
				+ "\"app_id\":\"com.example.app1\",\"price\":25.5,\"currency\":\" руб.\",\"attach\":" + attach + "]}"));
		TaskFragment fragment = new TaskFragment();
		fragment.setFilterType(Task.TASK_FILTER_AVAILABLE);
		fragment.setTask(task);
		// Adds the fragment to the home activity; the idle after it runs the transaction, so the
		// fragment's root view exists when the caller looks it up.
		UserHomeActivity.addFragment(fragment, TaskFragment.class.getName(), false);
		idle();
		return fragment;
	}

	/** Taps photo i of a three-photo task's strip and returns the viewer's view. */
	private View openViewer(int i) throws Exception {
		HListView strip = openTask(3).getRootView().findViewById(R.id.photoHorizontalList);
		strip.getChildAt(i).findViewById(R.id.search_result_horiz_item_btn_image).performClick();
		idle();
		// The viewer must have replaced the task screen in content_frame, or the assertion fails
		// before any cast.
		Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(shown instanceof TaskImagesViewFragment);
		return ((TaskImagesViewFragment) shown).getRoot();
	}

	/**
	 * The pager lays pages side by side, and the page whose left edge equals scrollX is the one on
	 * screen. This finds the current page whatever the page count is. If no page edge matches, for
	 * example in the middle of a scroll, it throws instead.
	 */
	private static LPImageViewTouch currentPhoto(LPViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i).findViewById(R.id.view_user_photo_img_view_touch_photo);
			}
		}
		throw new AssertionError("no page at the current position");
	}

	/** A single tap, confirmed once the double-tap timeout has passed. */
	private static void tap(View v) {
		// Both events use uptimeMillis, the looper clock, and sit at the view's centre 50 ms
		// apart. idleFor then moves that clock forward one second without any real wait.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Waits real time while draining the looper every 20 ms, so results that background threads
	 * post back get run. It does not advance the looper clock.
	 */
	private static void idleFor(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the condition first and idles only while it is false, giving up after 10 s of real
	 * time.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			idle();
		}
	}
}
