package cz.dorvezo.components;

import android.app.ListActivity;
import android.os.Bundle;

import cz.dorvezo.softphone.SoftphoneApplication;

/** Base of the app's list screens: registered as running while it exists. */
public abstract class BackToCallListActivity extends ListActivity {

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
