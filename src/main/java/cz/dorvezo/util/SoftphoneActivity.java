package cz.dorvezo.util;

import android.app.Activity;
import android.os.Bundle;

import cz.dorvezo.softphone.SoftphoneApplication;

/** Base of the app's activities: registered as running while it exists. */
public abstract class SoftphoneActivity extends Activity {

    /** A name of the screen for logs. */
    public abstract String getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftphoneApplication.sInstance.mRunningActivities.add(this);
    }

    @Override
    protected void onDestroy() {
        SoftphoneApplication.sInstance.mRunningActivities.remove(this);
        super.onDestroy();
    }
}
