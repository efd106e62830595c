package cz.dorvezo.module.history.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;

/**
 * Plays the WAV recording named by the "EXTRA_WAV_FILE" extra and shows its length; playback
 * stops when the screen closes.
 */
public class RecordingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String file = getIntent().getStringExtra("EXTRA_WAV_FILE");
        // {sample rate, channels, bits per sample, duration in ms}; null for a missing or non-WAV file
        final int[] info = JNI.getWavFileInfo(file);
        if (info == null) {
            Toast.makeText(this, R.string.cannot_play_recording, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.recording_activity);
        final int seconds = info[3] / 1000;
        ((TextView) findViewById(R.id.recording_length)).setText(String.format("%d:%02d", seconds / 60, seconds % 60));
        JNI.playWavFile(file, 0);
    }

    @Override
    protected void onDestroy() {
        JNI.stopPlayback();
        super.onDestroy();
    }
}
