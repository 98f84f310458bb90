package com.zalsavel.fuzel.assetsbrowser.fill;

import com.zalsavel.fuzel.lib.photo.Pattern;

/**
 * Pattern shown as a cell of the fill browser: the pattern's page of its package PDF drawn at the
 * cell size.
 */
public class PatternThumbnail extends Pattern {

    public PatternThumbnail(Pattern pattern) {
        super(pattern);
        // The copy constructor leaves the PDF path behind.
        pdfPath = pattern.pdfPath;
    }
}
