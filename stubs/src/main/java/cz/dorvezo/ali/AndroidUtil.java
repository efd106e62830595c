/* Stand-in for the VoIP SDK's Android helper functions (the SDK is not served). */
package cz.dorvezo.ali;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cz.dorvezo.softphone.SoftphoneApplication;

import java.util.concurrent.CountDownLatch;

public class AndroidUtil {
    private static Application sTracked;
    private static volatile Activity sResumed;

    /** The application; registers the resumed-activity tracker the first time per application instance. */
    public static synchronized Context getApplicationContext() {
        Application app = SoftphoneApplication.sInstance;
        if (app != sTracked) {
            sTracked = app;
            sResumed = null;
            if (app != null) {
                app.registerActivityLifecycleCallbacks(new Tracker());
            }
        }
        return app;
    }

    /** The resumed activity, else the application. */
    public static Context getContext() {
        Context app = getApplicationContext();
        Activity resumed = sResumed;
        return resumed != null ? resumed : app;
    }

    public static String getApplicationId() {
        return getApplicationContext().getPackageName();
    }

    public static int getDeviceScreenWidth() {
        return getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static String getResourceString(int id) {
        return getApplicationContext().getString(id);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Runs the task on the main thread and returns when it has finished, rethrowing what it threw.
     * On the main thread it runs directly.
     */
    public static void runAsMainThread(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw (RuntimeException) thrown[0];
        }
    }

    public static String getApplicationName() {
        Context app = getApplicationContext();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }

    public static String getApplicationVersion() {
        Context app = getApplicationContext();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The first non-empty of the two, else b. */
    public static String coalesce(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }

    private static class Tracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            sResumed = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (sResumed == activity) {
                sResumed = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
