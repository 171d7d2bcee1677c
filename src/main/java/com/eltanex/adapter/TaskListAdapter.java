/*
 * Feeds a list of tasks to a list view and builds each row: title, price, a status label and icon
 * chosen by the task status, a time text, and start, stop and launch buttons whose visibility and
 * click handlers depend on status, task type and filter type. Child views are looked up once per
 * inflated row and cached in a Holder kept as the row's tag, so recycled rows skip the lookups.
 * Start, stop and approve send a status update to the account service, change the task's status
 * locally when the server accepts, and then call notifyDataSetChanged so getView rebuilds the row
 * from the new status. Per-task launch flags stored in Settings move an executing task from
 * launching the app, to the vote step, to approval over successive binds.
 */
package com.eltanex.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.data.task.Task;
import com.eltanex.ui.BaseFragment;
import com.eltanex.ui.TaskFragment;
import com.eltanex.ui.TasksListFragment;
import com.eltanex.ui.UserHomeActivity;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.Settings;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Also takes appended pages of tasks through IAddData. The list passed in is stored by reference,
 * so removeTask and addData change the caller's list as well.
 */
public class TaskListAdapter extends BaseAdapter implements IAddData<Task> {

	private static final String TAG = TaskListAdapter.class.getSimpleName();
	private Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Shared with the caller and read by getCount, getItem and every row binding, so change it
	 * only before a notifyDataSetChanged call.
	 */
	private ArrayList<Task> tasks;
	/**
	 * Compared with Task.TASK_FILTER_CONTROL to decide the start button, the row click and the row
	 * background.
	 */
	private int taskListFilterType;
	/**
	 * Cast from the Fragment given to the constructor, so that fragment must be a BaseFragment or
	 * construction throws ClassCastException. It gates row clicks and decides whether a canceled
	 * row is removed.
	 */
	private BaseFragment parentFragment;
	/**
	 * Outer row padding in pixels; half of it is used on the sides that face a neighbouring row.
	 */
	private int paddingSize;

	public TaskListAdapter(Context context, ArrayList<Task> tasks,
			int taskListFilterType, Fragment parent) {
		super();
		mContext = context;
		this.tasks = tasks;
		this.taskListFilterType = taskListFilterType;
		parentFragment = (BaseFragment) parent;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read once here so getView does not resolve the dimension for every row.
		paddingSize = LPApplication.getInstance().getResources()
				.getDimensionPixelSize(R.dimen.default_margin_small);
	}

	/**
	 * Returns the live list, so callers see and make changes directly.
	 */
	public ArrayList<Task> getItems() {
		return this.tasks;
	}

	@Override
	public int getCount() {
		return tasks.size();
	}

	@Override
	public Task getItem(int position) {
		// Returns null for an empty list or a position at or past the end, which getView turns
		// into a blank view instead of binding.
		return getCount() == 0 || position >= getCount() ? null : tasks
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when tasks are added or removed.
		return position;
	}

	/**
	 * Builds a row in three steps: reuse or inflate the view and its Holder, derive status text,
	 * colours, button visibility and handlers from the task, then apply them. Listeners are set
	 * again on every bind because a recycled row still carries the handlers of the task it showed
	 * before.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Holder holder;
		final Task task = getItem(position);
		// A missing task gives an empty LinearLayout, or the recycled view as it is, rather than a
		// bound row.
		if (task == null)
			return (convertView == null) ? new LinearLayout(mContext)
					: convertView;
		if (position >= getCount()) {
			position = getCount() - 1;
		}

		// If view object doesn't exist
		if (convertView == null) {

			// layout inflater to pull view from xml
			convertView = mInflater
					.inflate(R.layout.view_row_task, parent, false);
			// A Holder is made only together with a freshly inflated row and stored as its tag,
			// which is what the cast in the else branch relies on.
			holder = new Holder();
			holder.taskTitle = (TextView) convertView
					.findViewById(R.id.task_title);
			holder.taskPrice = (TextView) convertView
					.findViewById(R.id.task_price);
			holder.taskStatusIcon = (ImageView) convertView
					.findViewById(R.id.status_icon);
			holder.taskStatus = (TextView) convertView
					.findViewById(R.id.task_status);
			holder.taskClockIcon = (ImageView) convertView
					.findViewById(R.id.time_icon);
			holder.taskTime = (TextView) convertView
					.findViewById(R.id.task_time);

			holder.startButton = (ImageButton) convertView
					.findViewById(R.id.start_button);
			holder.stopButton = (ImageButton) convertView
					.findViewById(R.id.stop_button);
			holder.launchAppButton = (ImageButton) convertView
					.findViewById(R.id.launch_app_button);
			holder.launchAppBtnText = (TextView) convertView
					.findViewById(R.id.launch_app_button_text);

			holder.startButtonContainer = (ViewGroup) convertView
					.findViewById(R.id.start_button_container);
			holder.stopButtonContainer = (ViewGroup) convertView
					.findViewById(R.id.stop_button_container);

			holder.launchAppButtonContainer = (ViewGroup) convertView
					.findViewById(R.id.launch_app_button_container);

			holder.taskContainer = (ViewGroup) convertView
					.findViewById(R.id.task_container);
			convertView.setTag(holder);

		} else {
			// Reused row: the tag supplies the same child views with no further lookups.
			holder = (Holder) convertView.getTag();
		}

		// Example with paddingSize 16: a lone row gets 16 on every side; the first of several gets
		// 16 on top and 8 below, the last 8 on top and 16 below, and middle rows 8 on both, so two
		// neighbours sit 16 apart, the same as the list edge.
		if (getCount() == 1)
			convertView.setPadding(paddingSize, paddingSize, paddingSize,
					paddingSize);
		else if (position == 0)
			convertView.setPadding(paddingSize, paddingSize, paddingSize,
					paddingSize / 2);
		else if (position == getCount() - 1)
			convertView.setPadding(paddingSize, paddingSize / 2, paddingSize,
					paddingSize);
		else
			convertView.setPadding(paddingSize, paddingSize / 2, paddingSize,
					paddingSize / 2);

		holder.taskTitle.setText(task.title);
		// Price and currency are joined directly, with no space between them.
		holder.taskPrice.setText(task.price + task.currency);

		String status = "";
		int iconId = 0;
		// Grey default for status and time text; the status cases below override one or the other.
		int statusColor = 0xff949699;
		int timeColor = 0xff949699;
		// These flags start false, are set only inside the status switch, and are applied to the
		// containers after it.
		boolean isStartBtnVisible = false;
		boolean isStopBtnVisible = false;
		boolean isLaunchBtnVisible = false;
		// TASK_EXECUTION_TYPE_OPEN_APP targets the store details page for appPackage. Every other
		// type runs a store search for searchString.
		String launchAppText = LPApplication.getInstance().getString(
				task.type == Task.TASK_EXECUTION_TYPE_OPEN_APP ? R.string.str_tasks_install_app
						: R.string.str_tasks_launch_search);

		final Runnable openApp = new Runnable() {
			@Override
			public void run() {
				final String url = task.type == Task.TASK_EXECUTION_TYPE_OPEN_APP ? "details?id="
						+ task.appPackage : "search?c=apps&q="
						+ task.searchString;
				Intent launchApp = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://" + url));
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application object, not from an activity.
				launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					LPApplication.getInstance().startActivity(launchApp);
				} catch (ActivityNotFoundException e) {
					// No market app: fall back to the Play Store web page
					Intent launchInBrowser = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/"
									+ (task.type == Task.TASK_EXECUTION_TYPE_OPEN_APP ? "apps/" : "") + url));
					launchInBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						LPApplication.getInstance().startActivity(launchInBrowser);
					} catch (ActivityNotFoundException ignored) {
					}
				}
			}
		};

		// Cleared first so a recycled row never keeps another task's launch handler; only the
		// executing case sets a new one.
		holder.launchAppButton.setOnClickListener(null);
		// Checking and pending both show as checking. Any other value leaves the text empty and
		// iconId 0, which hides both the text and the icon.
		switch (task.status) {
		case Task.TASK_AVAILABLE_STATUS_NEW:
			status = LPApplication.getInstance().getString(
					R.string.str_tasks_status_new);
			iconId = R.drawable.icon_new_task;

			// The start button appears only for new tasks in the control filter.
			if (taskListFilterType == Task.TASK_FILTER_CONTROL)
				isStartBtnVisible = true;

			break;
		case Task.TASK_ON_EXECUTION_STATUS_EXECUTING:
			status = LPApplication.getInstance().getString(
					R.string.str_tasks_status_on_execution);
			iconId = R.drawable.icon_start_task;
			// Executing is the only state with red time text and a visible launch button.
			timeColor = Color.RED;
			isLaunchBtnVisible = true;

			// Approve state needs three things: the app was launched from this row, the package is
			// installed, and for the vote type the vote app was also opened. The break skips the
			// stop button and the later branches.
			if (((task.type == Task.TASK_EXECUTION_TYPE_OPEN_AND_VOTE && Settings.getAppVoteIsLaunched(task.id)) || task.type != Task.TASK_EXECUTION_TYPE_OPEN_AND_VOTE)
					&& Settings.getAppIsLaunched(task.id)
					&& LPApplication.getInstance().isPackageInstalled(
							task.appPackage)) {
				launchAppText = LPApplication.getInstance().getString(
						R.string.str_tasks_approve);

				// Approve shows the spinner in the launch container, disables and dims the button,
				// and asks the server to mark the task complete; the button is enabled again
				// whatever the reply.
				holder.launchAppButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						// The container must hold a view tagged loading_Stub; findViewWithTag
						// returns null otherwise and the next line would throw.
						final View progress = holder.launchAppButtonContainer
								.findViewWithTag("loading_Stub");
						progress.setVisibility(View.VISIBLE);
						v.setEnabled(false);
						v.setAlpha(0.5f);

						new LPAsyncTask<Object, Void, LPResponse>(
								LPApplication.getInstance()) {
							@Override
							protected void onPreExecute() {
								// Rebinds before the request, while the task still has its old
								// status.
								notifyDataSetChanged();
							}

							@Override
							protected LPResponse doInBackground(
									Object... params) {
								// The server call sits in doInBackground and its response is what
								// onPostExecute receives.
								return LPApplication
										.getInstance().getAccountService()
										.updateTaskStatus(task.id, Task.TASK_UPDATE_STATUS_COMPLETE);
							}

							@Override
							protected void onPostExecute(LPResponse result) {
								super.onPostExecute(result);

								// Status becomes pending once the server accepts. The next bind
								// then shows the checking state; a refusal shows its text.
								if (result.ok) {
									task.status = Task.TASK_ON_EXECUTION_STATUS_PENDING;
								} else {
									LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
								}
								// Sent whether or not the server accepted, under the same name the
								// start button uses.
								LPApplication.sendGoogleAnalyticsScreenView("task start pressed");
								progress.setVisibility(View.GONE);
								v.setEnabled(true);
								v.setAlpha(1f);
								notifyDataSetChanged();
							}
						}.executeInThreadPool();

					}
				});
				break;
			}

			// The vote type has an extra step. Once the app was launched but the vote page not yet
			// opened, the button opens the store page and records the vote launch. The next bind
			// then falls into the approve branch.
			if (task.type == Task.TASK_EXECUTION_TYPE_OPEN_AND_VOTE && !Settings.getAppVoteIsLaunched(task.id)
					&& LPApplication.getInstance().isPackageInstalled(task.appPackage)
					&& Settings.getAppIsLaunched(task.id)) {
				launchAppText = LPApplication.getInstance().getString(
						R.string.str_tasks_launch_vote_app);

				// The inner Runnable is built and run at once, so the whole step runs on the
				// click's thread; runOnUiThread only wraps the refresh.
				holder.launchAppButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {

						new Runnable() {
							@Override
							public void run() {
								// Always the details page, whatever searchString holds, since the
								// vote step is about the one package.
								String url = "details?id=" + task.appPackage;
								Intent launchApp = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://" + url));
								launchApp
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									LPApplication.getInstance().startActivity(
											launchApp);
								} catch (ActivityNotFoundException e) {
									Intent launchInBrowser = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/"
													+ url));
									launchInBrowser
											.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										LPApplication.getInstance().startActivity(
												launchInBrowser);
									} catch (ActivityNotFoundException ignored) {
									}
								}

								// Recorded even if no activity could open the page. With the
								// launch flag already set and the package still installed, the
								// next bind takes the approve branch.
								Settings.setAppVoteIsLaunched(task.id);

								// The refresh happens only when the home activity exists;
								// otherwise the row shows the vote button until it is bound again.
								if (LPApplication.getInstance()
										.getUserHomeActivity() != null) {
									LPApplication.getInstance()
											.getUserHomeActivity()
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													notifyDataSetChanged();
												}
											});
								}
							}
						}.run();

					}
				});
				// Stop stays available during the vote step.
				isStopBtnVisible = true;
				break;
			}

			// Installed: launch it and set the launch flag. Not installed: go to the store through
			// openApp, which sets no flag, so the row stays in this install state until the
			// package is installed.
			if (LPApplication.getInstance().isPackageInstalled(task.appPackage)) {
				launchAppText = LPApplication.getInstance().getString(
						R.string.str_tasks_launch_app);

				holder.launchAppButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent LaunchIntent = LPApplication.getInstance()
								.getPackageManager()
								.getLaunchIntentForPackage(task.appPackage);
						// A package without a launcher activity has no intent to start.
						if (LaunchIntent != null)
							LPApplication.getInstance().startActivity(LaunchIntent);
						// Set even when there is no launch intent, so the vote or approve step
						// follows on the next bind.
						Settings.setAppIsLaunched(task.id);

						// Rebind so the row re-reads the flag just set.
						notifyDataSetChanged();
					}
				});
			} else {

				holder.launchAppButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openApp.run();
					}
				});

			}

			// Reached only by the launch and install paths; the approve and vote branches break
			// out earlier.
			isStopBtnVisible = true;
			break;
		// Both states show no buttons and keep the grey time text.
		case Task.TASK_ON_EXECUTION_STATUS_CHECKING:
		case Task.TASK_ON_EXECUTION_STATUS_PENDING:
			status = LPApplication.getInstance().getString(
					R.string.str_tasks_status_checking);
			iconId = R.drawable.icon_check_task;
			statusColor = Color.BLUE;
			break;
		case Task.TASK_ON_EXECUTION_STATUS_COMPLETED:
			status = LPApplication.getInstance().getString(
					R.string.str_tasks_status_done);
			iconId = R.drawable.icon_done_task;
			statusColor = 0xff0fe689;
			break;
		case Task.TASK_ON_EXECUTION_STATUS_CANCELED:
			status = LPApplication.getInstance().getString(
					R.string.str_tasks_status_canceled);
			iconId = R.drawable.icon_canceled_task;
			statusColor = Color.RED;
			break;
		case Task.TASK_ON_EXECUTION_STATUS_FAILED:
			status = LPApplication.getInstance().getString(
					R.string.str_tasks_status_failed);
			iconId = R.drawable.icon_failed_task;
			statusColor = Color.RED;
			break;
		case Task.TASK_ON_EXECUTION_STATUS_TIME_UP:
			status = LPApplication.getInstance().getString(
					R.string.str_tasks_status_timeup);
			// Time up shares the failed icon but, unlike failed, keeps its time visible below.
			iconId = R.drawable.icon_failed_task;
			statusColor = Color.RED;
			break;

		}
		holder.taskStatus.setText(status);
		holder.taskStatus.setTextColor(statusColor);
		holder.taskStatus.setVisibility(!status.isEmpty() ? View.VISIBLE
				: View.GONE);
		holder.taskStatusIcon.setVisibility(iconId > 0 ? View.VISIBLE
				: View.GONE);
		// A value of 0 clears any image left on a recycled row.
		holder.taskStatusIcon.setImageResource(iconId);

		// For new tasks the reference time is now in seconds minus 120, so a clock at 1000000
		// passes 999880; every other status passes 0, and Task.getTimeDiffAsString decides what
		// that means for the text.
		holder.taskTime.setText(task
				.getTimeDiffAsString((task.status == Task.TASK_AVAILABLE_STATUS_NEW) ? (System
						.currentTimeMillis() / 1000 - 120) : 0));
		holder.taskTime.setTextColor(timeColor);
		holder.launchAppBtnText.setText(launchAppText);

		// The time is hidden when there is no end timestamp, when the text is empty, or when the
		// status is completed, canceled or failed. Time up still shows it.
		if (task.endTimestamp == 0 || holder.taskTime.getText().toString().isEmpty()
				|| task.status == Task.TASK_ON_EXECUTION_STATUS_COMPLETED || task.status == Task.TASK_ON_EXECUTION_STATUS_CANCELED || task.status == Task.TASK_ON_EXECUTION_STATUS_FAILED) {
			holder.taskTime.setVisibility(View.GONE);
			holder.taskClockIcon.setVisibility(View.GONE);
		} else {
			holder.taskTime.setVisibility(View.VISIBLE);
			holder.taskClockIcon.setVisibility(View.VISIBLE);
		}

		// Only the containers are shown or hidden, so a hidden button also hides its loading_Stub
		// spinner.
		holder.startButtonContainer
				.setVisibility(isStartBtnVisible ? View.VISIBLE : View.GONE);
		holder.stopButtonContainer
				.setVisibility(isStopBtnVisible ? View.VISIBLE : View.GONE);

		holder.launchAppButtonContainer
				.setVisibility(isLaunchBtnVisible ? View.VISIBLE : View.GONE);

		// The stop listener is set only when the button is shown; a hidden button cannot be
		// clicked even if it still holds an old listener.
		if (isStopBtnVisible) {
			holder.stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// Built on UserHomeActivity.getInstance() rather than mContext, and not
					// cancelable, so only yes or no closes it.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							UserHomeActivity.getInstance());
					builder.setMessage(R.string.str_tasks_stop_task_warning)
							.setCancelable(false)
							.setPositiveButton(
									android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Closed before the request starts so the row's
											// spinner is not hidden behind the dialog.
											dialog.dismiss();

											final View progress = holder.stopButtonContainer
													.findViewWithTag("loading_Stub");
											progress.setVisibility(View.VISIBLE);
											v.setEnabled(false);
											v.setAlpha(0.5f);

											new LPAsyncTask<Object, Void, LPResponse>(
													LPApplication.getInstance()) {
												@Override
												protected void onPreExecute() {
													notifyDataSetChanged();
												}

												@Override
												protected LPResponse doInBackground(
														Object... params) {
													return LPApplication
															.getInstance()
															.getAccountService()
															.updateTaskStatus(
																	task.id,
																	Task.TASK_UPDATE_STATUS_CANCEL);
												}

												@Override
												protected void onPostExecute(
														LPResponse result) {
													super.onPostExecute(result);

													// Canceled is shown once the server cancels. In
													// TasksListFragment the row is removed 500 ms later,
													// so the canceled state is briefly visible. This
													// Handler is created in onPostExecute, on the main
													// thread, so the removal runs there too. A refusal
													// shows its text and keeps the row.
													if (result.ok) {
														task.status = Task.TASK_ON_EXECUTION_STATUS_CANCELED;
													} else {
														LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
													}
													LPApplication.sendGoogleAnalyticsScreenView("task stop pressed");
													progress.setVisibility(View.GONE);
													v.setEnabled(true);
													v.setAlpha(1f);
													notifyDataSetChanged();

													if (result.ok && parentFragment instanceof TasksListFragment) {
														new Handler()
																.postDelayed(
																		new Runnable() {
																			@Override
																			public void run() {
																				// ArrayList.remove matches by equals, so the right
																				// task is removed even if positions shifted during
																				// the 500 ms.
																				removeTask(task);
																				notifyDataSetChanged();
																			}
																		}, 500);
													}
												}
											}.executeInThreadPool();
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

				}
			});
		}

		// Set only for new tasks in the control filter, the only case where the start button is
		// shown.
		if (isStartBtnVisible) {
			holder.startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// Same loading_Stub requirement as the other containers.
					final View progress = holder.startButtonContainer
							.findViewWithTag("loading_Stub");
					progress.setVisibility(View.VISIBLE);
					v.setEnabled(false);
					v.setAlpha(0.5f);

					new LPAsyncTask<Object, Void, LPResponse>(LPApplication
							.getInstance()) {
						@Override
						protected void onPreExecute() {
							notifyDataSetChanged();
						}

						@Override
						protected LPResponse doInBackground(Object... params) {
							return LPApplication
									.getInstance().getAccountService()
									.updateTaskStatus(task.id, Task.TASK_UPDATE_STATUS_START);
						}

						@Override
						protected void onPostExecute(LPResponse result) {
							super.onPostExecute(result);

							// Starting the task opens the store page right after the status
							// changes to executing, once the server accepts. A refusal shows its
							// text.
							if (result.ok) {
								task.status = Task.TASK_ON_EXECUTION_STATUS_EXECUTING;
								openApp.run();
							} else {
								LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
							}
							LPApplication.sendGoogleAnalyticsScreenView("task start pressed");
							progress.setVisibility(View.GONE);
							v.setEnabled(true);
							v.setAlpha(1f);
							notifyDataSetChanged();
						}
					}.executeInThreadPool();

				}
			});
		}

		// Control filter rows get no row click. They act only through their start button.
		if (taskListFilterType != Task.TASK_FILTER_CONTROL)
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is cleared after opening the details, so quick repeated taps open
					// only one TaskFragment; nothing in this adapter sets it back to true.
					if (parentFragment != null
							&& parentFragment.isAllowItemClick()
							&& task != null) {

						TaskFragment taskFragment = new TaskFragment();
						taskFragment.setFilterType(taskListFilterType);
						taskFragment.setTask(task);
						UserHomeActivity.addFragment(taskFragment, TaskFragment.class.getName(), false);
						parentFragment.setAllowItemClick(false);
					}
				}
			});

		// The control filter uses a white background. Other lists use the task list colour.
		holder.taskContainer.setBackgroundColor(taskListFilterType == Task.TASK_FILTER_CONTROL ? Color.WHITE
				: LPApplication.getInstance().getResources()
						.getColor(R.color.task_list_background));

		return (convertView == null) ? new LinearLayout(mContext)
				: convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row. The containers are
	 * what get shown or hidden and searched for the loading_Stub spinner.
	 */
	private class Holder {
		TextView taskTitle;
		TextView taskPrice;
		ImageView taskStatusIcon;
		TextView taskStatus;
		ImageView taskClockIcon;
		TextView taskTime;
		ImageButton startButton;
		ImageButton stopButton;
		ImageButton launchAppButton;
		TextView launchAppBtnText;
		ViewGroup taskContainer;

		ViewGroup startButtonContainer;
		ViewGroup stopButtonContainer;

		ViewGroup launchAppButtonContainer;
	}

	/**
	 * Matches by equals and does nothing if the task is absent. It does not refresh the list, so
	 * callers follow it with notifyDataSetChanged.
	 */
	public void removeTask(Task task) {
		tasks.remove(task);
	}

    @Override
    public void addData(final Collection<? extends Task> data)
    {
        // Appends to the shared list without refreshing the view; a null collection makes addAll
        // throw NullPointerException.
        this.tasks.addAll(data);
    }
}
