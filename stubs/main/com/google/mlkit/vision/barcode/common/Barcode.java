// Stand-in for ML Kit's Barcode result (ML Kit is Android-native and can't run on the JVM); filled from ZXing results.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_UNKNOWN = -1, FORMAT_CODE_128 = 1, FORMAT_CODE_39 = 2, FORMAT_CODE_93 = 4,
            FORMAT_CODABAR = 8, FORMAT_DATA_MATRIX = 16, FORMAT_EAN_13 = 32, FORMAT_EAN_8 = 64, FORMAT_ITF = 128,
            FORMAT_QR_CODE = 256, FORMAT_UPC_A = 512, FORMAT_UPC_E = 1024, FORMAT_PDF417 = 2048, FORMAT_AZTEC = 4096;

    private final int format;
    private final String rawValue;
    private final Rect box;

    public Barcode(int format, String rawValue, Rect boundingBox) {
        this.format = format;
        this.rawValue = rawValue;
        this.box = boundingBox;
    }

    public int getFormat() { return format; }

    public String getRawValue() { return rawValue; }

    public Rect getBoundingBox() { return box == null ? null : new Rect(box); }

    /** The box's corners, clockwise from top-left. */
    public Point[] getCornerPoints() {
        if (box == null) return null;
        return new Point[] { new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom) };
    }
}
