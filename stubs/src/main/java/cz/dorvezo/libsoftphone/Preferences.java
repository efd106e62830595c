/* Stand-in for the VoIP SDK's preference store (the SDK is not served). */
package cz.dorvezo.libsoftphone;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.dorvezo.ali.AndroidUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

/**
 * Keys over the application's default SharedPreferences, every value stored as a String and read
 * back as the type argument of the field that holds the key (Boolean, Integer or String).
 */
public class Preferences {
    public final Key<String> campaignTrackingUrl = new Key<String>("campaignTrackingUrl");
    public final Key<String> customTabUrl = new Key<String>("customTabUrl");

    private boolean mDefaultsOverridden;

    public Preferences() {
        AndroidUtil.getApplicationContext();
    }

    /** Runs once, on the first get or set of any key. */
    protected void overrideDefaults() {
    }

    private synchronized SharedPreferences prefs() {
        if (!mDefaultsOverridden) {
            mDefaultsOverridden = true;
            overrideDefaults();
        }
        return PreferenceManager.getDefaultSharedPreferences(AndroidUtil.getApplicationContext());
    }

    public class ROKey<T> {
        final String mName;
        private T mDefault;
        private Class<?> mType;

        public ROKey(String name) {
            mName = name;
        }

        public void overrideDefault(T value) {
            mDefault = value;
        }

        /** The stored value; nothing stored gives the overridden default, else false / 0 / null. */
        @SuppressWarnings("unchecked")
        public T get() {
            Object stored = prefs().getAll().get(mName);
            if (stored == null && mDefault != null) {
                return mDefault;
            }
            String s = stored == null ? null : stored.toString();
            Class<?> type = type();
            if (type == Boolean.class) {
                return (T) Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
            }
            if (type == Integer.class) {
                return (T) Integer.valueOf(s == null ? 0 : Integer.parseInt(s.trim()));
            }
            return (T) s;
        }

        private Class<?> type() {
            if (mType == null) {
                mType = String.class;
                for (Class<?> c = Preferences.this.getClass(); c != null; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (ROKey.class.isAssignableFrom(f.getType()) && f.getGenericType() instanceof ParameterizedType) {
                            f.setAccessible(true);
                            try {
                                if (f.get(Preferences.this) == this) {
                                    mType = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                                }
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
            }
            return mType;
        }
    }

    public class Key<T> extends ROKey<T> {
        public Key(String name) {
            super(name);
        }

        /** Stores String.valueOf(value); null removes the value. */
        public void set(T value) {
            SharedPreferences.Editor editor = prefs().edit();
            if (value == null) {
                editor.remove(mName);
            } else {
                editor.putString(mName, String.valueOf(value));
            }
            editor.commit();
        }
    }
}
