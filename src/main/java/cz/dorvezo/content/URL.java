package cz.dorvezo.content;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.scheme.ConversionUtil;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.IOException;
import java.io.InputStream;

/**
 * An "asset:" URL (the only kind the app uses): "asset:x" and "asset:/x" both name the
 * application's asset x.
 */
public class URL {
    private final String mUrl;

    public URL(String url) {
        mUrl = url;
    }

    private InputStream open() throws IOException {
        String path = mUrl.substring(mUrl.indexOf(':') + 1);
        return SoftphoneApplication.sInstance.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
    }

    /** The image, null when the asset is missing. */
    public Drawable asDrawable() {
        try (InputStream in = open()) {
            return Drawable.createFromStream(in, mUrl);
        } catch (IOException e) {
            return null;
        }
    }

    /** The parsed XML, null when the asset is missing. */
    public XML asXML() {
        try {
            return XML.parse(ConversionUtil.toString(open()));
        } catch (IOException e) {
            return null;
        }
    }

    /** Undoes %-encoding (UTF-8); '+' stays '+'. */
    public static String decode(String s) {
        return Uri.decode(s);
    }
}
