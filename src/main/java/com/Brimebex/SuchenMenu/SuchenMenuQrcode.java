/*
 * Scans QR codes with the device camera through the ZBar scanner and hands a matching code back to
 * the calling activity. onCreate opens the camera, sets up the scanner and gives previewCb and
 * autoFocusCB to a preview view. Each preview frame is scanned as a grayscale image. A hit stops
 * the preview, vibrates, and then either finishes with the code in the result or shows it as not
 * valid. The previewing and barcodeScanned flags are shared by the callbacks and the scan button.
 * onPause releases the camera and onResume reopens it with a fresh preview.
 */
package com.Brimebex.SuchenMenu;

import Records.GlobalRef;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Brimebex.GPSTracks;
import com.Brimebex.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class SuchenMenuQrcode extends Activity {
    static {
        // Loads the native library once, when the class is initialised, before any ImageScanner is
        // built.
        System.loadLibrary("iconv");
    }
    private Camera mCamera;
    private SuchenMenuQrcodeCameraPreview mPreview;
    private Handler autoFocusHandler;
    Bundle intentGetParams;

    TextView scanText;
    Button scanButton;

    ImageScanner scanner;
    String gultigerScan = "";

    private boolean barcodeScanned = false;
    private boolean previewing = true;

    /**
     * Autofocus loop: autoFocusCB posts this runnable 1000 ms after each focus, and it starts
     * another focus only while previewing is true. Stopping the preview or releasing the camera
     * therefore ends the loop.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    //**************************** Callback-Routinen

    // nimmt die Bilder der Preview und startet den scanner

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 is a single 8-bit luminance plane, so the raw frame bytes are passed unchanged,
            // with width and height taken from the current preview size.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found. Zero means nothing was decoded, and
            // the next frame is tried.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                GlobalRef globalRef = GPSTracks.getInstance().globalRef;
                Vibrator mVibrator = (Vibrator) globalRef.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {50, 500, 200, 500, 0};
                mVibrator.vibrate(pattern, -1);
                // Clearing previewing and the preview callback before stopPreview stops further
                // frames and the autofocus loop, so a hit is not processed again by later frames.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // A symbol whose lower-cased text contains either accepted address fragment ends
                // the activity with CallFunction and QrScan in the result. Any other symbol only
                // shows its text in scanText. In both cases barcodeScanned becomes true, which
                // enables the scan button.
                for (Symbol sym : syms) {
                    String scanData = sym.getData();
                    barcodeScanned = true;
                    if (scanData.toLowerCase().contains("gps-tracks.com/qr.aspx?") || scanData.toLowerCase().contains("gps-tracks.com/wmqr.aspx?")) {
                        gultigerScan = scanData;
                        Bundle bundle = new Bundle();
                        bundle.putString("CallFunction", "gotoKarteAndStartQrCode");
                        bundle.putString("QrScan", gultigerScan);
                        endActivity(bundle);
                    } else {
                        scanText.setText(getString(R.string.sz_Kein_gultiger_GPS_Tracks_QR_Code) + ": " + scanData);
                    }
                }
            }
        }
    };

    // wird nach dem Autofokus aufgerufen

    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    //****************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentGetParams = getIntent().getExtras();
        setContentView(R.layout.suchen_menu_qrcode);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A density of 3 on both axes makes the scanner examine every third column and row,
        // trading some accuracy for speed.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        mPreview = new SuchenMenuQrcodeCameraPreview(this, mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        customizeTableView();
    }

    //**************************** Customizing

    private void customizeTableView(){

        // Top Bar customizing
        TextView topBarTitel = (TextView) findViewById(R.id.TopBarTitel);
        topBarTitel.setText(R.string.sz_QR_Code_scannen);

        Button backButton = (Button) findViewById(R.id.TopBarBackButton);
        backButton.setVisibility((View.VISIBLE));
        // The caller must put a BackButtonTitle string resource id in the extras, because this
        // line reads the extras bundle directly.
        backButton.setText(intentGetParams.getInt("BackButtonTitle"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endActivity();
            }
        });

        // andere Komponenten
        scanText = (TextView) findViewById(R.id.scanText);
        scanText.setText(R.string.sz_Gultige_QR_Codes_auf_Tourenblatter);
        scanButton = (Button) findViewById(R.id.ScanButton);

        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restarting works only after a hit has stopped the preview; while scanning is
                // still running, presses do nothing. The callback is registered again because the
                // hit cleared it, and autoFocus restarts the focus loop.
                if (barcodeScanned) {
                    barcodeScanned = false;
                    scanText.setText("Scanning...");
                    mCamera.setPreviewCallback(previewCb);
                    mCamera.startPreview();
                    previewing = true;
                    mCamera.autoFocus(autoFocusCB);
                }
            }
        });

    }

    /**
     * Wraps the bundle in a result intent with RESULT_OK, so the caller's onActivityResult
     * receives the scanned code.
     */
    private void endActivity(Bundle bundle) {
        Intent result = new Intent();
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        endActivity();
    }

    private void endActivity() {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Releasing here frees the camera for other apps. releaseCamera sets mCamera to null, which
     * onResume takes as the signal to reopen it.
     */
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    public void onResume() {
        super.onResume();
        // Nach onPause ist die Kamera freigegeben: wieder öffnen und mit neuer Preview weiterscannen
        if (mCamera == null) {
            mCamera = getCameraInstance();
            FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
            // The old preview still holds the released camera, so it is replaced by one built on
            // the reopened camera.
            preview.removeView(mPreview);
            mPreview = new SuchenMenuQrcodeCameraPreview(this, mCamera, previewCb, autoFocusCB);
            preview.addView(mPreview);
            previewing = true;
        }
    }

    /**
     * Camera.open opens the first back-facing camera. This method returns null when that call
     * throws.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // previewing is set to false first, so a pending doAutoFocus does not call autoFocus
            // once mCamera is null.
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

}
