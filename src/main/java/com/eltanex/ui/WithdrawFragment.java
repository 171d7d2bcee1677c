/*
 * Lets the user request a withdrawal of balance to an account given by email. The button handler
 * rejects amounts below MINIMAL_PAYMENT_AMOUNT, an email that fails the address pattern, and
 * amounts above the locally held balance, then asks for confirmation. On confirmation the request
 * runs in a background LPAsyncTask, and afterwards updateUser reloads the user and
 * refreshAndUpdateUi writes the new balance into the screen. onResume also calls updateUser, so
 * the balance shown is refreshed each time the screen returns.
 */
package com.eltanex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.data.user.User;
import com.eltanex.utill.LPAsyncTask;

public class WithdrawFragment extends BaseFragment {
    public static final int MINIMAL_PAYMENT_AMOUNT = 100;
    public static final int WITHDRAW_METHOD_ID_LOVEPLANET_DAY_PREMIUM = 0;
    public static final int WITHDRAW_METHOD_ID_ADD_TO_LOVEPLANET_BALANCE = 1;

    public WithdrawFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("Withdrawal");

        root = inflater.inflate(R.layout.fragment_withdraw, null);
        UserHomeActivity.currentInflatedRoot = root;

		((TextView) root.findViewById(R.id.minimal_payment_amount)).setText(String.format(LPApplication.getInstance().getString(R.string.str_withdraw_minimal_amount), MINIMAL_PAYMENT_AMOUNT));
		root.findViewById(R.id.withdraw_button).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // Clicks are ignored while isAllowItemClick returns false.
                if (!isAllowItemClick()) return;
                final String amountText = ((TextView) root.findViewById(R.id.payment_amount)).getText().toString();
                final String LPEmail = ((TextView) root.findViewById(R.id.lp_account_email)).getText().toString();
                // Text that does not parse as an int leaves 0; example: "abc" gives 0, and 0 < 100
                // shows the minimum-amount error.
                int amountBase = 0;
                try{
                    amountBase = Integer.parseInt(amountText);
                }
                catch (Exception e){

                }
                // Final copy, needed because the dialog and task callbacks read the amount.
                final int amount = amountBase;
				if (amount < MINIMAL_PAYMENT_AMOUNT) {
					LPApplication.getInstance().showToast(
							LPApplication.getInstance().getString(R.string.str_withdraw_minimal_amount_error, MINIMAL_PAYMENT_AMOUNT), Toast.LENGTH_LONG);
				} else if (LPEmail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(LPEmail).matches()) {
					LPApplication.getInstance().showToast(
							LPApplication.getInstance().getString(R.string.str_withdraw_lp_email_error), Toast.LENGTH_LONG);
				} else {
                    User user = LPApplication.getInstance().getAccountService().getUser();
                    // Example: balance 80 and amount 100 shows the low-balance message. The
                    // balance comes from the locally held user; with none loaded the server checks.
                    if(user != null && user.balance < amount){
                        LPApplication.getInstance().showToast(
                                LPApplication.getInstance().getString(R.string.str_withdraw_low_balance, user.balance, amount), Toast.LENGTH_LONG);
                    }
                    else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance());
                        // The dialog shows the amount as typed; example: "0150" parses to 150 but
                        // appears as "0150".
                        builder.setMessage(String.format(LPApplication.getInstance().getString(R.string.str_withdraw_dialog), amountText, LPEmail))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        new LPAsyncTask<Void, Void, LPResponse>(null) {

                                            @Override
                                            protected LPResponse doInBackground(Void... params) {
                                                // Runs off the UI thread and always sends
                                                // WITHDRAW_METHOD_ID_ADD_TO_LOVEPLANET_BALANCE as
                                                // the method.
                                                return LPApplication.getInstance().getAccountService().requestWithDrawal(amount, LPEmail, WITHDRAW_METHOD_ID_ADD_TO_LOVEPLANET_BALANCE);
                                            }

                                            @Override
                                            protected void onPostExecute(LPResponse result) {
                                                super.onPostExecute(result);
                                                // A failed request shows the server error and keeps
                                                // the amount; success clears the amount field; both
                                                // paths then reload the user so the balance reflects
                                                // the server.
                                                if (!result.ok) {
                                                    LPApplication.getInstance().showToast(result.strErr.toString(),Toast.LENGTH_LONG);
                                                } else {
                                                    ((TextView) root.findViewById(R.id.payment_amount)).setText("");
                                                }

                                                updateUser();
                                            }
                                        }.executeInThreadPool();
                                    }
                                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
				}
			}
		});

            // Shows the balance of the user already held, before updateUser has reloaded it.
            refreshAndUpdateUi();

        return root;
    }

    /**
     * Writes the user's balance on the UI thread; it does nothing when the fragment is detached or
     * no user is loaded.
     */
    private void refreshAndUpdateUi(){
        if (getActivity() != null) {
            final User user = LPApplication.getInstance().getAccountService().getUser();
            if (user != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ((TextView) root.findViewById(R.id.my_profile_balance)).setText(String.format(LPApplication.getInstance().getString(R.string.str_my_profile_balance_value), user.balance));
                    }
                });
            }
        }
    }

	@Override
	public String getActionBarTitle() {
		return getActivity() != null ? getString(R.string.str_withdraw_title) : null;
	}

    public View getRoot(){
        return root;
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.v("TEST", "onresume");
        // Reloads the user on every resume so a balance changed elsewhere is shown.
        updateUser();
    }

    /**
     * Calls initUser in the background and refreshes the balance text only when the response is
     * ok; a failed response leaves the old balance on screen.
     */
    private void updateUser(){
        new LPAsyncTask<Void, Void, LPResponse>(null) {

            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().initUser();
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);

                if(result.ok){
                    refreshAndUpdateUi();
                }
            };
        }.executeInThreadPool();
    }
}
