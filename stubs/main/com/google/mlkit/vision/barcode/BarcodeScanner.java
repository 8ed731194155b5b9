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
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.io.Closeable;
import java.util.*;

public class BarcodeScanner implements Closeable {
    // index i <-> ML Kit format 1 << i
    private static final List<BarcodeFormat> ZX = List.of(CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX, EAN_13,
            EAN_8, ITF, QR_CODE, UPC_A, UPC_E, PDF_417, AZTEC);
    private static final Set<BarcodeFormat> TWO_D = EnumSet.of(QR_CODE, DATA_MATRIX, AZTEC, PDF_417);
    private static final Map<DecodeHintType, Object> HINTS = hints(ZX), HINTS_1D =
            hints(List.of(CODE_128, CODE_39, CODE_93, CODABAR, EAN_13, EAN_8, ITF, UPC_A, UPC_E));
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

    private static Map<DecodeHintType, Object> hints(List<BarcodeFormat> formats) {
        return new EnumMap<>(Map.of(DecodeHintType.TRY_HARDER, true, DecodeHintType.POSSIBLE_FORMATS, formats));
    }

    private static List<Barcode> decode(Bitmap bmp) throws NotFoundException {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h], rp = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
        List<Result> found = new ArrayList<>(List.of(multi(bb, HINTS)));
        // RGBLuminanceSource can't rotate, so upright 1D codes are sought in a copy turned 90° counter-clockwise.
        for (int y = 0; y < w; y++)
            for (int x = 0; x < h; x++) rp[y * h + x] = px[x * w + w - 1 - y];
        next:
        for (Result r : multi(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(h, w, rp))), HINTS_1D)) {
            for (Result f : found)
                if (f.getText().equals(r.getText()) && f.getBarcodeFormat() == r.getBarcodeFormat()) continue next;
            ResultPoint[] p = r.getResultPoints(), q = new ResultPoint[p == null ? 0 : p.length];
            for (int i = 0; i < q.length; i++) q[i] = new ResultPoint(w - 1 - p[i].getY(), p[i].getX());
            found.add(new Result(r.getText(), r.getRawBytes(), q, r.getBarcodeFormat()));
        }
        List<Barcode> out = new ArrayList<>();
        for (Result r : found) {
            int i = ZX.indexOf(r.getBarcodeFormat());
            out.add(new Barcode(i < 0 ? Barcode.FORMAT_UNKNOWN : 1 << i, r.getText(), box(r, bb.getBlackMatrix())));
        }
        return out;
    }

    private static Result[] multi(BinaryBitmap bb, Map<DecodeHintType, Object> hints) {
        try {
            return new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bb, hints);
        } catch (NotFoundException e) {
            return new Result[0];
        }
    }

    private static Rect box(Result r, BitMatrix m) {
        ResultPoint[] p = r.getResultPoints();
        BarcodeFormat f = r.getBarcodeFormat();
        boolean corners = false;
        if (p == null || p.length == 0) return clamp(0, 0, m.getWidth(), m.getHeight(), m);
        if (f == QR_CODE && p.length >= 3) {
            // Finder-pattern centres: p[0] bottom-left, p[1] top-left, p[2] top-right.
            float ux = p[2].getX() - p[1].getX(), uy = p[2].getY() - p[1].getY(), lu = (float) Math.hypot(ux, uy);
            float vx = p[0].getX() - p[1].getX(), vy = p[0].getY() - p[1].getY(), lv = (float) Math.hypot(vx, vy);
            ux /= lu; uy /= lu; vx /= lv; vy /= lv;
            // A finder centre is 3.5 modules from the pattern's outer edge: measure that outward along both axes.
            float sum = 0, s = (lu + lv) / 2, d = 0.2f * s;
            int n = 0;
            for (float e : new float[] { edge(m, p[1], -ux, -uy, lu), edge(m, p[1], -vx, -vy, lv),
                    edge(m, p[2], ux, uy, lu), edge(m, p[0], vx, vy, lv) })
                if (e > 0) { sum += e; n++; }
            if (n > 0) { // snap to a version (dimension = 17 + 4 * version); module = s / (dimension - 7)
                int ver = Math.max(1, Math.min(40, Math.round((s * 3.5f * n / sum - 10) / 4)));
                d = 3.5f * s / (4 * ver + 10);
            }
            float[] c = { p[1].getX() - d * (ux + vx), p[1].getY() - d * (uy + vy), p[2].getX() + d * (ux - vx),
                    p[2].getY() + d * (uy - vy), p[0].getX() + d * (vx - ux), p[0].getY() + d * (vy - uy),
                    p[2].getX() + p[0].getX() - p[1].getX() + d * (ux + vx), p[2].getY() + p[0].getY() - p[1].getY() + d * (uy + vy) };
            p = new ResultPoint[4];
            corners = true;
            for (int i = 0; i < 4; i++) p[i] = new ResultPoint(c[2 * i], c[2 * i + 1]);
        }
        float x0 = Float.MAX_VALUE, y0 = x0, x1 = -x0, y1 = -x0;
        for (ResultPoint q : p) {
            x0 = Math.min(x0, q.getX()); x1 = Math.max(x1, q.getX()); y0 = Math.min(y0, q.getY()); y1 = Math.max(y1, q.getY());
        }
        if (TWO_D.contains(f)) {
            // Aztec and PDF417 points are the corners; Data Matrix's are corner-module centres (pad ~½ module);
            // a QR without 3 finder centres is widened by 20 %.
            float k = f == DATA_MATRIX ? 0.025f : f == QR_CODE && !corners ? 0.2f : 0;
            float kx = (x1 - x0) * k, ky = (y1 - y0) * k;
            return clamp(x0 - kx, y0 - ky, x1 + kx, y1 + ky, m);
        }
        // 1D: the points lie on one scan line (vertical if found in the rotated copy). Pad its ends by 5 %, and
        // take as height the lines next to it that still match it; failing that, 25 % of the length.
        boolean hor = x1 - x0 >= y1 - y0;
        float a0 = hor ? x0 : y0, a1 = hor ? x1 : y1, c = hor ? (y0 + y1) / 2 : (x0 + x1) / 2, pad = (a1 - a0) * 0.05f;
        a0 -= pad; a1 += pad;
        float t0 = c - extent(m, hor, Math.round(c), (int) a0, (int) a1, -1);
        float t1 = c + 1 + extent(m, hor, Math.round(c), (int) a0, (int) a1, 1);
        if (t1 - t0 < (a1 - a0) * 0.05f) { t0 = c - (a1 - a0) / 8; t1 = c + (a1 - a0) / 8; }
        return hor ? clamp(a0, t0, a1, t1, m) : clamp(t0, a0, t1, a1, m);
    }

    private static boolean bit(BitMatrix m, int x, int y) {
        return x >= 0 && y >= 0 && x < m.getWidth() && y < m.getHeight() && m.get(x, y);
    }

    /** Distance from a (black) finder centre to its third colour change outward, or -1. */
    private static float edge(BitMatrix m, ResultPoint c, float dx, float dy, float max) {
        boolean prev = true;
        if (!bit(m, Math.round(c.getX()), Math.round(c.getY()))) return -1;
        for (int t = 1, changes = 0; t < max / 2; t++) {
            boolean b = bit(m, Math.round(c.getX() + dx * t), Math.round(c.getY() + dy * t));
            if (b != prev && ++changes == 3) return t;
            prev = b;
        }
        return -1;
    }

    /** How far lines beyond line c (direction dir) keep matching it over [a0, a1] (>= 85 %, up to 2 misses). */
    private static int extent(BitMatrix m, boolean hor, int c, int a0, int a1, int dir) {
        int n = 0, misses = 0, len = Math.max(1, a1 - a0 + 1);
        for (int l = c + dir; l >= 0 && l < (hor ? m.getHeight() : m.getWidth()) && misses <= 2; l += dir) {
            int same = 0;
            for (int a = a0; a <= a1; a++)
                if ((hor ? bit(m, a, l) : bit(m, l, a)) == (hor ? bit(m, a, c) : bit(m, c, a))) same++;
            if (same * 100 >= len * 85) { n = Math.abs(l - c); misses = 0; } else misses++;
        }
        return n;
    }

    private static Rect clamp(float x0, float y0, float x1, float y1, BitMatrix m) {
        return new Rect(Math.max(0, (int) Math.floor(x0)), Math.max(0, (int) Math.floor(y0)),
                Math.min(m.getWidth(), (int) Math.ceil(x1)), Math.min(m.getHeight(), (int) Math.ceil(y1)));
    }
}
