package com.radaee.pdf;

import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * Stand-in for the Radaee PDF library's com.radaee.pdf.Global (a native PDF renderer that no public
 * registry serves). Init prepares pdfbox-android, which opens and draws the pages instead.
 */
public final class Global {

    private Global() {
    }

    /** Loads the fonts and resources pdfbox-android needs; safe to call more than once. */
    public static boolean Init(Context context) {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        return true;
    }
}
