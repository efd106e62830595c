/*
 * Robolectric tests of CloudphoneMainTabActivity. The first checks its home tab and the custom
 * title on its browser tab. The second checks that only tel: or sip: data on CALL or VIEW intents
 * routed through its aliases starts a call.
 */
package cz.dorvezo.softphone.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TabHost;

import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static cz.dorvezo.softphone.SoftphoneApplication.sAppContext;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    @Test
    public void homeTabIsHistoryAndBrowserTabHasCustomTitle() {
        // The title must be set before the activity is built, because the browser tab's label is
        // read from it during setup.
        sAppContext.customTabTitle.set("Portal");
        TabHost h = Robolectric.buildActivity(CloudphoneMainTabActivity.class).setup().get().getTabHost();
        assertEquals("home", h.getCurrentTabTag());
        assertEquals("Portal", shadowOf(shadowOf(h).getSpecByTag("browser")).getIndicatorLabel());
    }

    @Test
    public void dialsTelOrSipOfCallOrViewIntentOnly() throws Exception {
        PackageManager pm = getApplication().getPackageManager();
        // Both aliases start out disabled here, so they are enabled first to let resolveActivity
        // find a target, as happens after sign-in.
        for (String alias : new String[] {"CallIntentAlias", "DialIntentAlias"}) {
            pm.setComponentEnabledSetting(new ComponentName(getApplication(), "cz.dorvezo.softphone.ui." + alias),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        }
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+420 123"));
        // Launches the alias's target class with the call intent, in the same way the system
        // routes it.
        ActivityController<?> c = Robolectric.buildActivity(Class.forName(
                pm.resolveActivity(call, 0).activityInfo.targetActivity).asSubclass(Activity.class), call).setup();
        // "tel:+420 123", space included, places exactly one call.
        assertEquals(1, Instance.Calls.getNonTerminalCallCount());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:bob@example.com")));
        assertEquals(2, Instance.Calls.getNonTerminalCallCount());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/signin?code=1")));
        // An https VIEW link and a SEND intent carrying tel: data add no call, so the count stays
        // 2.
        c.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("tel:1")));
        assertEquals(2, Instance.Calls.getNonTerminalCallCount());
    }
}
