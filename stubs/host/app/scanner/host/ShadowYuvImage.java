// Stand-in for the platform's native YuvImage.compressToJpeg (Robolectric 4.18.1 writes nothing):
// converts NV21 to RGB (BT.601 full range, as JFIF) and writes the JPEG with the JDK's ImageIO.
package app.scanner.host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage {
  @RealObject private YuvImage real;

  @Implementation
  public boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    int w = real.getWidth(), h = real.getHeight();
    if (!new Rect(0, 0, w, h).contains(rectangle))
      throw new IllegalArgumentException("rectangle is not inside the image");
    if (quality < 0 || quality > 100) throw new IllegalArgumentException("quality must be 0..100");
    if (stream == null) throw new IllegalArgumentException("stream cannot be null");
    // Only NV21 is encoded here, so a YUY2 image gives false, while Android's compressToJpeg
    // encodes both NV21 and YUY2 images.
    if (real.getYuvFormat() != ImageFormat.NV21) return false;
    byte[] d = real.getYuvData();
    int[] s = real.getStrides(); // Y row stride, VU row stride
    int cw = rectangle.width(), ch = rectangle.height();
    if (cw <= 0 || ch <= 0) return false;
    int uvStart = s[0] * h;
    BufferedImage img = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < ch; y++) {
      int sy = rectangle.top + y;
      for (int x = 0; x < cw; x++) {
        int sx = rectangle.left + x;
        double yy = d[sy * s[0] + sx] & 255;
        int vu = uvStart + (sy / 2) * s[1] + (sx / 2) * 2;
        double v = (d[vu] & 255) - 128, u = (d[vu + 1] & 255) - 128;
        img.setRGB(x, y, clamp(yy + 1.402 * v) << 16
            | clamp(yy - 0.344136 * u - 0.714136 * v) << 8 | clamp(yy + 1.772 * u));
      }
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
      ImageWriteParam p = writer.getDefaultWriteParam();
      p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      p.setCompressionQuality(quality / 100f);
      writer.setOutput(out);
      writer.write(null, new IIOImage(img, null, null), p);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      writer.dispose();
    }
  }

  private static int clamp(double c) {
    return (int) Math.max(0, Math.min(255, Math.round(c)));
  }
}
