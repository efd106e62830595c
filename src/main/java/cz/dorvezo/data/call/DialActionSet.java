package cz.dorvezo.data.call;

import cz.dorvezo.softphone.SoftphoneApplication;

/** The actions a dial gesture triggers, as its dialActionOn* preference names them. */
public class DialActionSet {
    /** The preference's value. */
    public final String actions;

    private DialActionSet(String actions) {
        this.actions = actions;
    }

    public static DialActionSet dialActionSetForSingleTap() {
        return new DialActionSet(SoftphoneApplication.sAppContext.dialActionOnTap.get());
    }
}
