/*
 * Holds process-wide state and helpers for the app. onCreate reads configuration and device
 * metrics, sets up the analytics SDKs, and starts the image loader. An application status moves
 * between UNKNOWN, INIT, USER_AUTH and PAUSED: init() chooses INIT or USER_AUTH from the stored
 * user, setResumed(false) marks an authorised app PAUSED, and setResumed(true) reloads the user in
 * the background, calls onPostResume on the home activity's fragments, runs any task registered
 * with setAsyncTask, and restores USER_AUTH. Many helpers read the static displayMetrics and the
 * Google Analytics tracker, so they need onCreate to have run first. Other classes reach the
 * single instance through getInstance().
 */
package com.eltanex.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.eltanex.backend.AccountService;
import com.eltanex.backend.image.ImageLoaderHelper;
import com.eltanex.data.LPResponse;
import com.eltanex.data.task.Task;
import com.eltanex.data.user.User;
import com.eltanex.ui.BaseFragment;
import com.eltanex.ui.LPDrawer;
import com.eltanex.ui.LoginAuthorizationActivity;
import com.eltanex.ui.LoginCreateUserActivity;
import com.eltanex.ui.LoginGoogleSignInActivity;
import com.eltanex.ui.SplashActivity;
import com.eltanex.ui.UserHomeActivity;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.LPCookieManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class LPApplication extends Application{

	private static String		GA_PROPERTY_ID = "";
	private static final int 				GA_DISPATCH_PERIOD = 300;
	private static final boolean			GA_IS_DRY_RUN = false;
	private static final int				GA_LOG_VERBOSITY = 0;

	/**
	 * Fallback status bar heights in pixels, chosen by screen density in getStatusBarHeight when
	 * the system dimension can't be read.
	 */
	private static final int				LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int				MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int				HIGH_DPI_STATUS_BAR_HEIGHT = 38;


	/**
	 * Created lazily and shared by getHttpClient; upload clients are built fresh on each call
	 * instead.
	 */
	private static OkHttpClient okHttpClient;

	private final static String 	TAG = LPApplication.class.getSimpleName();

	/**
	 * Foreground flag set by setResumed; isResumed also requires the status to be USER_AUTH.
	 */
	private AtomicBoolean 			resumed = new AtomicBoolean();
	/**
	 * Holds one of the APP_STATUS_* values and starts at UNKNOWN; it is atomic because resume's
	 * background task sets it from another thread.
	 */
	private AtomicInteger 	status = new AtomicInteger(0);
	/**
	 * Monitor that keeps concurrent resume tasks from running initUser and resumeServices at the
	 * same time.
	 */
	private Object lock = new Object();

	/**
	 * Values are ordered so that the checks "status >= APP_STATUS_USER_AUTH" accept both USER_AUTH
	 * (2) and PAUSED (4).
	 */
	public static final int APP_STATUS_STUB = -1;
	public static final int APP_STATUS_UNKNOWN = 0;
	public static final int APP_STATUS_INIT = 1;
	public static final int APP_STATUS_USER_AUTH = 2;
	public static final int APP_STATUS_PAUSED = 4;

	public static final int PUSH_TYPE_NONE = 0;
	public static final int PUSH_TYPE_OPEN_TASK = 1;

	private static LPApplication instance;

	public static LPApplication getInstance() {
		return instance;
	}

	private static final String TRACKING_PREF_KEY = "trackingPreference";

	private static GoogleAnalytics googleAnalytics;
	private static Tracker googleAnalyticsTracker;

	public static String BASE_SERVER_API_URL = "";
	public static String APP_VERSION = "2.84.14";
	public static String USER_AGENT_VERSION = "2.84.14";
	public static String android_id = null;
	public static String android_id_md5 = null;
	public static String[] languages = { "ru" };


	public static Map<Integer,ArrayList<Task>> taskListMap = new HashMap<>();
	public static Map<Integer,Integer> taskListPageMap = new HashMap<>();

	public static boolean isKeyboardAppearPortrait = false;
	public static boolean isKeyboardAppearLandscape = false;

	public static DisplayMetrics displayMetrics;
	public static int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
	public static Configuration currentConfig;
	public static boolean isStatusBarInHiddenState = false;
	public static int currentRequestedOrientation = Configuration.ORIENTATION_PORTRAIT;

	public static boolean isTablet = false;
	public static double deviceDiagonalInInch = 0;

	private static final String PREF_KEYBOARD_NAME = "keyboard";
	private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";
	private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";

	private static final String PREF_NOTIFICATION_SOUND_NAME = "notificationSoundPref";
	private static final String PREF_NOTIFICATION_SOUND = "notificationSound";


	/**
	 * In-memory copies of the stored keyboard heights; getCurrentKeyboardHeight reloads them from
	 * preferences on every call.
	 */
	private int keyboardHeightPortrait = 0;
	private int keyboardHeightLandscape = 0;

	public static Locale currentLocale;

	public boolean needToRefreshLists = false;

	
	/**
	 * Static, so the constructor resets it for each new Application object; init() sets it once it
	 * has chosen a status.
	 */
	private static boolean isInitialized = false;

	public AccountService mAccountService;

	private LPDrawer mDrawerLayout;

	/**
	 * Volatile so that a reference set on one thread is seen by code that reads it on another.
	 */
	private volatile UserHomeActivity userHomeActivity;

	private CountDownTimer countDownTimer;
	private LPAsyncTask<Void, Void, Void> asyncTask;

	/**
	 * Publishes the instance before onCreate, so getInstance() already returns this object during
	 * framework setup.
	 */
	public LPApplication() {
		isInitialized = false;
		instance = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		currentLocale = new Locale("ru");

		BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);

		// If the manifest has no meta-data, bundle is null and the exception is caught here, so
		// both version strings keep their field defaults.
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			USER_AGENT_VERSION = bundle.getString("USER_AGENT_VERSION");
			APP_VERSION = "0.1.5";
			Log.v("TEST","USER_AGENT_VERSION:" + USER_AGENT_VERSION + " APP_VERSION:" + APP_VERSION);
		} catch (Exception e) {
			e.printStackTrace();
		}

		GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID);

		// Must run before anything that reads displayMetrics, such as convertDPtoPX, isPortrait or
		// getStatusBarHeight.
		detectTabletDevice();
		
		getAccountService().getHttpUtil();
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// android_id_md5 stays null when the device reports no ANDROID_ID.
		if (android_id != null)
		{
			android_id_md5 = md5(android_id);
		}

		currentOrientation = this.getResources().getConfiguration().orientation;
		currentConfig = this.getResources().getConfiguration();


		Log.i(TAG, "*** LPApplication.onCreate() started " + this);
		long t = System.currentTimeMillis();

		Log.i(TAG, "about to call initGoogleAnalytics");
		// Creates the static tracker that sendGoogleAnalyticsScreenView and
		// sendGoogleAnalyticsEvent use, so those calls need onCreate to have finished.
		initGoogleAnalytics();

		Log.i(TAG, "about to call setAppsFlyerKey");

		// appsflyer setup
		AppsFlyerLib.setAppsFlyerKey(getString(R.string.APPS_FLYER_DEV_KEY));
		AppsFlyerLib.sendTracking(this);

		// Flurry setup
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(this, getResources().getString(R.string.FLURRY_API_KEY));

		ImageLoaderHelper.getInstance();

		Log.i(TAG, "*** LPApplication.onCreate() completed in " + (System.currentTimeMillis() - t) + " ms");
	}

	/**
	 * The registered task is started by resume's onPostExecute if it hasn't run yet, and the
	 * reference is dropped once it has finished.
	 */
	public void setAsyncTask(LPAsyncTask<Void, Void, Void> task){
		asyncTask = task;
	}

	public int getApplicationStatus(){
		return status.get();
	}

	public void setApplicationStatus(int status){
		this.status.set(status);
	}
	public boolean getResumed(){
		return resumed.get();
	}
	/**
	 * Going to the background moves an authorised app (USER_AUTH or already PAUSED) to PAUSED,
	 * while INIT and UNKNOWN stay as they are; coming back always calls resume(true).
	 */
	public void setResumed(boolean resumed) {
		this.resumed.set(resumed);

		if (!resumed ){

			if (getApplicationStatus() >= APP_STATUS_USER_AUTH){
				setApplicationStatus(APP_STATUS_PAUSED);
			}

		}else{
			resume(true);
		}

	}
		
	/**
	 * Because runAsyncTask is true here, the condition reduces to status >= USER_AUTH. An app that
	 * was never authorised is not resumed.
	 */
	private void resume(final boolean runAsyncTask){
		if (getApplicationStatus() >= APP_STATUS_USER_AUTH && (runAsyncTask || getApplicationStatus() == APP_STATUS_PAUSED)){
			new LPAsyncTask<Boolean, Void, Boolean>(null){

				@Override
				protected Boolean doInBackground(Boolean... params) {

					// The user reload and resumeServices run on a worker thread, and the lock
					// keeps two overlapping resumes from interleaving them.
					synchronized (lock) {
						getInstance().getAccountService().initUser();
						resumeServices();
					}
					// Hands runAsyncTask through to onPostExecute, where it decides whether the
					// pending task is started.
					return params[0];
				}



				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);


					if (UserHomeActivity.getInstance() != null) {
						FragmentManager manager = UserHomeActivity.getInstance().getSupportFragmentManager();
						if (manager != null && manager.getFragments() != null) {
							for (Fragment fragment : manager.getFragments()) {
								// The cast requires every non-null fragment held by the home
								// activity's manager to be a BaseFragment.
								if (fragment != null) {
									((BaseFragment) fragment).onPostResume();
								}
							}
						}
					}

					// A RUNNING task is left alone. A FINISHED task is forgotten. Any other state,
					// such as PENDING, is started in the thread pool and its failure is logged.
					if (result && asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.RUNNING){
						if (asyncTask.getStatus() == AsyncTask.Status.FINISHED){
							asyncTask = null;
						}else{
							try{
								asyncTask.executeInThreadPool();
							}catch(Exception e){
								Log.e(TAG, "", e);
							}
						}
					}

					// Status returns to USER_AUTH only here, after the background reload, so
					// isResumed stays false until this point.
					setApplicationStatus(APP_STATUS_USER_AUTH);
				}
			}.executeInThreadPool(runAsyncTask);

		}
	}

	public boolean isResumed(){
		return getResumed() && getApplicationStatus() == APP_STATUS_USER_AUTH;
	}



	/**
	 * Synchronized, so concurrent first calls still build a single client. It uses a 2 s connect
	 * and 5 s read timeout and stores cookies through LPCookieManager, accepting all of them.
	 */
	public synchronized static OkHttpClient getHttpClient() {

		if (okHttpClient == null) {
			Log.i(TAG, "about to create OKHttp client");

			LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			// create ok http client with cookies
			okHttpClient =  new OkHttpClient.Builder().connectTimeout(2 * 1000, TimeUnit.MILLISECONDS).readTimeout(5 * 1000, TimeUnit.MILLISECONDS).cookieJar(new JavaNetCookieJar(LPCookieManager.getInstance())).build();

		}
		return okHttpClient;

	}

	/**
	 * Builds a new client on each call, with a 15 s connect and 40 s read timeout, sharing the
	 * same cookie store so session cookies reach uploads too.
	 */
	public synchronized static OkHttpClient getUploadHttpClient() {

		LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		return new OkHttpClient.Builder().connectTimeout(15 * 1000, TimeUnit.MILLISECONDS).readTimeout(40 * 1000, TimeUnit.MILLISECONDS).cookieJar(new JavaNetCookieJar(LPCookieManager.getInstance())).build();

	}

	public int init(){
		// After the first call this returns the current status without recounting the user, unless
		// the status was reset to UNKNOWN (WorksOnServerStub restarting from the splash).
		if (isInitialized && getApplicationStatus() != APP_STATUS_UNKNOWN){
			return getApplicationStatus();
		}
		
		Log.i("TEST", "*** LPApplication.init() started");
		long t = System.currentTimeMillis();

		// First-launch tracking runs only while the status is below INIT, meaning UNKNOWN (0) or
		// STUB (-1), and discardFirstLaunch ensures the event is sent once.
		if (getApplicationStatus() < APP_STATUS_INIT) {
			//track installation on device
			if (com.eltanex.utill.Settings.isFirstLaunch()) {
				com.eltanex.utill.Settings.discardFirstLaunch();
				sendGoogleAnalyticsEvent("event","application", "first_launch",  null);
			}

		}
		Log.v("TEST","init() getApplicationStatus():"+getApplicationStatus());

		Log.i(TAG, "about to call mAccountService.init");
		User user = getAccountService().getUser();

		Log.i(TAG, "Settings.getUser(this) " + user);

		// A stored user gives USER_AUTH (2), no user gives INIT (1). Any PAUSED status is
		// overwritten here.
		setApplicationStatus(user != null ? APP_STATUS_USER_AUTH : APP_STATUS_INIT);
		Log.i(TAG, "*** LPApplication.init() completed in " + (System.currentTimeMillis() - t) + " ms, status " + status );

		isInitialized = true;
		return status.get();
	}
	/**
	 * Does nothing unless the app is authorised or paused. It calls initUser on the caller's
	 * thread and only logs a failed response.
	 */
	public void refreshUser() {
		if (getApplicationStatus() >= APP_STATUS_USER_AUTH){
			Log.i(TAG, "*** LPApplication.refreshUser() started");
			long t = System.currentTimeMillis();
			Log.i(TAG, "about to call updateUserData");

			LPResponse lpResponse = getAccountService().initUser();
			// The response's ok flag decides which branch runs, and strErr is logged on failure.
			if (lpResponse.ok == false){
				Log.e(TAG, "init user error: " + lpResponse.strErr);
			} else{
				Log.i(TAG, "*** LPApplication.refreshUser() completed in " + (System.currentTimeMillis() - t) + " ms, status " + status );
			}

		}
	}


	
	/**
	 * Called when the application resumes; currently only logs its start and completion time.
	 */
	public void resumeServices(){
		try{
			Log.i(TAG, "*** LPApplication.resumeServices() started");
			long t = System.currentTimeMillis();
			Log.i(TAG, "*** LPApplication.resumeServices() completed in " + (System.currentTimeMillis() - t) + " ms, status " + status );

		}catch(Exception e){
			Log.e(TAG, "", e);
		}
	}

	public void setUserHomeActivity(UserHomeActivity userHomeActivity) {
		this.userHomeActivity = userHomeActivity;
	}

	public UserHomeActivity getUserHomeActivity(){
		return userHomeActivity;
	}


	/**
	 * Dispatches queued hits every GA_DISPATCH_PERIOD (300) seconds, with dry run off so hits are
	 * really sent.
	 */
	private void initGoogleAnalytics() {
		googleAnalytics = GoogleAnalytics.getInstance(this);
		googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
		googleAnalytics.setDryRun(GA_IS_DRY_RUN);
		googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);
		googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);
	}

	/**
	 * The parent of getCacheDir is the app's own data directory, so everything under it is removed
	 * except lib, databases and shared_prefs, and the same rule is then applied to the image
	 * loader cache's parent directory.
	 */
	public void clearApplicationData() {
		File cache = getCacheDir();
		File appDir = new File(cache.getParent());
		clearDir(appDir);

		File imageCacheDir = StorageUtils.getOwnCacheDirectory(this, "UniversalImageLoader/Cache");
		appDir = new File(imageCacheDir.getParent());
		clearDir(appDir);
	}

	/**
	 * Deletes only the top-level entries whose names are not lib, databases or shared_prefs;
	 * deleteDir handles what lies below them.
	 */
	private void clearDir(File appDir) {
		if(appDir.exists()){
			String[] children = appDir.list();
			for(String s : children){
				if(!s.equals("lib") && !s.equals("databases") && !s.equals("shared_prefs")){
					deleteDir(new File(appDir, s));
					Log.i("TEST", "appDir:"+appDir+ " File:"+s+" DELETED");
				}
			}
		}
	}

	/**
	 * Depth-first: each child is deleted before its parent, and the first child that can't be
	 * deleted stops the walk with false.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		// A plain file skips the loop and is deleted directly; null yields false.
		return dir != null && dir.delete();
	}
	
	/**
	 * Synchronized lazy creation, so every caller shares one AccountService.
	 */
	public synchronized AccountService getAccountService() {
		if (mAccountService == null) {
			mAccountService = new AccountService();
		}
		return mAccountService;
	}

	/**
	 * The screen name stays set on the tracker and is carried by later hits too.
	 */
	public static void sendGoogleAnalyticsScreenView(String screenName) {
		googleAnalyticsTracker.setScreenName(screenName);
		googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void sendGoogleAnalyticsEvent(String screenName, String category, String action, String label) {
		googleAnalyticsTracker.setScreenName(screenName);
		// Build and send an Event.
		googleAnalyticsTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}


	public int getDefaultBigPhotoStubResId() {
		return R.drawable.stub_default_big_photo;
	}
	
	public void showToast (int text) {
		showToast(text, Toast.LENGTH_SHORT);
	}
	/**
	 * A missing resource id throws inside getText and is only logged, so no toast appears.
	 */
	public void showToast (int text, int duration) {
		try {
			showToast(getText(text).toString(), duration);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}
	public void showToast (String text){
		showToast(text, Toast.LENGTH_SHORT);
	}
	
	public void showToast (final String text, final int duration){
		// Blank or null text is ignored. LENGTH_SHORT is 0 and LENGTH_LONG is 1, so only negative
		// durations are rejected, and other positive values pass through.
		if (text == null || text.trim().length() == 0 || (duration != Toast.LENGTH_LONG && duration != Toast.LENGTH_SHORT && duration <= 0)) return;
		
		// Text and duration travel through doInBackground to onPostExecute, so the toast is shown
		// from the task's completion step rather than on the calling thread.
		final LPAsyncTask<Object, Void, String> at = new LPAsyncTask<Object, Void, String> (null){
			private int duration;
			@Override
			protected String doInBackground(Object... params) {
				// This field shadows the method's duration parameter and is filled from params[1].
				duration = (Integer) params[1];
				return (String) params[0];
			}
			@Override
			protected void onPostExecute(String result) {
				try {
					super.onPostExecute(result);
					Toast.makeText(LPApplication.this, result, duration).show();
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}
			
		};
		at.executeInThreadPool(text, duration);
		
	}

	@Override
	public void onTrimMemory(int level) {
		// Clears the image memory cache at every trim level from TRIM_MEMORY_RUNNING_LOW upward,
		// so only TRIM_MEMORY_RUNNING_MODERATE leaves it untouched.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			ImageLoaderHelper.getInstance().clearMemory();
		}
	}

	@Override
	public void onLowMemory() {
		ImageLoaderHelper.getInstance().clearMemory();
	}

	public Intent getLoginIntent() {
		return new Intent(this, LoginAuthorizationActivity.class);
	}

	public Intent getCreateAccountIntent() {
		return new Intent(this, LoginCreateUserActivity.class);
	}

	public Intent getGoogleLoginIntent() {
		return new Intent(this, LoginGoogleSignInActivity.class);
	}

	public Intent getUserHomeIntent() {
		Intent intent = new Intent(this, UserHomeActivity.class);
		// NEW_TASK is required to start an activity from the Application context, and CLEAR_TASK
		// removes any activities already in that task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}


	public Intent getSplashIntent() {
		Intent intent = new Intent(this, SplashActivity.class);
		// Same task reset as the home intent, with no transition animation and an "init" extra set
		// to true.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("init", true);
		return intent;
	}

	/**
	 * toggleSoftInput flips the keyboard's state, so calling it while the keyboard is shown may
	 * hide it.
	 */
	public static void showSoftKeyboard(final Context context, int showFlag, int hideFlag) {
		if (context != null) {
			InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.toggleSoftInput(showFlag, hideFlag);
		}
	}

	public static void hideSoftKeyboard(final Activity activity, int hideFlag) {
		if (activity != null) {
			try {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The window token comes from the focused view, so nothing is hidden when the
				// activity has no focused view.
				if (imm != null && activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), hideFlag);
				}
			} catch (Exception e) {
				Log.d(TAG, "", e);
			}
		}
	}

	/**
	 * The system status_bar_height dimension is used when it gives a positive value; otherwise a
	 * fixed height is chosen by density.
	 */
	public static int getStatusBarHeight(final Activity activity) {
		int statusBarHeight = 0;
		try {
			// 1st try
			int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
			}

			if (statusBarHeight > 0)
				return statusBarHeight;
		} catch (Exception e) {
			Log.d(TAG, "", e);
		}

		try {
			// 2nd try
			DisplayMetrics dm = displayMetrics;
			// For example, DENSITY_HIGH gives 38 px and unlisted densities give the medium value
			// of 25. If displayMetrics is still null, the exception is logged and the method
			// returns 0.
			switch ( dm.densityDpi )
			{
				case DisplayMetrics.DENSITY_HIGH:
					statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
					break;
				case DisplayMetrics.DENSITY_LOW:
					statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
					break;
				default:
					statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			}
		} catch (Exception e) {
			Log.d(TAG, "", e);
		}

		return statusBarHeight;
	}

	private boolean hiddenStatusBar;
	public boolean isStatusBarHidden() {
		return hiddenStatusBar;
	}

	/**
	 * Showing the bars also re-enables the drawer list on tablets. Hiding or showing the action
	 * bar and locking the drawer need an AppCompatActivity, and a failure there is logged while
	 * the recorded state is still updated.
	 */
	public void switchStatusBarVisibility(final Activity activity, boolean hideStatusBar) {
		if (activity != null) {
			if (!hideStatusBar) {
				if (isTablet) {
					if (UserHomeActivity.getInstance() != null) {
						UserHomeActivity.drawerAdapter.drawerList.setVisibility(View.VISIBLE);
						UserHomeActivity.drawerAdapter.drawerList.setAlpha(1);
						UserHomeActivity.drawerAdapter.drawerList.setEnabled(true);
					}
				}
			}

			try {
				// Returning here also skips the update of hiddenStatusBar at the end, so below
				// HONEYCOMB_MR2 the recorded state never changes.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
					return;

				// hide/show actionBar
				ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
				if (actionBar != null) {
					if (hideStatusBar) {
						actionBar.hide();
					} else {
						actionBar.show();
					}
				}

				// lock/unlock the drawer
				if (mDrawerLayout != null) {
					if (hideStatusBar) {
						mDrawerLayout.setDrawerLockMode(LPDrawer.LOCK_MODE_LOCKED_CLOSED);
					} else {
						// The drawer is unlocked only in portrait. In landscape, showing the bars
						// leaves the current lock mode as it is.
						if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
							mDrawerLayout.setDrawerLockMode(LPDrawer.LOCK_MODE_UNLOCKED);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			hiddenStatusBar = hideStatusBar;
		}
	}
	
	/**
	 * Sizes are rounded up by convertDPtoPX; at density 1.5, for example, 2 dp gives 3 px and 1 dp
	 * gives 2 px.
	 */
	public int getBorderWidth(){
		return convertDPtoPX(2);
	}

	public int getStarBorderWidth() {
		return convertDPtoPX(1);
	}

	public int getRoundedCornerSize() {
		return convertDPtoPX(4);
	}
	
	/**
	 * Each tab that has a title TextView gets the indicator background and the unselected colour
	 * list, and the current tab's title gets the selected colour.
	 */
	public void setUpTabsStyle(final TabHost tabs){
		for(int i=0;i<tabs.getTabWidget().getTabCount();i++)
		{
			View v = tabs.getTabWidget().getChildAt(i);

			TextView tv = (TextView) v.findViewById(android.R.id.title);
			if(tv == null)
				continue;
			v.setBackgroundResource(R.drawable.tab_indicator_ab_loveplanet);
			tv.setTextColor(this.getResources().getColorStateList(R.color.unselected_tab));
			if (i == tabs.getCurrentTab()){
				tv.setTextColor(this.getResources().getColor(R.color.selected_tab));
			}
		}
		// The current tab's background is then replaced with the selected drawable, using
		// setBackgroundDrawable before JELLY_BEAN because setBackground needs API 16.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ){
			tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_loveplanet));
		}else{
			tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).setBackground(getResources().getDrawable(R.drawable.tab_selected_loveplanet));
		}
	}
	
	public LPDrawer getDrawerLayout() {
		return mDrawerLayout;
	}

	public void setDrawerLayout(LPDrawer dw) {
		mDrawerLayout = dw;
	}

	/**
	 * Rounds up so that small non-zero values never become 0 px; for example, 1 dp at density 0.75
	 * gives ceil(0.75) = 1.
	 */
	public int convertDPtoPX(final int valueDP)
	{
		float logicalDensity = displayMetrics.density;
		return (int)Math.ceil(valueDP * logicalDensity);
	}

	/**
	 * try-with-resources closes the stream. An IOException returns null, and decodeStream also
	 * returns null for data it can't decode.
	 */
	public Bitmap loadRawBitmap(int imageId)
	{
		try (InputStream is = getResources().openRawResource(imageId))
		{
			return BitmapFactory.decodeStream(is);
		} catch (IOException e)
		{
			Log.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Compares the pixel sizes held in displayMetrics, so a square screen counts as landscape.
	 */
	public boolean isPortrait() {
		return (displayMetrics.heightPixels > displayMetrics.widthPixels) ? true : false;
	}

	/**
	 * Returns the stored height for the current orientation, or 0 if none has been saved yet.
	 */
	public int getCurrentKeyboardHeight() {
		if (isPortrait())
		{
			SharedPreferences pref = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
			keyboardHeightPortrait = pref.getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
			return keyboardHeightPortrait;
		} else
		{
			SharedPreferences pref = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
			keyboardHeightLandscape = pref.getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
			return keyboardHeightLandscape;
		}
	}

	/**
	 * Saves with commit(), which writes synchronously, and raises the static flag for that
	 * orientation so callers know a height has been measured.
	 */
	public void setCurrentKeyboardHeight(int height)
	{
		if (isPortrait())
		{
			keyboardHeightPortrait = height;
			SharedPreferences pref = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
			pref.edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, keyboardHeightPortrait).commit();
			isKeyboardAppearPortrait = true;
		} else
		{
			keyboardHeightLandscape = height;
			SharedPreferences pref = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE);
			pref.edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, keyboardHeightLandscape).commit();
			isKeyboardAppearLandscape = true;
		}
	}

	/**
	 * isTablet comes from the is_tablet resource, not from the computed diagonal, which is only
	 * logged.
	 */
	public void detectTabletDevice() {
		displayMetrics = getResources().getDisplayMetrics();

		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		isTablet = getResources().getBoolean(R.bool.is_tablet);
		float widthInches = (float)width/displayMetrics.xdpi;
		float heightInches = (float)height/displayMetrics.ydpi;
		// The diagonal uses per-axis dpi. For example, 1080x1920 px at 480 dpi gives 2.25 x 4 in,
		// so sqrt(5.06 + 16) ≈ 4.59 in.
		deviceDiagonalInInch =  Math.sqrt(widthInches*widthInches+ heightInches*heightInches);

		Log.v("TEST","isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);
	}
	
	/**
	 * Returns true if every bit of notificationTypeMask is set in the stored sound settings.
	 * @param notificationTypeMask
	 * @return
	 */
	public boolean isNotificationSoundEnabled(int notificationTypeMask ){
		SharedPreferences pref = getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE);
		// Reads from the preference file named by PREF_NOTIFICATION_SOUND. With nothing stored,
		// the default 7 has bits 1, 2 and 4 set: mask 2 gives 7 & 2 = 2, so true, while mask 8
		// gives 0, so false.
		int notificationSettings = pref.getInt(PREF_NOTIFICATION_SOUND, 7);
		if ((notificationSettings & notificationTypeMask) == notificationTypeMask ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Stores the notification sound bit mask.
	 * @param soundValue bit mask of notification types with sound enabled
	 */
	public void setNotificationSound(int soundValue){
		SharedPreferences pref = getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE);
		pref.edit().putInt(PREF_NOTIFICATION_SOUND, soundValue).commit();
	}

	/**
	 * date is in seconds since the epoch and is converted to milliseconds. A timestamp in the
	 * future gives a negative difference and falls into the "recently" branch.
	 */
	public String getRelativeTime(long date) {

		long msgTime = date * 1000;
		Calendar calendarM = Calendar.getInstance();
		calendarM.setTimeInMillis(msgTime);

		int dayM = calendarM.get(Calendar.DAY_OF_YEAR);
		int yearM = calendarM.get(Calendar.YEAR);
		int hourM = calendarM.get(Calendar.HOUR_OF_DAY);
		int minutesM = calendarM.get(Calendar.MINUTE);
		int monthM = calendarM.get(Calendar.MONTH) + 1;
		int dateM = calendarM.get(Calendar.DAY_OF_MONTH);

		String time;

		long t = System.currentTimeMillis();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(t);

		int day = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);

		// Under one hour gives "recently" and under two hours gives "an hour ago"; older times are
		// compared using calendar fields.
		if (t - msgTime < (60 * 60 * 1000)) {
			time = getInstance().getString(R.string.str_recently);
		} else if (t - msgTime < (120 * 60 * 1000))  {
			time = getInstance().getString(R.string.str_hour_ago);
		} else {
			// On the same day, hours are counted from the hour fields alone. For example, 12:50 to
			// 15:10 gives 3, and counts up to 4 use the first plural string.
			if (year == yearM && day == dayM) {
				int hoursAgo = hour - hourM;
				time = String.format(getInstance().getString(hoursAgo <= 4 ? R.string.str_N_hours_ago : R.string.str_NN_hours_ago), hoursAgo);
			} else if (t - msgTime < (1000 * 60 * 60 * (hour + 24)) + (minutes * 1000 * 60) ){
				time = String.format("%s, %02d:%02d", getInstance().getString(R.string.str_yesterday), hourM, minutesM);
			} else if (t - msgTime < (1000 * 60 * 60 * (hour + 48)) + (minutes * 1000 * 60)) {
				time = String.format("%s, %02d:%02d", getInstance().getString(R.string.str_before_yesterday), hourM, minutesM);
			} else {
				// Older messages show day.month and the time, with the year added only when it
				// differs from the current year.
				if (year == yearM) {
					time = String.format("%02d.%02d, %02d:%02d", dateM, monthM, hourM, minutesM);
				} else {
					time = String.format("%02d.%02d.%d, %02d:%02d", dateM, monthM, yearM, hourM, minutesM);
				}
			}
		}
		return time;
	}

	/**
	 * Returns the lowercase hex MD5 digest, 32 characters, of the string's bytes in the platform
	 * default charset, or null if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		String result;
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops negative bytes from sign-extending, and the padding loop
				// keeps two digits per byte, so 0x0A becomes "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			result = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public static boolean isInitialized(){
		return isInitialized;
	}

	/**
	 * Copies the elements of each array in turn into one new array, keeping argument order and
	 * element order.
	 */
	public JSONArray concatJSONArray(JSONArray... arrs)
			throws JSONException {
				JSONArray result = new JSONArray();
				for (JSONArray arr : arrs) {
					for (int i = 0; i < arr.length(); i++) {
						result.put(arr.get(i));
					}
				}
				return result;
			}


	/**
	 * Returns the value of the first pair whose name matches, or an empty string, so a missing key
	 * can't be told apart from an empty value.
	 */
	public static String getValueFromNVP(ArrayList<NameValuePair> data, String key)
	{
		for (int i=0; i < data.size(); i++)
		{
			if (data.get(i).getName().equals(key))
			{
				return data.get(i).getValue();
			}
		}
		return "";
	}

	/**
	 * Only the last matching pair is replaced, and the new pair is appended at the end. For
	 * example, [a=1, b=2] with key a and replacement 9 becomes [b=2, a=9], and earlier duplicates
	 * of the key stay in the list.
	 */
	public static void replaceValueFromNVP(ArrayList<NameValuePair> data, String key, String replacement)
	{
		int keyIndex = -1;
		for (int i=0; i < data.size(); i++)
		{
			if (data.get(i).getName().equals(key))
			{
				keyIndex = i;
			}
		}
		if (keyIndex >= 0)
		{
			data.remove(keyIndex);
			data.add(new BasicNameValuePair(key, replacement));
		}
	}

	/**
	 * Any exception from getPackageInfo, including the not-found case, is reported as not
	 * installed.
	 */
	public boolean isPackageInstalled(String packagename) {
			PackageManager pm = getPackageManager();
			try {
					pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
					return true;
				} catch (Exception e) {
					return false;
				}
		}

	/**
	 * Each frame is followed by the two characters backslash and n, not by a real line break.
	 */
	public static String getStackTraceAsString(Exception e) {
		StringBuilder stackTraceString = new StringBuilder();
		for (StackTraceElement element : e.getStackTrace()) {
			stackTraceString.append(element).append("\\n");
		}
		return stackTraceString.toString();
	}

}
