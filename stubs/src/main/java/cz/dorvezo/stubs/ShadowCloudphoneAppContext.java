/* Stand-in for the VoIP SDK's native provisioning part of CloudphoneAppContext: a Robolectric shadow. */
package cz.dorvezo.stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * URLs, as ProvisioningServer serves them (portal and resolution only informative): http://HOST/CODE/provisioning.xml?portal=P,
 * .../CODE/theme.zip?portal=P&amp;resolution=R, .../CODE/VALUE?portal=P&amp;username=U&amp;password=W (VALUE: initialProvisioningUrl).
 */
@Implements(CloudphoneAppContext.class)
public class ShadowCloudphoneAppContext extends ShadowAppContext {
    private static final String PORTAL_TYPE = "webPortalType";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AndroidUtil.getApplicationContext());
    }

    private static String url(String code, String path, String query) {
        return "http://" + getProvisioningHost() + "/" + Uri.encode(code) + "/" + path
                + "?portal=" + Uri.encode(prefs().getString(PORTAL_TYPE, "production")) + query;
    }

    /** The provisioningHost preference, e.g. 127.0.0.1:8080. */
    @Implementation
    protected static String getProvisioningHost() {
        return SoftphoneApplication.sAppContext.provisioningHost.get();
    }

    @Implementation
    protected static void setProvisioningPortalType(String portalType) {
        prefs().edit().putString(PORTAL_TYPE, portalType).commit();
    }

    @Implementation
    protected static String provisioningUrlFromCode(String code) {
        return url(code, "provisioning.xml", "");
    }

    @Implementation
    protected static String themeUrlFromCode(String code) {
        return url(code, "theme.zip", "&resolution=" + CloudphoneAppContext.getResolution());
    }

    @Implementation
    protected static String buildInitialProvisioningUrl(String value, String code, String username, String password) {
        return url(code, value, "&username=" + Uri.encode(username) + "&password=" + Uri.encode(password));
    }

    /** Stores the extra prefs and each prefKeys child's name/default as String preferences. */
    @Implementation
    protected static boolean processProvisioning(Map extraPrefs, XML provisioning) {
        if (!"provisioning".equals(provisioning.getName())) {
            return false;
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (Object name : extraPrefs.keySet()) {
            editor.putString(name.toString(), String.valueOf(extraPrefs.get(name)));
        }
        XML keys = provisioning.getChild("prefKeys");
        for (XML pref : keys == null ? new XML[0] : keys.getChildren()) {
            if (pref.hasAttribute("name")) {
                editor.putString(pref.getAttribute("name"), pref.getAttribute("default"));
            }
        }
        return editor.commit();
    }

    /**
     * Writes provisioning.xml into the data dir, turns initProv.xml there into account "1" and applies the
     * newest theme under files/themes (the one just added) through reloadTheme on the main thread.
     */
    @Implementation
    protected static boolean saveProvisioning(XML provisioning, long lastModified) {
        Context app = AndroidUtil.getApplicationContext();
        File dir = app.getDir("data", Context.MODE_PRIVATE);
        File saved = new File(dir, "provisioning.xml");
        if (!provisioning.save(saved.getPath())) {
            return false;
        }
        File initProv = new File(dir, "initProv.xml");
        XML account = XML.load(initProv.getPath());
        if (account != null) {
            account.setAttribute(Account.ID, "1");
            Instance.Registration.saveAccount(account);
            initProv.delete();
        }
        File newest = null;
        File[] themes = new File(app.getFilesDir(), "themes").listFiles();
        for (File theme : themes == null ? new File[0] : themes) {
            if (newest == null || theme.lastModified() > newest.lastModified()) {
                newest = theme;
            }
        }
        final String themeId = newest == null ? null : newest.getName();
        AndroidUtil.runAsMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method reload = CloudphoneAppContext.class.getDeclaredMethod("reloadTheme", String.class);
                    reload.setAccessible(true);
                    reload.invoke(SoftphoneApplication.sAppContext, themeId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return true;
    }
}
