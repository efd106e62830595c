/* Stand-in for the VoIP SDK's native library part of AppContext: a Robolectric shadow. */
package cz.dorvezo.stubs;

import android.net.Uri;

import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.content.Tracking;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(AppContext.class)
public class ShadowAppContext {
    /** Ids given to initializeAddon (tests read it through Shadow.extract). */
    public final Set<String> initializedAddons = new HashSet<String>();

    /** Fills each %name% with the URL-encoded value of the account's child "name" (empty when none). */
    @Implementation
    protected static String replaceUrlParameters(String s, XML account) {
        if (s == null) {
            return null;
        }
        Matcher m = Pattern.compile("%(\\w+)%").matcher(s);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String value = account == null ? null : account.getChildValue(m.group(1));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : Uri.encode(value)));
        }
        m.appendTail(result);
        return result.toString();
    }

    @Implementation
    protected Tracking createTracking() {
        return new Tracking();
    }

    @Implementation
    protected boolean initializeAddon(String addonId) {
        initializedAddons.add(addonId);
        return true;
    }
}
