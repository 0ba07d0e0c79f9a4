/*
 * Stand-in for the ZBar Android SDK class net.sourceforge.zbar.Symbol (the SDK's jar and its
 * native libraries libzbarjni/libiconv can't be loaded on this machine). One decoded code; only
 * the member that SuchenMenuQrcode uses.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** Der Inhalt des Codes als Text */
    public String getData() {
        return data;
    }
}
