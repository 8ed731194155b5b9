// Stand-in for ML Kit's InputImage (ML Kit is Android-native and can't run on the JVM): holds a bitmap and its rotation.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) throw new NullPointerException("bitmap");
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0 || rotationDegrees > 270)
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        return new InputImage(bitmap, rotationDegrees);
    }

    public Bitmap getBitmap() { return bitmap; }

    public int getRotationDegrees() { return rotationDegrees; }
}
