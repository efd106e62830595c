/*
 * Shows one call-history record: its direction, time, result icon and duration or result text in
 * header views, and below them a list of action rows for calling back, adding or viewing the
 * contact and playing the recording. onCreate loads the record by the id extra and finishes at
 * once when the id is 0 or no record exists. It then builds the rows, lets bindContact resolve a
 * photo and a contact through quick dial or the native contacts provider, and lets bindRecord fill
 * the header and the call row. The menu opens confirmation dialogs that either end the activity
 * with RESULT_REMOVED or delete the recording and drop its row.
 */
package cz.dorvezo.module.history.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.history.data.HistoryDetailItem;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class HistoryDetailActivity extends BackToCallListActivity implements SettingsObserver {

    /**
     * RESULT_FIRST_USER is the first result code Android leaves for app use, so this code cannot
     * clash with RESULT_OK or RESULT_CANCELED.
     */
    public final static int RESULT_REMOVED = RESULT_FIRST_USER;

    /**
     * onCreateDialog consults Util.createCallErrorDialog before these ids, so an id it also
     * answers to would never reach the cases here.
     */
    public static final int DIALOG_REMOVE_HISTORY = 6001;
    public static final int DIALOG_DELETE_RECORDING = 6002;

    // Intent extras
    public static final String INTENT_EXTRA_ID = "id";
    /**
     * A row intent whose INTENT_EXTRA_TYPE extra equals INTENT_EXTRA_TYPE_QD is started for a
     * result, with a free quick-dial slot as its request code, instead of being started plainly.
     */
    public static final String INTENT_EXTRA_TYPE = "HistoryDetailActivity_intent_type";
    public static final String INTENT_EXTRA_TYPE_QD = "qd";

    private ContentResolver mContentResolver;
    private ArrayAdapter<HistoryDetailItem> mAdapter;

    /**
     * The record on display. After onCreate it is the object returned by
     * QuickdialCallEntry.createFromCallee, and deleting the recording empties its recording field.
     */
    private Call.History.Record mRecord;
    /**
     * Null unless onCreate added a recording row.
     */
    private HistoryDetailItem mRecordingItem;
    protected ImageView mPhotoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Call-error dialogs take precedence, and the switch runs only when that helper returns
        // null for this id.
        Dialog dialog = Util.createCallErrorDialog(id, this);

        if (dialog == null) {
            switch (id) {
                case DIALOG_REMOVE_HISTORY:
                    dialog = Util.createAlertDialog(this, R.string.remove, R.string.remove_history,
                            R.string.cancel, null, R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Nothing is deleted here. Only the result code reports the
                                    // choice to the caller.
                                    setResult(RESULT_REMOVED);
                                    finish();
                                }
                            });
                    break;

                case DIALOG_DELETE_RECORDING:
                    dialog = Util.createAlertDialog(this, R.string.delete, R.string.delete_recording, R.string.cancel, null,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The recording row onCreate added, if any: its position
                                    // depends on the settings.
                                    mAdapter.remove(mRecordingItem);
                                    Call.History.deleteRecord(mRecord.id, true);
                                    // Emptying the field makes onPrepareOptionsMenu hide the
                                    // delete item from then on.
                                    mRecord.recording = "";
                                }
                            });
                    break;

                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }
        }

        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoftphoneApplication.start(this);
        SoftphoneApplication.addSettingsObserver(this);
        // A missing extra yields 0, which is treated the same as an unknown id.
        final long recordId = getIntent().getLongExtra(INTENT_EXTRA_ID, 0);
        if(recordId == 0) {
            finish();
            return;
        }
        mRecord = Call.History.getRecord(recordId);

        if(mRecord == null) {
            finish();
            return;
        }
        // From here on mRecord is whatever createFromCallee returns for the stored callee and
        // record. All later reads of recording, attributes, contactId and result use that object.
        mRecord = QuickdialCallEntry.createFromCallee(mRecord.callee, mRecord);

        setContentView(R.layout.history_detail);

        mPhotoView = (ImageView) findViewById(R.id.photo);
        Util.setBackToCallButtonDrawable(this);
        mContentResolver = getContentResolver();

        mAdapter = new HistoryDetailAdapter(this, R.layout.history_detail_item, R.id.action);
        // Notifications stay off while rows are added, and the single notifyDataSetChanged after
        // them redraws once. ArrayAdapter turns notification back on in notifyDataSetChanged, so
        // later remove calls redraw at once.
        mAdapter.setNotifyOnChange(false);

        // Row order is fixed: 0 is the call row, 1 is the contact row, and 2 is the recording row
        // when there is one. bindContact, onListItemClick and onKeyDown address rows by these
        // positions.
        mAdapter.add(new HistoryDetailItem(android.R.drawable.sym_action_call));
        // Empty contact row, filled in by bindContact or removed there when native contacts are
        // turned off.
        mAdapter.add(new HistoryDetailItem());

        if (Settings.useRecord) {
            if (mRecord.recording != null && mRecord.recording.length() > 0) {
                // A recording named, say, "abc" resolves to recordings/abc.wav through
                // makeSharedRWPath, and the row opens RecordingActivity with that path as
                // EXTRA_WAV_FILE.
                final String recordingFile = JNI.makeSharedRWPath("recordings/" + mRecord.recording
                        + ".wav");
                final HistoryDetailItem detail = new HistoryDetailItem();

                detail.icon = R.drawable.recording;
                detail.action = getString(R.string.menu_play_recording);
                detail.intent = new Intent(this, RecordingActivity.class).putExtra("EXTRA_WAV_FILE",
                        recordingFile);

                mAdapter.add(detail);
                mRecordingItem = detail;
            }
        }

        mAdapter.notifyDataSetChanged();
        setListAdapter(mAdapter);
        // Both binders read rows by position, so they run only after every row has been added.
        bindContact();
        bindRecord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs even when onCreate finished early, because the observer is registered before
        // the id checks.
        SoftphoneApplication.removeSettingsObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.history_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Evaluated each time the menu is prepared, so the item disappears once the recording is
        // deleted.
        menu.findItem(R.id.menu_delete_recording).setVisible(!TextUtils.isEmpty(mRecord.recording));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_remove_history:
                showDialog(DIALOG_REMOVE_HISTORY);
                break;

            case R.id.menu_delete_recording:
                showDialog(DIALOG_DELETE_RECORDING);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final HistoryDetailItem item = mAdapter.getItem(position);

        // Row 0, the call row, does nothing on click, and rows that carry no intent are ignored.
        if ((position == 0) || (item.intent == null)) {
            return;
        }

        // Check for intents type
        String extrasType = null;
        if (item.intent.getExtras() != null) {
            extrasType = (String) item.intent.getExtras().get(INTENT_EXTRA_TYPE);
        }

        // Check for QD
        if (extrasType != null && extrasType.equals(INTENT_EXTRA_TYPE_QD)) {
            try {
                // The first free slot of the loaded quick-dial list becomes the request code of
                // the launched activity.
                int firstFreeSlot = QuickDialUtil.getFirstFreeSlot(QuickDialUtil.load(this));
                startActivityForResult(item.intent, firstFreeSlot);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
            }
            return;
        }

        try {
            startActivity(item.intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.start_activity_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request code, goes to QuickDialUtil together with its result
        // code and data.
        QuickDialUtil.saveInOnActivityResult(resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                // Dials the callee that bindRecord copied onto row 0, using the single-tap action
                // set.
                SoftphoneApplication.sInstance.dial(this,
                        QuickdialCallEntry.createFromCallee(mAdapter.getItem(0).callee),
                        DialActionSet.dialActionSetForSingleTap());
                break;

            case KeyEvent.KEYCODE_BACK:
                // startTracking lets the framework track this BACK press for a later long press or
                // key-up, and returning true consumes the down event.
                event.startTracking();
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    // ------------------------------------------------------------------------
    // INTERNAL HELPERS
    // ------------------------------------------------------------------------

    protected void setPhoto(Bitmap bitmap) {
        if (bitmap != null) {
            mPhotoView.setImageBitmap(bitmap);
        } else {
            // With no photo found, the theme's silhouette image is shown.
            mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());
        }
    }

    private void bindContact() {
        final HistoryDetailItem call = mAdapter.getItem(0);
        final HistoryDetailItem contact = (mAdapter.getCount() > 1) ? mAdapter.getItem(1) : null;

        // With native contacts turned off, the contact row is dropped, so a recording row, if
        // present, moves up to position 1.
        if (Settings.removeNativeContacts) {
            // remove add/view contact button
            mAdapter.remove(contact);
        }

        long contactId = -1;
        Cursor cursor;
        Bitmap photo = null;
        QuickDialItem qd = null;

        // try to find item in quick dial
        String quickdialId = mRecord.attributes.get("KEY_QUICKDIAL_ID");
        // A quick-dial id stored in the record's attributes wins over any contact lookup. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        if (quickdialId != null) {
            qd = QuickDialUtil.queryById(Integer.valueOf(quickdialId));
        }

        if (qd != null) {
            // With a quick-dial match, its photo is shown and the call row targets that entry.
            // contactId stays -1, so the reverse lookup below still decides the contact row.
            photo = QuickDialUtil.loadPhoto(this, qd.getId());
            call.record = QuickdialCallEntry.createFromQuickDialItem(qd);
        } else if (!Settings.removeNativeContacts && mRecord.id > 0) {
            // try to find item in native contact list based on contact ID
            final String[] projection = new String[] { ContactsContract.RawContacts.CONTACT_ID, };
            // Finds the raw contact whose _ID equals mRecord.contactId and reads its aggregate
            // CONTACT_ID. If no row matches, contactId stays -1.
            final String selection = ContactsContract.RawContacts._ID + " = ?";
            final String[] selectionArgs = new String[] { String.valueOf(mRecord.contactId) };

            cursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                }
                cursor.close();
            }

            if (contactId >= 0) {
                final Uri contactUri = ContentUris.withAppendedId(Contact.CONTENT_URI, contactId);
                photo = Contact.Utils.getPhoto(mContentResolver, contactUri);
            }
            // The call row targets the address-book entry for the record's contactId whether or
            // not the query found a row.
            call.record = Call.History.Record.createFromAddressBook(mRecord.contactId);
        }

        // When neither source gave a callee with a canonical number, the call row falls back to
        // the record's own canonical number.
        if ((call.record == null) || (call.record.callee == null) || (call.record.callee.canonical() == null)) {
            call.record = QuickdialCallEntry.createFromNumber(mRecord.callee.canonical());
        }

        // Runs after a quick-dial match and whenever the raw-contact query found nothing. It takes
        // the id of the first matching contact from column 0.
        if (contactId < 0) {
            // simply reverse phone number lookup
            cursor = Contact.Phone.Lookup.query(mContentResolver, mRecord.callee.canonical());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                }
                cursor.close();
            }
        }

        setPhoto(photo);

        if (contact != null) {
            // When no contact was found, the row offers to insert a new contact with the number
            // prefilled in the "phone" extra. Otherwise it opens the configured contact detail
            // activity on that contact's URI.
            if (contactId < 0) {
                contact.icon = R.drawable.sym_action_add;
                contact.action = getString(R.string.menu_create_contact);
                contact.intent = new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI).putExtra("phone",
                        mRecord.callee.canonical());
            } else {
                final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                contact.icon = R.drawable.sym_action_view_contact;
                contact.action = getString(R.string.menu_view_contact);
                contact.intent = new Intent(this, Settings.contactDetailActivity).setData(contactUri);
            }
        }

        // Set after every branch, so row 0's record always carries the history callee, whichever
        // source built that record.
        call.record.callee = mRecord.callee;

        mAdapter.notifyDataSetChanged();
    }

    private void bindRecord() {
        final TextView typeView = (TextView) findViewById(R.id.type);
        final TextView timeView = (TextView) findViewById(R.id.time);
        final TextView durationView = (TextView) findViewById(R.id.duration);

        typeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());

        int icon = 0;
        // Accepted, answered, initiated and forwarded calls show a duration, while missed,
        // rejected, busy, canceled, unanswered and error outcomes show the result label. Error
        // picks the missed or failed icon by direction. A result not listed here leaves icon at 0,
        // which setCompoundDrawablesWithIntrinsicBounds treats as no drawable, and leaves the
        // duration text unset.
        switch (mRecord.result) {
            case Accepted:
                icon = R.drawable.ic_call_incoming;

                durationView.setText(mRecord.getDurationLabel());
                break;

            case Answered:
            case Initiated:
                icon = R.drawable.ic_call_outgoing;

                durationView.setText(mRecord.getDurationLabel());
                break;

            case Forwarded:
                icon = R.drawable.ic_call_forward;

                durationView.setText(mRecord.getDurationLabel());
                break;

            case Missed:
            case Rejected:
                icon = R.drawable.ic_call_missed;

                durationView.setText(mRecord.getResultLabel());
                break;

            case Busy:
            case Canceled:
            case Unanswered:
                icon = R.drawable.ic_call_failed;

                durationView.setText(mRecord.getResultLabel());
                break;

            case Error:
                icon = (mRecord.direction == Call.History.Direction.Incoming) ? R.drawable.ic_call_missed
                        : R.drawable.ic_call_failed;

                durationView.setText(mRecord.getResultLabel());
                break;
        }

        typeView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        typeView.setText((mRecord.direction == Call.History.Direction.Incoming) ? R.string.incoming_call : R.string.outgoing_call);
        timeView.setText(mRecord.getTimeLabel(this));

        final HistoryDetailItem call = mAdapter.getItem(0);
        // The call row's text is the call_number format string filled with the record's title.
        call.action = String.format(getString(R.string.call_number), mRecord.title);
        call.label = mRecord.label;
        call.callee = mRecord.callee;
    }

    // ------------------------------------------------------------------------
    // CLASS IMPLEMENTATION
    // ------------------------------------------------------------------------

    @Override
    public void onSettingsChanged() {
        // Only redraws the visible rows. The rows are not rebuilt here, so the row set built in
        // onCreate stays as it is.
        getListView().invalidateViews();
    }

    @Override
    public String getName() {
        return "HistoryDetail";
    }

}
