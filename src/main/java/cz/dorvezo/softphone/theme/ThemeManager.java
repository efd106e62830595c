package cz.dorvezo.softphone.theme;

import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.scheme.ConversionUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Themes downloaded at provisioning. A theme zip holds theme.xml
 * ({@code <theme id="ID"><value name="k">v</value>...</theme>}) and optionally silhouette.png;
 * it is unpacked into files/themes/ID/.
 */
public class ThemeManager {
    private static final String THEME_XML = "theme.xml";

    /** Id of the theme in use, null for none. */
    public static String sCurrentThemeId;
    /** Values of the theme in use. */
    public static Map<String, String> theme;

    private static File getThemeDir(String id) {
        return new File(SoftphoneApplication.sInstance.getFilesDir(), "themes/" + id);
    }

    /** The name/value pairs of an added theme; empty for null or an unknown id. */
    public static Map<String, String> getThemeValues(String id) {
        Map<String, String> values = new HashMap<String, String>();
        XML xml = id == null ? null : XML.load(new File(getThemeDir(id), THEME_XML).getPath());
        if (xml != null) {
            for (XML value : xml.getChildren()) {
                values.put(value.getAttribute("name"), value.getValue());
            }
        }
        return values;
    }

    /** Unpacks a theme zip, replacing an older copy of the theme; returns its id, null for a bad zip. */
    public static String addTheme(String zipPath) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(THEME_XML);
            XML xml = entry == null ? null : XML.parse(ConversionUtil.toString(zip.getInputStream(entry)));
            String id = xml == null ? null : xml.getAttribute("id");
            if (id == null) {
                return null;
            }
            File dir = getThemeDir(id);
            delete(dir);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                ConversionUtil.copy(zip.getInputStream(entry), new FileOutputStream(file));
            }
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The current theme's silhouette.png, else the built-in placeholder. */
    public static Drawable getSilhouettePhoto() {
        if (sCurrentThemeId != null) {
            File file = new File(getThemeDir(sCurrentThemeId), "silhouette.png");
            if (file.exists()) {
                return Drawable.createFromPath(file.getPath());
            }
        }
        return SoftphoneApplication.sInstance.getDrawable(R.drawable.silhouette);
    }
}
