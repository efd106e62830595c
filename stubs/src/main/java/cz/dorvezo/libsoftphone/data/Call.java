/* Stand-in for the VoIP SDK's call and call-history API (the SDK is not served). */
package cz.dorvezo.libsoftphone.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.jni.JNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Call {

    public static class Callee {
        public String uri;

        public Callee(String uri) {
            this.uri = uri;
        }

        /** The number without a sip:/tel: prefix, spaces, dashes, parentheses and dots; null for no uri. */
        public String canonical() {
            return uri == null ? null : uri.replaceFirst("^(sip|tel):", "").replaceAll("[\\s\\-().]", "");
        }
    }

    /** Call records, as the engine writes them after calls, kept in files/history.json. */
    public static class History {
        public enum Result { Accepted, Answered, Initiated, Forwarded, Missed, Rejected, Busy, Canceled, Unanswered, Error }

        public enum Direction { Incoming, Outgoing }

        public static class Record {
            public long id;
            public Callee callee;
            public String recording;
            public Map<String, String> attributes = new HashMap<String, String>();
            public long contactId;
            public Result result;
            public Direction direction;
            public String title;
            public String label;
            /** Start, ms since the epoch. */
            public long time;
            /** Seconds. */
            public int duration;

            /** m:ss */
            public String getDurationLabel() {
                return String.format(Locale.US, "%d:%02d", duration / 60, duration % 60);
            }

            public String getResultLabel() {
                return result == null ? "" : result.name();
            }

            public String getTimeLabel(Context context) {
                return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            }

            /** A record for the raw contact, its callee being the contact's first number (none when unknown). */
            public static Record createFromAddressBook(long contactId) {
                Record record = new Record();
                record.contactId = contactId;
                Cursor cursor = AndroidUtil.getApplicationContext().getContentResolver().query(Phone.CONTENT_URI,
                        new String[] { Phone.NUMBER, Phone.DISPLAY_NAME }, Phone.RAW_CONTACT_ID + " = ?",
                        new String[] { String.valueOf(contactId) }, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        record.callee = new Callee(cursor.getString(0));
                        record.title = cursor.getString(1);
                    }
                    cursor.close();
                }
                return record;
            }

            JSONObject toJson() throws JSONException {
                return new JSONObject().put("id", id).put("contactId", contactId).put("time", time)
                        .put("duration", duration).put("attributes", new JSONObject(attributes))
                        .putOpt("callee", callee == null ? null : callee.uri).putOpt("recording", recording)
                        .putOpt("result", result).putOpt("direction", direction).putOpt("title", title)
                        .putOpt("label", label);
            }

            static Record fromJson(JSONObject o) throws JSONException {
                Record r = new Record();
                r.id = o.getLong("id");
                r.contactId = o.getLong("contactId");
                r.time = o.getLong("time");
                r.duration = o.getInt("duration");
                r.callee = o.has("callee") ? new Callee(o.getString("callee")) : null;
                r.recording = o.optString("recording", null);
                r.result = o.has("result") ? Result.valueOf(o.getString("result")) : null;
                r.direction = o.has("direction") ? Direction.valueOf(o.getString("direction")) : null;
                r.title = o.optString("title", null);
                r.label = o.optString("label", null);
                JSONObject attributes = o.getJSONObject("attributes");
                for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
                    String name = names.next();
                    r.attributes.put(name, attributes.getString(name));
                }
                return r;
            }
        }

        private static File file() {
            return new File(AndroidUtil.getApplicationContext().getFilesDir(), "history.json");
        }

        private static List<Record> load() {
            List<Record> records = new ArrayList<Record>();
            try {
                JSONArray array = new JSONArray(file().exists()
                        ? new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8) : "[]");
                for (int i = 0; i < array.length(); i++) {
                    records.add(Record.fromJson(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return records;
        }

        private static void store(List<Record> records) {
            JSONArray array = new JSONArray();
            try {
                for (Record record : records) {
                    array.put(record.toJson());
                }
                Files.write(file().toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Null when unknown. */
        public static synchronized Record getRecord(long id) {
            for (Record record : load()) {
                if (record.id == id) {
                    return record;
                }
            }
            return null;
        }

        /** Newest first. */
        public static synchronized List<Record> getRecords() {
            List<Record> records = load();
            records.sort((a, b) -> Long.compare(b.time, a.time));
            return records;
        }

        /** Stores a finished call, as the engine does; assigns and returns its id (> 0). */
        public static synchronized long addRecord(Record record) {
            List<Record> records = load();
            long id = 0;
            for (Record old : records) {
                id = Math.max(id, old.id);
            }
            record.id = id + 1;
            records.add(record);
            store(records);
            return record.id;
        }

        /** onlyRecording deletes the recording's shared file (JNI.makeSharedRWPath) and clears it; else the record goes. */
        public static synchronized void deleteRecord(long id, boolean onlyRecording) {
            List<Record> records = load();
            for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
                Record record = it.next();
                if (record.id != id) {
                    continue;
                }
                if (!onlyRecording) {
                    it.remove();
                } else if (record.recording != null) {
                    new File(JNI.makeSharedRWPath("recordings/" + record.recording + ".wav")).delete();
                    record.recording = null;
                }
            }
            store(records);
        }
    }
}
