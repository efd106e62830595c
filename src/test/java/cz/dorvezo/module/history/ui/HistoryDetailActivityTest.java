/*
 * Tests the history list, detail, contact and recording screens against a contacts provider
 * registered under the com.android.contacts authority before each test. rec builds an answered
 * outgoing call to Bob lasting 65 s, which addRecord stores and open reaches by id. row renders a
 * list row to text, and click performs an item click and returns the intent it started. confirm
 * picks a menu item, accepts its dialog and idles the main looper. wav writes a recording file
 * under the shared recordings path.
 */
package cz.dorvezo.module.history.ui;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Call.History.*;
import cz.dorvezo.libsoftphone.data.Call.History.Record;
import cz.dorvezo.module.contacts.ui.ContactDetailActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.*;
import java.nio.file.*;

import static cz.dorvezo.libsoftphone.data.Call.History.Direction.*;
import static cz.dorvezo.libsoftphone.data.Call.History.Result.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailActivityTest {
    static final String NUM = "777123";

    /** The address book: contact 5 (raw contact 7), Alice, NUM, a 2x2 photo. */
    public static class Contacts extends ContentProvider {
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            // A row comes back when a selection argument is 5 or 7, or when the URI path ends in
            // 5, 5/photo or NUM. Otherwise the cursor is empty, so other numbers find no contact.
            if (a != null ? a[0].matches("[57]") : u.getPath().matches(".*/(5|5/photo|" + NUM + ")")) {
                MatrixCursor.RowBuilder b = c.newRow();
                for (String k : p) {
                    // Every requested column is filled: data15 with PNG bytes, display_name with
                    // Alice, data1 with NUM and any other column with 5.
                    b.add(k.equals("data15") ? png(2) : k.equals("display_name") ? "Alice" : k.equals("data1") ? NUM : 5);
                }
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses a size-by-size bitmap to PNG. The decoded width later tells which photo
        // source a screen used.
        Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 0, out);
        return out.toByteArray();
    }

    @Before
    public void contacts() {
        // Registered before each test so that every screen's contact lookups reach the provider
        // above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    static Record rec(String number, String recording) {
        Record x = new Record();
        x.callee = new Call.Callee("sip:" + number);
        x.title = "Bob";
        x.result = Answered;
        x.direction = Outgoing;
        x.duration = 65;
        x.recording = recording;
        return x;
    }

    static HistoryDetailActivity detail(Record r) {
        return open(Call.History.addRecord(r)).setup().get();
    }

    static ActivityController<HistoryDetailActivity> open(long id) {
        return Robolectric.buildActivity(HistoryDetailActivity.class, new Intent().putExtra("id", id));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String row(ListActivity a, int i) {
        View v = a.getListAdapter().getView(i, null, a.getListView());
        // Action rows are a single TextView holding the action id. Record rows are two-line items
        // joined with a space, as in Eve Missed.
        return v instanceof TextView ? text(v, R.id.action) : text(v, android.R.id.text1) + " " + text(v, android.R.id.text2);
    }

    static Intent click(ListActivity a, int i) {
        a.getListView().performItemClick(null, i, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    static void confirm(Activity a, int item) {
        shadowOf(a).clickMenuItem(item);
        // Accepting the dialog and idling the main looper lets the confirmed action's posted work
        // finish before the test looks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Recording r1: a 100 Hz 8-bit mono WAV of 65 s. */
    static String wav() throws IOException {
        // The buffer holds the 44 header bytes written here plus the 6500 data bytes the header
        // declares, left as zeros.
        ByteBuffer b = ByteBuffer.allocate(6544).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(6536)
                .put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(100).putInt(100).putInt(0x80001)
                .put("data".getBytes()).putInt(6500);
        // Returns the written file's path, which the detail screen is expected to pass as
        // EXTRA_WAV_FILE.
        return Files.write(Paths.get(JNI.makeSharedRWPath("recordings/r1.wav")), b.array()).toString();
    }

    @Test
    public void listOpensDetailAndDropsRecordRemovedThere() {
        Call.History.addRecord(rec("1", null));
        Record r = rec(NUM, null);
        r.result = Missed;
        r.time = 9;
        r.title = "Eve";
        long gone = Call.History.addRecord(r);
        var list = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        // Eve's record, with time 9, is listed first and shows Missed in place of a duration.
        // Bob's answered 65 s call shows 1:05.
        assertEquals("Eve Missed", row(list, 0));
        assertEquals("Bob 1:05", row(list, 1));
        Intent i = click(list, 0);
        var d = Robolectric.buildActivity(HistoryDetailActivity.class, i).setup().get();
        assertEquals("Call Eve", row(d, 0));
        // Removing the record finishes the detail screen. Handing its result code back to the list
        // makes the list drop that row.
        confirm(d, R.id.menu_remove_history);
        assertTrue(d.isFinishing());
        shadowOf(list).receiveResult(i, shadowOf(d).getResultCode(), null);
        assertNull(Call.History.getRecord(gone));
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals("Bob 1:05", row(list, 0));
    }

    @Test
    public void detailShowsRecordAndItsRows() throws Exception {
        String wav = wav();
        // 111 222 matches no contact, so the second row offers Create contact, whose insert intent
        // carries 111222 without the space. Recording r1 adds a Play recording row that points at
        // the file wav wrote.
        Record r = rec("111 222", "r1");
        var a = detail(r);
        assertEquals("Outgoing call", text(a, R.id.type));
        assertEquals(r.getTimeLabel(a), text(a, R.id.time));
        assertEquals("1:05", text(a, R.id.duration));
        assertEquals("Call Bob", row(a, 0));
        assertEquals("Create contact", row(a, 1));
        Intent i = click(a, 1);
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals("111222", i.getStringExtra("phone"));
        assertEquals("Play recording", row(a, 2));
        assertEquals(wav, click(a, 2).getStringExtra("EXTRA_WAV_FILE"));
    }

    @Test
    public void eachResultKindShowsItsIconAndLabel() {
        int in = R.drawable.ic_call_incoming, out = R.drawable.ic_call_outgoing, miss = R.drawable.ic_call_missed,
                fail = R.drawable.ic_call_failed;
        // Expected icon per Result ordinal. An outgoing Error uses the failed icon instead, and
        // results with ordinal 4 or higher show their name where the duration would be.
        int[] icons = {in, out, out, R.drawable.ic_call_forward, miss, miss, fail, fail, fail, miss};
        for (Result r : Result.values()) {
            for (Direction d : Direction.values()) {
                Record x = rec(NUM, null);
                x.result = r;
                x.direction = d;
                TextView type = detail(x).findViewById(R.id.type);
                assertEquals(r == Error && d == Outgoing ? fail : icons[r.ordinal()],
                        shadowOf(type.getCompoundDrawables()[0]).getCreatedFromResId());
                assertEquals(d + " call", type.getText().toString());
                assertEquals(r.ordinal() < 4 ? "1:05" : r.name(), text((View) type.getParent(), R.id.duration));
            }
        }
    }

    @Test
    public void contactRowOpensContactScreen() {
        // NUM matches contact 5, so the second row becomes View contact and opens the contact
        // screen with Alice's name and number.
        var a = detail(rec(NUM, null));
        assertEquals("View contact", row(a, 1));
        Intent i = click(a, 1);
        assertEquals(ContactDetailActivity.class.getName(), i.getComponent().getClassName());
        var c = Robolectric.buildActivity(ContactDetailActivity.class, i).setup().get();
        assertEquals("Alice", text(c, R.id.contact_name));
        assertEquals(NUM, text(c, R.id.contact_numbers));
    }

    @Test
    public void missingOrUnknownIdClosesScreen() {
        // Id 0 and an id one past the newest record both find no record, so the screen finishes
        // during create.
        for (long id : new long[] {0, Call.History.addRecord(rec(NUM, null)) + 1}) {
            assertTrue(open(id).create().get().isFinishing());
        }
    }

    @Test
    public void recordingPlaysWavAndStopsOnCloseElseIsReported() throws Exception {
        // Playback of the 65 s file starts with the screen and stops when it is destroyed. A
        // missing file, and then one holding PNG bytes, each finish the screen with one more toast
        // and no playback.
        var c = play(wav());
        assertEquals("1:05", text(c.get(), R.id.recording_length));
        assertTrue(JNI.isPlaybackFile());
        c.pause().stop().destroy();
        assertFalse(JNI.isPlaybackFile());
        String path = JNI.makeSharedRWPath("recordings/x.wav");
        for (int k = 1; k <= 2; k++) {
            assertTrue(play(path).get().isFinishing());
            assertEquals(k, ShadowToast.shownToastCount());
            assertEquals("Cannot play the recording", ShadowToast.getTextOfLatestToast());
            assertFalse(JNI.isPlaybackFile());
            Files.write(Paths.get(path), png(1));
        }
    }

    static ActivityController<RecordingActivity> play(String file) {
        return Robolectric.buildActivity(RecordingActivity.class, new Intent().putExtra("EXTRA_WAV_FILE", file)).setup();
    }

    @Test
    public void deleteRecordingDropsFileRowAndMenuItemKeepsRecord() throws Exception {
        // Deleting the recording removes the file, its row and the menu item, while the record
        // stays with recording null. With Settings.removeNativeContacts on, one row remains. The
        // finally block restores the flag for later tests.
        File f = new File(wav());
        var a = detail(rec(NUM, "r1"));
        assertTrue(deleteShown(a));
        confirm(a, R.id.menu_delete_recording);
        assertFalse(f.exists());
        assertEquals(2, a.getListAdapter().getCount());
        assertFalse(deleteShown(a));
        assertNull(Call.History.getRecords().get(0).recording);
        Settings.removeNativeContacts = true;
        try {
            wav();
            a = detail(rec(NUM, "r1"));
            confirm(a, R.id.menu_delete_recording);
            assertEquals(1, a.getListAdapter().getCount());
        } finally {
            Settings.removeNativeContacts = false;
        }
    }

    static boolean deleteShown(Activity a) {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        // onPrepareOptionsMenu decides the delete item's visibility, so it must run after
        // onCreateOptionsMenu.
        a.onPrepareOptionsMenu(m);
        return m.findItem(R.id.menu_delete_recording).isVisible();
    }

    @Test
    public void callKeyDialsRecordNumber() {
        var a = detail(rec(NUM, null));
        // The call key is reported as handled and places a call, seen through canReprovisionNow
        // turning false.
        assertTrue(SoftphoneApplication.sAppContext.canReprovisionNow());
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
        assertFalse(SoftphoneApplication.sAppContext.canReprovisionNow());
    }

    @Test
    public void photoFromQuickDialElseContactElseSilhouette() throws Exception {
        // Quick-dial slot 3 holds a 3-pixel PNG and wins for q through its KEY_QUICKDIAL_ID
        // attribute. c has only contact 7, which the provider answers with the 2-pixel photo. A
        // record with no contact gets the silhouette.
        Context app = SoftphoneApplication.sInstance;
        File png = new File(app.getFilesDir(), "qd.png");
        Files.write(png.toPath(), png(3));
        app.getSharedPreferences("quickdial", 0).edit().putString("number.3", "999")
                .putString("photo.3", Uri.fromFile(png).toString()).commit();
        Record q = rec("999", null);
        q.contactId = 7;
        q.attributes.put("KEY_QUICKDIAL_ID", "3");
        Record c = rec("888", null);
        c.contactId = 7;
        assertEquals(3, ((BitmapDrawable) photo(q)).getBitmap().getWidth());
        assertEquals(2, ((BitmapDrawable) photo(c)).getBitmap().getWidth());
        assertEquals(R.drawable.silhouette, shadowOf(photo(rec("888", null))).getCreatedFromResId());
    }

    static Drawable photo(Record r) {
        return ((ImageView) detail(r).findViewById(R.id.photo)).getDrawable();
    }
}
