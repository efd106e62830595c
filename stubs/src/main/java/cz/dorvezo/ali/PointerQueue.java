/* Stand-in for the VoIP SDK's queue of native XML handles (the SDK is not served). */
package cz.dorvezo.ali;

import java.util.ArrayList;
import java.util.List;

/** Holds the trees added until release; the SDK frees native objects there, here it only lets go. */
public class PointerQueue {
    private final List<XML> mItems = new ArrayList<XML>();

    public XML add(XML xml) {
        mItems.add(xml);
        return xml;
    }

    public void release() {
        mItems.clear();
    }
}
