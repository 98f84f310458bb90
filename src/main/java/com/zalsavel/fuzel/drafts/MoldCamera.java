/*
 * A SurfaceView that implements the surface callbacks but acts only in surfaceChanged, where it
 * keeps the holder it is given. It also holds a shared XOR transfer mode.
 */
package com.zalsavel.fuzel.drafts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MoldCamera extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private static final PorterDuffXfermode xorMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // holder stays null until the first surfaceChanged call.
        this.holder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Only subclasses and this package can call this constructor.
     */
    protected MoldCamera(Context context) {
        super(context);
    }
}
