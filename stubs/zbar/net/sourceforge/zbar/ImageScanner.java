/*
 * Stand-in for the ZBar Android SDK class net.sourceforge.zbar.ImageScanner (the SDK's jar and its
 * native libraries libzbarjni/libiconv can't be loaded on this machine). Only the members that
 * SuchenMenuQrcode uses. The decoding is handed on to ZXing (com.google.zxing:core): the Y800
 * image is read as a luminance plane and searched for a code. Unlike the SDK, this class loads no
 * native library.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public ImageScanner() {
    }

    /**
     * ZXing sucht immer im ganzen Bild; die Einstellungen (z.B. X_DENSITY/Y_DENSITY) haben hier
     * keine Wirkung.
     */
    public void setConfig(int symbol, int config, int value) {
    }

    /**
     * Sucht im Bild nach einem Code. Gibt die Anzahl gefundener Codes zurück (0 oder 1); die Codes
     * liefert danach getResults().
     */
    public int scanImage(Image image) {
        results = new SymbolSet();
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data,
                    image.width, image.height, 0, 0, image.width, image.height, false);
            // ZXing's decode returns a single result, so at most one code per image is found even
            // when several are visible, whereas ZBar reports every code it finds.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            results.add(result.getText());
        } catch (ReaderException e) {
            // kein Code im Bild
        } finally {
            reader.reset();
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
