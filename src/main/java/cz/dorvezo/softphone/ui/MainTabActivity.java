/*
 * Starts the application's shared state, then fills a tab host with the call history tab and a
 * browser tab whose title comes from the app context's custom tab title. The intent that created
 * the activity and each later one delivered through onNewIntent go through the same dial check. A
 * call link therefore places the call whether the screen is new or already running.
 */
package cz.dorvezo.softphone.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.browser.ui.BrowserActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * The main screen: the call history (home) tab and the custom browser tab. As the target of the
 * call and dial intent aliases it dials the tel:/sip: number of a CALL or VIEW intent.
 */
public class MainTabActivity extends TabActivity {
    private static final String TAB_HOME = "home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoftphoneApplication.start(this);

        final TabHost host = getTabHost();
        host.addTab(host.newTabSpec(TAB_HOME).setIndicator(getString(R.string.home))
                .setContent(new Intent(this, HistoryListActivity.class)));
        host.addTab(host.newTabSpec("browser").setIndicator(SoftphoneApplication.sAppContext.customTabTitle.get())
                .setContent(new Intent(this, BrowserActivity.class)));
        dial(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        dial(intent);
    }

    public void setTabHome() {
        getTabHost().setCurrentTabByTag(TAB_HOME);
    }

    private void dial(Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        // Both the action and the scheme must match. For tel:123 the scheme-specific part 123 is
        // dialed. A VIEW of an http link, or an intent with no data such as the launcher's, dials
        // nothing.
        if ((Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) && data != null
                && ("tel".equals(data.getScheme()) || "sip".equals(data.getScheme()))) {
            SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(data.getSchemeSpecificPart()),
                    DialActionSet.dialActionSetForSingleTap());
        }
    }
}
