/*
 * Hosts a JavaScript-enabled WebView that shows a URL built from the app's custom-tab setting,
 * with the default account's values substituted into it when there is a default account.
 * loadBaseURL is the one reload path: onCreate, settings changes, network-state changes, the home
 * menu item, and a tap while the no-connection flag is set all call it. Every load first stores
 * the computed URL in private SharedPreferences, and onResume reloads only when a freshly computed
 * URL differs from the stored one. CustomWebBrowser shares the mNoInternetConnection flag with
 * this activity and sets it on each link it routes.
 */
package cz.dorvezo.module.browser.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneActivity;

public class BrowserActivity extends SoftphoneActivity implements SettingsObserver, Softphone.NetworkStateListener {
    /**
     * Wall-clock milliseconds of the last ACTION_DOWN on the web view, or 0 before the first
     * touch.
     */
    private long mTimeTouched = 0;
    protected static final String PREFERENCES_NAME = "BrowserActivity";
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";

    protected WebView mWebView;
    
    /**
     * Package-visible so CustomWebBrowser can set it: true after it served the local error page
     * instead of a link, false after a normal load. The touch listener reloads the base URL only
     * while it is true.
     */
    boolean mNoInternetConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_layout);
        SoftphoneApplication.addSettingsObserver(this);

        mWebView = (WebView) findViewById(R.id.webView);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The client is installed before the first load, so its onPageStarted shows the progress
        // dialog for that load too.
        mWebView.setWebViewClient(new CustomWebBrowser(this));
        // With this activity registered, a network change reloads the page through
        // onNetworkStateChanged.
        Softphone.setNetworkStateListener(this);
        loadBaseURL();

        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mTimeTouched = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mTimeTouched >= ViewConfiguration.getTapTimeout()) {
                            if(mNoInternetConnection) {
                                BrowserActivity.this.loadBaseURL();
                               }
                        }
                        break;
                    default:
                        break;
                    }
                // Returning false leaves the event unconsumed, so the WebView still handles
                // scrolling and link taps itself.
                return false;
            }
        });

    }

    protected static String getLastBaseUrl() {
        SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // Returns null when no URL was saved yet. onResume compares the result with
        // TextUtils.equals, which treats two nulls as equal.
        return prefs.getString(LAST_BASE_URL, null);
    }

    protected static void setLastBaseUrl(String baseUrl) {
        SharedPreferences prefs = SoftphoneApplication.sInstance.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(LAST_BASE_URL, baseUrl);

        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    public static String getBaseUrl() {
        String baseUrl = SoftphoneApplication.sAppContext.customTabUrl.get();
        // Without a default account the custom-tab URL is returned unchanged. With one, the
        // account found for it is passed to AppContext.replaceUrlParameters to rewrite the URL.
        if(Instance.Registration.getDefaultAccount() != null) {
            baseUrl = AppContext.replaceUrlParameters(baseUrl, Instance.Registration.findAccount(Instance.Registration.getDefaultAccount()));
        }
        return baseUrl;
    }

    protected void loadBaseURL() {
        final String baseUrl = getBaseUrl();

        // The URL is stored even when it is empty or null, so onResume treats it as current and
        // does not repeat a skipped load.
        setLastBaseUrl(baseUrl);
        if(!TextUtils.isEmpty(baseUrl)){
            mWebView.loadUrl(baseUrl);
        }
    }

    @Override
    public String getName() {
        return "Browser - Activity";
    }

    @Override
    public void onSettingsChanged() {
        loadBaseURL();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. At its start, back switches the parent to its home
        // tab only when the parent is the configured MainTabActivity class, and otherwise nothing
        // happens.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (getParent().getClass().equals(Settings.getMainTabActivity())) {
            ((MainTabActivity) getParent()).setTabHome();
        }
    }

    @Override
    public void onNetworkStateChanged(Network network) {
        loadBaseURL();
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_browser_home:
                onMenuHome();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads only when the computed URL changed while the activity was paused, for example
        // through a new default account. Otherwise the page already shown is kept.
        if( ! TextUtils.equals(getBaseUrl(), getLastBaseUrl()) ) {
            loadBaseURL();
        }
    }
}
