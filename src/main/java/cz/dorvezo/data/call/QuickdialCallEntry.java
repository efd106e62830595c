package cz.dorvezo.data.call;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.quickdial.data.QuickDialItem;

/** A record to dial, made from a callee, a history record, a quick-dial entry or a number. */
public class QuickdialCallEntry extends Call.History.Record {

    public static QuickdialCallEntry createFromCallee(Call.Callee callee) {
        QuickdialCallEntry entry = new QuickdialCallEntry();
        entry.callee = callee;
        return entry;
    }

    /** A copy of every field of the record, with the given callee. */
    public static QuickdialCallEntry createFromCallee(Call.Callee callee, Call.History.Record record) {
        QuickdialCallEntry entry = createFromCallee(callee);
        entry.id = record.id;
        entry.recording = record.recording;
        entry.attributes = record.attributes;
        entry.contactId = record.contactId;
        entry.result = record.result;
        entry.direction = record.direction;
        entry.title = record.title;
        entry.label = record.label;
        entry.time = record.time;
        entry.duration = record.duration;
        return entry;
    }

    public static QuickdialCallEntry createFromQuickDialItem(QuickDialItem item) {
        QuickdialCallEntry entry = createFromNumber(item.getNumber());
        entry.title = item.getName();
        return entry;
    }

    public static QuickdialCallEntry createFromNumber(String number) {
        return createFromCallee(new Call.Callee(number));
    }
}
