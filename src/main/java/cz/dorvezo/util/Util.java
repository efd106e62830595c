package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import cz.dorvezo.gui.softphone.R;

/** View and dialog helpers. */
public class Util {
    /** Call error code: no network connection. */
    public static final int ERROR_NO_NETWORK = 5004;

    /** Sets the background in a way every API level has. */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackgroundDrawable(drawable);
    }

    /** The dialog that reports a call error code, null for a code it does not know. */
    public static Dialog createCallErrorDialog(int code, Activity activity) {
        if (code != ERROR_NO_NETWORK) {
            return null;
        }
        return new AlertDialog.Builder(activity).setTitle(R.string.error)
                .setMessage(R.string.no_network_connection).setPositiveButton(R.string.ok, null).create();
    }

    public static Dialog createAlertDialog(Context context, int title, int message,
            int negativeText, DialogInterface.OnClickListener negative,
            int positiveText, DialogInterface.OnClickListener positive) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(negativeText, negative).setPositiveButton(positiveText, positive).create();
    }

    public static void setBackToCallButtonDrawable(Activity activity) {
        // The cloud variant's screens have no back-to-call button, so there is nothing to set.
    }
}
