/*
 * Lets ArrayAdapter inflate or reuse each row from the given layout, then overwrites the row's
 * text view with the item's action and puts the item's icon at its left.
 */
package cz.dorvezo.module.history.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dorvezo.module.history.data.HistoryDetailItem;

/**
 * Shows each item's action text with its icon on the left.
 */
public class HistoryDetailAdapter extends ArrayAdapter<HistoryDetailItem> {
    private final int mTextViewResourceId;

    public HistoryDetailAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = super.getView(position, convertView, parent);
        final HistoryDetailItem item = getItem(position);
        final TextView text = (TextView) view.findViewById(mTextViewResourceId);
        text.setText(item.action);
        // An icon of 0 means no drawable, so an item made with the default constructor shows text
        // only.
        text.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        return view;
    }
}
