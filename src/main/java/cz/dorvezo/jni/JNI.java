/*
 * Declares static native methods, which the JVM binds to a loaded native library when they are
 * called, alongside two Java overloads that take a file path. Each overload opens the path as a
 * buffered FileInputStream wrapped in a SeekableResourceStream and hands that stream to the native
 * method of the same name. Neither overload throws on I/O problems: each logs the exception under
 * TAG and returns its default result, false for playback and null for the info array.
 */
package cz.dorvezo.jni;

import android.util.Log;

import cz.dorvezo.ali.SeekableResourceStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * helper static functions implemented in Native C library
 *
 */
public class JNI {
    private static final String TAG = JNI.class.getSimpleName();

    public static native String base64DesEncode(String source, String alphabet);

    public static native String base64DesDecode(String source, String alphabet, boolean reverse);

    public static native String sha1HexaString(byte[] source);

    public static native String makePath(String fileName);

    public static native String makeSharedRWPath(String fileName);

    public static native boolean postSipLog(String url, String params, HttpsCallback https);

    public static native boolean saveSipLog(String to);

    public static native boolean getHttps(String url, HttpsCallback https);

    public static native boolean postHttps(String url, String params, HttpsCallback https);

    public static native void trafficLog(String message);

    public static native void log2(String message);

    /* native wav file player */
    public static native boolean playWavFile(SeekableResourceStream s, int startMs);

    /**
     * Returns false when opening the file fails, whether with FileNotFoundException or another
     * IOException; the native call's result is returned only if the stream was built. The stream
     * is not closed here.
     */
    public static boolean playWavFile(String file, int startMs) {
        boolean result = false;
        try {
            result = playWavFile(new SeekableResourceStream(new BufferedInputStream(new FileInputStream(file))), startMs);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /* get info about wav file as integer array */
    public static native int[] getWavFileInfo(SeekableResourceStream s);

    /**
     * Same wrapping as playWavFile(String). The stream is closed only after the native call
     * returns normally, and any IOException before that leaves the result null.
     */
    public static int[] getWavFileInfo(String file) {
        int[] result = null;
        try {
            final SeekableResourceStream stream = new SeekableResourceStream(
                    new BufferedInputStream(new FileInputStream(file)));
            result = getWavFileInfo(stream);
            stream.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    public static native void stopPlayback();

    public static native int getCurrentPlaybackPosition();

    public static native void setCurrentPlaybackPosition(int ms);

    public static native boolean isPlaybackFile();

    /**
     * Starts false, and no method in this class assigns it.
     */
    public static boolean initialized = false;

}
