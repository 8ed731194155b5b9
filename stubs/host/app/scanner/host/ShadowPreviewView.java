// Stand-in for what the camera preview shows: the stand-in camera renders nothing to PreviewView's
// surface, so getBitmap returns (a copy of) the last frame the FrameSource streamed.
package app.scanner.host;

import android.graphics.Bitmap;
import androidx.camera.view.PreviewView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(PreviewView.class)
public class ShadowPreviewView extends ShadowViewGroup {
    static volatile Bitmap shown;

    @Implementation
    protected Bitmap getBitmap() {
        Bitmap frame = shown;
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }
}
