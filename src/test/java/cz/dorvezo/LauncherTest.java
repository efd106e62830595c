/*
 * Runs the app as a device launcher would. The server is opened first and closed in the finally
 * block whatever happens. The launch intent is resolved to its alias and the alias's target
 * activity is built through the full lifecycle, and its visible texts are dumped. The sign-in half
 * runs only when cloud.id is set.
 */
package cz.dorvezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import cz.dorvezo.stubs.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test: the default run skips it). Does the host's part: starts the stand-in
 * provisioning server on 127.0.0.1 with the sample data of stubs/data, points the provisioningHost
 * preference at it, launches the app's launcher activity as Android would and prints the screen.
 * With -Dcloud.id=user@code -Dcloud.password=... it signs in and prints where the app ends up.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launch() throws Exception {
        ProvisioningServer server = new ProvisioningServer(new File("stubs/data"));
        try {
            Context app = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("provisioningHost", server.host()).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // An alias has no class of its own, so targetActivity names the class that is built,
            // while the original launch intent is still handed to it.
            ActivityInfo alias = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
            Activity activity = Robolectric.buildActivity(
                    Class.forName(alias.targetActivity).asSubclass(Activity.class), launch).setup().get();
            System.out.println("== " + alias.name + " shows:");
            print(activity.getWindow().getDecorView());

            String cloudId = System.getProperty("cloud.id");
            if (cloudId == null) {
                return;
            }
            ((TextView) activity.findViewById(app.getResources().getIdentifier("username", "id", app.getPackageName())))
                    .setText(cloudId);
            ((TextView) activity.findViewById(app.getResources().getIdentifier("password", "id", app.getPackageName())))
                    .setText(System.getProperty("cloud.password", ""));
            // Runs AsyncTask work on the calling thread, so the sign-in request completes inside
            // performClick. Idling the main looper then delivers whatever it posted.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            activity.findViewById(app.getResources().getIdentifier("submit", "id", app.getPackageName())).performClick();
            shadowOf(activity.getMainLooper()).idle();

            Intent next = shadowOf(activity).getNextStartedActivity();
            // Sign-in counts as successful only when the login activity is finishing and has
            // started another one. Anything else is reported through the latest alert dialog's
            // title and message.
            if (activity.isFinishing() && next != null) {
                System.out.println("== signed in; the app opens " + next.getComponent().getClassName() + ":");
                Activity main = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                TabHost host = ((TabActivity) main).getTabHost();
                // The main screen registers its tabs under these tags, and the current tab's tag
                // marks which one is shown.
                for (String tag : new String[] {"home", "browser"}) {
                    System.out.println("tab " + tag + ": " + shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorLabel()
                            + (tag.equals(host.getCurrentTabTag()) ? " (shown)" : ""));
                }
            } else {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("== the app shows a dialog: " + shadowOf(dialog).getTitle()
                        + ": " + shadowOf(dialog).getMessage());
            }
        } finally {
            server.close();
        }
    }

    /** Prints the visible texts, hints and buttons of a view tree, one a line. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to its hint in brackets, so an empty field hinted Password
            // prints [Password]. A view with neither prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println(view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            // Only ViewGroups are descended into, in child order. A TextView is treated as a leaf.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
