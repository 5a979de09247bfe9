// Stand-in for the ZBar barcode library's image: a camera frame of the given size whose first
// width * height bytes are the grey (luminance) plane, as in the "Y800" format.
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
