/*
 * Shows the camera preview full-screen and decodes each preview frame with ZXing until a frame
 * yields a barcode, then returns its text to the caller. The camera is opened in onResume, after
 * the camera permission is asked for if needed, and released in onPause. The preview surface
 * arrives separately through the SurfaceHolder callbacks. Because camera and surfaceReady can
 * become ready in either order, whichever comes second starts the preview. Frames arrive in
 * onPreviewFrame, and every way out of the activity goes through finishWith, so the result intent
 * is always set before finish.
 */
package com.talrivel.addthingsservice.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/*
 * Shows the camera's preview and reads barcodes in its frames. The first one read ends the
 * activity with RESULT_OK and its text in the "Barcode" extra; back ends it with RESULT_CANCELED.
 * Extras: "AutoFocus" (continuous autofocus), "UseFlash" (the torch).
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "BarcodeCapture";
    public static final String AUTO_FOCUS = "AutoFocus";
    public static final String USE_FLASH = "UseFlash";
    public static final String BARCODE = "Barcode";
    private static final int CAMERA_PERMISSION_REQUEST = 9003;

    /**
     * One reader is reused for every frame; decodeWithState keeps its configured state between
     * calls, and reset in onPreviewFrame's finally block clears per-frame state.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView preview;
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so openCamera knows whether it may
     * attach the preview right away or must leave that to surfaceCreated.
     */
    private boolean surfaceReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the camera is opened directly if the permission is held; otherwise it is
        // requested and the answer comes to onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a refusal is acted on here. An empty grantResults, which Android reports when the
        // request was interrupted, also counts as a refusal and cancels the capture.
        if (requestCode == CAMERA_PERMISSION_REQUEST
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finishWith(RESULT_CANCELED, null);
        }
    }

    /**
     * Returns early if a camera is already held, so a second onResume before onPause does not open
     * it twice. A failing Camera.open, for example on a device with no back camera, cancels the
     * whole capture.
     */
    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "No camera: " + e);
            finishWith(RESULT_CANCELED, null);
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Each option is applied only if the intent asked for it and the camera lists the mode.
        // Unsupported modes are silently skipped rather than causing setParameters to fail.
        if (getIntent().getBooleanExtra(AUTO_FOCUS, false)
                && supports(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        if (getIntent().getBooleanExtra(USE_FLASH, false)
                && supports(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);
        camera.setPreviewCallback(this);
        // If the surface already exists, preview starts here. Otherwise surfaceCreated starts it
        // once the surface appears.
        if (surfaceReady) {
            startPreview(preview.getHolder());
        }
    }

    /**
     * Camera returns null for mode lists it does not support, so null counts as "not supported".
     */
    private static boolean supports(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "No preview: " + e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The luminance source covers the whole frame (offset 0,0 and full width and height) and
        // is not mirrored. It reads only the Y plane of the preview's default NV21 data.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // The first frame that decodes ends the activity. Frames that contain no barcode throw
            // NotFoundException and are ignored, so scanning continues.
            finishWith(RESULT_OK, result.getText());
        } catch (NotFoundException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
        }
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, null);
    }

    /**
     * A cancel still sets an empty result intent, so the caller always receives data. The Barcode
     * extra is present only when a text was read.
     */
    private void finishWith(int resultCode, String barcode) {
        Intent data = new Intent();
        if (barcode != null) {
            data.putExtra(BARCODE, barcode);
        }
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onPause() {
        // The preview callback is removed before stopping and releasing, so no frame reaches
        // onPreviewFrame with a released camera. camera is nulled so that the next onResume
        // reopens it.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This is the other half of the start-up race: if the camera opened first, preview starts
        // now.
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
