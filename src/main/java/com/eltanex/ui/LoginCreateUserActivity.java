/*
 * Registers a new account from e-mail, password and nickname fields, or sends the user to the
 * Google sign-in or plain login screen instead. Pressing create checks connectivity and disables
 * the button. It then validates the trimmed inputs in order (e-mail format, password length,
 * nickname) and calls createNewUser on a background task. On success the login and password are
 * stored in Settings and the splash screen opens. On failure cookies are cleared, a toast is shown
 * and a Flurry event with the server answer is logged. The button is re-enabled after every
 * validation failure and after every completed request.
 */
package com.eltanex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class LoginCreateUserActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = "LoginCreateUserActivity";

    private EditText userCreateEmail;
    private EditText userCreatePassword;
    private EditText userCreateNickname;

    /**
     * mContext is set at construction and mActivity in onCreate; both refer to this activity and
     * serve as the task and keyboard context.
     */
    private final Activity mContext = this;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("signup");

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_create_account);

        mActivity = this;
        // Stays canceled; this screen never sets RESULT_OK itself.
        setResult(Activity.RESULT_CANCELED);

        userCreateEmail = (EditText) findViewById(R.id.userCreateEmail);
        userCreatePassword = (EditText) findViewById(R.id.userCreatePassword);
        userCreateNickname = (EditText) findViewById(R.id.userCreateNickname);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each alternative route finishes this screen after starting the next one, so back
                // does not return here.
                startActivity(LPApplication.getInstance().getGoogleLoginIntent());
                finish();
            }
        });
        findViewById(R.id.btn_auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LPApplication.getInstance().getLoginIntent());
                finish();
            }
        });

        findViewById(R.id.login_create_new_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewButton) {
                if (LPApplication.getInstance().getAccountService().isOnline(true)) {
                    // Disabled while validating and while the request runs, so repeated taps
                    // cannot start a second registration.
                    viewButton.setEnabled(false);
                    final String userEmail = userCreateEmail.getText().toString().trim();
                    final String userNickname = userCreateNickname.getText().toString().trim();


                    final String userPassword = userCreatePassword.getText().toString().trim();
                    // Patterns.EMAIL_ADDRESS does the format check; an empty e-mail and a
                    // malformed one both show the same err_wrong_email toast.
                    if (userEmail == null || userEmail.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                        if (userEmail == null || userEmail.length() == 0) {
                            LPApplication.getInstance().showToast(R.string.err_wrong_email, Toast.LENGTH_SHORT);
                        } else {
                            LPApplication.getInstance().showToast(R.string.err_wrong_email, Toast.LENGTH_SHORT);
                        }
                        viewButton.setEnabled(true);
                        return;
                    }

                    // Length is measured after trimming and must be 8 to 16 characters inclusive:
                    // 7 is rejected, 8 and 16 pass, and 17 is rejected.
                    if (userPassword == null || userPassword.length() == 0
                            ||
                            userPassword.length() < 8 || userPassword.length() > 16
                            ) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_pass_not_specified), Toast.LENGTH_SHORT);
                        viewButton.setEnabled(true);
                        return;
                    }

                    if (userNickname == null || userNickname.length() == 0) {
                        LPApplication.getInstance().showToast(getString(R.string.err_registration_name_not_specified), Toast.LENGTH_SHORT);
                        viewButton.setEnabled(true);
                        return;
                    }

                    LPApplication.hideSoftKeyboard(mActivity, 0);

                    (new LPAsyncTask<String, Void, LPResponse>(mContext) {
                        // Holds params[0] from doInBackground so that onPostExecute on the main
                        // thread can read the e-mail that was sent.
                        private String email;
                        @Override
                        protected LPResponse doInBackground(String... params) {
                            LPResponse lpResponse = null;

                            email = params[0];

                            try {
                                // Password and nickname come from the enclosing final locals; only
                                // the e-mail travels as a task parameter.
                                lpResponse = LPApplication.getInstance().getAccountService().createNewUser(email, userPassword, userNickname);
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                                // Any exception becomes an UNKNOWN_ERROR response, so
                                // onPostExecute still takes its failure branch.
                                lpResponse = new LPResponse(LPResponse.UNKNOWN_ERROR, getString(R.string.err_username_password_null), null);
                            }

                            return lpResponse;
                        }

                        @Override
                        protected void onPostExecute(LPResponse result) {
                            super.onPostExecute(result);
                            try {
                                if (result.ok) {
                                    // Only a successful registration saves the credentials, which
                                    // the login screen reads to prefill its fields.
                                    Settings.setLastUserLogin(email);
                                    Settings.setLastUserPassword(userPassword);
                                    Intent myIntent = LPApplication.getInstance().getSplashIntent();
                                    startActivity(myIntent);
                                    finish();
                                } else {
                                    LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                                    LPApplication.getInstance().showToast(getString(R.string.err_registration_auth_failed), Toast.LENGTH_SHORT);
                                    try {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        // String.valueOf writes a null value as the text "null"
                                        // instead of failing.
                                        map.put("mLogin", String.valueOf(email));
                                        map.put("userNickname", String.valueOf(userNickname));
                                        map.put("serverAnswer", String.valueOf(result.strServerResponse));
                                        FlurryAgent.logEvent("CREATE USER", map);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            } catch (Exception e) {
                                // Exceptions raised while handling the result are logged; the
                                // generic err_unknown toast appears only when the response carries
                                // non-empty error text.
                                Log.e(TAG, "", e);
                                if (result != null && result.strErr != null && result.strErr.length() > 0) {
                                    LPApplication.getInstance().showToast(getString(R.string.err_unknown), Toast.LENGTH_SHORT);
                                }
                            }

                            // Runs on both outcomes, including after finish() on success.
                            viewButton.setEnabled(true);
                        }
                    }).executeInThreadPool(userEmail);
                }
            }

        });
        findViewById(R.id.mainLayout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.mainLayout:
                LPApplication.hideSoftKeyboard(this, 0);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cookies are cleared on leaving, as on the login screen, and the right-slide animation
        // replaces the default transition.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
}
