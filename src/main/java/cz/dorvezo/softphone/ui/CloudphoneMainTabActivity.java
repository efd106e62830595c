package cz.dorvezo.softphone.ui;

/**
 * The cloud variant's main screen (Settings.getMainTabActivity()).
 */
public class CloudphoneMainTabActivity extends MainTabActivity {
}
