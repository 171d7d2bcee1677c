/*
 * Hosts the signed-in screens: a drawer list driven by DrawerLayoutAdapter and a content frame
 * showing one BaseFragment at a time. onCreate() publishes this instance statically and in
 * LPApplication, wires the drawer and then shows TasksListFragment; the static addFragment()
 * routes through that instance. showFragment() and onBackPressed() keep currentFragment, the
 * drawer's checked item and the title in step. logoutTask is also run by
 * AccountService.doLogout().
 */
package com.eltanex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.eltanex.adapter.DrawerLayoutAdapter;
import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Home after sign-in: a drawer with the app's screens and a content frame showing one BaseFragment
 * at a time. A non-root fragment keeps its parent hidden under it, and Back returns to that parent.
 */
public class UserHomeActivity extends BaseActivity {

	/**
	 * Set in onCreate() and cleared in onDestroy() only while it still points to that activity, so
	 * a newer home created before the old one is destroyed stays published.
	 */
	private static UserHomeActivity instance;

	public static DrawerLayoutAdapter drawerAdapter;
	public static View currentInflatedRoot;

	/**
	 * Time of the last resume; DrawerLayoutAdapter drops drawer clicks within 1 s of it.
	 */
	public long onResumeClickProtectionTimer;

	private LPDrawer drawerLayout;
	private View loadingView;
	private BaseFragment currentFragment;

	/**
	 * Signs the user out: forgets the session, the stored user and the cached task lists, signs the
	 * Google account out, then leaves home for the sign-in screen. Each home has its own task, run
	 * once.
	 */
	public LPAsyncTask<Void, Void, Void> logoutTask = new LPAsyncTask<Void, Void, Void>(this) {
		// Runs off the main thread: clears the session cookies from clients and preferences and
		// the stored user, so getUser() returns null afterwards.
		@Override
		protected Void doInBackground(Void... params) {
			LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
			Settings.putUser(null);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Back on the main thread: cached task lists and the status are reset before Google
			// access is revoked and the Google sign-in screen opens.
			LPApplication.taskListMap.clear();
			LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_INIT);
			// A GoogleApiClient is built just for this call, auto-managed by this activity, with
			// default sign-in options plus email.
			Auth.GoogleSignInApi.revokeAccess(new GoogleApiClient.Builder(UserHomeActivity.this)
					.enableAutoManage(UserHomeActivity.this, null)
					.addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())
					.build());
			startActivity(LPApplication.getInstance().getGoogleLoginIntent());
			finish();
		}
	};

	public static UserHomeActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// addFragment() and AccountService.doLogout() reach this activity through this field.
		instance = this;
		LPApplication.getInstance().setUserHomeActivity(this);
		setContentView(R.layout.activity_user_home);

		drawerLayout = (LPDrawer) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		loadingView = findViewById(R.id.fragment_loading);
		drawerLayout.setActivity(this);
		// On tablets the drawer stays open and cannot be closed.
		if (LPApplication.isTablet) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
		}
		LPApplication.getInstance().setDrawerLayout(drawerLayout);

		drawerAdapter = new DrawerLayoutAdapter(this, drawerLayout);
		drawerAdapter.drawerList = drawerList;
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(drawerAdapter);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		addFragment(new TasksListFragment(), TasksListFragment.class.getName(), false);
	}

	@Override
	protected void onResume() {
		// Stamped before super.onResume(), so the drawer click guard is already running when
		// LPApplication learns of the resume.
		onResumeClickProtectionTimer = System.currentTimeMillis();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
			LPApplication.getInstance().setUserHomeActivity(null);
		}
		super.onDestroy();
	}

	/**
	 * A root fragment replaces everything shown; any other is put over the current one, which
	 * becomes its parent.
	 */
	public static void addFragment(BaseFragment fragment, String tag, boolean addToBackStack) {
		// Goes through the published instance, so it works only between that home's onCreate() and
		// onDestroy().
		instance.showFragment(fragment, tag);
	}

	private void showFragment(BaseFragment fragment, String tag) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// A root fragment removes every fragment the manager holds, hidden parents included, so
		// the parent chain starts over.
		if (fragment.isRootFragment) {
			for (Fragment shown : manager.getFragments()) {
				transaction.remove(shown);
			}
		} else if (currentFragment != null) {
			// The current fragment is hidden, not removed, so its state survives until Back shows
			// it again; its tag is kept to recheck the drawer item then.
			fragment.parentFragment = currentFragment;
			fragment.previousFragmentTAG = currentFragment.getTag();
			transaction.hide(currentFragment);
		}
		transaction.add(R.id.content_frame, fragment, tag);
		// commitAllowingStateLoss lets this run after state is saved; executePendingTransactions
		// applies it at once so currentFragment, the checked item and the title match what is
		// shown.
		transaction.commitAllowingStateLoss();
		manager.executePendingTransactions();
		currentFragment = fragment;
		drawerAdapter.setItemCheckedByFragmentTag(tag);
		setActionBarTitle(fragment);
	}

	@Override
	public void onBackPressed() {
		BaseFragment fragment = currentFragment;
		// Only a non-root fragment with a known parent is popped here; anything else falls to the
		// default Back handling.
		if (fragment != null && !fragment.isRootFragment && fragment.parentFragment != null) {
			BaseFragment parent = fragment.parentFragment;
			getSupportFragmentManager().beginTransaction().remove(fragment).show(parent).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
			currentFragment = parent;
			drawerAdapter.setItemCheckedByFragmentTag(fragment.previousFragmentTAG);
			setActionBarTitle(parent);
			// The parent is told only after it is shown and current again.
			parent.onBackEvent();
		} else {
			super.onBackPressed();
		}
	}

	private void setActionBarTitle(BaseFragment fragment) {
		String title = fragment.getActionBarTitle();
		if (title != null) {
			setTitle(title);
		}
	}

	public void setFragmentIsLoading(boolean loading) {
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens or closes the drawer instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			drawerAdapter.toggleDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
