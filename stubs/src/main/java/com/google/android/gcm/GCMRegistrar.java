/* Stand-in for Google's GCM client library (not served). */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    /** Drops the stored push registration id. */
    public static void unregister(Context context) {
        context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().remove("regId").commit();
    }
}
