/*
 * Shows tasks in three tabs (available, on execution, executed), each a ListView inside its own
 * SwipeRefreshLayout and fed by a TaskListEndlessAdapter that pages tasks in through a
 * TaskManager. Each tab's task list and last page number are cached in LPApplication.taskListMap
 * and taskListPageMap by filter type, so a recreated fragment starts from the cached items and
 * then reloads. Switching tab, pulling down or a back event restarts loading from page 0 through
 * resetData. After each appended page, the empty-state overlay is shown or hidden from the current
 * tab's items.
 */
package com.eltanex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.eltanex.adapter.IAddData;
import com.eltanex.adapter.TaskListAdapter;
import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.data.task.Task;
import com.eltanex.manager.IManagerTasksCallback;
import com.eltanex.manager.TaskManager;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TasksListFragment extends BaseFragment {
	private static final String TAG = "TaskListFragment";

	/**
	 * Tab to select once the tabs exist; -1 means none.
	 */
	private int setTabAfterCreate = -1;
	public TaskListEndlessAdapter adapterAvailableTaskList;
	public TaskListEndlessAdapter adapterOnExecutionTaskList;
	public TaskListEndlessAdapter adapterExecutedTaskList;
	private TabHost tabs;
	private View tasksAbsentScreen;
	private View tasksTabs;
	private Context mContext;

	/**
	 * Indexed by tab index (0 to 2), filled by addTabSpec; setSwipeViewVisibility needs all three
	 * slots set.
	 */
	SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[3];

	public TasksListFragment() {
		isRootFragment = true;
	}

	/**
	 * Lets the caller open on a given tab; it is applied at the end of onCreateView and then
	 * overrides any tab restored from saved state.
	 */
	public TasksListFragment(int setTabAfterCreate) {
		this();
		this.setTabAfterCreate = setTabAfterCreate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("task list");
		root = inflater.inflate(R.layout.fragment_tasks_list, null);
		mContext=getActivity();
		UserHomeActivity.currentInflatedRoot = root;

		tabs = (TabHost) root.findViewById(android.R.id.tabhost);
		tabs.setup();
	    adapterAvailableTaskList = addTabSpec(0, "available",
				 R.id.available_list,
				R.id.available_tasks_container,
				R.string.str_tab_task_list_available, Task.TASK_FILTER_AVAILABLE);
		adapterOnExecutionTaskList = addTabSpec(1, "on_execution",
				R.id.on_execution_list,
				R.id.on_execution_tasks_container,
				R.string.str_tab_task_on_execution,
				Task.TASK_FILTER_ON_EXECUTION);
		adapterExecutedTaskList = addTabSpec(2, "executed",
				R.id.executed_list,
				R.id.executed_tasks_container,
				R.string.str_tab_task_executed,
				Task.TASK_FILTER_EXECUTED);

		// Restores the tab written by onSaveInstanceState under the same key.
		if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
		} else {
			tabs.setCurrentTab(0);
		}

        LPApplication.getInstance().setUpTabsStyle(tabs);

		// Narrows each tab indicator: small side padding and 10-unit title text so three labels
		// fit.
		int padding = getResources().getDimensionPixelSize(
				R.dimen.tiny_margin);
        for (int i=0; i < tabs.getTabWidget().getChildCount(); i++){
            tabs.getTabWidget().getChildAt(i).setPadding(padding, 0, padding, 0);

            TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if(tv != null){
                tv.setTextSize(10);
            }
        }

		// Registered after the initial setCurrentTab calls, so building the tabs does not trigger
		// a reload.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
                LPApplication.getInstance().setUpTabsStyle(tabs);

				setSwipeViewVisibility();
				// Uses tasksAbsentScreen, which is assigned only further down, so no tab change
				// may happen before that assignment.
				setUpTaskEmpty();

				if ("available".equals(tabId)) {
					resetData(adapterAvailableTaskList);
				} else if ("on_execution".equals(tabId)) {
					resetData(adapterOnExecutionTaskList);
				} else {
					resetData(adapterExecutedTaskList);
				}
			}
		});
		setSwipeViewVisibility();

		tasksAbsentScreen = root
				.findViewById(R.id.task_absent_overlay);
		tasksTabs = root.findViewById(android.R.id.tabhost);
		resetData(adapterAvailableTaskList);

		// Deferred until after onCreateView returns, so the overlay and tabs already exist. It
		// uses the cached list of the available tab.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				showTaskListEmpty(LPApplication.taskListMap.get(Task.TASK_FILTER_AVAILABLE));
			}
		});

		// Runs after tasksAbsentScreen is set, so the listener's setUpTaskEmpty can use it;
		// resetting to -1 keeps a later view re-creation from forcing the tab again.
		if (setTabAfterCreate >= 0) {
			tabs.setCurrentTab(setTabAfterCreate);
			setTabAfterCreate = -1;
		}
		return root;
	}

	/**
	 * Reads the item list of the selected tab's TaskListAdapter and passes it to showTaskListEmpty
	 * to toggle the overlay.
	 */
	private void setUpTaskEmpty(){
		List<Task> tabListData = null;
		switch (tabs.getCurrentTab()) {
		case 0:
			tabListData = adapterAvailableTaskList.getTaskAdapter().getItems();
			break;
		case 1:
			tabListData = adapterOnExecutionTaskList.getTaskAdapter().getItems();
			break;
		case 2:
			tabListData = adapterExecutedTaskList.getTaskAdapter().getItems();
			break;
		}

		Log.v("TEST", "tabs.getCurrentTab():" + tabs.getCurrentTab()
            + " tabListData:" + tabListData.size());
		showTaskListEmpty(tabListData);
	}

	/**
	 * Starts a reload from page 0: the flags make the next appendCachedData clear the existing
	 * items and stop the pull-to-refresh spinner, and prepareAppendTask marks the load as coming
	 * from the top so getPendingView hides the loading row.
	 */
	public void resetData(TaskListEndlessAdapter endlessAdapter) {
		Log.e(TAG, "about to update (reset) data");

		endlessAdapter.getManager().curPage = 0;
		endlessAdapter.manualUpdate.set(true);
		endlessAdapter.fromPull.set(true);

		endlessAdapter.prepareAppendTask();
		endlessAdapter.restartAppending();
		endlessAdapter.getTaskAdapter().getView(0, null, null);
	}

	/**
	 * Builds one tab: its spec, a TaskManager for the filter type, the cached list (or a new empty
	 * one registered with page 0), the TaskListAdapter wrapped in the endless adapter, and the
	 * pull-to-refresh handler.
	 */
	private TaskListEndlessAdapter addTabSpec(int tabIndex, String tag, int listID,
			int swipeRefreshWrapperID, int idIndicator, int type) {
		TabHost.TabSpec spec = tabs.newTabSpec(tag);
		spec.setContent(listID);
		spec.setIndicator(getActivity().getString(idIndicator));
		tabs.addTab(spec);

		TaskManager manager = new TaskManager(type);
		ArrayList<Task> array = LPApplication.taskListMap.get(type);

		if (array == null) {
			array = new ArrayList<Task>();
			LPApplication.taskListMap.put(type, array);
			LPApplication.taskListPageMap.put(type, 0);
		} else {
			// With a cached list, paging resumes from the saved page; without a saved page the
			// manager keeps its own starting page.
			Integer curPage = LPApplication.taskListPageMap.get(type);
			if (curPage != null) {
				manager.curPage = curPage;
			} else {
				Log.e(TAG, "addTabSpec: no saved page number for type " + type);
			}
		}


		TaskListAdapter adapter = new TaskListAdapter(getActivity(), array,
				type, this);
		final ListView listView = (ListView) root.findViewById(listID);

		TaskListEndlessAdapter endlessAdapter = new TaskListEndlessAdapter(
				getActivity(), adapter, manager, listView);

		listView.setAdapter(endlessAdapter);
		// Cached items are shown at once, and a reload from page 0 is also started so they get
		// replaced by fresh data.
		if (endlessAdapter.getAdapter().getCount()>0) {
			endlessAdapter.manualUpdate.set(true);
			endlessAdapter.fromPull.set(true);
			resetData(endlessAdapter);
		}

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) root
				.findViewById(swipeRefreshWrapperID);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");

				// Takes the adapter the list holds now rather than the one created above.
				TaskListEndlessAdapter listAdapter = (TaskListEndlessAdapter) listView
						.getAdapter();
				listAdapter.fromPull.set(true);

				resetData(listAdapter);
			}
		});

		// Stored under tabIndex, so the index passed must match the tab's position.
		swipeViewsArray[tabIndex] = swipeLayout;
		return endlessAdapter;
	}

	/**
	 * Shows only the selected tab's swipe layout and hides the other two with GONE.
	 */
	private void setSwipeViewVisibility() {
		for (int i = 0; i < swipeViewsArray.length; ++i) {
			swipeViewsArray[i]
					.setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE
							: View.GONE);
		}
	}

	private synchronized void showTaskListEmpty(List<Task> data) {
		// A null list counts as empty, the same as a list of size 0.
		boolean dataEmpty = ! (data != null && data.size() > 0);
		int minTaskCount = 0;

		if (! dataEmpty
				&& data.size() > minTaskCount) {
		}
		tasksAbsentScreen.setVisibility(dataEmpty ? View.VISIBLE
				: View.GONE);

		// keep the overlay below the tab strip
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tasksAbsentScreen
				.getLayoutParams();
		params.topMargin = tabs.getTabWidget().getHeight();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setUpTaskEmpty();
	}

	public void refreshLists() {
		adapterAvailableTaskList.notifyDataSetChanged();
		adapterOnExecutionTaskList.notifyDataSetChanged();
		adapterExecutedTaskList.notifyDataSetChanged();
	}

	/**
	 * Reloads the selected tab from page 0; getView is asked for a position past the end of the
	 * list.
	 */
	@Override
	public void onBackEvent() {
		if (adapterAvailableTaskList != null) {
			switch (tabs.getCurrentTab()) {
				case 0: {
					adapterAvailableTaskList.getManager().curPage = 0;
					adapterAvailableTaskList.manualUpdate.set(true);
					adapterAvailableTaskList.fromPull.set(true);

					adapterAvailableTaskList.prepareAppendTask();
					adapterAvailableTaskList.restartAppending();
					adapterAvailableTaskList.getView(adapterAvailableTaskList.getCount() + 1, null, null);
				}
				break;
				case 1: {
					adapterOnExecutionTaskList.getManager().curPage = 0;
					adapterOnExecutionTaskList.fromPull.set(true);

					adapterOnExecutionTaskList.prepareAppendTask();
					adapterOnExecutionTaskList.restartAppending();
					adapterOnExecutionTaskList.getView(adapterOnExecutionTaskList.getCount() + 1, null, null);
				}
				break;
				case 2: {
					adapterExecutedTaskList.getManager().curPage = 0;
					adapterExecutedTaskList.fromPull.set(true);

					adapterExecutedTaskList.prepareAppendTask();
					adapterExecutedTaskList.restartAppending();

					adapterExecutedTaskList.getView(adapterExecutedTaskList.getCount() + 1, null, null);
				}
				break;
			}
		}
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tabs != null) {
			// Read back in onCreateView under the same key.
			outState.putInt("selected_tab_index", tabs.getCurrentTab());
		}
	}

    @Override
    public String getActionBarTitle() {
        return getActivity() != null ? getString(R.string.str_task_list_title) : null;
    }

    public class TaskListEndlessAdapter extends LPEndlessAdapter {
		private ListView view;
		private TaskManager manager;
		private List<Task> data = new ArrayList<Task>();
		/**
		 * True when the load in progress started at page 0; appendCachedData then replaces the
		 * items instead of appending.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public TaskListEndlessAdapter(Context context, ListAdapter wrapped,
				TaskManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		public TaskManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}

		public TaskListAdapter getTaskAdapter() {
			return (TaskListAdapter) getWrappedAdapter();
		}

		/**
		 * For pull-to-refresh or from-top loads the whole loading row is hidden, since the swipe
		 * spinner shows progress; otherwise only the loading_round view is hidden.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {

			View view = super.getPendingView(parent);
				if (view != null) {
					View round = view
							.findViewById(R.id.loading_round);
					if (fromPull.get() || getFromTop()) {
						view.setVisibility(View.GONE);
					} else {
						round.setVisibility(View.GONE);
					}
				}

			return view;
		}

		@Override
		public void prepareAppendTask() {
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false);
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			int count = getWrappedAdapter().getCount();
			boolean hasNext = true;
			if (is1stCall.get()) {
				Log.e(TAG, "is1stCall.get() count: " + count);
				// already filled from the cache: nothing to load on the first call
				if (count > 0) {
					return hasNext;
				}
			}
			// Example: curPage 0 gives true, so the first page replaces the shown items; curPage 2
			// gives false and the page is appended.
			is1stPage.set(manager.curPage == 0);
			manager.loadTasks(new IManagerTasksCallback() {

				@Override
				public int onFinish(List taskList) {
					if (taskList != null) {
						// The loaded page is kept in data until appendCachedData adds it to the
						// wrapped adapter.
						data = taskList;
					}
					Log.e(TAG, "loadTask: " + (taskList != null ? taskList.size() : 0));
					return data.size();
				}

				@Override
				public void onException(LPResponse lpResponse) {

					Log.e(TAG, "loadTaskList error: " + lpResponse.strErr);
					// The shown items stay, and the error is shown instead.
					is1stPage.set(false);
					LPApplication.getInstance().showToast(lpResponse.strErr.toString());
				}
			});

			// Saves the page for this filter type, so a new fragment resumes from it through
			// addTabSpec.
			LPApplication.taskListPageMap.put(manager.taskFilterType,
					manager.curPage);

			hasNext = manager.isNext();

			return hasNext;
		}

		/**
		 * Consumes the page left in data by cacheInBackground, then stops any pull-to-refresh
		 * spinner and updates the empty overlay.
		 */
		@Override
		protected void appendCachedData() {
			if (is1stCall.get()) {
				is1stCall.set(false);
				// A first call with nothing loaded only stops the spinner and leaves the shown
				// items untouched.
				if (data.size() == 0) {
					if (fromPull.get()) {
						fromPull.set(false);
						((SwipeRefreshLayout) view.getParent())
								.setRefreshing(false);
					}
					return;
				}
			}
			if (is1stPage.get()) {
				((TaskListAdapter) getWrappedAdapter()).getItems().clear();
			}

			// Points the cache at the adapter's live item list, so later appends are also seen by
			// the cached map.
			LPApplication.taskListMap.put(manager.taskFilterType,
					((TaskListAdapter) getWrappedAdapter()).getItems());
			if (data.size()>0) {
				((IAddData) getWrappedAdapter()).addData(data);
				// Cleared so the same page is not added twice by a later call.
				data.clear();
			}

			if (fromPull.get()) {
				fromPull.set(false);
				((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
			}

			// getActivity is null once the fragment is detached; the overlay update is then
			// skipped.
			if (TasksListFragment.this.getActivity() != null) {
				TasksListFragment.this.getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								setUpTaskEmpty();
							}
						});
			}
		}
	}
}
