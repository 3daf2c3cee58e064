/*
 * Runs a QR-code scanner screen that reads track data either from live camera preview frames or
 * from a picture chosen in the gallery, and imports the first code whose text starts with the
 * TRACKADDICT: prefix. Camera preview frames arrive in onPreviewFrame, are copied and converted
 * from NV21 to an RGBA bitmap on a worker thread, then passed to detectTrackBarcode, which hands a
 * match to handleScannedTrack on the UI thread. The volatile paused flag and the two atomic busy
 * flags are shared between the UI thread and the worker threads. onResume creates the flags and
 * detector before opening the camera, and onPause sets paused before tearing the camera down.
 */
package com.obmeno.trackaddict;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;

import core.Core;
import core.TrackRecord;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrackScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    /**
     * Set by the surface callbacks and cleared in surfaceDestroyed; onResume passes it to
     * openCamera, so it is null when the surface does not exist yet.
     */
    private SurfaceHolder        surfaceHolder = null;
    private Button               galleryButton = null;
    private RelativeLayout       previewLayout = null;
    private SurfaceView          cameraSurface = null;
    /**
     * Becomes true once the preview layout has a non-zero width and height; onResume resets it so
     * the check runs again after each resume.
     */
    private boolean              previewSized = false;
    /**
     * Detector for live frames, built in onResume and released in onPause; gallery scans build and
     * release their own detector instead.
     */
    private BarcodeDetector      barcodeDetector = null;
    /**
     * Allows only one frame decode thread at a time; frames arriving while it is set are dropped.
     * onResume replaces the object, and stopCameraPreview3 polls it to wait for a running decode.
     */
    private AtomicBoolean        decodingBusy = null;
    /**
     * Guards handleScannedTrack so that only one import or its result message is in progress; it
     * is cleared only when the message is dismissed or the finishing action runs.
     */
    private AtomicBoolean        importBusy = null;
    /**
     * Read by worker threads between decode steps so that they abandon work soon after onPause
     * sets it.
     */
    private volatile boolean     paused = false;

    private Camera               camera = null;
    /**
     * Created lazily on first conversion and then reused; the synchronized block in
     * yuvToRgbAllocation keeps two threads from creating it at once.
     */
    private RenderScript         renderScript = null;


    /**
     * Convert a YUV image to an RGB Allocation.
     *
     * @param width   Width of the input image.
     * @param height  Height of the input image.
     * @param yuvData Byte array of YUV (NV21) image data to convert.
     * @return        RGBA Allocation
     */

    @TargetApi(17)
    private Allocation yuvToRgbAllocation(int width, int height, byte[] yuvData)
    {
        RenderScript            RS;
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
        Type.Builder            tb;

        // Lock on the activity so that concurrent decode threads share one RenderScript context
        // instead of each creating one.
        synchronized(this)
        {
            if(renderScript == null)
                renderScript = RenderScript.create(this);

            RS = renderScript;
        }

        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(RS, Element.U8_4(RS));

        // The input is a flat one-dimensional byte allocation sized to the whole NV21 buffer (Y
        // plane plus interleaved chroma), not a width-by-height image.
        tb = new Type.Builder(RS, Element.U8(RS));
        tb.setX(yuvData.length);
        Allocation in = Allocation.createTyped(RS, tb.create(), Allocation.USAGE_SCRIPT);

        tb = new Type.Builder(RS, Element.RGBA_8888(RS));
        tb.setX(width);
        tb.setY(height);
        // The output allocation is returned to the caller, who must copy it out and destroy it;
        // only the input and the intrinsic are destroyed here.
        Allocation out = Allocation.createTyped(RS, tb.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(yuvData);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);

        in.destroy();
        yuvToRgbIntrinsic.destroy();

        return out;
    }

    /**
     * An incredibly simplistic way of choosing the best Camera preview size
     * given the specified aspect ratio and starting with the largest sizes...
     */

    private Camera.Size chooseCameraPreviewSize(List<Camera.Size> sizes, int previewWidth, int previewHeight)
    {
        // Callers pass the longer surface side first, so the ratio is at least 1 and matches the
        // landscape sizes the camera reports.
        double preferredAspectRatio = (double)(previewWidth) / (double)(previewHeight);
        double aspectRatioTolerance = 0.1;
        // With a target this large, the size closest to it is always the tallest one that passes
        // the ratio test, so the loop effectively picks the largest matching height.
        double targetHeight = 99999;
        double minDiff = Double.MAX_VALUE;
        double aspectRatio;
        Camera.Size result = null;

        if(sizes == null)
            return(null);

        for(Camera.Size size : sizes)
        {
            aspectRatio = (double)size.width / (double)size.height;

            // Example: for a 1920x1080 surface the preferred ratio is 1.778; a 640x480 size has
            // ratio 1.333, differs by 0.444, and is skipped, while 1280x720 matches exactly and is
            // kept. If nothing is within 0.1, null is returned and no size is set.
            if(Math.abs(aspectRatio - preferredAspectRatio) > aspectRatioTolerance)
                continue;

            if(Math.abs(size.height - targetHeight) < minDiff)
            {
                result = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        return(result);
    }

    private boolean detectTrackBarcode(Bitmap bitmap, BarcodeDetector detector)
    {
        Frame frame;
        SparseArray<Barcode> barcodes;
        int count;

        if((bitmap == null) || (detector == null))
            return(false);

        // paused is checked before and after the detect call, because detection can be slow and
        // the activity may pause meanwhile.
        if(paused)
            return(false);

        frame = new Frame.Builder().setBitmap(bitmap).build();
        barcodes = detector.detect(frame);

        if(paused)
            return(false);

        // There is probably a more efficient way of doing this, and of detecting issues
        // with processing speed in general, but this appears to work just fine...

        if(barcodes == null)
            return(false);

        count = barcodes.size();

        // Returns on the first matching code, so when an image holds several codes only one import
        // is triggered; a pause partway through the loop ends the scan with false.
        for(int i=0; (((i<count) && !paused)); i++)
        {
            final Barcode barcode = barcodes.valueAt(i);

            // Only codes carrying the prefix count; other QR codes in view are ignored and
            // scanning continues with later frames.
            if((barcode != null) && barcode.displayValue.startsWith("TRACKADDICT:"))
            {
                Log.i("TrackAddict", String.format(Locale.US, "Barcode Type %d Detected: ", barcode.format) + "'" + barcode.displayValue + "'");

                // The barcode is captured as final so that the posted Runnable can read its value
                // once it runs on the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleScannedTrack(barcode.displayValue);
                    }
                });

                return(true);
            }
        }

        return(false);
    }

    private void handleScannedTrack(String trackString)
    {
        // Bail if another thread is already running through here.
        if((importBusy != null) && !importBusy.compareAndSet(false, true))
            return;

        OurApp appState = (OurApp)getApplicationContext();

        int currentTrackType = appState.getCurrentTrackType();

        // Sessions outside modes 0, 1 and 3 return early without clearing importBusy, so later
        // scans in the same resume also return at the guard above.
        String trackModeString;

        // Session modes: 0 = circuit, 1 = segment, 3 = trail
        if(appState.sessionMode == 0)
            trackModeString = "Circuit Track";
        else if(appState.sessionMode == 1)
            trackModeString = "Segment Track";
        else if(appState.sessionMode == 3)
            trackModeString = "4x4 Trail";
        else
            return;

        String errorMessage = "";

        String trackName = trackString.replace("TRACKADDICT:", "");
        // Example: "TRACKADDICT:abc+ " becomes "abc= " after stripping the prefix and replacing
        // '+', then "abc=" after trim.
        trackName = trackName.replace('+', '=').trim();

        // Return codes handled below: 0 success, -1 general failure, -2 not track data or
        // unsupported version, -3 wrong track type, -4 duplicate name.
        int importError = TrackRecord.newImportInFile(currentTrackType, trackName);
        boolean switchingTrackMode = false;

        // -3: the data belongs to another track type
        if(importError == -3)
        {
            // Try the other track types and switch to the one that accepts the data.

            for(int i=0, tempTrackType=currentTrackType; (i<2); i++)
            {
                tempTrackType++;

                if(tempTrackType >= 3)
                    tempTrackType = 0;

                importError = TrackRecord.newImportInFile(tempTrackType, trackName);

                if(importError != -3)
                {
                    switchingTrackMode = true;
                    currentTrackType = tempTrackType;

                    // trackModeString is renamed to the accepted type so that both the
                    // duplicate-name message and the mode-change message name that mode.
                    if(tempTrackType == 0)
                        trackModeString = "Circuit Track";
                    else if(tempTrackType == 1)
                        trackModeString = "Segment Track";
                    else if(tempTrackType == 2)
                        trackModeString = "4x4 Trail";

                    break;
                }
            }
        }

        if(importError != 0)
        {
            if(importError == -4) // Duplicate track name
            {
                errorMessage = "A track by this name already exists on this device";

                if(switchingTrackMode)
                    errorMessage += " under " + trackModeString + " mode";

                errorMessage += ". You must delete it first if you want to replace it with this one.";
            }
            else if(importError == -3) // Wrong track mode
                errorMessage = "This is not a " + trackModeString + ". Please switch this app's track mode and then try it again.";
            else if(importError == -2) // Not track data or unsupported version
                errorMessage = "This appears to either not be track data, or is a newer version that requires an app update.";
            else if(importError == -1) // General failure
                errorMessage = "General decoding error. Please try again.";

            // importBusy is released only after the user dismisses the message, so no new import
            // can start while the failure is shown.
            AppUtils.showMessageThen(this, "Track import failed! \n\n" + errorMessage, new Runnable()
            {
                @Override
                public void run()
                {
                    if(importBusy != null)
                        importBusy.set(false);
                }
            });

            return;
        }
        else
        {
            // Changing sessionMode here, before the message is shown, means the action below
            // clears the id that belongs to the new mode.
            if(switchingTrackMode)
            {
                // Track types 0, 1, 2 map to session modes 0, 1, 3
                if(currentTrackType == 0)
                    appState.sessionMode = 0;
                else if(currentTrackType == 1)
                    appState.sessionMode = 1;
                else if(currentTrackType == 2)
                    appState.sessionMode = 3;
            }

            Runnable action = new Runnable()
            {
                public void run()
                {
                    // Resets the selected track id of the current mode to 0 before the scanner
                    // closes.
                    if(appState.sessionMode == 0)
                        appState.circuitId = 0;
                    else if(appState.sessionMode == 1)
                        appState.segmentId = 0;
                    else if(appState.sessionMode == 3)
                        appState.trailId = 0;

                    finish();

                    if(importBusy != null)
                        importBusy.set(false);
                }
            };

            // When the mode changes, the user must dismiss the message before the activity
            // finishes; otherwise it finishes at once.
            if(switchingTrackMode)
                AppUtils.showMessageThen(this, "You have scanned a " + trackModeString + ", so the mode will be changed to that.", action);
            else
                action.run();
        }
    }

    private void updatePreviewReady()
    {
        int width, height;

        if(previewSized)
            return;

        // Both sides are 0 until the layout has been measured, so early surface callbacks leave
        // previewSized false.
        width = previewLayout.getWidth();
        height = previewLayout.getHeight();

        if((width != 0) && (height != 0))
            previewSized = true;
    }

    public void startCameraPreview(SurfaceHolder surfaceHolder)
    {
        // A local copy is used because stopCameraPreview3 may set the field to null meanwhile;
        // with no open camera this does nothing.
        Camera current = camera;

        if(current != null)
        {
            // Preview is stopped before the display surface is attached and restarted afterwards;
            // a failure to attach is only logged, so preview still starts even without a surface.
            current.stopPreview();

            try
            {
                current.setPreviewDisplay(surfaceHolder);
            }
            catch(Exception ex)
            {
                Log.e("TrackAddict", "Exception setting barcode preview display surface: " + ex.toString());
            }

            current.setPreviewCallback(this);
            current.startPreview();
        }
    }

    public boolean openCamera(SurfaceHolder surfaceHolder)
    {
        Camera temp = null;

        // Any earlier camera is released first, and this waits for a running decode, so only one
        // Camera instance is held at a time.
        stopCameraPreview3();

        if(decodingBusy != null)
            decodingBusy.set(false);

        try
        {
            temp = Camera.open();

            if(temp != null)
            {
                temp.lock();

                Camera.Parameters params = temp.getParameters();
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();

                if(sizes != null)
                {
                    // The longer surface side is passed as the width so that the ratio compares
                    // with the camera's landscape sizes in any orientation.
                    Camera.Size previewSize = chooseCameraPreviewSize(sizes, Math.max(cameraSurface.getWidth(), cameraSurface.getHeight()), Math.min(cameraSurface.getWidth(), cameraSurface.getHeight()));

                    if(previewSize != null)
                    {
                        params.setPreviewSize(previewSize.width, previewSize.height);
                        Log.v("TrackAddict", String.format(Locale.US, "barcode preview size: %dx%d", previewSize.width, previewSize.height));
                    }
                }
                else
                    Log.v("TrackAddict", "barcode getSupportedPreviewSizes() returned null)");

                int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                int degrees = 0;

                // Example: a portrait display (ROTATION_0) gets 90 degrees, and landscape
                // ROTATION_90 gets 0, matching a sensor mounted in landscape.
                switch(rotation)
                {
                    case Surface.ROTATION_0:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 270;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 180;
                        break;
                    default:
                        degrees = 0;
                        break;
                }

                temp.setDisplayOrientation(degrees);

                List<String> scenes = params.getSupportedSceneModes();

                // Barcode scene mode is used only when the device lists it.
                if((scenes != null) && (scenes.contains(Camera.Parameters.SCENE_MODE_BARCODE)))
                    params.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);

                List<String> focuses = params.getSupportedFocusModes();

                if(focuses != null)
                {
                    // Continuous picture focus is preferred, then continuous video, then auto; if
                    // none is offered, the default focus mode stays.
                    if(focuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    else if(focuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    else if(focuses.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                temp.setParameters(params);

                temp.setPreviewCallback(this);

                // The field is set only after setup has succeeded, so other methods never see a
                // half-configured camera.
                camera = temp;

                startCameraPreview(surfaceHolder);

                return(true);
            }
        }
        catch(Exception ex)
        {
            Log.e("TrackAddict", "Exception when setting up barcode camera preview: " + ex.toString());
            ex.printStackTrace();
        }

        // On failure the camera is released, and the field is cleared if it already points to this
        // instance, so no released camera stays referenced.
        if(temp != null)
        {
            if(camera == temp)
                camera = null;

            temp.release();
        }

        return(false);
    }

    public void stopCameraPreview3()
    {
        Camera temp = camera;

        //
        // When this gets called before our preview is running (such as from onPause()),
        // temp object ends up null...
        //

        camera = null;

        if(temp != null)
        {
            try
            {
                temp.reconnect();
                temp.setPreviewCallback(null);
            }
            catch(Exception ex)
            {
                Log.w("TrackAddict", "Exception in removing callback in barcode stopCameraPreview(): " + ex.toString());
            }

            try
            {
                temp.stopPreview();
            }
            catch(Exception ex)
            {
                Log.w("TrackAddict", "Exception in stopping preview in barcode stopCameraPreview(): " + ex.toString());
            }

            // Release runs even if removing the callback or stopping preview threw, because each
            // step has its own try block.
            temp.release();
        }

        // Wait up to three seconds for a running frame decode to finish.

        double baseTime = Core.timeGetSeconds();
        double myTime   = baseTime + 3.0;

        // Polls every 25 ms for up to 3 seconds, so the detector and camera are not torn down
        // while a worker thread is still converting or detecting a frame.
        while(decodingBusy != null && decodingBusy.get())
        {
            if(Core.timeGetSeconds() > myTime)
            {
                Log.e("TrackAddict", "Timeout in barcode stopCameraPreview()");
                break;
            }

            try
            {
                Thread.sleep(25);
            }
            catch(Exception ex)
            {
                break; // If we get interrupted or something
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent returnIntent)
    {
        Cursor            cursor;
        String            picturePath;
        String[]          filePathColumn = {MediaStore.Images.Media.DATA};
        Uri               selectedImage;
        Bitmap            bitmap;
        BarcodeDetector   detector;
        BarcodeDetector.Builder builder;

        // Request code 0 is the one used by the gallery button's pick intent in onCreate.
        if(requestCode == 0) // Load Image
        {
            if((resultCode == Activity.RESULT_OK) && (returnIntent != null))
            {
                // This runs before onResume, while paused is still set from onPause; the image is
                // decoded here on the UI thread, so detectTrackBarcode must not take it as paused.
                paused = false;
                selectedImage = returnIntent.getData();
                // Maps the picked content URI to a file path through the media DATA column, then
                // decodes that file directly.
                cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();

                Log.i("TrackAddict", "TrackScan onActivityResult Image Path: " + picturePath);

                bitmap = BitmapFactory.decodeFile(picturePath);

                if(bitmap == null)
                {
                    AppUtils.showMessage(this, "Failed to load image!");
                    return;
                }

                Log.i("TrackAddict", String.format(Locale.US, "Loaded image: %dx%d", bitmap.getWidth(), bitmap.getHeight()) + ", config: " + bitmap.getConfig().toString());

                // Images larger than 1920x1080 in either dimension are scaled down before
                // detection to limit the size of the bitmap being scanned.
                if((bitmap.getWidth() > 1920) || (bitmap.getHeight() > 1080))
                {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 1920, 1080, true);
                    Log.i("TrackAddict", String.format(Locale.US, "Rescaled size: %dx%d", bitmap.getWidth(), bitmap.getHeight()));
                }

                // A separate detector is built for this image and released once it has been used,
                // because the field detector may have been released in onPause.
                builder = new BarcodeDetector.Builder(this);
                builder.setBarcodeFormats(Barcode.QR_CODE);
                detector = builder.build();

                if(!detector.isOperational())
                {
                    AppUtils.showMessage(this, "Failed to initialize barcode detector!");
                    detector.release();
                    return;
                }

                // This runs on the UI thread, so when a code matches, the runOnUiThread call in
                // detectTrackBarcode runs handleScannedTrack right away.
                if(!detectTrackBarcode(bitmap, detector))
                    AppUtils.showMessage(this, "The selected image does not appear to contain a scannable TrackAddict QR code. Please try a different image.");

                detector.release();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackscan);

        galleryButton = findViewById(R.id.button_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 0);
            }
        });

        previewLayout = findViewById(R.id.layout_preview);
        RelativeLayout cameraLayout = findViewById(R.id.layout_camera_preview);
        cameraSurface = findViewById(R.id.surface_camera_preview);
        surfaceHolder = null;

        // The activity receives the surface lifecycle callbacks, which supply the holder that
        // openCamera and startCameraPreview need.
        cameraSurface.getHolder().addCallback(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause()
    {
        // Set first so worker threads and detection loops begin to bail out while the camera is
        // being stopped.
        paused = true;

        // This blocks until any running decode ends or 3 seconds pass, and only then is the
        // detector released below.
        stopCameraPreview3();

        if(barcodeDetector != null)
        {
            barcodeDetector.release();
            barcodeDetector = null;
        }

        super.onPause();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        final int width, height;
        final byte[] frameCopy;
        Camera.Size size;
        // The detector field is read once into a local so that the worker thread keeps using this
        // instance even if onPause sets the field to null.
        final BarcodeDetector detector = barcodeDetector;

        if((detector == null) || (data == null) || (camera == null))
            return;

        if(paused)
            return;

        final AtomicBoolean localAtomic = decodingBusy;

        // Frames are dropped while a decode is already running, so at most one worker thread
        // converts and scans at a time.
        if((localAtomic == null) || !localAtomic.compareAndSet(false, true))
            return;

        // The size is read from the camera's current parameters because the NV21 buffer layout
        // depends on it.
        size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;

        // The worker thread gets its own copy of the frame data, separate from the array the
        // callback received.
        frameCopy = data.clone();

        if(paused)
        {
            localAtomic.set(false);
            return;
        }

        // Each accepted frame starts a new thread; paused is checked between the costly steps so a
        // pause stops the work early.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!paused)
                {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    if(bitmap != null)
                    {
                        if(!paused)
                        {
                            Allocation allocation = yuvToRgbAllocation(width, height, frameCopy);

                            if(allocation != null)
                            {
                                if(!paused)
                                {
                                    allocation.copyTo(bitmap);

                                    if(!paused)
                                        detectTrackBarcode(bitmap, detector);
                                }

                                // The allocation is destroyed whether or not the bitmap was
                                // filled, because yuvToRgbAllocation leaves that to the caller.
                                allocation.destroy();
                            }
                        }
                    }
                }

                // The current field is read rather than the local flag, so the flag that is
                // cleared is whichever one the activity holds at that point.
                AtomicBoolean busy = decodingBusy;

                if(busy != null)
                    busy.set(false);
            }
        }).start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Fresh flags are created on each resume, so a busy state left over from before the pause
        // does not block new decodes or imports.
        previewSized = false;
        decodingBusy = new AtomicBoolean(false);
        importBusy = new AtomicBoolean(false);
        paused = false;

        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(this);
        builder.setBarcodeFormats(Barcode.QR_CODE);
        barcodeDetector = builder.build();

        // If the detector cannot run, or camera permission is missing, a message is shown and the
        // activity finishes instead of opening the camera.
        if(!barcodeDetector.isOperational())
        {
            AppUtils.showMessageThen(this, "Failed to initialize barcode detector!", new Runnable()
            {
                @Override
                public void run()
                {
                    TrackScanActivity.this.finish();
                }
            });
            return;
        }

        if(!OurApp.hasCameraPermissions(this, false))
        {
            AppUtils.showMessageThen(this, "Camera permission has not been granted to this app!", new Runnable()
            {
                @Override
                public void run()
                {
                    TrackScanActivity.this.finish();
                }
            });
            return;
        }

        OurApp appState = (OurApp)getApplicationContext();

        appState.attachContext(this);
        appState.applyServiceFlags(253);

        // surfaceHolder may still be null here; the camera then opens without a display, and
        // surfaceCreated attaches the surface later through startCameraPreview.
        openCamera(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // The holder is stored so a later openCamera can use it, and preview restarts on each
        // format or size change.
        surfaceHolder = holder;
        startCameraPreview(holder);
        updatePreviewReady();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceHolder = holder;
        startCameraPreview(holder);
        updatePreviewReady();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        surfaceHolder = null;
        // The camera is released when the surface goes away, because preview cannot continue
        // without a display.
        stopCameraPreview3();
    }
}
