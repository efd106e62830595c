/*
 * Plain holder of one detail row: HistoryDetailAdapter shows its icon and action, and the other
 * fields are optional extras.
 */
package cz.dorvezo.module.history.data;

import android.content.Intent;

import cz.dorvezo.libsoftphone.data.Call;

/**
 * One action row of the history detail screen.
 */
public class HistoryDetailItem {
    public int icon;
    public String action;
    public Intent intent;
    public Call.History.Record record;
    public String label;
    public Call.Callee callee;

    public HistoryDetailItem() {
    }

    public HistoryDetailItem(int icon) {
        this.icon = icon;
    }
}
