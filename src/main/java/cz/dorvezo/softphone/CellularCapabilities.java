package cz.dorvezo.softphone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/** What the device's cellular side can do. */
public class CellularCapabilities {

    /** True when the device has telephony and a phone radio. */
    public static boolean canPlaceCalls(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                && telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
