/*
 * Stand-in for the ZBar Android SDK class net.sourceforge.zbar.Image (the SDK's jar and its
 * native libraries libzbarjni/libiconv can't be loaded on this machine). Only the members that
 * SuchenMenuQrcode uses: an image of width x height pixels in the format "Y800", i.e. the first
 * width*height bytes of the data are the 8-bit grey values, row by row.
 */
package net.sourceforge.zbar;

public class Image {
    int width;
    int height;
    String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
