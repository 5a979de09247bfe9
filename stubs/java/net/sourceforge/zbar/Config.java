// Stand-in for the ZBar barcode library's configuration constants (net.sourceforge.zbar), used by
// the ImageScanner stand-in beside it.
package net.sourceforge.zbar;

public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
