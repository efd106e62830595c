package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.theme.ThemeManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: owns the app context and the running activities, and tells settings observers
 * about preference changes and Softphone's listener about connectivity changes.
 */
public class SoftphoneApplication extends Application {
    public static SoftphoneApplication sInstance;
    public static CloudphoneAppContext sAppContext;

    public final RunningActivities mRunningActivities = new RunningActivities();

    /** Softphone's network listener; kept on the instance so it ends with this application. */
    Softphone.NetworkStateListener mNetworkStateListener;

    /** Copy-on-write: an observer may add or remove observers while it is being told. */
    private final List<SettingsObserver> mSettingsObservers = new CopyOnWriteArrayList<SettingsObserver>();
    private boolean mLibraryLoaded;
    private boolean mInitialized;

    /** SharedPreferences holds its listeners weakly; this field keeps ours alive. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    for (SettingsObserver observer : mSettingsObservers) {
                        observer.onSettingsChanged();
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sAppContext = new CloudphoneAppContext();
        // The theme that provisioning applied stays in use after a restart.
        ThemeManager.sCurrentThemeId = sAppContext.theme.get();
        ThemeManager.theme = ThemeManager.getThemeValues(ThemeManager.sCurrentThemeId);

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mPreferenceListener);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mNetworkStateListener != null) {
                    mNetworkStateListener.onNetworkStateChanged(Instance.System.getCurrentNetworkType());
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addSettingsObserver(SettingsObserver observer) {
        sInstance.mSettingsObservers.add(observer);
    }

    public static void removeSettingsObserver(SettingsObserver observer) {
        sInstance.mSettingsObservers.remove(observer);
    }

    /** Loads the native library and initializes the app context, once per application. */
    public static void start(Activity activity) {
        loadLibrary(activity);
        if (!sInstance.mInitialized) {
            sInstance.mInitialized = true;
            sAppContext.onInitialized();
        }
    }

    /** Loads the SDK's native library once per application. */
    public static void loadLibrary(Context context) {
        if (!sInstance.mLibraryLoaded) {
            System.loadLibrary("softphone");
            sInstance.mLibraryLoaded = true;
        }
    }

    /** Places a call to the entry's callee; the cloud variant has one way to dial, so the set is unused. */
    public void dial(Context context, Call.History.Record entry, DialActionSet set) {
        Instance.Calls.place(entry.callee.canonical());
    }
}
