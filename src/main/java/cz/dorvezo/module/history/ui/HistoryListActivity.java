/*
 * Rebuilds its two-line list from Call.History.getRecords() on every resume, with the title on top
 * and a duration or result label below. A click stores the record's id in mOpenedId and opens the
 * detail screen for a result. When that screen answers RESULT_REMOVED, the stored record is
 * deleted and the list rebuilt, so the result relies on mOpenedId still holding the last clicked
 * row.
 */
package cz.dorvezo.module.history.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.libsoftphone.data.Call;

/**
 * The call history list (the main screen's home tab). A row opens the record's detail screen,
 * which may answer that the record is to be removed.
 */
public class HistoryListActivity extends BackToCallListActivity {
    /**
     * Written on click and read when the detail result arrives; it is 0 until the first click.
     */
    private long mOpenedId;

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mOpenedId = ((Call.History.Record) l.getItemAtPosition(position)).id;
        startActivityForResult(new Intent(this, HistoryDetailActivity.class)
                .putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, mOpenedId), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == HistoryDetailActivity.RESULT_REMOVED) {
            // The result intent is not read; the record to delete is the one remembered at the
            // click.
            Call.History.deleteRecord(mOpenedId, false);
            refresh();
        }
    }

    private void refresh() {
        // A new adapter is set each time, so the records are loaded again instead of an old
        // adapter being refreshed.
        setListAdapter(new ArrayAdapter<Call.History.Record>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, Call.History.getRecords()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final Call.History.Record record = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(record.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(label(record));
                return view;
            }
        });
    }

    /** Connected calls show their duration, the others their result. */
    private static String label(Call.History.Record record) {
        switch (record.result) {
            case Accepted:
            case Answered:
            case Initiated:
            case Forwarded:
                return record.getDurationLabel();
            default:
                return record.getResultLabel();
        }
    }

    @Override
    public String getName() {
        return "HistoryList";
    }
}
