/*
 * Static switches that name this variant's form, contact detail and main tab screens and set its
 * recording and native contact flags; the fields are mutable, so an assignment changes what later
 * reads get.
 */
package cz.dorvezo.softphone.settings;

import cz.dorvezo.module.contacts.ui.ContactDetailActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;

/** The cloud variant's screens and feature flags. */
public class Settings {
    public static Class<?> formActivity = SettingsFormActivity.class;
    public static Class<?> contactDetailActivity = ContactDetailActivity.class;
    public static boolean useRecord = true;
    public static boolean removeNativeContacts = false;

    public static Class<?> getMainTabActivity() {
        return CloudphoneMainTabActivity.class;
    }
}
