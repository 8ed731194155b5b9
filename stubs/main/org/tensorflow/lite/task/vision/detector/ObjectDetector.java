// Stand-in for TF Lite Task's ObjectDetector: there is no TF Lite runtime or trained model on the JVM, so the model
// file is only checked for readability and the codes are found with ZXing (through the ML Kit stand-in).
package org.tensorflow.lite.task.vision.detector;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import java.io.*;
import java.util.*;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.core.BaseOptions;

public class ObjectDetector implements Closeable {
    public static class ObjectDetectorOptions {
        private final int maxResults;

        private ObjectDetectorOptions(int maxResults) { this.maxResults = maxResults; }

        public static Builder builder() { return new Builder(); }

        public static class Builder {
            private int maxResults = -1; // <= 0: all

            public Builder setMaxResults(int maxResults) { this.maxResults = maxResults; return this; }

            public Builder setBaseOptions(BaseOptions baseOptions) { return this; }

            public ObjectDetectorOptions build() { return new ObjectDetectorOptions(maxResults); }
        }
    }

    private final int maxResults;
    private final BarcodeScanner scanner = BarcodeScanning.getClient();

    private ObjectDetector(ObjectDetectorOptions options) { maxResults = options.maxResults; }

    public static ObjectDetector createFromFileAndOptions(File modelFile, ObjectDetectorOptions options) throws IOException {
        try (InputStream in = new FileInputStream(modelFile)) {
            if (in.read() < 0) throw new IOException("Empty model file: " + modelFile);
        }
        return new ObjectDetector(options);
    }

    /**
     * Finds the codes in the image. A camera frame squeezed into the model's square input is also
     * looked at stretched back by 4:3 either way, as a trained model would still see its codes.
     */
    public List<Detection> detect(TensorImage image) {
        Bitmap bmp = image.getBitmap();
        Map<String, Detection> found = new LinkedHashMap<>();
        for (float[] s : new float[][] { { 1, 1 }, { 4 / 3f, 1 }, { 1, 4 / 3f } }) {
            Bitmap b = s[0] == 1 && s[1] == 1 ? bmp : Bitmap.createScaledBitmap(bmp,
                    Math.round(bmp.getWidth() * s[0]), Math.round(bmp.getHeight() * s[1]), true);
            Task<List<Barcode>> task = scanner.process(InputImage.fromBitmap(b, 0));
            if (!task.isSuccessful()) throw new IllegalStateException("Detection failed", task.getException());
            for (Barcode c : task.getResult()) {
                Rect r = c.getBoundingBox();
                String label = c.getFormat() == Barcode.FORMAT_QR_CODE ? "qr_code" : "bar_code";
                found.putIfAbsent(c.getRawValue(), new Detection(new RectF(r.left / s[0], r.top / s[1], r.right / s[0],
                        r.bottom / s[1]), List.of(new Category(label, 1f))));
            }
        }
        List<Detection> out = new ArrayList<>(found.values());
        return maxResults > 0 && out.size() > maxResults ? out.subList(0, maxResults) : out;
    }

    public void close() { scanner.close(); }
}
