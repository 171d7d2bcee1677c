package com.eltanex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.eltanex.app.LPApplication;
import com.eltanex.app.R;

public class WorksOnServerStub extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works_on_server);
        Log.v("TEST", "Start WorksOnServerStub");
    }

    /**
     * Button handler: sets application status APP_STATUS_UNKNOWN, restarts from SplashActivity,
     * and finishes this screen so Back does not return here.
     */
    public void recreateHome(View v) {
        LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_UNKNOWN);
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        this.finish();
    }
}
