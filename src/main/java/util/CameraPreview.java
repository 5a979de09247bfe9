package util;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview and, once the surface is ready, hands its frames to the preview
 * callback and starts the first autofocus. The camera may be null (it could not be opened) or
 * released later by the activity; the preview then shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
            Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            // a released camera
            Log.d("CameraPreview", "preview not started: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
