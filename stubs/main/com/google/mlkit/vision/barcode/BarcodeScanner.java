// Stand-in for ML Kit's BarcodeScanner: its decoders are Android-native and can't run on the JVM; decodes with ZXing.
package com.google.mlkit.vision.barcode;

import static com.google.zxing.BarcodeFormat.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.io.Closeable;
import java.util.*;

public class BarcodeScanner implements Closeable {
    // index i <-> ML Kit format 1 << i
    private static final List<BarcodeFormat> ZX = List.of(CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX, EAN_13,
            EAN_8, ITF, QR_CODE, UPC_A, UPC_E, PDF_417, AZTEC);
    private static final Map<DecodeHintType, Object> HINTS =
            new EnumMap<>(Map.of(DecodeHintType.TRY_HARDER, true, DecodeHintType.POSSIBLE_FORMATS, ZX));
    private volatile boolean closed;

    BarcodeScanner() {}

    public Task<List<Barcode>> process(InputImage image) {
        try {
            if (closed) throw new IllegalStateException("BarcodeScanner is closed");
            Bitmap bmp = image.getBitmap();
            if (image.getRotationDegrees() != 0) {
                Matrix m = new Matrix();
                m.postRotate(image.getRotationDegrees());
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            return Tasks.forResult(decode(bmp));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public void close() { closed = true; }

    private static List<Barcode> decode(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        Result[] found;
        try {
            found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))), HINTS);
        } catch (NotFoundException e) {
            found = new Result[0];
        }
        List<Barcode> out = new ArrayList<>();
        for (Result r : found) {
            int i = ZX.indexOf(r.getBarcodeFormat());
            out.add(new Barcode(i < 0 ? Barcode.FORMAT_UNKNOWN : 1 << i, r.getText(), box(r, w, h)));
        }
        return out;
    }

    /**
     * The box around the result points. QR points are finder-pattern centres, 3.5 modules inside the
     * code, so 2D boxes grow by a fifth on each side; a 1D code's points are the middles of its end
     * patterns on its scan line, so its box grows by a tenth of its length on each side and is a
     * quarter of its length high.
     */
    private static Rect box(Result r, int w, int h) {
        float x0 = Float.MAX_VALUE, y0 = x0, x1 = -x0, y1 = -x0;
        for (ResultPoint p : r.getResultPoints()) {
            x0 = Math.min(x0, p.getX()); x1 = Math.max(x1, p.getX()); y0 = Math.min(y0, p.getY()); y1 = Math.max(y1, p.getY());
        }
        if (EnumSet.of(QR_CODE, DATA_MATRIX, AZTEC, PDF_417).contains(r.getBarcodeFormat())) {
            float kx = (x1 - x0) / 5, ky = (y1 - y0) / 5;
            x0 -= kx; x1 += kx; y0 -= ky; y1 += ky;
        } else {
            float c = (y0 + y1) / 2, len = x1 - x0;
            x0 -= len / 10; x1 += len / 10; y0 = c - len / 8; y1 = c + len / 8;
        }
        return new Rect(Math.max(0, (int) x0), Math.max(0, (int) y0), Math.min(w, (int) Math.ceil(x1)), Math.min(h, (int) Math.ceil(y1)));
    }
}
