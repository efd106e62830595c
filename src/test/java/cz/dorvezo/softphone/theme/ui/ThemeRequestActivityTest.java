/*
 * Robolectric tests of ThemeRequestActivity, the sign-in screen, run against a local
 * ProvisioningServer whose folders under a temporary root each hold one provisioning code. Each
 * test opens the activity with some intent (launcher, link, NFC, scanned QR code or none), enters
 * or supplies credentials, and idles the main looper so that the request, the theme download and
 * the follow-up work all run. It then checks either the success side or the error dialog. The
 * success side covers the started main screen, provisioning.xml in the app data dir, the account,
 * prefs, theme and component aliases. setUp must run first: it writes the "demo" code and its
 * users, starts the server, and points the app at it through preferences.
 */
package cz.dorvezo.softphone.theme.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.*;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.dorvezo.ali.XML;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.stubs.ProvisioningServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.*;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeRequestActivityTest {
    /**
     * The root of this folder is what the server serves: each subfolder is one code, holding
     * provisioning.xml and theme.zip, for example demo/provisioning.xml.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A new server is made in each setUp and closed in tearDown.
     */
    private ProvisioningServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The customTabTitle default "Portal" is what the launcher test later expects to find in
        // prefs after sign-in.
        code("demo", "<provisioning><prefKeys><pref name='customTabTitle' default='Portal'/></prefKeys>"
                + "<initialProvisioningUrl>account</initialProvisioningUrl></provisioning>");
        // With this users file, alice@demo signs in with "secret", and errorPathsShowTheirDialogs
        // expects "Wrong username or password" for any other password.
        Files.writeString(new File(tmp.getRoot(), "demo/users.properties").toPath(), "alice=secret");
        server = new ProvisioningServer(tmp.getRoot());
        // The activity talks to whatever host this preference names; sign-in is expected to leave
        // it unchanged.
        prefs().edit().putString("provisioningHost", server.host()).commit();
        // AsyncTask bodies then run on the calling thread, so one idle() of the main looper
        // carries a whole sign-in through to its end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // ShadowMediaPlayer needs media info for each data source before it can prepare; a 100 ms
        // duration and a preparation delay of 0 let the activity's sounds reach STARTED, which
        // sound() checks.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        // Frees the server so the next test's setUp can start a fresh one.
        server.close();
    }

    /** ROOT/code/provisioning.xml and a theme.zip of theme "code" (k=v) padded past 1 KiB. */
    private void code(String code, String provisioning) throws Exception {
        // newFolder throws if the folder already exists, so each code can be created only once per
        // test; "demo" is already taken by setUp.
        File dir = tmp.newFolder(code);
        Files.writeString(new File(dir, "provisioning.xml").toPath(), provisioning);
        // Random bytes barely compress, so theme.zip stays above 1 KiB; seed 1 makes the bytes and
        // the zip size the same on every run.
        byte[] pad = new byte[1500];
        new Random(1).nextBytes(pad);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "theme.zip")))) {
            zip.putNextEntry(new ZipEntry("theme.xml"));
            // The theme id matches the code, which lets tests compare ThemeManager.sCurrentThemeId
            // with the code they signed in to; k=v is the single value they read back.
            zip.write(("<theme id='" + code + "'><value name='k'>v</value></theme>").getBytes());
            zip.putNextEntry(new ZipEntry("pad"));
            zip.write(pad);
        }
    }

    private String s(int id) {
        return app.getString(id);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Resolves to the app's private "data" directory; provisioning.xml or theme.zip left there
     * shows a sign-in that got that far.
     */
    private File data(String name) {
        return new File(app.getDir("data", 0), name);
    }

    /**
     * Runs every task queued on the paused main looper, including tasks posted while running,
     * until none is left.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ThemeRequestActivity open(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, so the form is fully laid
        // out before the test uses it.
        return Robolectric.buildActivity(ThemeRequestActivity.class, intent).setup().get();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static int vis(ThemeRequestActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Fills both fields, submits, and runs the resulting work to completion.
     */
    private void type(ThemeRequestActivity a, String id, String password) {
        ((TextView) a.findViewById(R.id.username)).setText(id);
        ((TextView) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.submit).performClick();
        idle();
    }

    /** Asserts the main screen was opened after provisioning; gives the account. */
    private XML signedIn(ThemeRequestActivity a) {
        // On success the activity finishes itself and starts the main tab activity; both are
        // checked, together with the stored provisioning file.
        assertTrue(a.isFinishing());
        assertEquals(CloudphoneMainTabActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(data("provisioning.xml").exists());
        // Account "1" is expected to be the one created by this provisioning.
        return Instance.Registration.findAccount("1");
    }

    /** Signs in on a new form; gives "title|message" of the dialog shown, nothing provisioned. */
    private String error(String id, String password) {
        ThemeRequestActivity a = open(new Intent());
        type(a, id, password);
        // On failure nothing is started and no provisioning file is written; the dialog is then
        // read back as, for example, "title|message".
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(data("provisioning.xml").exists());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    private void sound(ThemeRequestActivity a, int resId) {
        // Checks that the activity's player holds this raw resource and is actually playing, not
        // merely prepared.
        assertEquals(resId, shadowOf(a.mMediaPlayer).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mMediaPlayer).getState());
    }

    private int enabled(String alias) {
        // Gives the setting of an activity-alias in the ui package; an alias never changed reports
        // COMPONENT_ENABLED_STATE_DEFAULT.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, "cz.dorvezo.softphone.ui." + alias));
    }

    @Test
    public void launcherSignInProvisionsAndOpensMainScreen() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // Before sign-in, the app's launcher entry resolves to an alias whose target is the
        // sign-in screen.
        assertEquals(ThemeRequestActivity.class.getName(), pm.resolveActivity(launch, 0).activityInfo.targetActivity);
        ThemeRequestActivity a = open(launch);
        // No camera info is registered in this test, so the QR layout must be hidden.
        assertFalse(QRCodeActivity.isCameraAvailable());
        assertEquals(GONE, vis(a, R.id.qr_code_layout));
        // Submit stays disabled while the fields are empty.
        assertFalse(a.findViewById(R.id.submit).isEnabled());

        type(a, "alice@demo", "secret");
        XML account = signedIn(a);
        assertEquals("alice", account.getChildValue("username"));
        assertEquals(server.host(), account.getChildValue("host"));
        assertEquals("Portal", prefs().getString("customTabTitle", null));
        assertEquals("production", prefs().getString("webPortalType", null));
        assertEquals(server.host(), prefs().getString("provisioningHost", null));
        assertEquals("demo", prefs().getString("provCode", null));
        assertEquals("demo", ThemeManager.sCurrentThemeId);
        assertEquals("v", ThemeManager.theme.get("k"));
        // Sign-in swaps the launcher entry: CallIntentAlias is enabled and the cloudsoftcode alias
        // disabled, so the launcher now resolves to CallIntentAlias and through it to the main tab
        // activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled("CallIntentAlias"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled("cloudsoftcode"));
        launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertEquals("cz.dorvezo.softphone.ui.CallIntentAlias", launch.getComponent().getClassName());
        assertEquals(CloudphoneMainTabActivity.class.getName(),
                pm.resolveActivity(launch, 0).activityInfo.targetActivity);
        // The download progress dialog is found among all shown dialogs by its percent view.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.percent) != null).findFirst().get();
        // "[1-9]\d? %" accepts 1 to 99 followed by " %", so the dialog must show a partial value,
        // never 0 % or 100 %.
        assertTrue(text(progress.findViewById(R.id.percent)).matches("[1-9]\\d? %"));
        long size = new File(tmp.getRoot(), "demo/theme.zip").length();
        // The total must equal the zip's length on disk, for example "512 B/1650 B".
        assertTrue(text(progress.findViewById(R.id.downloaded)).matches("\\d+ B/" + size + " B"));

        Uri data = Uri.parse("tel:123");
        // Only create() is run: once signed in, a new instance given a tel: VIEW intent finishes
        // at once and passes the same data on to the activity it starts.
        ThemeRequestActivity again = Robolectric.buildActivity(ThemeRequestActivity.class,
                new Intent(Intent.ACTION_VIEW, data)).create().get();
        assertTrue(again.isFinishing());
        assertEquals(data, shadowOf(again).getNextStartedActivity().getData());
    }

    @Test
    public void linkFillsFormAndTypedCredentialsBecomeAccount() throws Exception {
        code("plain", "<provisioning/>");
        // An http link carrying user info is not taken as credentials; the form stays empty.
        ThemeRequestActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bob:pw@plain")));
        assertEquals("", text(a.findViewById(R.id.username)));
        // A cloudsoftcode link "user:password@code" fills the username as "bob@plain" and
        // percent-decodes the password, so p%40ss becomes p@ss.
        a = open(new Intent(Intent.ACTION_VIEW, Uri.parse("cloudsoftcode:bob:p%40ss@plain")));
        assertEquals("bob@plain", text(a.findViewById(R.id.username)));
        assertEquals("p@ss", text(a.findViewById(R.id.password)));
        a.findViewById(R.id.submit).performClick();
        idle();
        XML account = signedIn(a);
        assertEquals("bob", account.getChildValue("username"));
        assertEquals("p@ss", account.getChildValue("password"));
        assertEquals("plain", ThemeManager.sCurrentThemeId);
    }

    @Test
    public void errorPathsShowTheirDialogs() throws Exception {
        code("bad", "not xml");
        code("locked", "<provisioning versionLockState='LOCKED'/>");
        // An empty code after "@" is refused before any request; only the message is compared, not
        // the title.
        assertTrue(error("alice@", "secret").endsWith("|" + s(R.string.please_fill_all)));
        assertEquals(s(R.string.download_failed) + "|" + s(R.string.download_not_found), error("alice@nope", "secret"));
        assertEquals(s(R.string.no_account_information) + "|Wrong username or password", error("alice@demo", "wrong"));
        assertEquals(s(R.string.parsing_failed) + "|" + s(R.string.download_xml_error), error("alice@bad", "secret"));
        assertTrue(error("alice@locked", "secret").endsWith("|" + s(R.string.app_not_available_error)));
        // With no active network the no-connection dialog comes up even for valid credentials.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(s(R.string.error) + "|" + s(R.string.no_network_connection), error("alice@demo", "secret"));
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() {
        ThemeRequestActivity a = open(new Intent());
        // Cancel on the shown download dialog while the task stores the provisioning
        SharedPreferences.OnSharedPreferenceChangeListener cancel = (p, key) -> {
            if ("provCode".equals(key)) {
                AlertDialog d;
                while ((d = ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.percent) == null
                        && !shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                assertTrue(d.isShowing());
                d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                idle();
            }
        };
        prefs().registerOnSharedPreferenceChangeListener(cancel);
        type(a, "alice@demo", "secret");
        // The listener is removed so later preference writes no longer cancel anything.
        prefs().unregisterOnSharedPreferenceChangeListener(cancel);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After a cancel no partial theme.zip, provisioning file or installed themes folder may
        // remain.
        assertFalse(data("theme.zip").exists());
        assertFalse(data("provisioning.xml").exists());
        assertFalse(new File(app.getFilesDir(), "themes").exists());
    }

    @Test
    public void qrCodeScanSignsIn() throws Exception {
        // Registering one camera makes QRCodeActivity.isCameraAvailable() true, so the QR layout
        // is shown.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ThemeRequestActivity a = open(new Intent());
        assertEquals(VISIBLE, vis(a, R.id.qr_code_layout));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Bundle codes = new Bundle();
        codes.putStringArrayList("qrcodes", new ArrayList<>(List.of("csc:eve:x@demo")));
        // The broadcast is sent from another package's context; the form must stay empty, so this
        // broadcast does not fill it.
        app.createPackageContext("com.other", 0).sendBroadcast(new Intent(QRCodeActivity.SCANNED_QR_CODE)
                .putExtra(QRCodeActivity.SCANNED_QR_CODE, codes));
        idle();
        assertEquals("", text(a.findViewById(R.id.username)));
        a.findViewById(R.id.scan_qr_code).performClick();
        // Clicking scan starts QRCodeActivity for a result; the test builds that activity from the
        // same intent.
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        // A tel: code is refused with a toast and the error sound, and the scanner stays open for
        // another try.
        scan(qr, "tel:alice@demo");
        assertEquals(s(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        sound(a, R.raw.qr_error);
        assertFalse(qr.isFinishing());
        // A csc: code fills the username, plays the ack sound, signs in and closes the scanner.
        scan(qr, "csc:alice:secret@demo");
        assertEquals("alice@demo", text(a.findViewById(R.id.username)));
        sound(a, R.raw.qr_ack);
        assertEquals("alice", signedIn(a).getChildValue("username"));
        assertTrue(qr.isFinishing());
    }

    /**
     * Encodes the text as a QR bit matrix the size of the camera preview and writes it as the luma
     * plane of an NV21-sized frame. The frame is width*height*3/2 bytes; for a 4x2 preview that is
     * 12 bytes, 8 of them luma. The chroma bytes stay 0.
     */
    private static void scan(QRCodeActivity qr, String code) throws Exception {
        Camera camera = Camera.open(0);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Row-major luma index; a set module is dark (0) and an unset one is white (255).
                frame[y * size.width + x] = m.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The frame goes straight to the preview callback, as the camera would deliver it; idle()
        // then lets the decoded result reach the sign-in screen.
        qr.onPreviewFrame(frame, camera);
        idle();
    }

    @Test
    public void nfcTextRecordSignsIn() {
        // An NFC message with a text/plain record carrying an "x-csc:" code signs in the same way
        // a scanned code does.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", "x-csc:alice:secret@demo".getBytes()));
        ActivityController<ThemeRequestActivity> c = Robolectric.buildActivity(ThemeRequestActivity.class,
                new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message})).setup();
        ThemeRequestActivity a = c.get();
        idle();
        assertEquals("alice", signedIn(a).getChildValue("username"));
        sound(a, R.raw.qr_ack);
        // A pause and resume must show no new dialog, so the NFC intent is not handled a second
        // time.
        int dialogs = ShadowDialog.getShownDialogs().size();
        c.pause().resume();
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Replaces the parsed initial-screen config with the given children wrapped in <initialScreen>
     * and applies it again to an activity that is already set up.
     */
    private ThemeRequestActivity screen(String xml) {
        ThemeRequestActivity a = open(new Intent());
        a.mInitialScreenXml = XML.parse("<initialScreen>" + xml + "</initialScreen>");
        a.readInitialScreen();
        return a;
    }

    @Test
    public void initialScreenXmlDrivesForm() {
        // Without an initialScreen config, both the QR and input layouts are visible, and the beta
        // label and link1 are hidden.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ThemeRequestActivity a = open(new Intent());
        assertEquals(VISIBLE, vis(a, R.id.qr_code_layout));
        assertEquals(VISIBLE, vis(a, R.id.input_field_layout));
        assertEquals(GONE, vis(a, R.id.txtWebPortalTypeBeta));
        assertEquals(GONE, vis(a, R.id.link1));

        a = screen("<signInOption>qrCode</signInOption><webPortalType>beta</webPortalType><qrButtonText>Scan"
                + "</qrButtonText><cloudLinks><l><title>Help</title><url>https://h</url><textColor>#FF000080"
                + "</textColor></l></cloudLinks>");
        assertEquals(GONE, vis(a, R.id.input_field_layout));
        assertEquals(VISIBLE, vis(a, R.id.txtWebPortalTypeBeta));
        assertEquals("beta", prefs().getString("webPortalType", null));
        assertEquals("Scan", text(a.findViewById(R.id.scan_qr_text)));
        TextView link = a.findViewById(R.id.link1);
        assertEquals(VISIBLE, link.getVisibility());
        assertEquals("Help", link.getText().toString().trim());
        // "#FF000080" is read as RRGGBBAA, so the alpha 80 moves to the front of Android's ARGB
        // int: 0x80FF0000.
        assertEquals(0x80FF0000, link.getLinkTextColors().getDefaultColor());

        a = screen("<signInOption>inputFields</signInOption><usernamePasswordTextColor>#11223344"
                + "</usernamePasswordTextColor><cloudIdText>ID</cloudIdText><cloudButtonText>Go</cloudButtonText>"
                + "<allowEmptyProvisioning>1</allowEmptyProvisioning>");
        assertEquals(GONE, vis(a, R.id.qr_code_layout));
        TextView user = a.findViewById(R.id.username);
        // The same conversion applies here: #11223344 becomes 0x44112233.
        assertEquals(0x44112233, user.getCurrentTextColor());
        assertEquals("ID", user.getHint().toString());
        assertEquals("Go", text(a.findViewById(R.id.submit)));
        // Typing and then clearing fires the field's text watcher; with allowEmptyProvisioning set
        // to 1, submit stays enabled even with an empty username.
        user.setText("x");
        user.setText("");
        assertTrue(a.findViewById(R.id.submit).isEnabled());
    }
}
