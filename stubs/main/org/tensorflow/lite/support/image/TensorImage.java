// Stand-in for TF Lite Support's TensorImage (no TF Lite runtime on the JVM): wraps a bitmap.
package org.tensorflow.lite.support.image;

import android.graphics.Bitmap;

public class TensorImage {
    private final Bitmap bitmap;

    private TensorImage(Bitmap bitmap) { this.bitmap = bitmap; }

    public static TensorImage fromBitmap(Bitmap bitmap) {
        if (bitmap == null) throw new NullPointerException("bitmap");
        return new TensorImage(bitmap);
    }

    public Bitmap getBitmap() { return bitmap; }
}
