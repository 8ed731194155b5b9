/*
 * Loads a TensorFlow Lite object-detection model from a file and builds a detector from it when
 * constructed. Each detection returns at most ten results and runs on four threads, and a model
 * that cannot be loaded surfaces as an IOException from the constructor.
 */
package detector;

import java.io.File;
import java.io.IOException;

import org.tensorflow.lite.task.core.BaseOptions;
import org.tensorflow.lite.task.vision.detector.ObjectDetector;

public class FileDetector implements Detector {
    public final    File                                   modelFile;
    public final    ObjectDetector.ObjectDetectorOptions.Builder optionsBuilder;
    public          ObjectDetector                         objectDetector;

    public FileDetector( File path ) throws IOException {
        modelFile = path;
        optionsBuilder = ObjectDetector.ObjectDetectorOptions.builder()
                                                             .setMaxResults( 10 );
        optionsBuilder.setBaseOptions( BaseOptions.builder().setNumThreads( 4 ).build() );
        // The options are built only after the thread settings are applied, so the detector
        // captures both limits.
        objectDetector = ObjectDetector.createFromFileAndOptions( modelFile, optionsBuilder.build() );
    }
}
