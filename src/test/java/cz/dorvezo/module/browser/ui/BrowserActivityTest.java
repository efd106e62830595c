/*
 * Drives BrowserActivity with its WebView shadowed. open sets the custom tab URL, builds the
 * activity and returns the WebView shadow, and last reads the URL most recently loaded. URL
 * carries a %username% placeholder that the activity fills from the default account, while LINK is
 * a plain page. Each test varies one input, such as page loading events, connectivity, menu, back
 * key, resume or an empty URL, and checks what the WebView loaded.
 */
package cz.dorvezo.module.browser.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.webkit.WebViewClient;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static cz.dorvezo.softphone.SoftphoneApplication.sAppContext;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    static final String URL = "https://example.com/p?u=%username%", LINK = "https://example.com/q";
    ActivityController<BrowserActivity> c;
    BrowserActivity a;

    ShadowWebView open(String url) {
        sAppContext.customTabUrl.set(url);
        c = Robolectric.buildActivity(BrowserActivity.class).setup();
        a = c.get();
        return shadowOf(a.mWebView);
    }

    String last() {
        return shadowOf(a.mWebView).getLastLoadedUrl();
    }

    static void account(String user) {
        XML x = XML.create("account");
        x.setAttribute("id", "1");
        x.createChild("username", user);
        Instance.Registration.saveAccount(x);
    }

    @Test
    public void loadsTabUrlFilledFromDefaultAccount() {
        account("al ice");
        open(URL);
        // The space in the username is percent-encoded when substituted, so al ice becomes
        // al%20ice.
        assertEquals("https://example.com/p?u=al%20ice", last());
    }

    @Test
    public void showsLoadingDialogUntilPageFinished() {
        WebViewClient w = open(LINK).getWebViewClient();
        w.onPageStarted(a.mWebView, LINK, null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // A second page start reuses the showing dialog. After the activity is finishing, a page
        // start shows no new dialog.
        w.onPageStarted(a.mWebView, LINK, null);
        assertSame(d, ShadowDialog.getLatestDialog());
        w.onPageFinished(a.mWebView, LINK);
        assertFalse(d.isShowing());
        a.finish();
        w.onPageStarted(a.mWebView, LINK, null);
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineLinkShowsErrorPageAndTouchRetries() throws Exception {
        ShadowWebView s = open(URL);
        WebViewClient w = s.getWebViewClient();
        // Both link calls are reported as handled by the activity. Online, the link ends up
        // loaded. With no active network, the bundled error page loads instead, and a tap on it
        // returns to the unfilled base URL.
        assertTrue(w.shouldOverrideUrlLoading(a.mWebView, LINK));
        touch(s);
        assertEquals(LINK, last());
        shadowOf((ConnectivityManager) a.getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(w.shouldOverrideUrlLoading(a.mWebView, LINK));
        assertEquals("file:///android_asset/defaults/errorPage.html", last());
        // Opening the asset checks that the error page really exists in the assets, not only as a
        // URL.
        a.getAssets().open("defaults/errorPage.html").close();
        touch(s);
        assertEquals(URL, last());
    }

    void touch(ShadowWebView s) {
        for (int act : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sends a full tap, down then up at 0,0, to the WebView's touch listener.
            s.getOnTouchListener().onTouch(a.mWebView, MotionEvent.obtain(0, 0, act, 0, 0, 0));
        }
    }

    @Test
    public void menuHomeReloadsBaseUrl() {
        open(URL);
        a.mWebView.loadUrl(LINK);
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        // The home item is reported as handled and reloads the base URL even after another page
        // was loaded.
        assertTrue(a.onOptionsItemSelected(m.findItem(R.id.menu_browser_home)));
        assertEquals(URL, last());
    }

    @Test
    public void backWalksHistoryThenShowsHomeTab() {
        ShadowWebView s = open(URL);
        MainTabActivity m = Robolectric.buildActivity(CloudphoneMainTabActivity.class).setup().get();
        m.getTabHost().setCurrentTabByTag("browser");
        // Making the tab activity the browser's parent lets back switch tabs. Back first steps
        // through WebView history while it can, then selects the home tab.
        shadowOf(a).setParent(m);
        s.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, s.getGoBackInvocations());
        assertEquals("browser", m.getTabHost().getCurrentTabTag());
        s.setCanGoBack(false);
        a.onBackPressed();
        assertEquals("home", m.getTabHost().getCurrentTabTag());
    }

    @Test
    public void reloadsOnSettingsNetworkAndChangedUrlAtResume() {
        open(LINK);
        // A change of the custom tab URL reloads at once, and a connectivity broadcast reloads the
        // base URL too. A plain pause and resume keeps the current page, but a default-account
        // change while paused reloads with the new username.
        sAppContext.customTabUrl.set(URL);
        assertEquals(URL, last());
        a.mWebView.loadUrl(LINK);
        getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(a.getMainLooper()).idle();
        assertEquals(URL, last());
        a.mWebView.loadUrl(LINK);
        c.pause().resume();
        assertEquals(LINK, last());
        c.pause();
        account("bob");
        c.resume();
        assertEquals("https://example.com/p?u=bob", last());
    }

    @Test
    public void emptyUrlLoadsNothing() {
        // An empty URL loads nothing, either at creation or on resume.
        open("");
        c.pause().resume();
        assertNull(last());
    }
}
