/*
 * Checks the cloud app context against Robolectric's simulated platform. Tests share the
 * application from RuntimeEnvironment and the context held in SoftphoneApplication.sAppContext.
 * newProcess replaces that static with a fresh context, which stands for a restart because only
 * persisted values carry over. The ctx field keeps the instance captured when the test object was
 * built, so it can be compared with one created later. Shadows and system-service shadows supply
 * device state such as telephony, Wi-Fi, admins and windows.
 */
package cz.dorvezo.appcontext;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.net.*;
import android.net.wifi.*;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.EditText;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.*;
import cz.dorvezo.module.browser.ui.BrowserActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.stubs.ShadowAppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudphoneAppContext ctx = SoftphoneApplication.sAppContext;

    /**
     * Reads a component's enabled setting, with the name resolved under cz.dorvezo.softphone.ui.
     * alias("DialIntentAlias", true) expects that alias to be explicitly enabled, not merely left
     * at its default.
     */
    private void alias(String name, boolean on) {
        assertEquals(name, on ? 1 : 2, // ENABLED : DISABLED
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "cz.dorvezo.softphone.ui." + name)));
    }

    /**
     * Assigns the new context to the static, so code reading SoftphoneApplication.sAppContext sees
     * it, while ctx still holds the earlier instance.
     */
    private static CloudphoneAppContext newProcess() {
        return SoftphoneApplication.sAppContext = new CloudphoneAppContext();
    }

    @Test
    public void preferencesReadBackInNewProcess() throws Exception {
        // The campaign URL starts in a separate preferences file. The new context takes it over
        // and the source key is removed, so a second fresh context reads null.
        var campaign = app.getSharedPreferences("CAMPAIGN_RECEIVER_PREFERENCES", 0);
        campaign.edit().putString("campaign_url", "http://c").commit();
        var c = newProcess();
        assertEquals("http://c", c.campaignTrackingUrl.get());
        // maxAccounts defaults to 1 when nothing set it.
        assertEquals(1, (int) c.maxAccounts.get());
        assertFalse(campaign.contains("campaign_url"));
        assertNull(newProcess().campaignTrackingUrl.get());

        // Provisioning maps parameters onto keys: allCodecs is copied as given and norec=1 turns
        // recordingDisabled on. Both are read back through ctx, not through the instance currently
        // in sAppContext.
        CloudphoneAppContext.processProvisioning(Map.of("norec", "1", "allCodecs", "pcmu"), XML.parse("<provisioning/>"));
        assertEquals("pcmu", ctx.allCodecs.get());
        assertTrue(ctx.recordingDisabled.get());

        c = newProcess();
        // Covers every public Key field of AppContext. Each gets a value of its type argument:
        // true for Boolean, 7 for Integer, otherwise the field's own name. The value is set
        // through ctx and must read back equal through c, which was created before the writes.
        for (Field f : AppContext.class.getFields()) {
            if (f.getType() == AppContext.Key.class) {
                var t = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                Object value = t == Boolean.class ? true : t == Integer.class ? (Object) 7 : f.getName();
                ((AppContext.Key<Object>) f.get(ctx)).set(value);
                assertEquals(f.getName(), value, ((AppContext.Key<?>) f.get(c)).get());
            }
        }
    }

    @Test
    public void editAccountOpensFormThatSavesEdits() {
        assertEquals("<codecOrder/>", Account.createEmptyChild(Account.CODECORDER));
        Instance.Registration.saveAccount(XML.parse("<account id=\"1\" import=\"1\"><username>u</username></account>"));
        Instance.Registration.saveAccount(XML.parse("<account id=\"2\"/>"));
        // Account 3 does not exist, so nothing starts. Account 1 was saved with import="1" and
        // opens under the newaccount tag, while account 2 without it later opens under
        // editaccount.
        ctx.editAccount("3");
        assertNull(shadowOf(app).getNextStartedActivity());
        ctx.editAccount("1");
        var intent = shadowOf(app).getNextStartedActivity();
        assertEquals("newaccount", intent.getStringExtra("INTENT_EXTRA_PLIST_TAG"));

        var form = Robolectric.buildActivity(SettingsFormActivity.class, intent).setup();
        // canReprovisionNow is false while the form is open and true again once it is saved and
        // destroyed. Placing a call below turns it false again.
        assertFalse(ctx.canReprovisionNow());
        EditText username = form.get().getWindow().getDecorView().findViewWithTag(Account.USERNAME);
        assertEquals("u", username.getText().toString());
        username.setText("v");
        form.get().findViewById(R.id.settings_save).performClick();
        form.pause().stop().destroy();
        assertTrue(ctx.canReprovisionNow());
        assertEquals("v", Instance.Registration.findAccount("1").getChildValue(Account.USERNAME));

        Instance.Calls.place("123");
        assertFalse(ctx.canReprovisionNow());
        ctx.editAccount("2");
        assertEquals("editaccount", shadowOf(app).getNextStartedActivity().getStringExtra("INTENT_EXTRA_PLIST_TAG"));
    }

    @Test
    public void setAddonEnabledInitializesOnlyOnEnabling() {
        // The shadow records each addon name whose initialization ran. Enabling an Addon object
        // initializes it. Enabling an already enabled name and then disabling it initializes
        // nothing, yet still updates Instance.Settings.
        var initialized = ((ShadowAppContext) Shadow.extract(ctx)).initializedAddons;
        ctx.setAddonEnabled(new Addon("a"), true);
        assertEquals(Set.of("a"), initialized);
        assertTrue(Instance.Settings.isAddonEnabled("a"));
        initialized.clear();
        ctx.setAddonEnabled("a", true);
        ctx.setAddonEnabled("a", false);
        assertTrue(initialized.isEmpty());
        assertFalse(Instance.Settings.isAddonEnabled("a"));
    }

    /**
     * Sets the telephony feature, the phone type and handleIntentActionCall, then runs
     * onInitialized, which reads all three.
     */
    private void init(boolean telephony, int phoneType, boolean handleCalls) {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.telephony", telephony);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(phoneType);
        ctx.handleIntentActionCall.set(handleCalls);
        ctx.onInitialized();
    }

    @Test
    public void onInitializedRemovesOwnAdminsAndSetsDialAlias() {
        // Of the two active admins, only the one in the app's own package is removed.
        var dpm = app.getSystemService(DevicePolicyManager.class);
        var other = new ComponentName("o", "o.Admin");
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, "x.Admin"));
        shadowOf(dpm).setActiveAdmin(other);
        // Without telephony, native outgoing calls are never caught and the dial alias is off.
        // With telephony, no phone radio and call handling on, the alias is on. A GSM phone forces
        // handleIntentActionCall off and disables the alias again.
        init(false, PHONE_TYPE_GSM, false);
        assertEquals(List.of(other), dpm.getActiveAdmins());
        assertEquals("never", ctx.catchNewNativeOutgoingCall.get());
        alias("DialIntentAlias", false);
        init(true, PHONE_TYPE_NONE, true);
        alias("DialIntentAlias", true);
        init(true, PHONE_TYPE_GSM, true);
        assertFalse(ctx.handleIntentActionCall.get());
        alias("DialIntentAlias", false);
    }

    @Test
    public void wifiSsid() {
        // The SSID is returned only once connectivity reports a connected Wi-Fi network.
        // getCurrentSsid gives it quoted, and getCurrentWifiSSID strips the quotes, so "Home"
        // becomes Home.
        assertNull(ctx.getCurrentWifiSSID());
        var info = ShadowWifiInfo.newInstance();
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(info).setSSID("Home");
        assertNull(AppContext.getCurrentSsid());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, TYPE_WIFI, 0, true, true));
        assertEquals("\"Home\"", AppContext.getCurrentSsid());
        assertEquals("Home", ctx.getCurrentWifiSSID());
    }

    /** The platform refuses a dialog without a parent window; Robolectric doesn't. */
    @Implements(WindowManagerImpl.class)
    public static class NoTokenWindows extends ShadowWindowManagerImpl {
        @RealObject WindowManagerImpl real;

        @Override
        public void addView(View v, ViewGroup.LayoutParams p) {
            // A window without a parent window makes addView throw BadTokenException, as on a
            // device. That is what sends reportError to its toast path while no activity is shown.
            if (ReflectionHelpers.getField(real, "mParentWindow") == null) throw new WindowManager.BadTokenException();
            super.addView(v, p);
        }
    }

    @Test
    @Config(shadows = NoTokenWindows.class)
    public void reportErrorAsDialogOrToast() {
        // With no activity running, only the message appears, as a toast. Once BrowserActivity is
        // up, reportCallTimeout shows an alert dialog instead.
        ctx.reportError("T", "M");
        assertEquals("M", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(BrowserActivity.class).setup();
        ctx.reportCallTimeout();
        var dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Testing mode", dialog.getTitle());
        assertEquals(app.getText(R.string.call_was_terminated), dialog.getMessage());
    }

    @Test
    public void saltKeyLabelsAndFactories() {
        assertEquals(app.getPackageName(), ctx.getKeySalt());
        assertEquals("", ctx.getReadyForReleaseUnlockKey());
        var labels = new ArrayList<>();
        // Collects one label per RegistrationState in declaration order, with null accepted as the
        // first argument.
        for (var s : RegistrationState.values()) labels.add(ctx.getRegistrationStateLabel(null, s).toString());
        assertEquals(List.of("Not registered", "Registering…", "Registered", "Registration failed"), labels);
        // Each factory returns the same object on repeated calls.
        assertSame(ctx.tracking(), ctx.tracking());
        assertTrue(ctx.eulaManagement() instanceof CloudphoneDefaultEulaManagment);
        assertSame(ctx.eulaManagement(), ctx.eulaManagement());
        assertSame(ctx.callHandler(), ctx.callHandler());
    }

    @Test
    public void resolutionByScreenWidth() {
        // Each case pairs a screen width in dp with its expected bucket. 319, one below 320,
        // already gives ldpi.
        String[] cases = {"640 xhdpi", "480 hdpi", "320 mdpi", "319 ldpi"};
        for (String c : cases) {
            RuntimeEnvironment.setQualifiers("w" + c.split(" ")[0] + "dp-mdpi");
            assertEquals(c, c.split(" ")[1], CloudphoneAppContext.getResolution());
        }
    }

    @Test
    public void reloadThemeAppliesAndRethemes() {
        // Writes theme t where the app reads themes, then starts an activity so the re-theming can
        // be observed.
        XML.parse("<theme id=\"t\"><value name=\"k\">v</value></theme>").save(JNI.makeSharedRWPath("themes/t/theme.xml"));
        var browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        var first = browser.get();
        assertTrue(ctx.reloadTheme("t"));
        ShadowLooper.idleMainLooper();
        assertEquals("t", ThemeManager.sCurrentThemeId);
        assertEquals("v", ThemeManager.theme.get("k"));
        assertEquals("t", ctx.theme.get());
        // Reloading recreates the running activity, so the controller now holds a new instance.
        assertNotSame(first, browser.get());
        // An empty id clears the current theme id, the theme values and the stored theme key.
        ctx.reloadTheme("");
        assertNull(ThemeManager.sCurrentThemeId);
        assertTrue(ThemeManager.theme.isEmpty());
        assertNull(ctx.theme.get());
    }

    @Test
    public void resetAndProvisionedSwitchAliases() {
        // onProvisioned enables the call alias and disables cloudsoftcode. onReset swaps them back
        // and also removes the stored GCM registration id.
        var gcm = app.getSharedPreferences("com.google.android.gcm", 0);
        gcm.edit().putString("regId", "r").commit();
        CloudphoneAppContext.onProvisioned();
        alias("CallIntentAlias", true);
        alias("cloudsoftcode", false);
        CloudphoneAppContext.onReset();
        alias("CallIntentAlias", false);
        alias("cloudsoftcode", true);
        assertFalse(gcm.contains("regId"));
    }

    @Test
    public void recordingPlaysAndIsShared() throws Exception {
        // The raw qr_ack resource is copied in as the recording. A path that does not exist makes
        // both JNI calls fail, returning false and null.
        var file = new File(JNI.makeSharedRWPath("recordings/r.wav"));
        Files.copy(app.getResources().openRawResource(R.raw.qr_ack), file.toPath());
        assertTrue(JNI.playWavFile(file.getPath(), 50));
        assertArrayEquals(new int[] {8000, 1, 16, 100}, JNI.getWavFileInfo(file.getPath()));
        assertFalse(JNI.playWavFile(file + "x", 0));
        assertNull(JNI.getWavFileInfo(file + "x"));

        // The file must be reachable through the app's FileProvider authority, and reading the
        // content URI yields exactly the file's bytes.
        var uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file);
        try (var in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }
}
