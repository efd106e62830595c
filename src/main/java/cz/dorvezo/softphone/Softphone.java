package cz.dorvezo.softphone;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.RegistrationState;

/** Connectivity notification and registration labels. */
public class Softphone {

    public interface NetworkStateListener {
        void onNetworkStateChanged(Network network);
    }

    /** Sets the one listener told about connectivity changes, replacing the previous one. */
    public static void setNetworkStateListener(NetworkStateListener listener) {
        SoftphoneApplication.sInstance.mNetworkStateListener = listener;
    }

    /** The label of a registration state; the same for every account. */
    public static CharSequence getDefaultRegistrationStateLabel(XML account, RegistrationState state) {
        int label;
        switch (state) {
            case Registering:
                label = R.string.registering;
                break;
            case Registered:
                label = R.string.registered;
                break;
            case Error:
                label = R.string.registration_error;
                break;
            default:
                label = R.string.not_registered;
                break;
        }
        return SoftphoneApplication.sInstance.getText(label);
    }
}
