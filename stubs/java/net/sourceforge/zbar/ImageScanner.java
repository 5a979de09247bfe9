// Stand-in for the ZBar barcode library's scanner (net.sourceforge.zbar, a native library): it hands
// the grey plane of the frame to ZXing (com.google.zxing:core) and keeps the codes it decodes.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    /**
     * ZXing needs no density setting: every row and column is read.
     */
    public void setConfig(int symbol, int config, int value) {
    }

    /**
     * Returns the number of codes found in the image (0 when none).
     */
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
            for (Result result : found) {
                results.add(new Symbol(result.getText()));
            }
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
