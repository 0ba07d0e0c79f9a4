/*
 * Stand-in for the ZBar Android SDK class net.sourceforge.zbar.Config (the SDK's jar and its
 * native libraries libzbarjni/libiconv can't be loaded on this machine). Only the members that
 * SuchenMenuQrcode uses; the values are those of the ZBar SDK.
 */
package net.sourceforge.zbar;

public class Config {
    /** Abstand der gescannten Spalten */
    public static final int X_DENSITY = 0x100;
    /** Abstand der gescannten Zeilen */
    public static final int Y_DENSITY = 0x101;
}
