/*
 * Camera preview surface: whenever its surface changes, it stops the camera preview, points it at
 * the new surface and starts it again. The callback methods for surface creation and destruction
 * do nothing.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A basic Camera preview class
 */
public class MoldCameraView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * XOR transfer mode, shared by all instances.
     */
    private static final PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
    private Camera.ShutterCallback shutterCallback;
    private Camera camera;
    private Bitmap justTakenPhoto;
    /**
     * An empty rect until it is set, so both size getters return 0 until then.
     */
    private RectF moldRect = new RectF();
    private SurfaceHolder surfaceHolder;

    public void setCallback(Camera.ShutterCallback shutterCallback) {
        this.shutterCallback = shutterCallback;
    }

    public Bitmap getJustTakenPhoto() {
        return justTakenPhoto;
    }

    public float getMoldRectangleWidth() {
        return moldRect.width();
    }

    public float getMoldRectangleHeight() {
        return moldRect.height();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Start drawing preview
        surfaceHolder = holder;
        // The field is copied to a local, so the null check and the camera calls use the same
        // instance.
        Camera camera = this.camera;
        if (camera != null) {
            try {
                // The preview is stopped before the surface is swapped, so it restarts on the new
                // surface with its new size.
                camera.stopPreview();
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                // On failure the error is only printed, and the preview stays stopped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    protected MoldCameraView(Context context) {
        super(context);
    }
}
