/*
 * Shows the camera preview for the QR scan on a SurfaceView that registers itself as its holder's
 * callback. surfaceCreated binds the camera to the surface. surfaceChanged stops the preview,
 * rotates it to portrait, sets the frame callback, restarts it and requests one autofocus.
 * surfaceDestroyed does nothing, so the activity that passed in the camera must stop and release
 * it.
 */
package com.Brimebex.SuchenMenu;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Zeigt die Kamera-Preview für den QR-Code-Scan. Sobald die Fläche steht, wird die Preview
 * hochkant gestartet, mit dem Preview- und dem Autofokus-Callback der Activity. Die Kamera gibt
 * die Activity frei.
 */
public class SuchenMenuQrcodeCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Receives each preview frame once the preview has started in surfaceChanged.
     */
    private PreviewCallback previewCallback;
    /**
     * Called once for each autoFocus request made in surfaceChanged.
     */
    private AutoFocusCallback autoFocusCallback;

    public SuchenMenuQrcodeCameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;

        // Über den SurfaceHolder.Callback erfahren, wann die Fläche erstellt bzw. geändert wird
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    //**************************** SurfaceHolder.Callback

    public void surfaceCreated(SurfaceHolder holder) {
        // Die Fläche steht, nun der Kamera sagen, wo die Preview zu zeichnen ist
        if (mCamera == null) return;
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d("CameraPreview", "Fehler beim Setzen der Preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Die Kamera wird in der Activity freigegeben
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Grösse oder Drehung geändert: Preview anhalten und neu starten
        if (mCamera == null) return;
        try {
            // The preview is stopped before the camera is reconfigured.
            mCamera.stopPreview();
        } catch (Exception e) {
            // Preview lief noch nicht
        }

        try {
            // Hochformat
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.d("CameraPreview", "Fehler beim Starten der Preview: " + e.getMessage());
        }
    }
}
