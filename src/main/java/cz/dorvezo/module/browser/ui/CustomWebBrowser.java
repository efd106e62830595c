/*
 * Routes every link the page follows through one check: when no network is available it loads the
 * bundled error page and sets the activity's mNoInternetConnection flag; otherwise it loads the
 * link and clears the flag. A cancelable progress dialog opens when a page starts and is dismissed
 * when it finishes, and a null mLoading means no dialog is open.
 */
package cz.dorvezo.module.browser.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;

public class CustomWebBrowser extends WebViewClient {
    protected BrowserActivity mActivity;
    protected ProgressDialog mLoading;       
	public static final String sErrorLocalUrl = "file:///android_asset/defaults/errorPage.html";
	
    public CustomWebBrowser(BrowserActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	if(Instance.System.getCurrentNetworkType() == Network.NoneAvailable){
            view.loadUrl(sErrorLocalUrl);
            mActivity.mNoInternetConnection = true;
        }else{
            view.loadUrl(url);
            mActivity.mNoInternetConnection = false;
        }

    	// Returning true tells WebView the client has handled the URL itself, since loadUrl was
    	// already called above.
    	return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        if(mLoading == null && !mActivity.isFinishing()){
        	mLoading = ProgressDialog.show(this.mActivity, null, mActivity.getString(R.string.loading), true, true);
        }
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        try{        		
            if (mLoading != null && mLoading.isShowing()){   
                mLoading.dismiss();            	
            }
            mLoading = null;
         } catch (Exception exception){              
             exception.printStackTrace();             
         }             
    }
    
}
