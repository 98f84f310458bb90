package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tapjoy SDK's com.tapjoy.TJPlacement, an offer-wall placement. The offer
 * service is not rebuilt, so no offer ever loads: requestContent() posts
 * {@link TJPlacementListener#onRequestFailure} to the main Looper, content is never ready and
 * showContent() shows nothing.
 */
public class TJPlacement {

    /** Error code of a request this stand-in cannot serve. */
    public static final int ERROR_NO_CONTENT = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementName;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.placementName = placementName;
        this.listener = listener;
    }

    /** Asks for offers; the listener hears onRequestFailure on the main thread. */
    public void requestContent() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestFailure(TJPlacement.this,
                            new TJError(ERROR_NO_CONTENT, "No content available for placement " + placementName));
                }
            }
        });
    }

    public boolean isContentReady() {
        return false;
    }

    /** Shows nothing: content is never ready. */
    public void showContent() {
    }
}
