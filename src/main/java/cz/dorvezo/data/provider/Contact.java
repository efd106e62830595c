package cz.dorvezo.data.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;

/** The device's address book. */
public class Contact {
    public static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

    public static class Utils {

        /** The contact's photo, null when it has none. */
        public static Bitmap getPhoto(ContentResolver resolver, Uri contactUri) {
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri)) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }
    }

    public static class Phone {

        public static class Lookup {

            /** The contacts that have the number, their id in the first column; may be null. */
            public static Cursor query(ContentResolver resolver, String number) {
                return resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                        new String[] { PhoneLookup._ID }, null, null, null);
            }
        }
    }
}
