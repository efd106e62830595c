package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zaldeza.myvoip.android.Manifest;

import cz.dorvezo.gui.softphone.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Scans camera preview frames for a QR code and sends what it reads as the ordered broadcast
 * SCANNED_QR_CODE (a Bundle under the action name with the list "qrcodes"). The sign-in screen
 * answers with the broadcast "qrcode" whose boolean extra "qrcode" tells whether the code was
 * accepted: then this screen finishes, otherwise it scans on.
 */
public class QRCodeActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public static final String SCANNED_QR_CODE = "cz.dorvezo.qrcode.SCANNED_QR_CODE";

    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    /** Set while the preview surface exists. */
    private SurfaceHolder mHolder;
    /** A code was sent and its answer has not come yet. */
    private boolean mWaiting;

    private final BroadcastReceiver mAnswer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mWaiting = false;
            if (intent.getBooleanExtra("qrcode", false)) {
                finish();
            }
        }
    };

    public static boolean isCameraAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_scan);
        ((SurfaceView) findViewById(R.id.qrcode_preview)).getHolder().addCallback(this);
        registerReceiver(mAnswer, new IntentFilter("qrcode"), Manifest.permission.QR_CODE, null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mAnswer);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = Camera.open(0);
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    private void startPreview() {
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mWaiting) {
            return;
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            final String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            final ArrayList<String> codes = new ArrayList<String>();
            codes.add(text);
            final Bundle bundle = new Bundle();
            bundle.putStringArrayList("qrcodes", codes);
            mWaiting = true;
            sendOrderedBroadcast(new Intent(SCANNED_QR_CODE).putExtra(SCANNED_QR_CODE, bundle),
                    Manifest.permission.QR_CODE);
        } catch (ReaderException e) {
            // no readable code in this frame: scan the next one
        }
    }
}
