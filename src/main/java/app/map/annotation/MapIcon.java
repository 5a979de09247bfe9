/*
 * Holds a bitmap and label for a deprecated map icon, and derives a display scale and raw pixel
 * bytes from the bitmap. getScale and toBytes throw IllegalStateException while the bitmap is
 * null.
 */
package app.map.annotation;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Objects;

@Deprecated
public class MapIcon {

  private Bitmap bitmap;
  private String label;

  public Bitmap getBitmap() {
    // Make sure we are ALWAYS working with ARGB_8888
    if (bitmap != null && bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
      // The ARGB_8888 copy replaces the field, so conversion happens once and later calls return
      // that same copy.
      bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
    return this.bitmap;
  }

  public String getLabel() {
    return label;
  }

  public float getScale() {
    if (bitmap != null) {
      float bitmapDensity = bitmap.getDensity();
      // Density 0 is treated as 160; e.g. density 320 gives scale 2.0 and density 0 gives 1.0.
      return (bitmapDensity == 0 ? 160.0f : bitmapDensity) / 160.0f;
    }
    throw new IllegalStateException("Required to set a Icon before calling getScale");
  }

  /**
   * Convert the bitmap to a byte[].
   * @return the Icon as byte[]
   */
  public byte[] toBytes() {
    if (bitmap != null) {
      // Reads the field rather than getBitmap, so the bytes keep the stored config unless
      // getBitmap has already converted it.
      ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
      bitmap.copyPixelsToBuffer(buffer);
      return buffer.array();
    }
    throw new IllegalStateException("Required to set a Icon before calling toBytes");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MapIcon mapIcon = (MapIcon) o;
    return Objects.equals(bitmap, mapIcon.bitmap)
      && Objects.equals(label, mapIcon.label);
  }

  @Override
  public int hashCode() {
    int result = bitmap != null ? bitmap.hashCode() : 0;
    if (label != null) result = 31 * result + label.hashCode();
    return result;
  }

}
