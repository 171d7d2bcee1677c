package com.eltanex.ui;

import android.support.v7.app.AppCompatActivity;

import com.eltanex.app.LPApplication;

/**
 * Base for the app's activities: reports resume and pause to LPApplication, which refreshes the
 * signed-in user on resume.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        LPApplication.getInstance().setResumed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LPApplication.getInstance().setResumed(false);
    }
}
