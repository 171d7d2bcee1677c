/*
 * Decides where the app goes at launch while showing a looping progress bar. If the application
 * status is already at least APP_STATUS_USER_AUTH, or the intent carries INIT_NEXT, it goes
 * straight to the user home screen. Otherwise init restores the session cookie, checks it with
 * initUser and runs LPApplication.init in the background. The returned status leads to one of
 * three outcomes: an error toast and exit, the Google login screen, or the home screen.
 * startUserHome forwards notification extras to the home intent and finishes the splash, and each
 * exit path, onDestroy included, cancels the shared timer.
 */
package com.eltanex.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;
import com.eltanex.data.LPResponse;
import com.eltanex.utill.LPAsyncTask;
import com.eltanex.utill.LPCookieManager;
import com.eltanex.utill.Settings;

public class SplashActivity extends BaseActivity {

    private static final String GA_SCREEN_NAME = "first_launch";
    public static final String INIT_NEXT = "init";

    /**
     * Scale of the progress bar; onTick counts up to this value and then wraps.
     */
    private static final int MAX_PROGRESS = 10;

    private CountDownTimer countDownTimer;
    int progress;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A status of APP_STATUS_USER_AUTH or higher skips the layout and timer entirely, so
        // countDownTimer stays null on this path.
        boolean isFromBackground = LPApplication.getInstance().getApplicationStatus() >= LPApplication.APP_STATUS_USER_AUTH;

        if (isFromBackground) {
            startUserHome();
        } else {

            this.setContentView(R.layout.activity_splash);
            mProgressBar = (ProgressBar) findViewById(R.id.splash_progress);
            mProgressBar.setMax(MAX_PROGRESS);
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    0xFF315EFB, PorterDuff.Mode.SRC_IN);
            // Launches without extras leave initNext false and go through init.
            Bundle bundle = getIntent().getExtras();
            boolean initNext = false;
            if (bundle != null) {
                initNext = bundle.getBoolean(INIT_NEXT);
            }
            // A one-hour timer ticking every second only drives the progress bar. It is cancelled
            // whenever the screen moves on or is destroyed.
            countDownTimer = new CountDownTimer(3600 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // The pre-increment shows 1 through 10; at 10 the counter resets to 0, so the
                    // next tick shows 1 and the bar cycles every ten seconds.
                    mProgressBar.setProgress(++progress);
                    if (progress == MAX_PROGRESS) {
                        progress = 0;
                    }
                }

                @Override
                public void onFinish() {
                }
            };
            // Started before the branch below, so the bar keeps moving while init works in the
            // background.
            countDownTimer.start();

            if (initNext) {
                startUserHome();
            } else {
                init();
            }
        }
    }

    private void init() {
        new LPAsyncTask<Void, Void, Integer>(null) {

            @Override
            protected Integer doInBackground(Void... params) {
                // Reloads saved cookies into the clients first, so the session check below can
                // find a cookie from an earlier run.
                LPCookieManager.getInstance().setupCookieFromPersistStorage();
                if (LPCookieManager.getInstance().getCookie(LPCookieManager.SESSION_PARAM_NAME) != null) {
                    LPResponse result = LPApplication.getInstance()
                            .getAccountService().initUser();

                    // AUTH_REQUIRED is the only error that discards the restored session. Other
                    // errors keep it.
                    if (result.errno == LPResponse.AUTH_REQUIRED) {
                        // очищаем куки и сохранённого пользователя
                        LPCookieManager.getInstance()
                                .clearCookiesFromClientsAndPref();
                        Settings.putUser(null);
                    }
                }

                // Runs whether or not a session was restored; its integer status is what
                // onPostExecute branches on.
                return LPApplication.getInstance().init();
            }

            @Override
            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                // APP_STATUS_UNKNOWN closes the splash with an error toast, APP_STATUS_INIT opens
                // login, and any other value continues to the home screen.
                switch (status) {
                    case LPApplication.APP_STATUS_UNKNOWN:
                        // error
                        countDownTimer.cancel();
                        LPApplication.getInstance().showToast(
                                R.string.err_internet_failed, Toast.LENGTH_LONG);
                        SplashActivity.this.finish();
                        break;
                    case LPApplication.APP_STATUS_INIT:
                        // start login
                        countDownTimer.cancel();
                        // The splash finishes after starting login, so going back from login does
                        // not return here.
                        startActivity(LPApplication.getInstance()
                                .getGoogleLoginIntent());
                        LPApplication.sendGoogleAnalyticsScreenView(GA_SCREEN_NAME);
                        SplashActivity.this.finish();
                        break;
                    default:
                        // No cancel is needed here, because startUserHome cancels and clears the
                        // timer itself.
                        startUserHome();
                        break;
                }
            }
        }.executeInThreadPool();
    }

    private void startUserHome() {
        Log.v("TEST", "startUserHome:" + this);
        Intent intent = LPApplication.getInstance().getUserHomeIntent();
        Bundle launchBundle = getIntent().getExtras();
        // Only a launch flagged isStartedFromNotification copies the push extras; a missing
        // timestamp or type arrives as 0 from the Bundle getters, and message is added only when
        // present.
        if(launchBundle != null && launchBundle.getBoolean("isStartedFromNotification")) {
            intent.putExtra("isStartedFromNotification", true)
                    .putExtra("messagetimestamp",
                            launchBundle.getLong("messagetimestamp"))
                    .putExtra("push_type",
                            launchBundle.getInt("push_type"));

            if (launchBundle.getString("message") != null) {
                intent.putExtra("message", launchBundle.getString("message"));
            }
        }
        startActivity(intent);
        // Null when the background path skipped the timer or when it was already cleared.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits that did not pass through startUserHome or the cancelling branches of init.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

}
