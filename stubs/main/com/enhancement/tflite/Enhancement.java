// Stand-in for the TF Lite super-resolution runner: the model can't run on the JVM, so each input
// bitmap is passed through a filtered (bilinear) resample at its own size.
package com.enhancement.tflite;

import android.content.Context;
import android.graphics.Bitmap;
import app.enhancement.model.EnhancementResult;
import app.ml.model.Device;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Enhancement {
    private boolean initialised;

    public Enhancement(boolean useGpu) {}

    public void init(Context context, String modelName, Device device, int numThreads) {
        if (modelName == null || modelName.isEmpty()) throw new IllegalArgumentException("modelName");
        initialised = true;
    }

    /** One frame holding a filtered copy of every input bitmap; {@code index} is not used. */
    public EnhancementResult process(Bitmap[] bitmaps, int index) {
        if (!initialised) throw new IllegalStateException("Enhancement.init() was not called");
        long start = System.nanoTime();
        List<Bitmap> out = new ArrayList<>();
        for (Bitmap b : bitmaps) {
            Bitmap c = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), true);
            out.add(c != b ? c : b.copy(b.getConfig(), true)); // an identity scale may return b itself
        }
        long ms = (System.nanoTime() - start) / 1_000_000;
        List<EnhancementResult.Frame> frames = new ArrayList<>(Collections.singletonList(new EnhancementResult.Frame(out)));
        return new EnhancementResult(frames, new String[0], ms, ms);
    }
}
