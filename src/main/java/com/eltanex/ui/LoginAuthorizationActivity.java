/*
 * Shows the e-mail and password login form, prefilled from Settings with the last values entered,
 * and signs the user in through the account service on a background task. The OK button (after an
 * online check) and the keyboard Done action both lead to send(). send() saves the trimmed inputs,
 * validates them and runs authUser off the main thread. Success launches the splash intent and
 * finishes with RESULT_OK. Other buttons open the password reminder or account creation screens,
 * and keyboard height reports are recorded on the application object.
 */
package com.eltanex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;
import com.eltanex.utill.SoftKeyboardUtil;

public class LoginAuthorizationActivity extends BaseActivity implements View.OnClickListener, SoftKeyboardUtil.OnSoftKeyBoardHideListener {

    private static final String TAG = "LoginAuthorizationActivity";
    private EditText userLoginView = null;
    private EditText userPasswordView = null;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        LPApplication.sendGoogleAnalyticsScreenView("login");
        setContentView(R.layout.activity_login_auth_user);
        // Defaults the result to canceled, so a caller that started this screen for a result sees
        // RESULT_CANCELED unless a login succeeds and replaces it.
        setResult(Activity.RESULT_CANCELED);
        SoftKeyboardUtil.observeSoftKeyBoard(this, this);

        userLoginView = (EditText) findViewById(R.id.user_email);
        String lastUserLogin = Settings.getLastUserLogin();
        userLoginView.setText(lastUserLogin);
        // Puts the cursor after the restored login; lastUserLogin must be non-null here or
        // length() throws.
        userLoginView.setSelection(lastUserLogin.length());

        userPasswordView = (EditText) findViewById(R.id.user_password);
        String lastUserPwd = Settings.getLastUserPassword();
        userPasswordView.setText(lastUserPwd);
        userPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    send();
                }
                // Returning false leaves the editor's own handling of the action in place. This
                // path calls send() without the isOnline check that the OK button makes.
                return false;
            }
        });

        findViewById(R.id.login_auth_btn_ok).setOnClickListener(this);
        findViewById(R.id.login_auth_btn_pwd_remind).setOnClickListener(this);
        findViewById(R.id.please_register_btn).setOnClickListener(this);
        findViewById(R.id.mainLayout).setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.mainLayout: {
                LPApplication.hideSoftKeyboard(this, 0);
                break;
            }

            case R.id.btn_back: {
                onBackPressed();
                break;
            }

            case R.id.login_auth_btn_pwd_remind: {
                Intent intent = new Intent(mActivity, PasswordReminderMainActivity.class);
                startActivity(intent);
                LPApplication.hideSoftKeyboard(this, 0);
                break;
            }

            case R.id.login_auth_btn_ok: {
                // When isOnline(true) returns false, send() is not called and no request is made.
                if (LPApplication.getInstance().getAccountService().isOnline(true)) {
                    send();
                }
                break;
            }

            case R.id.please_register_btn: {
                Intent intent = new Intent(mActivity, LoginCreateUserActivity.class);
                startActivity(intent);
                LPApplication.hideSoftKeyboard(this, 0);
                break;
            }
        }
    }

    private void send() {
        // Clears cookies first, so each attempt starts with no cookies from an earlier session.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        String userLogin = userLoginView.getText().toString().trim();
        String userPassword = ((EditText) findViewById(R.id.user_password)).getText().toString().trim();
        userLoginView.setText(userLogin);
        // Both values are saved before validation, so empty entries are also written to Settings.
        Settings.setLastUserLogin(userLogin);
        Settings.setLastUserPassword(userPassword);

        // Text that is empty after trimming counts as missing: a login of three spaces becomes
        // empty and shows the error toast with no network call.
        if (userLogin == null || userLogin.length() == 0 || userPassword == null || userPassword.length() == 0) {
            Toast.makeText(LPApplication.getInstance(), R.string.err_username_password_null, Toast.LENGTH_LONG).show();
            return;
        }
        LPApplication.hideSoftKeyboard(this, 0);
        (new LPAsyncTask<String, Void, LPResponse>(mActivity) {
            @Override
            protected LPResponse doInBackground(String... params) {
                LPResponse lpResponse = null;
                if (params[0] == null || params[1] == null) {
                    lpResponse = new LPResponse(LPResponse.UNKNOWN_ERROR, getString(R.string.err_username_password_null), null);
                } else {
                    try {
                        lpResponse = LPApplication.getInstance().getAccountService().authUser(params[0], params[1]);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        lpResponse = new LPResponse(LPResponse.UNKNOWN_ERROR, getString(R.string.err_username_password_null), null);
                    }
                }

                return lpResponse;
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                // On success the splash intent is started, RESULT_OK replaces the default canceled
                // result and this screen finishes; otherwise the server's error text is shown and
                // the form stays open.
                if (result.ok) {
                    Intent myIntent = LPApplication.getInstance().getSplashIntent();
                    mActivity.startActivity(myIntent);
                    setResult(Activity.RESULT_OK);
                    finish();

                } else {
                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                }

            }
        }).executeInThreadPool(userLogin, userPassword);
    }


    @Override
    public void onSoftKeyBoardVisibilityChanged(boolean showing, int keyBoardHeight) {

        // Ignores repeated reports of the height that is already stored.
        if (LPApplication.getInstance().getCurrentKeyboardHeight() == keyBoardHeight) {
            return;
        }

        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        // Only heights above a fifth of the screen are taken as the keyboard height
        if (keyBoardHeight > height / 5) {
            // With a 1920 px tall screen the threshold is 384, so a reported 300 is ignored and
            // 800 is stored.
            LPApplication.getInstance().setCurrentKeyboardHeight(keyBoardHeight);
        }
    }

    @Override
    public void onBackPressed() {
        // Clears cookies after the default back handling and applies the slide-right animation to
        // the closing transition.
        super.onBackPressed(); overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right); LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
    }
}
