/*
 * Acts as the application-wide settings repository, exposing typed keys over the inherited
 * Preferences store: ROKey entries for read-only values and Key entries for writable ones. Native
 * methods supply tracking, add-on setup and account templating. The Java methods build the call
 * handler, EULA manager and tracking object lazily on first access, through overridable create
 * hooks that let subclasses swap implementations. onInitialized removes this package's device
 * administrators and then syncs the native dial alias with the handleIntentActionCall setting.
 * Other helpers read the current Wi-Fi SSID, open the account editor and show errors as a dialog,
 * or as a toast if the dialog fails.
 */
package cz.dorvezo.appcontext;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone2.AccountTemplate;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.softphone.CellularCapabilities;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main settings repository with read-only (ROKey) and read-write (Key) application preferences.
 */
public class AppContext extends Preferences {
	public final Key<Boolean> showGSMButton               = new Key<Boolean>("showGSMButton");
	public final Key<Boolean> globe                       = new Key<Boolean>("globe");
	
	private Tracking mTracking;
	
	
	/**
	 * Field names and stored key strings differ in places, e.g. recordingDisabled is stored as
	 * norec and pushToken as gcmToken, so any lookup by string must use the stored name.
	 */
	public final ROKey<Boolean> readyForRelease           = new ROKey<Boolean>("readyForRelease");
	public final ROKey<Boolean> recordingDisabled         = new ROKey<Boolean>("norec");
	public final Key<Boolean>   confirmRewriterOverride   = new Key<Boolean>("confirmRewriterOverride");
	public final Key<Boolean>   showEmptyQuickdialItem    = new Key<Boolean>("showEmptyQuickdialItem");
	public final Key<String>    pushToken                 = new Key<String>("gcmToken");
	public final Key<String>    showSmsTab                = new Key<String>("showSmsTab");
	public final ROKey<String>  allCodecs                 = new ROKey<String>("allCodecs");
	public final Key<String>    iddPrefix                 = new Key<String>("iddPrefix");
	public final Key<String>    tabOrder                  = new Key<String>("tabOrder");
	public final Key<Boolean>   writeToNativeHistory      = new Key<Boolean>("writeToNativeHistory");
	public final Key<Boolean>   eulaAgreed                = new Key<Boolean>("eulaAgreed");
	public final Key<String>    eulaUrl                   = new Key<String>("eulaUrl");
	public final Key<String>    gsmCallInterruptionBehavior    = new Key<String>("gsmCallInterruptionBehavior");
	public final Key<String>    gsmInterruptionMessage    = new Key<String>("gsmInterruptionMsg");
	public final Key<String>    dialActionOnTap           = new Key<String>("dialActionOnTap");
	public final Key<String>    dialActionOnDoubleTap     = new Key<String>("dialActionOnDoubleTap");
	public final Key<String>    dialActionOnLongPress     = new Key<String>("dialActionOnLongPress");
	public final Key<String>    gsmDialActionOnTap        = new Key<String>("gsmDialActionOnTap");
	public final Key<String>    gsmDialActionOnDoubleTap  = new Key<String>("gsmDialActionOnDoubleTap");
	public final Key<String>    gsmDialActionOnLongPress  = new Key<String>("gsmDialActionOnLongPress");

	public final Key<Boolean>   showContactsWithoutNumber = new Key<Boolean>("showContactsWithoutNumber");
	public final Key<Boolean>   showGsmCallOption         = new Key<Boolean>("showGsmCallOption");
	public final Key<Boolean>   isBusiness                = new Key<Boolean>("isBusiness");
	public final Key<Boolean>   proximitySensor           = new Key<Boolean>("proximitySensor");
	public final Key<Boolean>   adhocForwarding           = new Key<Boolean>("adhocForwarding");
	public final Key<String>    lastDialedUri              = new Key<String>("lastDialedUri");
	public final Key<String>    lastUsedQDMode            = new Key<String>("lastUsedQDMode");
	public final Key<String>    lastEmailAddress          = new Key<String>("lastEmailAddress");
	public final Key<Integer>   missedCount               = new Key<Integer>("missedCount");
	public final Key<Boolean>   keyTones                  = new Key<Boolean>("keyTones");
	public final Key<Boolean>   notificationsEnabled      = new Key<Boolean>("notificationsEnabled");
	public final Key<Integer>   talkTimeTotal             = new Key<Integer>("totalTalkTimeInSeconds");
	public final Key<Integer>   talkTimePreviousMonth     = new Key<Integer>("prevMonthTalkTimeInSeconds");
	public final Key<Integer>   talkTimeThisMonth         = new Key<Integer>("thisMonthTalkTimeInSeconds");
	public final Key<String>    mohFile                   = new Key<String>("mohFile");
	public final Key<String>    theme                     = new Key<String>("currentTheme");
	/**
	 * Both fields start null and are filled by eulaManagement() and callHandler() on first use,
	 * unless a subclass assigns them earlier.
	 */
	protected EulaManagement mEulaManagement;
	protected CallHandler mCallHandler;
	public final ROKey<String>  provisioningHost          = new ROKey<String>("provisioningHost");
	public final Key<Boolean>   handleIntentActionCall    = new Key<Boolean>("handleIntentActionCall");
	public final Key<String>    catchNewNativeOutgoingCall= new Key<String>("catchNewNativeOutgoingCall");
	public final Key<String>    allowedWiFiSSIDs          = new Key<String>("allowedWiFiSSIDs");
	public final Key<Boolean>   showAboutEgg              = new Key<Boolean>("showAboutEgg");
	public final Key<Boolean> showContactListPhoto        =new  Key<Boolean>("showContactListPhoto");
	public final Key<Boolean> showContactListSource       = new Key<Boolean>("showContactListSource");
	
	public final Key<Boolean>   autoSendVideo             = new Key<Boolean>("autoSendVideo");
	public final Key<String>    dialField                 = new Key<String>("dialField");
	public final Key<Integer>   maxAccounts               = new Key<Integer>("maxAccounts");
	public final Key<Boolean>   showSendLogToDorvezo     = new Key<Boolean>("showSendLogToDorvezo");
	public final Key<String>    tlsEnabledCipherSuites    = new Key<String>("tlsEnabledCipherSuites");
	public final Key<String>    tlsAllCipherSuites        = new Key<String>("tlsAllCipherSuites");
	public final Key<Boolean>   confirmExit               = new Key<Boolean>("confirmExit");
	public final Key<String> 	customTabTitle 			  = new Key<String>("customTabTitle");
	
	/**
	 * These are implemented in native code; the account-related ones take and return XML account
	 * objects rather than Java models.
	 */
	public static native String replaceUrlParameters(String s, XML account);
	
	protected native Tracking createTracking();	
	public native boolean    initializeAddon(final String addonId);
	public native AccountTemplate getDefaultAccountTemplate();
	public native AccountTemplate templateFromString(String xmlTemplate);
	public native AccountTemplate getAccountSpecificTemplate(XML account);
	public native XML newAccountDefault();
	public native XML transformAccountAfterEdit(XML account);
	public native XML transformAccountBeforeEdit(XML account);
	public native void sanitizeAccount(XML account);	
	public native boolean applicationIsInBackground();
	
    public boolean mGcmSuccessfullyRegistered = false;
	
	/**
	 * Builds an alert with a single OK button on AndroidUtil's current context. If building or
	 * showing it throws, for instance because that context cannot host a window, only the message
	 * is shown, as a long toast on the application instance, and the title is dropped.
	 */
	public void reportError( String title, String message ) {
  		
  		try {
	  		AlertDialog.Builder builder = new AlertDialog.Builder( AndroidUtil.getContext() );
	  		
	  		builder.setTitle( title );
	  		builder.setMessage( message );
	  		builder.setPositiveButton( R.string.ok, null );
	  		
	  		AlertDialog dialog = builder.create();
	  		
	  		dialog.show();
  		}
  		catch (Exception e) {
  			Toast.makeText(SoftphoneApplication.sInstance, message, Toast.LENGTH_LONG).show();
  		}
  	}	
	
	/**
	 * Returns the SSID exactly as WifiManager reports it, which on recent Android includes
	 * surrounding quotes. It returns null when the Wi-Fi network is not connected or no connection
	 * info is available. getCurrentWifiSSID below strips those quotes instead.
	 */
	public static String getCurrentSsid(){	
		Context c = AndroidUtil.getContext();
		ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (networkInfo.isConnected()){
			WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);        
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();  
			return connectionInfo != null ? connectionInfo.getSSID() : null;
		}
		return null;
	}
	
	/**
	 * Opens the settings form for an account. An account whose import attribute is "1" opens with
	 * the newaccount form tag; all others open with editaccount. An unknown ID returns silently.
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * instance, not from an activity.
	 */
	public void editAccount(String accountId)
	{
	    XML account = Instance.Registration.findAccount(accountId);
	    if (account == null) return;
	    
	    final String import_ = account.getAttribute( "import" );
	    final boolean newAccount = "1".equals(import_);
	    
		final Intent intent = new Intent();
		intent.putExtra("INTENT_EXTRA_PLIST_TAG", newAccount ? "newaccount" : "editaccount");
		intent.putExtra("INTENT_EXTRA_ID", accountId);
		intent.setClass(SoftphoneApplication.sInstance, Settings.formActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SoftphoneApplication.sInstance.startActivity(intent);	    
	}

	/**
	 * Reprovisioning is allowed only while the settings form activity is not created and no call
	 * is in a non-terminal state: a count of 0 passes, and one live call blocks it.
	 */
	public boolean canReprovisionNow() {
	    return !SettingsFormActivity.isCreated() && Instance.Calls.getNonTerminalCallCount() <= 0;
	}
	
    /*
     * called when simulated microphone signal times out; implemented in descendants  
     */
    void onSimulatedMicrophoneTimeout() { };
	
	/**
	 * Override to support a routine that changes your settings between versions
	 */
	protected void migrateSettings() { }
	
	/**
	 * The default hook installs DefaultCallHandler only if nothing is set yet, so a handler a
	 * subclass assigned earlier is kept.
	 */
	protected void createCallHandler() {
		if (mCallHandler == null) {
			mCallHandler = new DefaultCallHandler();
		}		
	}	
	
	protected void createEulaManagement() {
		if (mEulaManagement == null) {
			mEulaManagement = new DefaultEulaManagement();
		}
	}
	
	/**
	 * Creates the manager through the overridable hook on first use. If the hook leaves the field
	 * null, null is returned and the hook runs again on the next call.
	 */
	public final EulaManagement eulaManagement() {
		if (mEulaManagement == null) {
			createEulaManagement();
		}
		
		return mEulaManagement;
	}
	
	/**
	 * Follows the same lazy pattern as eulaManagement(), using createCallHandler().
	 */
	public final CallHandler callHandler() {
		if (mCallHandler == null) {
			createCallHandler();
		}	
		
		return mCallHandler;
	}
		
	/**
	 * Builds the tracking object through native createTracking on the first call and caches it;
	 * the method is not final, so subclasses can replace the lookup.
	 */
	public Tracking tracking() {
		if (mTracking == null) {
			mTracking = createTracking();
		}
		
		return mTracking;
	}
	
	/**
	 * This method enables/disables an add-on and initializes it
	 * when it gets enabled.
	 */
	public final void setAddonEnabled(String addonId, boolean enabled) {
		
		// Acts only when the state changes, so enabling an add-on twice does not initialize it
		// again. initializeAddon runs only on a false-to-true change and its boolean result is
		// ignored. Disabling just clears the flag.
		if (Instance.Settings.isAddonEnabled(addonId) != enabled) {
			Instance.Settings.setAddonEnabled(addonId, enabled);
			if (enabled) {
				initializeAddon(addonId);
			} 
		}		
	}
	
	/**
	 * Resolves the add-on to its ID through the settings instance and delegates, so both overloads
	 * share the change check.
	 */
	public final void setAddonEnabled(Addon addon, boolean enabled) {
		setAddonEnabled(Instance.Settings.getAddonId(addon), enabled);
	}	
	
	/**
	 * Specifies the salt of encryption on this platform
	 * 
	 * @return String used for building encryption keys
	 */
	public String getKeySalt() {		
		// Uses the application ID as the salt, so builds with different IDs derive different keys
		// from the same input.
		return AndroidUtil.getApplicationId();
	}
	
	public void onInitialized() {
		// Remove any device administrators that belong to this package
		
		
		Context context = AndroidUtil.getApplicationContext();
		String packageName = context.getPackageName();
		DevicePolicyManager policyManager = 
	            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		
        List<ComponentName> admins = policyManager.getActiveAdmins();	
        // getActiveAdmins returns null rather than an empty list when no administrator is active,
        // hence the check.
        if (admins != null) {
        	for (ComponentName admin : admins) {
        		if (admin.getPackageName().equals(packageName)) {
        			policyManager.removeActiveAdmin(admin);
        		}
        	}
        }
        	
        // Runs last, so the alias matches the current handleIntentActionCall value each time
        // onInitialized runs.
        updateNativeOutgoingCallsIntegration();
	}
	
	@Override
	protected void overrideDefaults() {
		// The parent's defaults are applied first, so the campaign URL override below takes
		// precedence over them.
		super.overrideDefaults();
		
		SharedPreferences prefs = AndroidUtil.getApplicationContext().
			getSharedPreferences("CAMPAIGN_RECEIVER_PREFERENCES", Context.MODE_PRIVATE);
		
		// A URL stored under campaign_url in CAMPAIGN_RECEIVER_PREFERENCES becomes the default for
		// campaignTrackingUrl on the shared sAppContext, not on this instance. The entry is then
		// removed with commit(), which writes synchronously, so later runs find nothing and skip
		// this step.
		String customTrackingUrl = prefs.getString("campaign_url", null);
		if (!TextUtils.isEmpty(customTrackingUrl)) {
			SoftphoneApplication.sAppContext.campaignTrackingUrl.overrideDefault(customTrackingUrl);
			prefs.edit().remove("campaign_url").commit();
		}
	}
	
	public String getReadyForReleaseUnlockKey() {
		// Reads the unlock key from a string resource of the application.
		return SoftphoneApplication.sInstance.getResources().getString(R.string.release_secret);
	}
	
	/**
	 * This overridable hook delegates, in the base version, to Softphone's default label for the
	 * given account and registration state.
	 */
	public CharSequence getRegistrationStateLabel(XML account, RegistrationState type) {
		return Softphone.getDefaultRegistrationStateLabel(account, type);
	}
	
	/**
	 * Switches the DialIntentAlias component on or off; DONT_KILL_APP applies the change without
	 * stopping the running process.
	 */
	protected static void setNativeCallIntegrationAlias(boolean enable) {
		Context context = AndroidUtil.getApplicationContext();
		PackageManager packageManager = context.getPackageManager();

		//setting the call intent alias
		ComponentName alias = new ComponentName(context,
				"cz.dorvezo.softphone.ui.DialIntentAlias");
		int enablement;
		if (enable)
			enablement = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		else
			enablement = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		packageManager.setComponentEnabledSetting(alias, enablement, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Both settings are written on SoftphoneApplication.sAppContext, not on this instance, so the
	 * shared context is changed whichever object calls this. For example, on a device without
	 * cellular calling, handleIntentActionCall true leaves DialIntentAlias enabled.
	 */
	public void updateNativeOutgoingCallsIntegration() {
		//now enabling/disabling the alias according to handleIntentActionCall
		if (CellularCapabilities.canPlaceCalls(SoftphoneApplication.sInstance)) {
			// Cellular calls are possible: leave native outgoing calls to the system
			SoftphoneApplication.sAppContext.handleIntentActionCall.set(false);
			setNativeCallIntegrationAlias(false);
		} else {
			// Cellular calls are not possible: never catch native calls, alias follows handleIntentActionCall
			
			SoftphoneApplication.sAppContext.catchNewNativeOutgoingCall.set("never");
			setNativeCallIntegrationAlias(SoftphoneApplication.sAppContext.handleIntentActionCall.get());
		}
	}	
	
	/**
	 * Unlike getCurrentSsid, this does not check connectivity first. It returns the SSID only when
	 * it is wrapped in double quotes, and then without them: a quoted Office gives Office, while
	 * an unquoted name or an empty one returns null.
	 */
	public String getCurrentWifiSSID() {
		WifiManager wifiManager = (WifiManager) AndroidUtil.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			String wifiSSID = wifiInfo.getSSID();
			if(!TextUtils.isEmpty(wifiSSID)){
				// strip the surrounding quotes
				Pattern p = Pattern.compile("^\"(.*)\"$", Pattern.DOTALL);
				Matcher m = p.matcher(wifiSSID);
				if(m.find()){
					return m.group(1);
				}
			}
		}
		return null;
	}
	
}
