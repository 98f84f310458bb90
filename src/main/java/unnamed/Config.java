/*
 * Holds app-wide animation durations, alpha values, stroke width and selector colours as static
 * fields. They start with built-in defaults or zero, and loadResources overwrites most of them
 * from app resources, along with two MoldRenderer colours, so anything read before that call sees
 * the defaults.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.zalsavel.fuzel.app.R;

public final class Config {

    /**
     * Dim alpha used while zooming a mold
     */
    public static int zoomDimAlpha = 256 * 4 / 10;

    /**
     * loadResources leaves defaultAlpha, moldAlpha and fallbackAnimDuration alone, so they keep
     * these values.
     */
    public static int defaultAlpha = 80;

    public static int moldAlpha = 100;

    // duration
    public static int zoomAnimDuration = 500;

    public static int longPressAnimDuration = 300;

    public static int effectsAnimDuration = 200;

    public static int defaultAnimDuration = 300;

    public static int contextMenuAnimDuration = 500;

    public static int fallbackAnimDuration = 300;

    /**
     * strokeWidth, the three colours below and watermarkResId stay 0 until loadResources runs.
     */
    public static float strokeWidth;

    public static int strokeColor;

    public static int matchedColor;

    public static int unmatchedColor;

    public static int watermarkResId;


    public static void loadResources(Context ctx) {

        // Needs a Context with resources; call it before reading the durations, colours, alpha or
        // stroke width.
        Resources res = ctx.getResources();

        zoomAnimDuration = res.getInteger(R.integer.zooming_mold_animation_duration);
        longPressAnimDuration = res.getInteger(R.integer.longpress_mold_animation_duration);
        defaultAnimDuration = res.getInteger(R.integer.default_animation_duration);
        contextMenuAnimDuration = res.getInteger(R.integer.mold_contextmenu_animation_duration);
        effectsAnimDuration = res.getInteger(R.integer.effects_mold_animation_duration);

        // Replaces the default 256 * 4 / 10, which integer division makes 102.
        zoomDimAlpha = res.getInteger(R.integer.zooming_mold_dim_alpha);
        // Also writes MoldRenderer's static colours, so renderers only get them after this runs.
        MoldRenderer.filterColor = res.getColor(R.color.mold_bg_overlay_highlight);
        MoldRenderer.backgroundColor = res.getColor(R.color.mold_inner_bg_normal);

        strokeWidth = res.getDimension(R.dimen.mold_selector_stroke_width);
        strokeColor = res.getColor(R.color.mold_selector_strokecolor);
        matchedColor = res.getColor(R.color.handlerview_matched);
        unmatchedColor = res.getColor(R.color.handlerview_unmatched);

        watermarkResId = R.drawable.watermark;

    }


}
