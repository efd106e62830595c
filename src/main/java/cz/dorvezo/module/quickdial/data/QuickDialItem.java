package cz.dorvezo.module.quickdial.data;

/** A quick-dial entry: its slot, the contact's name and the number it dials. */
public class QuickDialItem {
    private final int mId;
    private final String mName;
    private final String mNumber;

    public QuickDialItem(int id, String name, String number) {
        mId = id;
        mName = name;
        mNumber = number;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }
}
