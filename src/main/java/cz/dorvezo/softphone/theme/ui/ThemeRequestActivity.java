/*
 * Runs the first-run sign-in screen, which gets a cloud ID and optional credentials and turns them
 * into a stored provisioning and theme. If provisioning.xml already exists in the private data
 * directory, onCreate forwards straight to CloudphoneMainTabActivity. Otherwise it builds the
 * login form from design assets and the initial-screen XML. The fields can be filled by typing, by
 * an intent URI, by a QR broadcast handled in QrReceiver, or by an NFC NDEF message passed to
 * checkQRCallback. onSubmit picks local or network provisioning and starts DownloadTask, which
 * loads provisioning, account data and the theme on a background thread. The task reports back
 * through the shared fields mError, mProvisioning and mTitle, and onPostExecute then either opens
 * the main screen or shows the error dialog.
 */
package cz.dorvezo.softphone.theme.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldeza.myvoip.android.Manifest;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.PointerQueue;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.scheme.ConversionUtil;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.CloudphoneMainTabActivity;
import cz.dorvezo.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This activity allows user to specify a cloud theme and then to enter
 * user name and password.
 */
public class ThemeRequestActivity extends Activity {

    /**
     * Log tag passed to AndroidUtil.log and used for every log line in this class.
     */
    public static final String TAG = "CloudPhone ThemeRequestActivity";

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    public static final int DIALOG_EMPTY_CODE = 1;
    public static final int DIALOG_INVALID_NAME = 2;
    public static final int DIALOG_NETWORK_CONNECTION_FAILED = 5;

    /**
     * DIALOG_NETWORK_CONNECTION_FAILED_QUIT is a dialog id. The values from 1001 are result codes
     * that DownloadTask.doInBackground returns and onPostExecute checks. DIALOG_ERROR_PROVISIONING
     * is the one dialog onPostExecute shows for any failure result.
     */
    private static final int DIALOG_NETWORK_CONNECTION_FAILED_QUIT = 6;
    private static final int DOWNLOAD_SUCCESS = 1001;
    private static final int ERROR_DOWNLOAD_FAILED = 1002;
    private static final int ERROR_PARSING_FILE = 1003;
    private static final int ERROR_NO_ACCOUNT_INFO = 1004;
    private static final int ERROR_DOWNLOAD_THEME_FAILED = 1005;
    private static final int ERROR_SAVE_FAILED = 1006;
    private static final int DIALOG_ERROR_PROVISIONING = 1007;
    private static final int ERROR_NOT_AVAILABLE = 1008;
    /**
     * If a file with this name exists in mDataDirectory, onCreate treats the app as provisioned.
     * onCancelled deletes it so a failed run does not leave that state behind.
     */
    public static final String PROVISIONING_XML = "provisioning.xml";
    /**
     * Child names added to the downloaded account tree when the server response lacks them, so the
     * saved initProv.xml carries the typed credentials.
     */
    public static final String CLOUD_USERNAME = "cloud_username";
    public static final String CLOUD_PASSWORD = "cloud_password";
    /**
     * Name passed to getDir. The resulting private directory holds the provisioning marker and the
     * temporary downloads.
     */
    public static final String DATA_DIR = "data";

    /**
     * Optional asset whose child values style the login screen and set sign-in options; see
     * readInitialScreen.
     */
    private static final String INITIAL_SCREEN_FILE = "asset:/plists/initialscreen.xml";

    /** Default buffer size for downloading or reading a file */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Extra preferences built in doInBackground and passed with the provisioning tree to
     * CloudphoneAppContext.processProvisioning.
     */
    private Map mExtraPrefs;

    /**
     * Path relative to the asset root, for the static helpers that add "asset:" themselves.
     * FULL_ASSETS_DIR already has the prefix and goes straight into URL.
     */
    private static final String ASSETS_DIR = "cloudphone_design/";
    private static final String FULL_ASSETS_DIR = "asset:" + ASSETS_DIR;
    /**
     * Request code used when starting QRCodeActivity.
     */
    private static final int QRCODE_REQUEST_CODE = 1234;

    /**
     * Title of the DIALOG_ERROR_PROVISIONING dialog. onPostExecute sets it just before showDialog.
     */
    private String mTitle;

    /**
     * Private directory from getDir(DATA_DIR), used for the marker file and the temporary files
     * provisioning2.xml, initProv.xml and theme.zip.
     */
    protected File mDataDirectory;
    protected EditText mUserNameField;
    protected EditText mPasswordField;
    protected Button mSubmit;
    protected View mScanQRCode;
    /**
     * Parsed initial-screen asset. It stays null when loading fails, and readInitialScreen then
     * applies no customization at all.
     */
    protected XML mInitialScreenXml;
    /**
     * Provisioning tree loaded by DownloadTask on its background thread. Once it is non-null, a
     * later network failure shows the dialog that closes the activity.
     */
    protected XML mProvisioning;
    /**
     * Decided on the UI thread in onSubmit, then read by doInBackground to choose the bundled
     * provisioning and theme over network downloads.
     */
    protected boolean mUseLocalProvisioning;
    /**
     * True from onCreate until onDestroy. onProgressUpdate checks it so a task that outlives the
     * activity stops touching dialogs.
     */
    private boolean mAlive;
    /**
     * URI schemes accepted before the first colon of a scanned code, filled by setCorrectQR.
     */
    protected ArrayList<String> mCorrectQrSchemas;
    /**
     * Registered only on the unprovisioned path of onCreate. onDestroy unregisters it and
     * tolerates the case where it never was registered.
     */
    protected QrReceiver mQrReceiver = new QrReceiver();
    /**
     * Holds at most one player; playSound releases the previous one before creating a new one, and
     * onDestroy releases the last.
     */
    protected MediaPlayer mMediaPlayer;
    protected TextView nfcText;

    /**
     * Intent for the main screen. It is started both when provisioning already exists and after a
     * successful DownloadTask.
     */
    protected Intent mProvisionedActivity;

    /**
     * Values of signInOption in the initial-screen XML. readInitialScreen compares only against
     * the input and QR constants, so any other non-empty value, such as "both", shows both methods
     * when a camera exists.
     */
    private final String SIGNIN_OPTION_BOTH = "both";
    private final String SIGNIN_OPTION_INPUT = "inputFields";
    private final String SIGNIN_OPTION_QR = "qrCode";

    /**
     * Web portal type from the initial-screen XML, "production" when absent. It is passed to
     * CloudphoneAppContext and into mExtraPrefs.
     */
    private String mWebPortalType;

    protected TextView mScanQrText;
    /**
     * Replaced in onCreate by QRCodeActivity.isCameraAvailable(). Without a camera the QR option
     * is never shown, whatever signInOption says.
     */
    protected boolean mCameraAvailable = true;

    private LinearLayout mQrCodeLayout;
    /**
     * True only when allowEmptyProvisioning is "1". It lets the submit button stay enabled while
     * the username field is empty.
     */
    protected boolean mAllowEmptyProvisioning;

    /**
     * cloudId value from the initial-screen XML. When it is non-empty, it replaces any cloud ID
     * the user types; see getCloudId and getUsername.
     */
    protected String mHardcodedCloudId;
    /**
     * Error text shared by the background task and the UI thread. From downloadFile, null means
     * success, an empty string means cancelled, and any other value is a message.
     */
    protected String mError;

    private LinearLayout mInputFieldLayout;

    /**
     * Convert color string with rgb + alpha to the Android one. Colors from the configuration are in
     * format #RRGGBBAA, Android format is #AARRGGBB.
     *
     * @param colorString color from the configuration
     * @return color in android specific format
     */
    private int convertAlphaColor(String colorString) {
        // The last part is moved to the front. For example "#11223344" gives "#44" + "112233", so
        // alpha is 0x44. A 7-character "#RRGGBB" is parsed unchanged. If the reordered string
        // cannot be parsed, the original is tried, and Color.parseColor's IllegalArgumentException
        // then reaches the caller. Callers check for empty strings first.
        int color;
        if (colorString.length() > 7) {
            try {
                StringBuffer colorStringBuffer = new StringBuffer();
                colorStringBuffer.append("#").append(colorString.substring(7)).append(
                        colorString.substring(1, 7));
                color = Color.parseColor(colorStringBuffer.toString());
            } catch (Exception e) {
                color = Color.parseColor(colorString);
            }
        } else {
            color = Color.parseColor(colorString);
        }
        return color;
    }

    /**
     * Convert keyboard type name from the configuration to an Android input type
     *
     * @param type keyboard type name
     * @return input type
     */
    private int convertInputType(String type) {
        // Names other than the three handled ones, including unknown or misspelled ones, fall back
        // to plain text without suggestions.
        int inputType;
        if (type.equals("EmailAddress")) {
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        } else if (type.equals("NumberPad")) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (type.equals("PhonePad")) {
            inputType = InputType.TYPE_CLASS_PHONE;
        } else {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
        return inputType;
    }

    /**
     * Builds a button background from three design-asset images. StateListDrawable uses the first
     * state set that matches, so pressed+enabled must come before enabled alone. The empty set
     * goes last and catches the disabled state.
     */
    private Drawable createStateListDrawable(String normal, String pressed, String disabled) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                new URL(FULL_ASSETS_DIR + pressed).asDrawable());
        states.addState(new int[]{android.R.attr.state_enabled},
                new URL(FULL_ASSETS_DIR + normal).asDrawable());
        states.addState(new int[]{}, new URL(FULL_ASSETS_DIR + disabled).asDrawable());
        return states;
    }

    /**
     * Split a string at specific character starting from back
     *
     * @param src       source string
     * @param splitChar split character
     * @return result split array, it may be:
     * 1. the whole source string if the split character is not found
     * 2. otherwise the parts before and after the last split character
     */
    protected String[] splitFromBack(String src, char splitChar) {
        // For example "a@b@acme" with '@' gives {"a@b", "acme"}. "acme" with no '@' gives
        // {"acme"}. The result always has one or two elements.
        int index = src.lastIndexOf(splitChar);
        String[] parts;

        if (index < 0) {
            parts = new String[]{src};
        } else {
            parts = new String[]{src.substring(0, index), src.substring(index + 1)};
        }
        return parts;
    }

    /**
     * Get cloud ID
     *
     * @return Cloud ID
     */
    protected String getCloudId() {
        // A non-empty mHardcodedCloudId wins. With hardcoded "acme", input "bob*" yields "acme*",
        // because the trailing asterisk is kept. Otherwise the text after the last '@' is
        // URL-decoded: "bob@acme" yields "acme", and "acme" alone is taken whole as the cloud ID.
        String userInput = mUserNameField.getText().toString().trim();
        String cloudId;

        if (!TextUtils.isEmpty(mHardcodedCloudId)) {
            cloudId = mHardcodedCloudId;
            // Keep the trailing asterisk of the user input
            if (userInput.endsWith("*")) {
                cloudId = cloudId.concat("*");
            }
        } else if (TextUtils.isEmpty(userInput)) {
            cloudId = "";
        } else {
            String[] parts = splitFromBack(userInput, '@');
            if (parts.length == 0) {
                cloudId = "";
            } else {
                cloudId = URL.decode(parts[parts.length - 1]);
            }
        }
        return cloudId;
    }

    /**
     * Get username of account
     *
     * @return User name
     */
    protected String getUsername() {
        // Text before the last '@' is URL-decoded, so "bob@acme" yields "bob". Without '@' the
        // whole input counts as the cloud ID and the username is "", unless a hardcoded cloud ID
        // exists; then "bob" is the username.
        String userInput = mUserNameField.getText().toString().trim();
        String username;

        if (TextUtils.isEmpty(userInput)) {
            username = "";
        } else {
            String[] parts = splitFromBack(userInput, '@');
            switch (parts.length) {
                case 1:
                    username = TextUtils.isEmpty(mHardcodedCloudId) ? "" : URL.decode(parts[0]);
                    break;
                case 2:
                    username = URL.decode(parts[0]);
                    break;
                default:
                    username = "";
                    break;
            }
        }
        return username;

    }

    /**
     * Get password of account
     *
     * @return Password
     */
    protected String getPassword() {
        // Trimmed, so leading and trailing spaces typed in the password field are not sent.
        String userInput = mPasswordField.getText().toString().trim();
        if (userInput == null)
            userInput = "";
        return userInput;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so progress updates from a task are accepted for this
        // instance's lifetime.
        mAlive = true;

        // getDir creates the directory when it does not exist.
        mDataDirectory = getDir(DATA_DIR, MODE_PRIVATE);

        mProvisionedActivity = new Intent(this, CloudphoneMainTabActivity.class);
        mProvisionedActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Check if we have been provisioned before
        File provisioning = new File(mDataDirectory, PROVISIONING_XML);
        // The provisioned path finishes this activity and starts the main screen. It forwards the
        // intent's data URI so a sign-in link opened later still reaches the main activity. No
        // receiver is registered on this path.
        if (provisioning.exists()) {
            // Go on with main page if already provisioned
            finish();
            Uri data = getIntent().getData();
            if (data != null) {
                mProvisionedActivity.setData(data);
            }
            startActivity(mProvisionedActivity);

        } else {
            // Loads the native library before the sign-in UI is built, only on the unprovisioned
            // path.
            SoftphoneApplication.loadLibrary(this);
            setContentView(R.layout.theme_request);
            mCameraAvailable = QRCodeActivity.isCameraAvailable();

            mUserNameField = (EditText) findViewById(R.id.username);
            // The visible-password variation, combined with NO_SUGGESTIONS, keeps the keyboard
            // from rewriting the cloud ID. readInitialScreen may replace this input type with the
            // configured one.
            mUserNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            mPasswordField = (EditText) findViewById(R.id.password);
            mSubmit = (Button) findViewById(R.id.submit);
            mScanQrText = (TextView) findViewById(R.id.scan_qr_text);
            nfcText = (TextView) findViewById(R.id.nfctext);

            URL url = new URL(FULL_ASSETS_DIR + "edittext.9.png");
            Drawable background = url.asDrawable();
            Util.setBackgroundDrawable(mUserNameField, background);
            Util.setBackgroundDrawable(mPasswordField, background);
            // Padding is 10 density-independent pixels; for example, a density of 2.0 gives 20 px
            // on each side.
            float density = getResources().getDisplayMetrics().density;
            int padding = (int) (10 * density);
            mUserNameField.setPadding(padding, padding, padding, padding);
            mPasswordField.setPadding(padding, padding, padding, padding);

            // Submit gets the normal, pressed and disabled 9-patch images from the design assets.
            Util.setBackgroundDrawable(mSubmit, createStateListDrawable("button_signin.9.png",
                    "button_signin_pressed.9.png", "button_signin_disabled.9.png"));
            setAssetDrawableBackgroundLogo(ASSETS_DIR + "login_logo.png", R.id.cloud_logo, this);
            // The scheme list must exist before the receiver is registered, because a broadcast
            // may arrive right after registration.
            setCorrectQR();
            registerQRReceiver(); // prepare receiver of qr messages

            // Looks up the same submit view again before attaching its click listener.
            mSubmit = (Button) findViewById(R.id.submit);
            mSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the soft keyboard, then starts submission.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mUserNameField.getWindowToken(), 0);
                    onSubmit();
                }
            });

            mScanQRCode = findViewById(R.id.scan_qr_code);
            setAssetDrawable(ASSETS_DIR + "qr.png", R.id.scan_qr_code, this);
            mScanQRCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the scanner. Scanned codes come back as a SCANNED_QR_CODE broadcast
                    // handled by QrReceiver.
                    startActivityForResult(new Intent(ThemeRequestActivity.this, QRCodeActivity.class),
                            QRCODE_REQUEST_CODE);
                }
            });

            // The watcher reads mAllowEmptyProvisioning when the text changes. Values set later by
            // readInitialScreen therefore apply, and text set by handleUrl also updates the
            // button.
            mUserNameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mSubmit.setEnabled(s.length() != 0 || mAllowEmptyProvisioning);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // The NFC prompt is hidden on devices with no NFC adapter. readInitialScreen hides it
            // as well when nfcText is not configured.
            if (NfcAdapter.getDefaultAdapter(this) == null) {
                View nfc = findViewById(R.id.nfclayout);
                if (nfc != null) {
                    nfc.setVisibility(View.GONE);
                }
            }

            // Any load failure is swallowed. mInitialScreenXml then stays null and the screen
            // keeps its layout defaults.
            try {
                mInitialScreenXml = new URL(INITIAL_SCREEN_FILE).asXML();
            } catch (Exception e) {
            }
            readInitialScreen();
            // The field is empty at this point, so submit is enabled only when empty provisioning
            // is allowed. This must run after readInitialScreen has set the flag, and before
            // handleIntent, whose setText re-enables it through the watcher.
            mSubmit.setEnabled(mAllowEmptyProvisioning);
            handleIntent();
        }
    }

    /**
     * Handle sign-in URL obtained from QR code, NFC or intent
     *
     * @param url sign-in data without the scheme
     */
    protected void handleUrl(String url) {
        // For example "bob:se%20cret@acme" sets the username field to "bob@acme" and the password
        // to "se cret". The name part stays encoded here; getUsername decodes it later. Without
        // '@' the whole string goes into the username field. With no colon, or more than one, the
        // password field is left untouched.
        int lastAt = url.lastIndexOf('@');
        if (lastAt < 0) {
            mUserNameField.setText(url);
        } else {
            String code = url.substring(lastAt + 1);
            String[] namePasswordSplit = url.substring(0, lastAt).split(":");
            mUserNameField.setText(namePasswordSplit[0] + "@" + code);
            if (namePasswordSplit.length == 2) {
                mPasswordField.setText(URL.decode(namePasswordSplit[1]));
            }
        } // end else
    }

    /**
     * Handle intent that is supposed to contain signin info
     */
    protected void handleIntent() {
        // Only an intent whose data URI has one of the schemes in R.array.cloudsoftcode is
        // accepted. Anything else leaves the fields empty.
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null)
            return;
        String scheme = uri.getScheme();
        if (scheme == null)
            return;
        String[] cloudsoftcodes = getResources().getStringArray(R.array.cloudsoftcode);
        boolean validScheme = false;
        for (int i = 0; i < cloudsoftcodes.length; i++) {
            if (scheme.equals(cloudsoftcodes[i])) {
                validScheme = true;
                break;
            }
        }
        if (!validScheme)
            return;

        String uriString = uri.toString();
        // Remove the scheme prefix
        uriString = uriString.substring(scheme.length() + 1);
        handleUrl(uriString);
    }

    /** Apply the initial screen configuration to the login views */
    protected void readInitialScreen() {

        // Without the XML the layout defaults stay, including the QR button, even on devices
        // without a camera.
        if (mInitialScreenXml != null) {
            String signInOption = mInitialScreenXml.getChildValue("signInOption");
            boolean showQR = mCameraAvailable;
            boolean showInput = true;
            mQrCodeLayout = (LinearLayout) findViewById(R.id.qr_code_layout);
            mInputFieldLayout = (LinearLayout) findViewById(R.id.input_field_layout);

            // Resulting choices: empty option shows input, plus QR if a camera exists.
            // "inputFields" shows input only. "qrCode" with a camera shows QR only. "qrCode"
            // without a camera shows input only. Any other value shows both when a camera exists.
            if (!TextUtils.isEmpty(signInOption)) {
                if (!signInOption.equals(SIGNIN_OPTION_INPUT) && mCameraAvailable) {
                    showQR = true;
                } else {
                    showQR = false;
                }

                if (signInOption.equals(SIGNIN_OPTION_QR) && mCameraAvailable) {
                    showInput = false;
                } else {
                    showInput = true;
                }
            }

            if (!showInput) {
                mUserNameField.setVisibility(View.GONE);
                mPasswordField.setVisibility(View.GONE);
                mSubmit.setVisibility(View.GONE);
                mInputFieldLayout.setVisibility(View.GONE);
                // With the input fields gone, the remaining login container is centred vertically.
                setLoginViewCenter();
            }
            if (!showQR) {
                mScanQRCode.setVisibility(View.GONE);
                mScanQrText.setVisibility(View.GONE);
                findViewById(R.id.seprator_layout).setVisibility(View.GONE);
                mQrCodeLayout.setVisibility(View.GONE);
            }
            // Text, hint and button customizations apply only when the input fields are visible,
            // and each one only when its value is non-empty.
            if (showInput) {
                String usernamePasswordTextColor = mInitialScreenXml.getChildValue("usernamePasswordTextColor");
                if (!TextUtils.isEmpty(usernamePasswordTextColor)) {
                    mUserNameField.setTextColor(convertAlphaColor(usernamePasswordTextColor));
                    mPasswordField.setTextColor(convertAlphaColor(usernamePasswordTextColor));
                }

                String usernamePasswordHintColor = mInitialScreenXml.getChildValue("usernamePasswordHintColor");
                if (!TextUtils.isEmpty(usernamePasswordHintColor)) {
                    mUserNameField.setHintTextColor(convertAlphaColor(usernamePasswordHintColor));
                    mPasswordField.setHintTextColor(convertAlphaColor(usernamePasswordHintColor));
                }

                String title = mInitialScreenXml.getChildValue("cloudIdText");
                if (!TextUtils.isEmpty(title)) {
                    mUserNameField.setHint(title);
                }

                String titleInputType =  mInitialScreenXml.getChildValue("cloudIdKeyboardType");
                if (!TextUtils.isEmpty(titleInputType)) {
                    // Replaces the input type set in onCreate with the one mapped by
                    // convertInputType.
                    mUserNameField.setInputType(convertInputType(titleInputType));
                }
                String passwordTitle = mInitialScreenXml.getChildValue("passwordText");
                if (!TextUtils.isEmpty(passwordTitle)) {
                    mPasswordField.setHint(passwordTitle);
                }

                String buttonText = mInitialScreenXml.getChildValue("cloudButtonText");
                if (!TextUtils.isEmpty(buttonText)) {
                    mSubmit.setText(buttonText);
                }

                String mainButtonTextColor = mInitialScreenXml.getChildValue("mainButtonTextColor");
                if (!TextUtils.isEmpty(mainButtonTextColor)) {
                    mSubmit.setTextColor(convertAlphaColor(mainButtonTextColor));
                }

            }

            if (showQR) {

                String scanQrTitle = mInitialScreenXml.getChildValue("qrButtonText");
                if (!TextUtils.isEmpty(scanQrTitle)) {
                    mScanQrText.setText(scanQrTitle);
                }

                String qrTextColor = mInitialScreenXml.getChildValue("qrButtonTextColor");
                if (!TextUtils.isEmpty(qrTextColor)) {
                    mScanQrText.setTextColor(convertAlphaColor(qrTextColor));
                }

            }

            // Colour plus image gives a layered drawable, with the colour underneath because the
            // first layer is drawn first. Image only gives the image, which may be null and then
            // clears the background. Colour only gives a plain colour fill.
            String backgroundColor = mInitialScreenXml.getChildValue("wl_bgColor");
            RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
            URL backgroundUrl = new URL(FULL_ASSETS_DIR + "cloudBgImage.png");
            Drawable drawableBackground = backgroundUrl.asDrawable();
            if (!TextUtils.isEmpty(backgroundColor) && drawableBackground != null) {
                ColorDrawable drawableColor = new ColorDrawable(convertAlphaColor(backgroundColor));
                LayerDrawable layeredBackground = new LayerDrawable(new Drawable[]{drawableColor, drawableBackground});
                Util.setBackgroundDrawable(loginLayout, layeredBackground);

            } else if (TextUtils.isEmpty(backgroundColor)) {
                Util.setBackgroundDrawable(loginLayout, drawableBackground);
            } else {
                ColorDrawable drawableColor = new ColorDrawable(convertAlphaColor(backgroundColor));
                Util.setBackgroundDrawable(loginLayout, drawableColor);

            }

            // An empty nfcText hides the NFC section even on devices that have an adapter.
            String nfcMessage = mInitialScreenXml.getChildValue("nfcText");
            if (TextUtils.isEmpty(nfcMessage)) {
                LinearLayout nfcLayout = (LinearLayout) findViewById(R.id.nfclayout);
                nfcLayout.setVisibility(View.GONE);
            } else {
                nfcText.setText(nfcMessage);

            }

            mWebPortalType = mInitialScreenXml.getChildValue("webPortalType");
            if (TextUtils.isEmpty(mWebPortalType)) {
                mWebPortalType = "production";
            }
            // Sets the portal type globally before any download, so the provisioning URLs built
            // later can use it.
            CloudphoneAppContext.setProvisioningPortalType(mWebPortalType);

            TextView txtWebPortalTypeBeta = (TextView) findViewById(R.id.txtWebPortalTypeBeta);
            // A "BETA"-style label is shown for any portal type other than "production".
            txtWebPortalTypeBeta.setVisibility(TextUtils.equals(mWebPortalType,
                            "production") ? View.GONE : View.VISIBLE);

            // Read on every call, so an absent cloudId resets mHardcodedCloudId; getCloudId and
            // getUsername test it with TextUtils.isEmpty.
            mHardcodedCloudId = mInitialScreenXml.getChildValue("cloudId");
            mAllowEmptyProvisioning = TextUtils.equals(mInitialScreenXml
                    .getChildValue("allowEmptyProvisioning"), "1");

            // Link nodes map by position onto the two TextViews link1 and link2. Each visited
            // TextView is made visible, and gets an anchor only when both title and url are
            // present.
            XML cloudLinks = mInitialScreenXml.getChild("cloudLinks");
            if (cloudLinks != null) {
                XML[] linkNodes = cloudLinks.getChildren();
                if (linkNodes != null) {
                    TextView[] links = {(TextView) findViewById(R.id.link1),
                            (TextView) findViewById(R.id.link2)};
                    for (int i = 0; i < linkNodes.length; i++) {
                        String linkTitle = linkNodes[i].getChildValue("title");
                        String url = linkNodes[i].getChildValue("url");
                        if (!TextUtils.isEmpty(linkTitle) && !TextUtils.isEmpty(url)) {

                            links[i].setText(Html.fromHtml("<a href=" + url + ">" + linkTitle + "</a> "));
                        }
                        String urlColor = linkNodes[i].getChildValue("textColor");
                        if (!TextUtils.isEmpty(urlColor)) {
                            links[i].setLinkTextColor(convertAlphaColor(urlColor));
                        }
                        // LinkMovementMethod makes the anchor created by Html.fromHtml respond to
                        // taps.
                        links[i].setMovementMethod(LinkMovementMethod.getInstance());
                        links[i].setVisibility(View.VISIBLE);
                    }
                }
            }

        }

    }

    /**
     * Hides the separator and adds a vertical-centre rule to the container's existing layout
     * params.
     */
    protected void setLoginViewCenter() {
        findViewById(R.id.seprator_layout).setVisibility(View.GONE);
        RelativeLayout loginContainer = (RelativeLayout) findViewById(R.id.login_container);
        ((RelativeLayout.LayoutParams) loginContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);

    }

    /**
     * Get local provisioning
     *
     * @return XML object or null if it cannot be loaded
     */
    private XML getLocalProvisioning() {
        // Reads the bundled embeddedProvisioning.xml asset fully into memory and parses it as
        // UTF-8. Returns null when the asset is missing, reading fails, or parsing throws.
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("Provisioning/embeddedProvisioning.xml");
        } catch (IOException e) {
            return null;
        }

        // Read the raw XML data
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int count;
        try {
            while ((count = inputStream.read(data)) > 0) {
                buffer.write(data, 0, count);
            }
            String text = buffer.toString("UTF-8");

            XML xml = null;
            try {
                xml = XML.parse(text);
            } catch (Exception e) {
                // when parsing, some exception might be thrown
            }
            return xml;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An empty cloud ID shows DIALOG_EMPTY_CODE and stops. With a hardcoded cloud ID and a bundled
     * provisioning, the prefKeys entry named activationCode must equal the hardcoded ID; for
     * example "acme" against "acme" selects local provisioning. A missing or different code shows
     * a toast and closes the activity. In every other case provisioning is downloaded.
     */
    protected void onSubmit() {
        if (TextUtils.isEmpty(getCloudId())) {
            showDialog(DIALOG_EMPTY_CODE);
        } else {
            // Determine if we can use local provisioning
            if (!TextUtils.isEmpty(mHardcodedCloudId)) {
                XML localProvisioning = getLocalProvisioning();
                if (localProvisioning != null) {
                    // Get embedded activation code
                    String provisionedCode = null;
                    XML prefkeys = localProvisioning.getChild("prefKeys");
                    XML[] propsXml = prefkeys.getChildren();
                    if (propsXml != null && propsXml.length != 0) {
                        for (int indexProp = 0; indexProp < propsXml.length; ++indexProp) {
                            XML propXml = propsXml[indexProp];
                            String propName = propXml.getAttribute("name");
                            if (propName == null) {
                                continue;
                            } else if (propName.equals("activationCode")) {
                                provisionedCode = propXml.getAttribute("default");
                                break;
                            } else {
                                continue;
                            }
                        }
                    }

                    // In this branch mHardcodedCloudId is non-empty, so the condition reduces to a
                    // missing or mismatched activation code.
                    if (provisionedCode == null
                            || !TextUtils.isEmpty(mHardcodedCloudId)
                            && !provisionedCode.equals(mHardcodedCloudId)) {
                        Toast.makeText(this, R.string.invalid_value,
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    mUseLocalProvisioning = true;
                } else {
                    mUseLocalProvisioning = false;
                }
            } else {
                mUseLocalProvisioning = false;
            }
            downloadProvisioning();
        }
    }

    /**
     * The actual download process (start of).
     */
    protected void downloadProvisioning() {
        // Clears any message left from an earlier attempt before a new task can set one.
        mError = null;

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Without a connected active network no task starts. Before any provisioning has loaded,
        // the error can be dismissed and retried; afterwards, the dialog closes the activity.
        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            showDialog(mProvisioning == null ? DIALOG_NETWORK_CONNECTION_FAILED
                    : DIALOG_NETWORK_CONNECTION_FAILED_QUIT);
        } else {
            DownloadTask task = new DownloadTask();
            task.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first so that a still-running DownloadTask stops updating dialogs of this
        // destroyed activity.
        mAlive = false;
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        // unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the
        // receiver was never registered, as on the already-provisioned path.
        try {
            unregisterReceiver(mQrReceiver);
        } catch (RuntimeException e) {
            // no-op -- already unregistered
        }
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are created once per id and reused, so the provisioning error message is
        // refreshed here on every showDialog.
        switch (id) {
            case DIALOG_ERROR_PROVISIONING:
                AndroidUtil.log(TAG, "Message: " + mError);
                ((AlertDialog) dialog).setMessage(mError);
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_ERROR_PROVISIONING takes mError and mTitle as they are when it is first built.
        // Unknown ids return null.
        switch (id) {
            case DIALOG_EMPTY_CODE:
                return new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.please_fill_all)
                        .setTitle(
                                getResources().getString(android.R.string.dialog_alert_title))
                        .setNeutralButton(getResources().getString(R.string.ok), null)
                        .create();
            case DIALOG_INVALID_NAME:
                return new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.invalid_name)
                        .setTitle(
                                getResources().getString(android.R.string.dialog_alert_title))
                        .setNeutralButton(getResources().getString(R.string.ok), null)
                        .create();
            case DIALOG_NETWORK_CONNECTION_FAILED:
                return Util.createCallErrorDialog(Util.ERROR_NO_NETWORK, this);
            case DIALOG_NETWORK_CONNECTION_FAILED_QUIT:
                return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.no_network_connection).setTitle(R.string.error)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
            case DIALOG_ERROR_PROVISIONING:
                return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(mError)
                        .setTitle(mTitle)
                        .setNeutralButton(getResources().getString(R.string.ok), null).create();
        }
        return null;
    }

    /**
     * The task runs in order: onPreExecute shows a spinner on the UI thread, doInBackground does
     * provisioning, account data, theme and save steps, and onPostExecute or onCancelled reports
     * back on the UI thread. downloadFile writes mFileLength and mFileModified on the worker
     * thread; onProgressUpdate reads them on the UI thread.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Content length of the current download. getContentLength gives -1 when the server sends
         * none, and then onProgressUpdate always takes its dismiss branch.
         */
        private int mFileLength = 0;
        /**
         * Last-Modified time in milliseconds, 0 when absent. doInBackground divides it by 1000 to
         * get the provisioning timestamp.
         */
        private long mFileModified = 0;

        /**
         * mProgressDialog is shown only while a download of known length is running.
         * mParsingDialog is an indeterminate spinner shown from onPreExecute until the task ends.
         */
        public Dialog mProgressDialog;
        public ProgressDialog mParsingDialog;

        private ProgressBar mProgressBar;
        private TextView mPercentView;
        private TextView mDownloadedView;

        /**
         * Download a file
         *
         * @return null on success, empty string if cancelled, error message otherwise
         */
        private String downloadFile(String urlSource, File destFile) {

            // Failures are returned as text rather than thrown, so doInBackground only has to
            // check for null.
            String errorStr = null;
            java.net.URL url;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            HttpURLConnection connection;

            // With the length reset to 0, publishing 0 takes the dismiss branch and hides the
            // progress dialog left from a previous download in this task.
            mFileLength = 0;
            publishProgress(0);

            try {
                url = new java.net.URL(urlSource);

                AndroidUtil.log(TAG, "Downloading from " + url.getHost());
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                // Builds a User-Agent such as "name/version (build N)". Locale.US keeps the build
                // number in ASCII digits.
                connection.setRequestProperty("User-Agent",
                        String.format(Locale.US,
                                "%s/%s (build %d)",
                                AndroidUtil.getApplicationName(),
                                AndroidUtil.getApplicationVersion(),
                                SDK.build));
                // Asking for identity encoding keeps the bytes read equal to Content-Length, which
                // the progress display and the completeness check compare against.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestMethod("GET");
                connection.connect();

                // Same-protocol redirects are followed by the connection itself. A 3xx that still
                // arrives here, which includes cross-protocol ones, is followed only for 300 to
                // 303 or 307 with an https Location, by recursing into the same destination file.
                final int responseCode = connection.getResponseCode();
                if (responseCode >= 300) {
                    if ((responseCode >= 300 && responseCode <= 303) || responseCode == 307) {
                        String newLocation = connection.getHeaderField("Location");
                        if (newLocation != null && newLocation.startsWith("https:")) {
                            return downloadFile(newLocation, destFile);
                        }
                    }
                    // 404 gets its own message. Any other code of 300 or more is formatted into
                    // download_bad_code, so 500 becomes that text with 500 inserted.
                    return (responseCode == 404) ? getResources().getString(
                            R.string.download_not_found) : String.format(getResources().getString(
                            R.string.download_bad_code), responseCode);
                }

                // this will be useful to display download percentage
                inputStream = connection.getInputStream();
                mFileLength = connection.getContentLength();
                mFileModified = connection.getLastModified();

                // Where to write to?
                outputStream = new FileOutputStream(destFile);

                // Prepare read buff
                byte[] buffer = new byte[BUFFER_SIZE];
                int byteRead;
                int downloaded = 0;

                // Now that mFileLength is known, 0 is below any positive length, so this call
                // shows the progress dialog.
                publishProgress(0); // Start progress dialog only when start downloading
                while ((byteRead = inputStream.read(buffer)) > 0) {
                    downloaded += byteRead;
                    // Set to direct output file
                    outputStream.write(buffer, 0, byteRead);
                    // Publish sub progress
                    publishProgress(downloaded);

                    // cancel(false) does not interrupt the read, so the loop polls isCancelled
                    // after each chunk of at most BUFFER_SIZE bytes.
                    if (this.isCancelled()) {
                        // Stop executing
                        break;
                    } // end if
                } // end while
                // Success needs at least the announced length. For example, 5000 of 5000 bytes
                // returns null, while 4000 of 5000 falls through to the generic error. An unknown
                // length of -1 always passes.
                if (downloaded >= mFileLength && !this.isCancelled()) {
                    return null;
                }
                AndroidUtil.log(TAG, "downloaded=" + downloaded
                        + ", mFileLength=" + mFileLength);
            } catch (MalformedURLException e) {
                errorStr = e.toString();
            } catch (ProtocolException e) {
                errorStr = e.toString();
            } catch (FileNotFoundException e) {
                errorStr = e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                errorStr = e.toString();
            } finally {
                // Close all streams.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException ignore) {
                    }
                }

            } // end finally
            // Cancelled returns "". A short download without an exception returns the
            // download_file_error string. Otherwise the exception text is returned.
            return this.isCancelled() ? "" : errorStr == null ? getResources().getString(
                    R.string.download_file_error) : errorStr;
        }

        @Override
        protected void onPreExecute() {
            // The download dialog is built here but shown only by onProgressUpdate. Its Cancel
            // button requests cancellation, so onCancelled runs instead of onPostExecute once
            // doInBackground returns.
            View downloadView = getLayoutInflater().inflate(R.layout.theme_download, null);
            mProgressBar = (ProgressBar) downloadView.findViewById(R.id.status);
            mPercentView = (TextView) downloadView.findViewById(R.id.percent);
            mDownloadedView = (TextView) downloadView.findViewById(R.id.downloaded);

            AlertDialog.Builder builder = new AlertDialog.Builder(ThemeRequestActivity.this);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloadTask.this.cancel(false);
                }
            });
            builder.setTitle(R.string.downloading);
            builder.setCancelable(true);
            mProgressDialog = builder.setView(downloadView).create();

            mParsingDialog = ProgressDialog
                    .show(ThemeRequestActivity.this, null, AndroidUtil
                                    .getResourceString(R.string.loading), true,
                            true, null);
        }

        @Override
        protected Integer doInBackground(Void... unused) {

            // XML objects passed through pq.add are released together in the finally block, on
            // every return and exception path.
            PointerQueue pq = new PointerQueue();
            try {

                // Seconds timestamp stored with the provisioning: the server's Last-Modified for
                // downloads, the current time for the bundled file.
                long lmTimestampForProvisioning;
                // If we can use locally bundled provisioning, use it
                if (!mUseLocalProvisioning) {
                    setProgressDialogTitle(R.string.downloading);
                    // The temporary file is deleted in the finally block whether loading succeeds
                    // or not; the parsed tree is kept in mProvisioning.
                    File destFile = new File(mDataDirectory, "provisioning2.xml");
                    try {
                        mError = downloadFile(
                                CloudphoneAppContext.provisioningUrlFromCode(getCloudId()),
                                destFile);
                        Log.i("URL", CloudphoneAppContext.provisioningUrlFromCode(getCloudId()));

                        if (mError != null) {
                            if (mError.length() > 0) {
                                AndroidUtil.log(TAG,
                                        "Failed to download provisioning: " + mError);
                            }
                            return ERROR_DOWNLOAD_FAILED;
                        }

                        mProvisioning = pq.add(XML.load(destFile.getAbsolutePath()));
                        // If the server sent no Last-Modified, mFileModified is 0 and the stored
                        // timestamp is 0.
                        lmTimestampForProvisioning = mFileModified / 1000;
                    } finally {
                        destFile.delete();
                    }
                } else {
                    mProvisioning = pq.add(getLocalProvisioning());
                    lmTimestampForProvisioning = System.currentTimeMillis() / 1000;
                }

                mExtraPrefs = new HashMap();
                if (!TextUtils.isEmpty(mWebPortalType)) {
                    mExtraPrefs.put("webPortalType", mWebPortalType);
                }

                mExtraPrefs.put("provisioningHost", CloudphoneAppContext.getProvisioningHost());

                mExtraPrefs.put("provCode", getCloudId());

                // A null tree covers both an unparsable download and a missing or unparsable
                // bundled asset.
                if (mProvisioning == null ||
                        !CloudphoneAppContext.processProvisioning(mExtraPrefs, mProvisioning)) {
                    AndroidUtil.log(TAG, "Failed to parse or process provisioning");
                    mError = AndroidUtil.getResourceString(R.string.download_xml_error);
                    return ERROR_PARSING_FILE;
                }
                // Any versionLockState other than "UNLOCKED" stops provisioning with the
                // app_not_available_error message.
                if (mProvisioning.hasAttribute("versionLockState")
                        && !mProvisioning.getAttribute("versionLockState").equals("UNLOCKED")) {
                    mError = AndroidUtil.getResourceString(R.string.app_not_available_error);
                    return ERROR_NOT_AVAILABLE;
                }

                // initProv.xml ends up holding account data in one of two ways: downloaded from
                // initialProvisioningUrl, or synthesized from the typed credentials. When there is
                // no URL and both credentials are empty, no file is written.
                File file = new File(mDataDirectory, "initProv.xml");
                XML initProv = mProvisioning.getChild("initialProvisioningUrl");
                if (initProv != null) {
                    // Download account info from the initial provisioning URL
                    try {
                        setProgressDialogTitle(R.string.downloading_settings);
                        mError = downloadFile(CloudphoneAppContext.buildInitialProvisioningUrl(
                                        initProv.getValue(),
                                        getCloudId(),
                                        getUsername(),
                                        getPassword()),
                                file);
                        if (mError != null) {
                            if (mError.length() > 0) {
                                AndroidUtil.log(TAG,
                                                "Failed to download initial provisioning: " + mError);
                            }
                            file.delete();
                            return ERROR_DOWNLOAD_FAILED;
                        }

                        XML tree = pq.add(XML.load(file.getAbsolutePath()));
                        // The root must be named "account". An unparsable response uses the raw
                        // file text as the message; a parsed response with another root uses its
                        // message child. Messages over 256 characters are cut to 255 and wrapped
                        // by the ellipsis format, so 300 characters become 255 plus the ellipsis.
                        if (tree == null || !tree.getName().equals("account")) {
                            if (tree == null) {
                                mError = ConversionUtil.toString(new FileInputStream(file));
                            } else {
                                mError = tree.getChildValue("message");
                            }
                            if (mError != null && mError.length() > 256) {
                                mError = String.format(AndroidUtil.getResourceString(R.string.ellipsis),
                                                mError.substring(0, 255));
                            }
                            return ERROR_NO_ACCOUNT_INFO;
                        }

                        // Missing credential children are filled from the form so the saved file
                        // always carries them.
                        if (tree.getChild(CLOUD_USERNAME) == null) {
                            tree.addOrReplaceChild(CLOUD_USERNAME, getUsername());
                        }
                        if (tree.getChild(CLOUD_PASSWORD) == null) {
                            tree.addOrReplaceChild(CLOUD_PASSWORD, getPassword());
                        }
                        tree.save(file.getAbsolutePath());
                    } catch (Throwable throwable) {
                        file.delete();
                        throw throwable;
                    }
                } else if ((getUsername().length() + getPassword().length()) > 0 ) {
                    XML tree = pq.add(XML.create("account"));
                    if (getUsername().length() > 0 ) {
                        tree.createChild("username", getUsername());
                    }
                    if (getPassword().length() > 0 ) {
                        tree.createChild("password", getPassword());
                    }
                    if (!tree.save(file.getAbsolutePath())) {
                        AndroidUtil.log(TAG, "Failed to parse or process provisioning");
                        mError = AndroidUtil.getResourceString(R.string.download_xml_error);
                        return ERROR_PARSING_FILE;
                    }
                } // end else
                // Download theme package

                final File fileTheme = new File(mDataDirectory, "theme.zip");
                try {
                    // The bundled theme asset is chosen by resolution, named "theme-" + resolution
                    // + ".zip". Any failure returns ERROR_DOWNLOAD_THEME_FAILED, possibly with
                    // mError still null, so onPostExecute supplies its default text.
                    if (mUseLocalProvisioning) {
                        try {
                            String assetName = "theme-" + CloudphoneAppContext.getResolution()
                                    + ".zip";

                            InputStream in = ThemeRequestActivity.this.getAssets()
                                    .open(assetName);
                            OutputStream out = new FileOutputStream(fileTheme);
                            byte[] buf = new byte[BUFFER_SIZE];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            AndroidUtil.log(TAG, "Failed to download theme: " + mError);
                            return ERROR_DOWNLOAD_THEME_FAILED;
                        }
                    } else {
                        setProgressDialogTitle(R.string.downloading_theme);
                        mError = downloadFile(
                                CloudphoneAppContext.themeUrlFromCode(getCloudId()),
                                fileTheme);
                        if (mError != null) {
                            if (mError.length() > 0) {
                                AndroidUtil.log(TAG,
                                        "Failed to download theme: " + mError);
                            }
                            return ERROR_DOWNLOAD_THEME_FAILED;
                        }
                    }

                    // The theme is registered through a Runnable passed to
                    // AndroidUtil.runAsMainThread. A null id is thrown there as a
                    // RuntimeException.
                    AndroidUtil.runAsMainThread(new Runnable() {
                        @Override
                        public void run() {
                            String id = ThemeManager.addTheme(fileTheme.getAbsolutePath());
                            if (id == null) {
                                throw new RuntimeException("Cannot add theme");
                            }
                        }
                    });
                } finally {
                    // The zip is deleted whether or not registration succeeded.
                    fileTheme.delete();
                }

                if (!CloudphoneAppContext.saveProvisioning(mProvisioning, lmTimestampForProvisioning)) {
                    AndroidUtil.log(TAG, "Failed to save provisioning");
                    return ERROR_SAVE_FAILED;
                }
            } catch (Throwable throwable) {
                AndroidUtil.log(TAG, "Exception in provisioning:");
                throwable.printStackTrace();
                return ERROR_PARSING_FILE;
            } finally {
                pq.release();
            }
            return DOWNLOAD_SUCCESS;

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Updates stop once the activity is destroyed or the task is cancelled, so dialogs of
            // a dead window are never touched.
            if (!mAlive || isCancelled())
                return;

            // For example, with a length of 200000 and progress of 50000, the bar shows 25 % and
            // the text reads "48.83 KiB/195.31 KiB". Progress at or past the length, or an unknown
            // length of -1, hides the dialog.
            if (progress[0] >= mFileLength) {
                // Hide downloading dialog if we are complete or the file
                // length is unknown
                mProgressDialog.dismiss();
                return;
            } else {
                mProgressDialog.show();
                mProgressBar.setIndeterminate(mFileLength == 0);
                int percentDownloaded = (mFileLength == 0) ? 0 : 100 * progress[0] / mFileLength;
                mProgressBar.setProgress(percentDownloaded);
                mPercentView.setText((mFileLength == 0) ? "" : (percentDownloaded + " %"));
                mDownloadedView.setText(byteCountToDisplaySize(progress[0])
                        + ((mFileLength == 0) ? "" : ("/" + byteCountToDisplaySize(mFileLength))));
            }
        }

        /**
         * Posts to the main thread because doInBackground calls this from the worker thread.
         */
        protected void setProgressDialogTitle(final int resId) {
            AndroidUtil.runAsMainThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setTitle(resId);

                }
            });

        }

        @Override
        protected void onCancelled() {
            // Removes any provisioning marker so the next launch shows this screen again. It
            // dismisses both dialogs, and onPostExecute reuses it for failure cleanup.
            File file = new File(mDataDirectory, PROVISIONING_XML);
            if (file.exists()) {
                file.delete();
            }
            mProgressDialog.dismiss();
            mParsingDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Nothing is done once the activity is finishing, so no new activity or dialog is
            // started from a closing screen.
            if (ThemeRequestActivity.this.isFinishing())
                return;

            // On success the main screen starts and this activity finishes. The provisioning
            // marker is not deleted on this path.
            if (result == DOWNLOAD_SUCCESS) {
                CloudphoneAppContext.onProvisioned();
                ThemeRequestActivity.this.startActivity(mProvisionedActivity);
                mProgressDialog.dismiss();
                mParsingDialog.dismiss();
                finish();
            } else {
                onCancelled();
                // Each failure code sets a dialog title and passes mError with a fallback resource
                // string to AndroidUtil.coalesce. ERROR_NOT_AVAILABLE has no branch here and shows
                // the message set in doInBackground.
                if (result == ERROR_DOWNLOAD_FAILED) {
                    mError = AndroidUtil.coalesce(mError, AndroidUtil.getResourceString(R.string.download_file_error));
                    mTitle = getResources().getString(R.string.download_failed);
                } else if (result == ERROR_NO_ACCOUNT_INFO) {
                    mError = AndroidUtil.coalesce(mError, AndroidUtil.getResourceString(R.string.download_file_account_error));
                    mTitle = getResources().getString(R.string.no_account_information);
                } else if (result == ERROR_DOWNLOAD_THEME_FAILED) {
                    mError = AndroidUtil.coalesce(mError,AndroidUtil.getResourceString(R.string.failed_to_download_theme));
                    mTitle = getResources().getString(R.string.download_failed);
                } else if (result == ERROR_PARSING_FILE) {
                    mError = AndroidUtil.coalesce(mError,AndroidUtil.getResourceString(R.string.download_xml_error));
                    mTitle = getResources().getString(R.string.parsing_failed);
                } else if (result == ERROR_SAVE_FAILED) {
                    mError = AndroidUtil.coalesce(mError,AndroidUtil.getResourceString(R.string.failed_to_save_downloaded_file));
                    mTitle = getResources().getString(R.string.failed_to_save_file);
                }

                showDialog(DIALOG_ERROR_PROVISIONING);
            }
        }

        /**
         * Obtain display size
         *
         * @param sizeBytes size in bytes
         * @return size in display format. Exact unit (KiB, MiB, GiB) is picked automatically
         */
        public String byteCountToDisplaySize(long sizeBytes) {
            // The unit switches at twice its size. 2047 gives "2047 B" and 2048 gives "2 KiB",
            // because "#.##" drops trailing zeros. 3000000 gives "2.86 MiB".
            if (sizeBytes < 2 * 1024L) {
                return sizeBytes + " B";
            } else if (sizeBytes < 2 * 1024L * 1024L) {
                DecimalFormat df = new DecimalFormat("#.##");
                return df.format((float) (sizeBytes / 1024.)) + " KiB";
            } else if (sizeBytes < 2 * 1024L * 1024L * 1024L) {
                DecimalFormat df = new DecimalFormat("#.##");
                return df.format((float) (sizeBytes / 1024. / 1024.)) + " MiB";
            } else {
                DecimalFormat df = new DecimalFormat("#.##");
                return df.format((float) (sizeBytes / 1024. / 1024. / 1024.)) + " GiB";
            }
        }
    }

    /**
     * The context must be an Activity. A LinearLayout gets the drawable as its background; any
     * other view found is cast to ImageView and sized to a square one third of the screen width,
     * so 1080 px wide gives 360 by 360. A missing view is ignored.
     */
    public static void setAssetDrawable(String name, int id, Context context) {
        Drawable backgroundDrawable = new URL("asset:" + name).asDrawable();

        Activity activity = (Activity) context;
        View view = activity.findViewById(id);
        if (view != null) {
            if (view instanceof LinearLayout) {
                Util.setBackgroundDrawable(view, backgroundDrawable);
            } else {
                ImageView imageView = (ImageView) view;
                imageView.setImageDrawable(backgroundDrawable);

                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;

                imageView.getLayoutParams().height = width / 3;
                imageView.getLayoutParams().width = width / 3;
            }
        }
    }

    /**
     * Same lookup as setAssetDrawable, but an ImageView keeps its layout size and the image is
     * scaled down to fit with its aspect ratio kept.
     */
    public static void setAssetDrawableBackgroundLogo(String name, int id, Context context) {
        Drawable backgroundDrawable = new URL("asset:" + name).asDrawable();

        Activity activity = (Activity) context;
        View view = activity.findViewById(id);
        if (view != null) {
            if (view instanceof LinearLayout) {
                Util.setBackgroundDrawable(view, backgroundDrawable);
            } else {
                ImageView imageView = (ImageView) view;
                imageView.setImageDrawable(backgroundDrawable);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.refreshDrawableState();
            }
        }
    }

    private class QrReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scanned codes arrive in a bundle nested under the action name. They are checked with
            // exact scheme matching, and the result goes back as an ordered "qrcode" broadcast
            // with this receiver as the final receiver.
            String action = intent.getAction();
            if (action.equals(QRCodeActivity.SCANNED_QR_CODE)) {
                Bundle bundle = intent.getExtras();
                bundle = bundle.getBundle(action);
                boolean result = checkQRCallback(bundle.getStringArrayList("qrcodes"), false);
                Intent resultIntent = new Intent();
                resultIntent.setAction("qrcode");
                resultIntent.putExtra("qrcode", result);
                context.sendOrderedBroadcast(resultIntent, null,
                        QrReceiver.this, null, -1, null, null);
            }
        }
    }

    private void setCorrectQR() {
        // Schemes compared with the text before the first colon of a scanned code.
        mCorrectQrSchemas = new ArrayList();
        mCorrectQrSchemas.add("cloudsoftcode");
        mCorrectQrSchemas.add("csc");
    }

    private void registerQRReceiver() {
        // Only senders that hold the QR_CODE permission can deliver to this receiver.
        registerReceiver(mQrReceiver, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE),
                Manifest.permission.QR_CODE, null);
    }

    private void playSound(int file) {
        // Releases the previous player before creating the next, so rapid scans do not pile up
        // players.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = MediaPlayer.create(this, file);
        mMediaPlayer.start();
    }

    private boolean checkQRCallback(ArrayList<String> qrcodes, boolean softControl) {
        // The first acceptable code wins. Text with a colon needs its prefix to equal an accepted
        // scheme, or only to contain one when softControl is true, as for NFC. Text without a
        // colon is taken whole. For example "csc:bob@acme" fills the fields with "bob@acme" and
        // submits at once. If no code matches, an error toast and sound follow.
        boolean result = false;
        String qrCode = null;

        for (String qrCodeText : qrcodes) {
            int colonPosition = qrCodeText.indexOf(':');
            if (colonPosition != -1) {
                String scheme = qrCodeText.substring(0, colonPosition);
                for (String correctQrSchema : mCorrectQrSchemas) {
                    if (softControl) {
                        if (scheme.contains(correctQrSchema)) {
                            qrCode = qrCodeText.substring(colonPosition + 1);
                            break;
                        }
                    } else if (scheme.equals(correctQrSchema)) {
                        qrCode = qrCodeText.substring(colonPosition + 1);
                        break;
                    }
                }
            } else {
                // A code without any colon is used whole, as a bare cloud ID or a user@cloudId
                // pair.
                qrCode = qrCodeText;
            }

            if (qrCode != null) {
                handleUrl(qrCode);
                onSubmit();
                playSound(R.raw.qr_ack);
                result = true;
                break;
            }
        }

        if (!result) {
            Toast.makeText(ThemeRequestActivity.this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
            playSound(R.raw.qr_error);
        }

        return result;
    }

    /**
     * onResume - Process a discovered NDEF message
     */
    @Override
    public void onResume() {
        super.onResume();
        // The NDEF intent is processed once, then its action is cleared so a later resume does not
        // submit again.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            processIntent(getIntent());
            getIntent().setAction(null);
        }
    }

    /**
     * onNewIntent - Keep the latest intent for processing in onResume
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Stores the new intent so the onResume that follows processes it instead of the original
        // launch intent.
        setIntent(intent);
    }

    /**
     * Parses the NDEF Message from the intent and parses payloads
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void processIntent(Intent intent) {
        // Collects record payloads as strings in the platform default charset and checks them with
        // lenient scheme matching. Below Jelly Bean, toMimeType does not exist, so every record is
        // accepted there.
        ArrayList<String> qrCodes = new ArrayList<String>();
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        for (Parcelable msg : rawMsgs) {

            for (NdefRecord ndefRecord : ((NdefMessage) msg).getRecords()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                        || "text/plain".equals(ndefRecord.toMimeType())) {
                    qrCodes.add(new String(ndefRecord.getPayload()));
                }
            }

        }
        if (!qrCodes.isEmpty()) {
            checkQRCallback(qrCodes, true);
        }
    }
}
