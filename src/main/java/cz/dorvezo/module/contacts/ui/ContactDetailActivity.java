/*
 * Fills the contact detail layout from two Contacts provider queries on the intent's URI: the
 * display name from the URI itself, then every phone number whose contact id equals the URI's last
 * path segment. Both cursors are closed as soon as they are read, and nothing is kept after
 * onCreate.
 */
package cz.dorvezo.module.contacts.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/**
 * Shows the name and phone numbers of the contact whose Contacts URI is the intent data.
 */
public class ContactDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail);
        final Uri uri = getIntent().getData();
        final ContentResolver resolver = getContentResolver();

        // A null or empty cursor leaves the name view as the layout sets it.
        Cursor cursor = resolver.query(uri, new String[] { Contacts.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ((TextView) findViewById(R.id.contact_name)).setText(cursor.getString(0));
            }
            cursor.close();
        }

        final StringBuilder numbers = new StringBuilder();
        // The id comes from the URI's last segment, so for .../contacts/42 this selects the
        // numbers of contact 42.
        cursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + " = ?",
                new String[] { uri.getLastPathSegment() }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A newline goes before each number but the first: numbers 111 and 222 give
                // "111\n222", and no numbers leave the view empty.
                numbers.append(numbers.length() > 0 ? "\n" : "").append(cursor.getString(0));
            }
            cursor.close();
        }
        ((TextView) findViewById(R.id.contact_numbers)).setText(numbers);
    }
}
