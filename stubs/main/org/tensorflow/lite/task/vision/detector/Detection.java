// Stand-in for TF Lite Task's Detection (no TF Lite runtime on the JVM): a box and its categories.
package org.tensorflow.lite.task.vision.detector;

import android.graphics.RectF;
import java.util.List;
import org.tensorflow.lite.support.label.Category;

public class Detection {
    private final RectF box;
    private final List<Category> categories;

    Detection(RectF box, List<Category> categories) {
        this.box = box;
        this.categories = List.copyOf(categories);
    }

    public RectF getBoundingBox() { return new RectF(box); }

    public List<Category> getCategories() { return categories; }
}
