package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Quick-dial entries, kept in the "quickdial" preferences as number.ID, name.ID and photo.ID
 * (the photo's URI, file: or content:).
 */
public class QuickDialUtil {
    private static final String NUMBER = "number.";
    private static final String NAME = "name.";
    private static final String PHOTO = "photo.";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("quickdial", Context.MODE_PRIVATE);
    }

    public static List<QuickDialItem> load(Context context) {
        List<QuickDialItem> items = new ArrayList<QuickDialItem>();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(NUMBER)) {
                items.add(queryById(Integer.parseInt(key.substring(NUMBER.length()))));
            }
        }
        return items;
    }

    /** The lowest slot, from 1 up, that no item holds. */
    public static int getFirstFreeSlot(List<QuickDialItem> items) {
        Set<Integer> taken = new HashSet<Integer>();
        for (QuickDialItem item : items) {
            taken.add(item.getId());
        }
        int slot = 1;
        while (taken.contains(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * Stores the phone picked in the contacts app (a successful result whose data is the picked
     * Phone row) as a new entry in the first free slot; other results are ignored.
     */
    public static void saveInOnActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Context app = SoftphoneApplication.sInstance;
        Cursor cursor = app.getContentResolver().query(data.getData(),
                new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_URI }, null, null, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            int slot = getFirstFreeSlot(load(app));
            prefs(app).edit().putString(NUMBER + slot, cursor.getString(0))
                    .putString(NAME + slot, cursor.getString(1))
                    .putString(PHOTO + slot, cursor.getString(2)).commit();
        }
        cursor.close();
    }

    /** The entry in a slot, null when the slot is free. */
    public static QuickDialItem queryById(int id) {
        SharedPreferences prefs = prefs(SoftphoneApplication.sInstance);
        String number = prefs.getString(NUMBER + id, null);
        return number == null ? null : new QuickDialItem(id, prefs.getString(NAME + id, null), number);
    }

    /** The entry's photo, null when it has none or it cannot be read. */
    public static Bitmap loadPhoto(Context context, int id) {
        String photo = prefs(context).getString(PHOTO + id, null);
        if (photo == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photo))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
