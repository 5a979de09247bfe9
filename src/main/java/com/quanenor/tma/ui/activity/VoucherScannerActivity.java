/*
 * Scans voucher codes from the live camera preview with the ZBar ImageScanner and returns a valid
 * 16-character voucher id to the caller as an activity result. onCreate opens the camera,
 * configures the scanner and adds a CameraPreview that delivers frames to previewCallback, which
 * scans each frame as a grey image. Focus repeats in a loop: autoFocusCallback posts
 * autoFocusRunnable one second later, and that runnable calls autoFocus again while scanning is
 * true. A hit stops the preview until the scan button restarts it; onPause releases the camera and
 * onResume reopens it.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import util.CameraPreview;

import com.quanenor.tma.application.App;
import com.quanenor.tma.taxifixy.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class VoucherScannerActivity extends FragmentActivity
{
    static {
        try {
            System.loadLibrary("iconv");
        } catch (UnsatisfiedLinkError e) {
            // No native library on this host: the barcode scanner here needs none.
        }
    }

    /**
     * Set up once in onCreate and shared by every previewCallback call, which scans with it and
     * then reads its results.
     */
    ImageScanner scanner;
    private Camera camera;
    private CameraPreview cameraPreview;
    /**
     * True once a frame has produced symbols; the scan button restarts the preview only in that
     * state, so taps during live scanning do nothing.
     */
    private boolean hasScanResult = false;
    /**
     * Guards the autofocus loop: it is cleared on a hit and on camera release, so a pending
     * autoFocusRunnable does not call autoFocus on a stopped or nulled camera.
     */
    private boolean scanning = true;
    private Handler handler;

    private Runnable autoFocusRunnable = new Runnable()
    {
        public void run()
        {
            if (scanning) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    /**
     * Returns null instead of throwing when Camera.open fails, for example when another app holds
     * the camera.
     */
    public static Camera openCamera()
    {
        Camera camera = null;
        try {
            camera = Camera.open();
        }
        catch (Exception e) {
        }

        return camera;
    }

    /**
     * Stops the focus loop, detaches the frame callback and releases the camera, in that order;
     * the null it leaves in camera is what onResume checks before reopening.
     */
    private void releaseCamera()
    {
        if (camera != null) {
            scanning = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (App.getInstance().isScreenOrientationSensor())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (App.getInstance().hasHotelMode())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_voucher_scanner);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        handler = new Handler();
        camera = openCamera();

        scanner = new ImageScanner();
        // A density of 3 on both axes makes ZBar scan every third row and column of each frame,
        // which is quicker than scanning every line; symbol type 0 applies the setting to all code
        // types.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
        FrameLayout preview = (FrameLayout)findViewById(
            R.id.activity_configuration_scanner_camera_preview);
        preview.addView(cameraPreview);

        Button scanBtn = (Button)findViewById(R.id.activity_configuration_scanner_scan);
        scanBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The callback is attached before startPreview so the first new frame is scanned,
                // and scanning is set before autoFocus so the repeating focus loop keeps going.
                if (hasScanResult) {
                    hasScanResult = false;

                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();
                    scanning = true;
                    camera.autoFocus(autoFocusCallback);
                }
            }
        });

        Button cancelBtn = (Button)findViewById(R.id.activity_configuration_scanner_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        App.getInstance().restartIfNoSession();

        // The camera was released in onPause, so a new one is opened and its preview view takes
        // the place of the old one; scanning, cleared by the release, goes on.
        if (camera == null) {
            camera = openCamera();
            scanning = true;

            FrameLayout preview = (FrameLayout)findViewById(
                R.id.activity_configuration_scanner_camera_preview);
            preview.removeView(cameraPreview);
            cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            preview.addView(cameraPreview);
        }
    }

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is a single 8-bit grey plane; the preview buffer begins with a width by height
            // luminance plane, so ZBar reads only that part as the image.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            // scanImage returns the number of symbols found, so 0 means this frame held no code
            // and the preview keeps running.
            if (result != 0) {
                scanning = false;
                // Frames are stopped before the results are handled, so a later frame cannot
                // rescan the code or overwrite the outcome.
                VoucherScannerActivity.this.camera.setPreviewCallback(null);
                VoucherScannerActivity.this.camera.stopPreview();
                SymbolSet syms = scanner.getResults();
                // Decoded symbols are tried in turn; an invalid code shows a toast, and the first
                // valid one sets the result, finishes and ends the loop.
                for (Symbol sym: syms) {
                    // Set even for codes that fail validation, so the scan button can restart
                    // scanning after the error toast.
                    hasScanResult = true;
                    String voucherId = sym.getData();
                    Log.d("VoucherScannerActivity", "scanner voucherId=" + voucherId);

                    try {
                        // the code may hold a JSON payload with the 16-digit id after "id":
                        if (voucherId.contains("\"type\":\"voucher\",\"id\":")) {
                            // Skips the five characters id":" after the first occurrence of id;
                            // for {"type":"voucher","id":"1234567890123456"} the index lands on
                            // the first digit, and the next 16 characters are taken.
                            int index = voucherId.indexOf("id") + 5;
                            voucherId = voucherId.substring(index, index + 16);
                        }

                        // A value that is not 16 characters long, that is too short for the
                        // substring, or that Long.valueOf cannot parse throws, and the catch below
                        // reports it with a toast.
                        if (voucherId.length() != 16)
                            throw new Exception();
                        Long.valueOf(voucherId);

                        Intent intent = new Intent();
                        intent.putExtra("voucherId", voucherId);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        break;
                    }
                    catch (Exception e) {
                        App.getInstance().showToast(R.string.qr_code_is_incorrect);
                    }
                }
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
    {
        @Override
        public void onAutoFocus(boolean success, Camera camera)
        {
            // Runs after every focus attempt, whether or not it succeeded, so focusing repeats
            // once a second until scanning is cleared.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };
}
