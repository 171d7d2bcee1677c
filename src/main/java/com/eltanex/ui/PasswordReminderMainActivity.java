/*
 * Sends a password reminder request for a login, email or phone entered on this screen, with the
 * field pre-filled from the last login stored in Settings. Pressing the reminder button, or Done
 * on the keyboard, checks connectivity, clears stored cookies and passes the trimmed login to the
 * account service's remindPassword on a background LPAsyncTask. A toast appears only on failure: a
 * server error shows its message, and a successful body that is not valid JSON shows the
 * internet-failure toast. The activity's own click handler hides the keyboard on background taps,
 * and the back button leaves with a slide animation, clears cookies again and shows the keyboard.
 */
package com.eltanex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReminderMainActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = PasswordReminderMainActivity.class
            .getSimpleName();
    /**
     * Passed to the request task's constructor, because inside the anonymous listener this would
     * refer to the listener, not the activity.
     */
    private final Activity activity = this;

    private EditText reminderLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        this.setContentView(R.layout.activity_password_reminder_main);

        // GUI
        this.reminderLogin = (EditText) this.findViewById(R.id.reminder_login);
        String lastUserLogin = Settings.getLastUserLogin();
        this.reminderLogin.setText(lastUserLogin);
        // Puts the cursor after the pre-filled login so that typing extends it.
        this.reminderLogin.setSelection(lastUserLogin.length());

        this.findViewById(R.id.btn_back).setOnClickListener(this);

        // init editors
        this.reminderLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done goes through the button's click handler so both paths run the same
                    // checks; returning false leaves the editor's default Done handling in place.
                    findViewById(R.id.reminderBtn).performClick();
                }
                return false;
            }
        });

        this.findViewById(R.id.reminderBtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // isOnline(true) decides whether to go on; when it reports offline, the
                        // press does nothing more here.
                        if (!LPApplication.getInstance().getAccountService()
                                .isOnline(true)) {
                            return;
                        }

                        // Cookies are cleared before every request, so none saved earlier remain
                        // in the clients or preferences when the reminder is sent.
                        LPCookieManager.getInstance()
                                .clearCookiesFromClientsAndPref();
                        // Trimmed, so a login made only of spaces counts as empty and shows the
                        // prompt toast instead of sending a request.
                        String login = reminderLogin.getText().toString().trim();
                        if (login.length() == 0) {
                            LPApplication.getInstance().showToast(
                                    R.string.str_enter_login_email_or_phone,
                                    Toast.LENGTH_SHORT);
                        } else {
                            LPApplication.hideSoftKeyboard(
                                    PasswordReminderMainActivity.this, 0);

                            // execute password reminder request
                            new LPAsyncTask<String, Void, LPResponse>(activity) {

                                @Override
                                protected LPResponse doInBackground(
                                        String... params) {
                                    return LPApplication.getInstance()
                                            .getAccountService()
                                            .remindPassword(params[0]);
                                }

                                @Override
                                protected void onPostExecute(LPResponse result) {
                                    super.onPostExecute(result);
                                    if (result.ok) {
                                        try {
                                            // A successful result is expected to carry a JSON
                                            // body; a parse error is treated like a network
                                            // failure, with its own toast and an early return.
                                            JSONObject jsResponse = new JSONObject(
                                                    result.strServerResponse);
                                            if (jsResponse.has("email")) {
                                                jsResponse.getString("email");
                                            }
                                        } catch (JSONException e) {
                                            Log.v(TAG, e.toString());
                                            LPApplication
                                                    .getInstance()
                                                    .showToast(
                                                            R.string.err_internet_failed,
                                                            Toast.LENGTH_SHORT);
                                            LPApplication.hideSoftKeyboard(
                                                    PasswordReminderMainActivity.this,
                                                    0);
                                            return;
                                        }
                                        // Both the parse-error path and the normal success path
                                        // end with the keyboard hidden.
                                        LPApplication.hideSoftKeyboard(
                                                PasswordReminderMainActivity.this,
                                                0);
                                    } else {
                                        LPApplication.getInstance().showToast(
                                                result.strErr.toString(),
                                                Toast.LENGTH_LONG);

                                    }

                                }
                            }.executeInThreadPool(login);
                        }
                    }
                });

        this.findViewById(R.id.mainLayout).setOnClickListener(this);
        // Forces the keyboard open on arrival so the login field can be edited at once.
        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED,
                0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mainLayout:
                // hide the keyboard
                LPApplication.hideSoftKeyboard(this, 0);
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and the reverse slide animation set next applies to
        // that exit.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low,
                R.anim.slide_in_right);
        // кнопка назад очищает куки
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED,
                0);
    }

}
