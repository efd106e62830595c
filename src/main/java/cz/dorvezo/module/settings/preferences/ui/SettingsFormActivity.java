/*
 * Edits the account named by the "INTENT_EXTRA_ID" extra: one EditText per FIELDS name, filled
 * from the account's child values, and Save writes every field back and saves the account. A
 * static count of created forms, restarted whenever SoftphoneApplication.sInstance changes, lets
 * isCreated() report an open form. An unknown account finishes the screen at once.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.dorvezo.account.Account;
import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * The account form: one field per account setting (tagged with its name in Account); Save writes
 * the values back into the account.
 */
public class SettingsFormActivity extends Activity {
    /**
     * The order fixes the indexes in mFields: index 2 must stay Account.PASSWORD for the password
     * input type.
     */
    private static final String[] FIELDS = { Account.TITLE, Account.USERNAME, Account.PASSWORD, Account.HOST };

    /** Forms alive for sOwner; counted afresh for each new application instance. */
    private static int sCount;
    private static SoftphoneApplication sOwner;

    private XML mAccount;
    private final EditText[] mFields = new EditText[FIELDS.length];

    /** True while a form exists. */
    public static boolean isCreated() {
        return count(0) > 0;
    }

    private static int count(int delta) {
        // When sInstance is a different object from the one counted for, the count restarts at 0
        // before delta is added; count(0) only reads it.
        if (sOwner != SoftphoneApplication.sInstance) {
            sOwner = SoftphoneApplication.sInstance;
            sCount = 0;
        }
        return sCount += delta;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Counted before the account check, so a form that finishes at once is still balanced by
        // count(-1) in onDestroy.
        count(1);
        mAccount = Instance.Registration.findAccount(getIntent().getStringExtra("INTENT_EXTRA_ID"));
        if (mAccount == null) {
            finish();
            return;
        }
        setTitle("newaccount".equals(getIntent().getStringExtra("INTENT_EXTRA_PLIST_TAG"))
                ? R.string.new_account : R.string.edit_account);
        setContentView(R.layout.settings_form);

        final ViewGroup fields = (ViewGroup) findViewById(R.id.settings_fields);
        for (int i = 0; i < FIELDS.length; i++) {
            mFields[i] = new EditText(this);
            mFields[i].setTag(FIELDS[i]);
            mFields[i].setHint(FIELDS[i]);
            mFields[i].setText(mAccount.getChildValue(FIELDS[i]));
            fields.addView(mFields[i]);
        }
        mFields[2].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // Account.PASSWORD

        findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (EditText field : mFields) {
                    // Each field's tag names the child it replaces, so an emptied field stores an
                    // empty string instead of removing the setting.
                    mAccount.addOrReplaceChild((String) field.getTag(), field.getText().toString());
                }
                Instance.Registration.saveAccount(mAccount);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        count(-1);
        super.onDestroy();
    }
}
