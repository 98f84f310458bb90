/*
 * A SurfaceView that holds one android.hardware.Camera, opened when the view is built, and shows
 * its preview sized to the chosen picture's aspect ratio. When the surface reports a change,
 * startCameraPreview picks flash support, fps range, rotation, focus, preview size and picture
 * size, resizes the view to fit the display and starts the preview. Callers can zoom, set the
 * flash and switch between cameras, with the switching flag guarding against overlapping switches.
 * As the PictureCallback it writes the JPEG bytes to a timestamped file, asks the media scanner to
 * index it, passes the path to CameraCallback and restarts the preview unless capturing is set.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import unnamed.AppGlobals;
import unnamed.MediaStorage;

public class CameraView extends SurfaceView implements Camera.PictureCallback, SurfaceHolder.Callback {

    public interface CameraCallback {
        void onPictureSaved(String path);

        void onCameraError();

        void onPreviewStarted();
    }

    /**
     * Null while no camera is held, for example after a failed open or during a switch; the public
     * methods that use it check it first.
     */
    public Camera camera;
    private SurfaceHolder holder;
    // Models that use the next supported picture size
    private static final String[] problemModels = {
            "Nexus 4",
    };
    /**
     * Set while the back camera is meant to be in use; switchCamera flips it, and
     * startCameraPreview reads it to fetch the matching CameraInfo.
     */
    private boolean backFacing;
    /**
     * Read once in init from the camera count; switchCamera does nothing while it is false.
     */
    public boolean multipleCameras;
    /**
     * Set by startCameraPreview from the supported flash modes, so it only has meaning once a
     * preview has been configured.
     */
    public boolean flashSupported;
    /**
     * Set by callers; while it is true, onPictureTaken leaves the preview stopped after saving.
     */
    public boolean capturing;
    private Context context;

    private CameraCallback callback;

    /**
     * Held true for the duration of switchCamera, so a second call made meanwhile returns false at
     * once.
     */
    private boolean switching;

    /**
     * Only this constructor sets the callback before init runs, so a failure to open the camera is
     * reported through onCameraError here; the attribute-based constructors have no callback yet
     * at that point.
     */
    public CameraView(Context context, CameraCallback callback) {
        super(context);
        this.callback = callback;
        init(context);
    }

    public CameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public CameraView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    /**
     * Opens camera index 0 first, and registers the SurfaceHolder callback only when that open
     * succeeds. With no camera, the surface events never reach this view, and so neither does the
     * preview setup.
     */
    private void init(Context context) {
        this.context = context;
        backFacing = true;
        switching = false;
        multipleCameras = Camera.getNumberOfCameras() > 1;
        if (openCamera(0)) {
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            holder = getHolder();
            holder.addCallback(this);
        }
    }

    /**
     * Returns false instead of throwing when Camera.open fails, after logging and notifying the
     * callback if one is set; the field keeps its previous value because the assignment never
     * happens.
     */
    private boolean openCamera(int i) {
        try {
            camera = Camera.open(i);
        } catch (Exception exception) {
            Crashlytics.log(Log.WARN, "CameraFragment", "Opening camera: " + exception.getMessage());
            exception.printStackTrace();
            if (callback != null)
                callback.onCameraError();
            return false;
        }
        return true;
    }

    /**
     * Nothing happens on creation; the preview is configured and started from surfaceChanged,
     * which the framework calls after the surface is created.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    /**
     * Returns 0 when there is no camera; setZoom uses this value as its upper bound.
     */
    public int getMaxZoom() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null)
                return parameters.getMaxZoom();
        }
        // no camera or parameters available
        return 0;
    }

    public int getZoom() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null)
                return parameters.getZoom();
        }
        // no camera or parameters available
        return 0;
    }

    /**
     * Ignores values outside 0..getMaxZoom and skips setParameters when the level is already
     * current; with a maximum of 30, setZoom(31) and setZoom(-1) do nothing.
     */
    public void setZoom(int zoom) {
        if (zoom >= 0 && zoom <= getMaxZoom() && camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null && zoom != parameters.getZoom()) {
                parameters.setZoom(zoom);
                camera.setParameters(parameters);
            }
        }
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Commits the parameters in stages, calling setParameters after each group, then sizes the
     * view and starts the preview. A RuntimeException from the second attempt at a size is not
     * caught here and reaches the caller, where switchCamera and surfaceChanged both catch it. An
     * IOException from setPreviewDisplay is logged and reported as onCameraError.
     */
    private void startCameraPreview() {
        try {
            // Extensive analysis of parameters to find best match
            if (camera != null) {
                Crashlytics.log(Log.INFO, "CameraFragment", "---------------------------------------------");
                Crashlytics.log(Log.INFO, "CameraFragment", "Determining best params for camera...");
                Camera.Parameters parameters = camera.getParameters();

                // Flash modes
                List<String> flashModes = parameters.getSupportedFlashModes();
                // More than one listed mode is required, so a list with a single entry counts as
                // no flash.
                flashSupported = flashModes != null && flashModes.size() > 1;

                // Use the last supported FPS range
                List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
                for (int i = 0; i < fpsRanges.size(); i++) {
                    int[] range = fpsRanges.get(i);
                    Crashlytics.log(Log.WARN, "CameraFragment", String.format("Camera supported FPS range[%d]: %d-%d", i, range[0], range[1]));
                }
                // Uses the last entry in the list, whatever its bounds, for both the minimum and
                // maximum of the preview fps range.
                if (fpsRanges != null && fpsRanges.size() > 0) {
                    int[] maxRange = fpsRanges.get(fpsRanges.size() - 1);
                    int minFps = maxRange[0];
                    int maxFps = maxRange[1];
                    parameters.setPreviewFpsRange(minFps, maxFps);
                    Crashlytics.log(Log.INFO, "CameraFragment", String.format("Use FPS Range from %d to %d", minFps, maxFps));
                }

                // Set preview rotation
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                // CAMERA_FACING_BACK and CAMERA_FACING_FRONT serve here as camera ids, matching
                // the indices 0 and 1 that switchCamera opens.
                int cameraId = backFacing ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
                Camera.getCameraInfo(cameraId, camInfo);
                int rotation;
                // Both branches reduce the sensor orientation to 0..359. For an orientation of
                // 270, either branch gives 270, which setRotation records as the rotation for
                // taken pictures.
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    rotation = (camInfo.orientation + 360) % 360;
                } else {  // back-facing
                    rotation = camInfo.orientation % 360;
                }
                Crashlytics.log(Log.INFO, "CameraFragment", String.format("Use preview rotation: %d", rotation));
                parameters.setRotation(rotation);

                // Auto focus
                List<String> focusModes = parameters.getSupportedFocusModes();
                // Continuous picture focus is chosen only when it is listed; otherwise the
                // camera's current focus mode stays.
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                // Commits the fps range, rotation and focus mode on their own, before any size is
                // chosen.
                camera.setParameters(parameters);
                // Preview size
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

                // Select the best quality size
                int bestPreviewSize = 0;

                // Keeps the index of the largest width times height, starting from entry 0. A
                // later entry wins only with a strictly larger area, so ties keep the earlier
                // entry. For example, 640x480, 1920x1080 and 1280x720 give areas 307200, 2073600
                // and 921600, so index 1 is chosen.
                for (int i = 1, size = previewSizes.size(), maxSize = previewSizes.get(0).width * previewSizes.get(0).height;
                     i < size;
                     i++) {
                    Camera.Size s = previewSizes.get(i);
                    int t = s.width * s.height;
                    if (maxSize < t) {
                        maxSize = t;
                        bestPreviewSize = i;
                    }
                }
                Camera.Size bestSize = previewSizes.get(bestPreviewSize);
                parameters.setPreviewSize(bestSize.width, bestSize.height);

                //  Set Preview size
                try {
                    // If the device rejects the size, the same size with width and height swapped
                    // is tried once; a second failure throws out of this method.
                    camera.setParameters(parameters);
                } catch (RuntimeException re) {
                    // Attempt to set swapped width/height for orientation. If it throws the same error as with original size, we give up
                    parameters.setPreviewSize(bestSize.height, bestSize.width);
                    camera.setParameters(parameters);
                }

                // Image sizes
                List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

                // Select the best quality size
                int selectedSize = 0;
                // Uses the same largest-area pick as for preview sizes, but starts from an area of
                // 0 so entry 0 is compared too; each supported size is logged as it is scanned.
                for (int i = 0, size = sizes.size(), maxSize = 0; i < size; i++) {
                    Camera.Size s = sizes.get(i);
                    Crashlytics.log(Log.INFO, "CameraFragment", String.format("Camera supported picture size[%d]: %d, %d", i, s.width, s.height));
                    int t = s.width * s.height;
                    if (maxSize < t) {
                        maxSize = t;
                        selectedSize = i;
                    }
                }

                // Problem models use the next picture size
                for (String model : problemModels) {
                    // On a model listed in problemModels, the entry after the largest one in the
                    // supported list is used instead.
                    if (model.equals(android.os.Build.MODEL)) {
                        selectedSize++;
                        break;
                    }
                }

                Camera.Size size = sizes.get(selectedSize);
                parameters.setPictureSize(size.width, size.height);
                Crashlytics.log(Log.WARN, "CameraFragment", String.format("Use picture size: %d, %d", size.width, size.height));

                try {
                    camera.setParameters(parameters);
                } catch (RuntimeException re) {
                    // Attempt to set swapped width/height for orientation. If it throws the same error as with original size, we give up
                    parameters.setPictureSize(size.height, size.width);
                    Crashlytics.log(Log.INFO, "CameraFragment", String.format("Error occurs while setting picture size. Use picture size: %d, %d instead", size.height, size.width));
                    camera.setParameters(parameters);
                }

                // Turns the on-screen preview by 90 degrees, which is why the layout below treats
                // the shorter picture side as the view width.
                camera.setDisplayOrientation(90);

                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point displayPoint = new Point();
                display.getSize(displayPoint);

                // The selected picture size, not the preview size, fixes the view's aspect ratio.
                int w = Math.min(size.width, size.height);
                int h = Math.max(size.width, size.height);

                // vW is the width needed to fill the display height, and vH is the height needed
                // to fill the display width; whichever fits is kept, so the view fills one display
                // dimension without exceeding the other. Example: a 1080x1920 display and a
                // 4000x3000 picture give w 3000, h 4000 and vW 1440, which exceeds 1080, so the
                // view becomes 1080x1440. Integer division truncates.
                int vW = displayPoint.y * w / h;
                int vH = displayPoint.x * h / w;

                if (vW > displayPoint.x) {
                    vW = displayPoint.x;
                } else {
                    vH = displayPoint.y;
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(vW, vH);
                // -1 is RelativeLayout.TRUE, so the view is centered in its parent.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                setLayoutParams(params);

                Crashlytics.log(Log.WARN, "CameraFragment", "---------------------------------------------");
            }

            // Attaches the holder registered in init; onPreviewStarted fires only after
            // startPreview returns without throwing.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            if (this.callback != null) {
                this.callback.onPreviewStarted();
            }
        } catch (IOException e) {
            Crashlytics.log(Log.WARN, "CameraFragment", "Error starting camera preview: "
                    + e.getMessage());
            if (this.callback != null) {
                this.callback.onCameraError();
            }
        }
    }

    /**
     * Exceptions from stopPreview are logged and swallowed, so switchCamera and surfaceChanged can
     * go on to release or restart the camera.
     */
    public final void stopPreview() {
        // Call stopPreview() to stop updating the preview surface.
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
                Crashlytics.log(Log.WARN, "CameraFragment", "Error stopping camera preview: "
                        + e.getMessage());
            }
        }
    }


    /**
     * Writes only when the current mode is non-null and differs from the requested one.
     * Camera.Parameters.getFlashMode returns null when flash is not supported, so no mode is set
     * then.
     */
    public void setFlashMode(String flashModeString) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                String flashMode = parameters.getFlashMode();
                if (flashMode != null && !flashMode.equals(flashModeString)) {
                    parameters.setFlashMode(flashModeString);
                    camera.setParameters(parameters);
                }
            }
        }
    }

    /**
     * Toggle between front and back cameras
     */
    public final boolean switchCamera() {
        // ない場合は何もしない
        if (camera == null || !multipleCameras || switching) {
            return false;
        }
        switching = true;

        // The facing is flipped first so that startCameraPreview reads the new one. The old camera
        // is stopped and released before the other is opened at index 0 for back or 1 for front.
        // If the open fails, camera stays null and later calls that need it return early. Every
        // exit path below clears switching.
        backFacing = !backFacing;
        // preview をとめる
        stopPreview();
        // カメラを解放する
        camera.release();
        camera = null;
        // 新しいカメラを開く
        if (openCamera(backFacing ? 0 : 1)) {
            // プレビューを開始する
            try {
                // A RuntimeException while configuring the new camera is reported through
                // onCameraError and makes the method return false.
                startCameraPreview();
            } catch (RuntimeException e) {
                switching = false;
                if (callback != null)
                    callback.onCameraError();
                return false;
            }
            switching = false;
            return true;
        } else {
            switching = false;
            return false;
        }
    }

    /**
     * フラッシュモードを取得する
     */
    public String getFlashMode() {
        // Returns null when no camera is held.
        String myFlash = null;
        if (camera != null) {
            myFlash = camera.getParameters().getFlashMode();
        }
        return myFlash;
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * The format and size arguments are unused; startCameraPreview derives the view size from the
     * picture size and the display. Returns early when there is no surface or no camera.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        if (holder.getSurface() == null || camera == null){
            // no preview surface or camera
            return;
        }

        // stop preview before making changes
        stopPreview();

        // start preview with new settings
        try {
            // Any exception from reconfiguring, including the RuntimeException from a rejected
            // size, becomes onCameraError.
            startCameraPreview();

        } catch (Exception e) {
            if (callback != null)
                callback.onCameraError();
        }
    }

    /**
     * 写真の出力ファイルを取得します。
     *
     * @return File
     */
    protected File getOutputFile() {
        // Names the file after the current time in milliseconds, as in <millis>.jpg; two pictures
        // saved in the same millisecond get the same name, and the second write replaces the
        // first.
        String fileName = String.format("%d.jpg", System.currentTimeMillis());
        MediaStorage mediaStorage = AppGlobals.mediaStore;
        return new File(mediaStorage.getDirectory(), fileName);
    }

    /**
     * Writes the JPEG bytes and closes the stream in finally, even when the write fails. The
     * camera parameter is not used; the restart goes through the field. A failure to open or write
     * the file is only logged, with no callback and no preview restart.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File outputFile = getOutputFile();
        // getOutputFile is protected, so an override may return null; then nothing is saved and
        // only a warning is logged.
        if (outputFile == null){
            Crashlytics.log(Log.WARN, "CameraFragment", "Error creating media file, check storage permissions");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            // Notify OS to update gallery
            MediaScannerConnection.scanFile(context, new String[]{outputFile.toString()}, null, null);
            // pass the saved photo path to the callback
            if (callback != null) {
                callback.onPictureSaved(outputFile.getAbsolutePath());
            }
            // The preview has to be restarted here because taking a picture stops it; setting
            // capturing keeps it stopped.
            if (!capturing && this.camera != null) {
                this.camera.startPreview();
            }
        } catch (FileNotFoundException e) {
            Crashlytics.log(Log.WARN, "CameraFragment", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Crashlytics.log(Log.WARN, "CameraFragment", "Error accessing file: " + e.getMessage());
        }
    }
}
