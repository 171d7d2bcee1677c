/*
 * Shows the signed-in user's profile screen: a nickname editor that saves to the account service
 * after a pause in typing, a balance label, and a button that asks for confirmation before
 * starting the activity's logout task. onCreateView wires the views and hands its root to
 * UserHomeActivity. onResume reloads the user through initUser in the background, and on success
 * refreshAndUpdateUi writes the balance on the UI thread. Each nickname save also ends in
 * refreshAndUpdateUi, so the balance is redrawn after every save attempt, whether it succeeded or
 * failed. The user object from the account service is shared state: typed text is written straight
 * into its nickname field.
 */
package com.eltanex.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.data.user.User;
import com.eltanex.utill.LPAsyncTask;

import java.lang.ref.WeakReference;

public class MyProfileFragment extends BaseFragment {

	@SuppressWarnings("unused")
	private WeakReference<Fragment> currentFragment;

	public static final int MENU_ID_USER_PROFILE_HEADER = 1;

	public MyProfileFragment() {
		this.currentFragment = new WeakReference<Fragment>(this);
		this.isRootFragment = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// отсылаем данные о посещении экрана
		LPApplication.sendGoogleAnalyticsScreenView("My Profile");
		this.root = inflater.inflate(R.layout.fragment_my_profile, null);
		// Overwrites the static root slot in UserHomeActivity with this view tree, as the other
		// fragments shown here also do when they inflate.
		UserHomeActivity.currentInflatedRoot = this.root;
		// инициализируем кнопку редактирования профиля
		this.root.findViewById(R.id.edit_profile_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// isAllowItemClick gates the button, so a click it rejects opens no
						// dialog.
						if (MyProfileFragment.this.isAllowItemClick()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									UserHomeActivity.getInstance());
							builder.setMessage(R.string.str_really_exit)
									.setCancelable(false)
									.setPositiveButton(android.R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
													// The logout task is one instance held by the
													// activity, and an AsyncTask can execute only once,
													// so it is started only while still pending;
													// confirming again during or after logout does
													// nothing.
													if (UserHomeActivity
															.getInstance().logoutTask
															.getStatus() != AsyncTask.Status.RUNNING
															&& UserHomeActivity
																	.getInstance().logoutTask
																	.getStatus() != AsyncTask.Status.FINISHED) {
														UserHomeActivity
																.getInstance().logoutTask
																.executeInThreadPool();
													}
												}
											})
									.setNegativeButton(android.R.string.no,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
						}

					}
				});
		// getUser is dereferenced at once, so this screen expects a loaded user when its view is
		// created.
		final User user = LPApplication.getInstance().getAccountService()
				.getUser();

		// background nickname save task
		final StringBuilder nickName = new StringBuilder(user.nickname);
		final Runnable saveNickName = new Runnable() {

			@Override
			public void run() {
				// A new task is built for each save, since one AsyncTask instance cannot be
				// executed twice.
				new LPAsyncTask<Void, Void, LPResponse>(null) {
					@Override
					protected LPResponse doInBackground(Void... params) {
						return LPApplication.getInstance().getAccountService()
								.updateUserNickName(nickName.toString());
					}

					@Override
					protected void onPostExecute(LPResponse result) {
						super.onPostExecute(result);
						// A failed update only shows the server error; the nickname already
						// written into the shared user object is not rolled back.
						if (!result.ok) {
							LPApplication.getInstance().showToast(
									result.strErr.toString(),
									Toast.LENGTH_LONG);
						}

						refreshAndUpdateUi();
					}
				}.executeInThreadPool();
			}
		};

		// init userName
		EditText userName = (EditText) this.root
				.findViewById(R.id.my_profile_nickname);
		userName.setText(nickName);
		final Handler hndl = new Handler();
		userName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke updates the shared user object immediately, before the server
				// has accepted the name.
				user.nickname = s.toString();
				nickName.delete(0, nickName.length());
				nickName.append(user.nickname);
				// An empty name only shows a warning, and drops a save still waiting.
				if (nickName.length() == 0) {
					hndl.removeMessages(0, null);
					LPApplication
							.getInstance()
							.showToast(
									getString(R.string.err_registration_name_not_specified),
									Toast.LENGTH_SHORT);
				} else {
					// Clearing pending what-0 messages before re-posting restarts the delay, so
					// edits at 0 ms and 1500 ms lead to a single save near 3500 ms.
					hndl.removeMessages(0, null);
					hndl.postDelayed(saveNickName, 2000);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Draws the balance from the user cached now; onResume then loads a fresh copy.
		refreshAndUpdateUi();
		return this.root;
	}

	/**
	 * Обновляет баланс пользователя в ui
	 */
	private void refreshAndUpdateUi() {
		// Skipped once the fragment is detached, because the background callbacks that call this
		// can arrive after the view is gone.
		if (getActivity() != null) {
			final User user = LPApplication.getInstance().getAccountService()
					.getUser();
			if (user != null) {
				// runOnUiThread lets this be called from any thread; user.balance is the only
				// argument passed into the format string.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						((TextView) MyProfileFragment.this.root
								.findViewById(R.id.my_profile_balance))
								.setText(String
										.format(LPApplication
												.getInstance()
												.getString(
														R.string.str_my_profile_balance_value),
												user.balance));

					}
				});
			}
		}
	}

	@Override
	public String getActionBarTitle() {
		return getActivity() != null ? getString(R.string.str_user_profile)
				: null;
	}

	public View getRoot() {
		return this.root;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("TEST", "onresume");
		// Reloads the user on every resume; if the load fails, the balance stays as last drawn.
		updateUser();
	}

	private void updateUser() {
		new LPAsyncTask<Void, Void, LPResponse>(null) {
			@Override
			protected LPResponse doInBackground(Void... params) {
				return LPApplication.getInstance()
						.getAccountService().initUser();
			}

			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);
				if (result.ok) {
					refreshAndUpdateUi();
				}
			}
		}.executeInThreadPool();
	}

	@Override
	public void onBackEvent() {
	}
}
