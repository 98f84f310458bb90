package com.radaee.pdf;

import com.radaee.util.PDFFileStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the Radaee PDF library's com.radaee.pdf.Document. Opening and page sizes are handed
 * to pdfbox-android's PDDocument, drawing to its PDFRenderer. Open results keep Radaee's codes:
 * 0 opened, -1 needs a password, -3 damaged or unreadable, -10 no such file.
 */
public class Document {

    private PDDocument document;
    private PDFRenderer renderer;

    /** Opens the file the stream names. A null or empty password opens an unprotected file. */
    public int OpenStream(PDFFileStream stream, String password) {
        Close();
        File file = stream == null ? null : stream.getFile();
        if (file == null) {
            return -10;
        }
        try {
            document = password == null ? PDDocument.load(file) : PDDocument.load(file, password);
            renderer = new PDFRenderer(document);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -3;
        }
    }

    /** The page at index (from 0), or null when no document is open or the index is out of range. */
    public Page GetPage(int index) {
        if (document == null || index < 0 || index >= document.getNumberOfPages()) {
            return null;
        }
        return new Page(this, index);
    }

    /** Page width in PDF points, as displayed (rotation applied). */
    public float GetPageWidth(int index) {
        PDRectangle box = pageBox(index);
        return box == null ? 0 : (isRotated(index) ? box.getHeight() : box.getWidth());
    }

    /** Page height in PDF points, as displayed (rotation applied). */
    public float GetPageHeight(int index) {
        PDRectangle box = pageBox(index);
        return box == null ? 0 : (isRotated(index) ? box.getWidth() : box.getHeight());
    }

    public void Close() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // Nothing is held after a failed close.
            }
        }
        document = null;
        renderer = null;
    }

    PDFRenderer renderer() {
        return renderer;
    }

    private PDRectangle pageBox(int index) {
        if (document == null || index < 0 || index >= document.getNumberOfPages()) {
            return null;
        }
        return document.getPage(index).getCropBox();
    }

    private boolean isRotated(int index) {
        PDPage page = document.getPage(index);
        return page.getRotation() % 180 != 0;
    }
}
