/* Stand-in for the VoIP SDK's engine instance API (the SDK is not served). */
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.File;

public class Instance {

    /** Accounts kept as {@code <accounts><account id="..">..</account></accounts>} in files/accounts.xml. */
    public static class Registration {
        private static String path() {
            return new File(AndroidUtil.getApplicationContext().getFilesDir(), "accounts.xml").getPath();
        }

        private static XML[] accounts() {
            XML accounts = XML.load(path());
            return accounts == null ? new XML[0] : accounts.getChildren();
        }

        public static XML findAccount(String id) {
            for (XML account : accounts()) {
                if (TextUtils.equals(id, account.getAttribute(Account.ID))) {
                    return account;
                }
            }
            return null;
        }

        /** The id of the first account, null when there is none. */
        public static String getDefaultAccount() {
            XML[] accounts = accounts();
            return accounts.length == 0 ? null : accounts[0].getAttribute(Account.ID);
        }

        /** Replaces the account with the same id in place, else appends it. */
        public static void saveAccount(XML account) {
            XML all = XML.create("accounts");
            boolean replaced = false;
            for (XML old : accounts()) {
                if (!replaced && TextUtils.equals(old.getAttribute(Account.ID), account.getAttribute(Account.ID))) {
                    all.addChild(account);
                    replaced = true;
                } else {
                    all.addChild(old);
                }
            }
            if (!replaced) {
                all.addChild(account);
            }
            all.save(path());
        }
    }

    /** Placed calls; none of them ends here (no engine). Forgotten when the application changes. */
    public static class Calls {
        private static Object sOwner;
        private static int sPlaced;

        private static void forgetOldApplication() {
            if (sOwner != SoftphoneApplication.sInstance) {
                sOwner = SoftphoneApplication.sInstance;
                sPlaced = 0;
            }
        }

        public static synchronized boolean place(String number) {
            forgetOldApplication();
            sPlaced++;
            return true;
        }

        public static synchronized int getNonTerminalCallCount() {
            forgetOldApplication();
            return sPlaced;
        }
    }

    /** Enabled add-ons kept in the "addons" SharedPreferences. */
    public static class Settings {
        private static SharedPreferences prefs() {
            return AndroidUtil.getApplicationContext().getSharedPreferences("addons", Context.MODE_PRIVATE);
        }

        public static boolean isAddonEnabled(String id) {
            return prefs().getBoolean(id, false);
        }

        public static void setAddonEnabled(String id, boolean enabled) {
            prefs().edit().putBoolean(id, enabled).commit();
        }

        public static String getAddonId(Addon addon) {
            return addon.id;
        }
    }

    public static class System {
        public static Network getCurrentNetworkType() {
            ConnectivityManager manager = (ConnectivityManager) AndroidUtil.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return Network.NoneAvailable;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? Network.Wifi : Network.Mobile;
        }
    }
}
