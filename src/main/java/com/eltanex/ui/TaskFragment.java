/*
 * Shows one task as a single-row list built by TaskListAdapter in control-filter mode, followed by
 * the task description and a horizontal strip of its attached images. The task comes from setTask
 * before the view is created, or from the saved state under "task", which onSaveInstanceState
 * writes whenever a task is set. The action bar uses the task's title when a task is present and a
 * generic title otherwise.
 */
package com.eltanex.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eltanex.adapter.TaskImagesHorizontalAdapter;
import com.eltanex.adapter.TaskListAdapter;
import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.task.Task;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

public class TaskFragment extends BaseFragment {

	@SuppressWarnings("unused")
	private static final String TAG = "TaskFragment";

	@SuppressWarnings("unused")
	private Context mContext;

	public TaskListAdapter taskAdapter;
	private TaskImagesHorizontalAdapter photosListAdapter;
	private HListView photoListView;
	private int filterType;
	private Task task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// onCreateView needs a task, either from setTask or from this saved state, because
		// task.description and attachImagesList are read unconditionally below; a saved task
		// replaces one set earlier.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("task")) {
			this.task = (Task) savedInstanceState.getSerializable("task");
		}

		// отсылаем данные о посещении экрана
		LPApplication.sendGoogleAnalyticsScreenView("task control");
		this.root = inflater.inflate(R.layout.fragment_task, null);

		// все клики поглощаем если по фоновом просмотр
		this.root.findViewById(R.id.single_task_root).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

		mContext = getActivity();

		UserHomeActivity.currentInflatedRoot = this.root;

		// init tasks container
		ArrayList<Task> array = new ArrayList<Task>();
		// The list adapter receives a one-element list that holds only this task.
		array.add(task);

		taskAdapter = new TaskListAdapter(getActivity(), array,
				Task.TASK_FILTER_CONTROL, this);
		ListView listView = (ListView) this.root
				.findViewById(R.id.single_task_list);
		listView.setAdapter(taskAdapter);

		((TextView) this.root.findViewById(R.id.task_description))
				.setText(task.description);

		photoListView = (HListView) this.root
				.findViewById(R.id.photoHorizontalList);

		// With no attachments the strip is set to GONE, which removes it from layout instead of
		// leaving an empty gap.
		if (task.attachImagesList.size() > 0) {
			photoListView.setAnimationCacheEnabled(false);
			photoListView.setScrollingCacheEnabled(false);

			photosListAdapter = new TaskImagesHorizontalAdapter(
					LPApplication.getInstance(), task.attachImagesList,
					photoListView, task, this);
			photoListView.setAdapter(photosListAdapter);
		} else {
			photoListView.setVisibility(View.GONE);
		}

		return this.root;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (task != null) {
			outState.putSerializable("task", task);
		}
	}

	@Override
	public String getActionBarTitle() {
		// Returns null while detached, since getString needs the fragment to be attached to an
		// activity.
		return getActivity() != null ? (task != null ? task.title
				: getString(R.string.str_task_title)) : null;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}
}
