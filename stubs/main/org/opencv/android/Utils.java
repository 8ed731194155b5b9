// Stand-in for OpenCV's Android Utils (Debian's OpenCV jar has no org.opencv.android package): converts
// between Bitmap and Mat with bulk byte copies, RGBA channel order as on Android.
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    private Utils() {}

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        // getPixels gives unpremultiplied colours, so a translucent pixel's colour bytes differ
        // from those of OpenCV's own bitmapToMat, which by default copies the bitmap's
        // premultiplied bytes as they are.
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] b = new byte[px.length * 4];
        for (int i = 0, j = 0; i < px.length; i++) {
            int c = px[i];
            b[j++] = (byte) (c >> 16); b[j++] = (byte) (c >> 8); b[j++] = (byte) c; b[j++] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, b);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), type = mat.type();
        if (mat.rows() != h || mat.cols() != w)
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows() + " != bitmap " + w + "x" + h);
        int ch = type == CvType.CV_8UC4 ? 4 : type == CvType.CV_8UC3 ? 3 : type == CvType.CV_8UC1 ? 1 : 0;
        if (ch == 0) throw new IllegalArgumentException("Unsupported Mat type " + CvType.typeToString(type));
        byte[] b = new byte[w * h * ch];
        mat.get(0, 0, b);
        int[] px = new int[w * h];
        for (int i = 0, j = 0; i < px.length; i++, j += ch) {
            if (ch == 1) {
                px[i] = 0xFF000000 | (b[j] & 0xFF) * 0x010101;
            } else {
                int a = ch == 4 ? b[j + 3] & 0xFF : 0xFF;
                px[i] = a << 24 | (b[j] & 0xFF) << 16 | (b[j + 1] & 0xFF) << 8 | (b[j + 2] & 0xFF);
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
