package cz.dorvezo.softphone;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's activities that are alive, so a new theme can be applied to them. */
public class RunningActivities {
    /** Copy-on-write: recreating an activity removes it and adds its successor. */
    private final List<Activity> mActivities = new CopyOnWriteArrayList<Activity>();

    public void add(Activity activity) {
        mActivities.add(activity);
    }

    public void remove(Activity activity) {
        mActivities.remove(activity);
    }

    /** Recreates every running activity; an activity embedded in a tab host goes with its host. */
    public void rethemeAll() {
        for (Activity activity : mActivities) {
            if (!activity.isChild()) {
                activity.recreate();
            }
        }
    }
}
