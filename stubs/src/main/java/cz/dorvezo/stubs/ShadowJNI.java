/* Stand-in for the app's native helper library behind JNI: a Robolectric shadow. */
package cz.dorvezo.stubs;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.SeekableResourceStream;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.SoftphoneApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The WAV "player" reads the RIFF header and keeps a playback state (no audio device), dropped when the application changes. */
@Implements(JNI.class)
public class ShadowJNI {
    private static Object sOwner;
    private static boolean sPlaying;

    /** A path under the app's files dir; parent dirs are made. */
    @Implementation
    protected static String makeSharedRWPath(String name) {
        File file = new File(AndroidUtil.getApplicationContext().getFilesDir(), name);
        file.getParentFile().mkdirs();
        return file.getPath();
    }

    /** {sampleRate, channels, bitsPerSample, durationMs}; null when the stream is no WAV. */
    @Implementation
    protected static int[] getWavFileInfo(SeekableResourceStream s) {
        try (DataInputStream in = new DataInputStream(s)) {
            ByteBuffer header = read(in, 12);
            if (header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
                return null;
            }
            ByteBuffer fmt = null;
            while (true) {
                ByteBuffer chunk = read(in, 8);
                long size = chunk.getInt(4) & 0xffffffffL;
                if (chunk.getInt(0) == 0x61746164) { // "data"
                    return fmt == null || fmt.getInt(8) == 0 ? null : new int[] { fmt.getInt(4), fmt.getShort(2),
                            fmt.getShort(14), (int) (size * 1000 / fmt.getInt(8)) };
                }
                if (chunk.getInt(0) == 0x20746d66 && size >= 16) { // "fmt "
                    fmt = read(in, (int) size);
                } else {
                    in.skipNBytes(size);
                }
                in.skipNBytes(size & 1);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static ByteBuffer read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void forgetOldApplication() {
        if (sOwner != SoftphoneApplication.sInstance) {
            sOwner = SoftphoneApplication.sInstance;
            sPlaying = false;
        }
    }

    @Implementation
    protected static synchronized boolean playWavFile(SeekableResourceStream s, int startMs) {
        forgetOldApplication();
        sPlaying = getWavFileInfo(s) != null;
        return sPlaying;
    }

    @Implementation
    protected static synchronized void stopPlayback() {
        sPlaying = false;
    }

    @Implementation
    protected static synchronized boolean isPlaybackFile() {
        forgetOldApplication();
        return sPlaying;
    }
}
