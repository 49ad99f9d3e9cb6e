// Stand-in for the CPCL printer class of the Sewoo label printer SDK (com.sewoo.jpos.printer),
// which no package registry serves: written only from how this app calls it. The printer is a
// device: each call adds the CPCL line it stands for to the form, and printForm() ends the form,
// logs it and keeps it in CPCLPrinter.sent, so a run shows what would have been printed.
package com.sewoo.jpos.printer;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CPCLPrinter {

    private static final String TAG = "CPCLPrinter";

    /** Every form sent by printForm(), oldest first. */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private final StringBuilder form = new StringBuilder();
    private int media;
    private int measure;
    private String charSet = "";

    /** Starts a new form: "! offset hRes vRes height quantity". */
    public void setForm(int offset, int horizontalRes, int verticalRes, int height, int quantity) {
        form.setLength(0);
        line("! " + offset + " " + horizontalRes + " " + verticalRes + " " + height + " " + quantity);
    }

    public void setMedia(int media) {
        this.media = media;
    }

    public void setMeasure(int measure) {
        this.measure = measure;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /** The human-readable text under the barcodes that follow; all zero turns it off. */
    public void setCPCLBarcode(int font, int size, int offset) {
        line(font == 0 && size == 0 && offset == 0 ? "BARCODE-TEXT OFF"
                : "BARCODE-TEXT " + font + " " + size + " " + offset);
    }

    /** "BARCODE type width ratio height x y data" ("VBARCODE" when rotated). */
    public void printCPCLBarcode(int rotation, String type, int width, int ratio, int height,
                                 int x, int y, String data, int option) {
        line((rotation == 0 ? "BARCODE " : "VBARCODE ") + type + " " + width + " " + ratio + " "
                + height + " " + x + " " + y + " " + data);
    }

    /** The SDK draws this text with an Android font; the stand-in writes it as a TEXT line. */
    public void printAndroidFont(String text, int width, int textSize, int y, int x) {
        line("TEXT 0 " + textSize + " " + x + " " + y + " " + text);
    }

    /** A graphic line; the bitmap's bytes are left out of the recorded text. */
    public void printBitmap(Bitmap bitmap, int x, int y) {
        line("CG " + (bitmap.getWidth() + 7) / 8 + " " + bitmap.getHeight() + " " + x + " " + y
                + " <" + bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap>");
    }

    public void printForm() {
        line("FORM");
        line("PRINT");
        String job = form.toString();
        form.setLength(0);
        // The form is kept in sent and the log; the real SDK writes each command to the open port
        // instead.
        sent.add(job);
        Log.i(TAG, "media " + media + ", measure " + measure + ", charset " + charSet + ":\n" + job);
    }

    private void line(String text) {
        form.append(text).append("\r\n");
    }
}
