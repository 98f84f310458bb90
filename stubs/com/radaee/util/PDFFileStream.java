package com.radaee.util;

import java.io.File;

/**
 * Stand-in for the Radaee PDF library's com.radaee.util.PDFFileStream: names the PDF file that
 * {@link com.radaee.pdf.Document#OpenStream} reads (through pdfbox-android).
 */
public class PDFFileStream {

    private File file;

    /** Returns true when the file exists and can be read; the document opens it later. */
    public boolean open(String path) {
        File f = path == null ? null : new File(path);
        if (f == null || !f.isFile() || !f.canRead()) {
            file = null;
            return false;
        }
        file = f;
        return true;
    }

    public void close() {
        file = null;
    }

    /** The opened file, or null when open failed or close was called. */
    public File getFile() {
        return file;
    }
}
