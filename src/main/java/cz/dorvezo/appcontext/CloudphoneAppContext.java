/*
 * Adapts the app context to the cloud-provisioned build: a default of one account, its own EULA
 * manager, runtime theme switching, and launcher components switched by provisioning state.
 * onProvisioned and onReset set two activity aliases in opposite states, and onReset first
 * unregisters from GCM. Provisioning, theme lookup and link handling are native static methods.
 */
package cz.dorvezo.appcontext;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;

import java.util.Map;

public class CloudphoneAppContext extends AppContext {
	
	@Override
	protected void overrideDefaults() {
		super.overrideDefaults();
		
		// Lowers the default of maxAccounts to 1 after the parent's defaults are set.
		maxAccounts.overrideDefault(1);
	}
	
	/**
	 * Maps the device screen width to a density label: 640 and up is xhdpi, 480 to 639 is hdpi,
	 * 320 to 479 is mdpi, and anything smaller is ldpi, so a width of 600 gives hdpi. Returns null
	 * when no context is available.
	 */
	public static String getResolution() {		
		if (AndroidUtil.getContext() == null) {
			return null;
		} else {
			final int screenWidth = AndroidUtil.getDeviceScreenWidth();
			
			if (screenWidth >= 640) {
				return "xhdpi";
			} else if (screenWidth >= 480) {
				return "hdpi";
			} else if (screenWidth >= 320) {
				return "mdpi";
			} else {
				return "ldpi";
			}
		}
	}
	
	@Override
	protected void createEulaManagement() {
		// Assigns unconditionally, unlike the base hook, but eulaManagement() calls it only while
		// the field is null.
		mEulaManagement = new CloudphoneDefaultEulaManagment();
	}
	
	/**
	 * Normalises an empty theme ID to null, so ThemeManager and the stored theme key hold one
	 * value meaning no theme. The new values are set before rethemeAll, so running activities pick
	 * them up. Always returns true.
	 */
	protected boolean reloadTheme(String themeId) {
		if (TextUtils.isEmpty(themeId)) {
			themeId = null;
		}
		
		ThemeManager.sCurrentThemeId = themeId;
		ThemeManager.theme = ThemeManager.getThemeValues(themeId);
		theme.set(themeId);
		SoftphoneApplication.sInstance.mRunningActivities.rethemeAll();
		
		return true;
	}
    
    public void reportCallTimeout() {
    	 reportError( SoftphoneApplication.sInstance.getResources().getText( R.string.testing_mode ).toString(), 
    			 SoftphoneApplication.sInstance.getResources().getText( R.string.call_was_terminated ).toString() );
    }
    
    /**
     * Sets the two components to opposite states: provisioned enables CallIntentAlias and disables
     * cloudsoftcode, and unprovisioned does the reverse. DONT_KILL_APP keeps the process running.
     */
    private static void setAliases(boolean provisioned) {
    	final Context context = AndroidUtil.getApplicationContext();
		final PackageManager packageManager = context.getPackageManager();
		
		//for provisioned app, enabling CallIntentAlias and disabling cloudcode activity
		ComponentName alias = new ComponentName(context, 
				"cz.dorvezo.softphone.ui.CallIntentAlias");
		int enablement;
		if (provisioned)
			enablement = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;		
		else 
			enablement = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		
		packageManager.setComponentEnabledSetting(alias, enablement, PackageManager.DONT_KILL_APP);
		
		alias =  new ComponentName(context, 
				"cz.dorvezo.softphone.ui.cloudsoftcode");
		
		if (provisioned)
			enablement = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;		
		else 
			enablement = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		
		packageManager.setComponentEnabledSetting(alias, enablement, PackageManager.DONT_KILL_APP);
    }
    
    public static void onReset() {
		// Drops push registration before the aliases return to the unprovisioned state.
		GCMRegistrar.unregister(AndroidUtil.getApplicationContext());
		setAliases(false);
    }
    
    public static void onProvisioned() {
    	setAliases(true);
    }  
    
    	  	
  	/**
  	 * These are implemented in native code; saveProvisioning takes a last-modified timestamp
  	 * alongside the provisioning XML.
  	 */
  	public native static String getProvisioningHost();
  	public native static void   setProvisioningPortalType(String portalType);
  	public native static String provisioningUrlFromCode(String themeCode);    
    public native static String themeUrlFromCode(String code);
    public native static boolean processLink(String uri, boolean skipDialog);
    public native static String buildInitialProvisioningUrl(String url, String cloudId, String username, String password);
    
    public native static boolean saveProvisioning(XML provisioning, long lastModified);
    public native static boolean processProvisioning(Map extraPrefs, XML provisioning);
}
