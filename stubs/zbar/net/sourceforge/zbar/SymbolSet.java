/*
 * Stand-in for the ZBar Android SDK class net.sourceforge.zbar.SymbolSet (the SDK's jar and its
 * native libraries libzbarjni/libiconv can't be loaded on this machine). The codes found by the
 * last ImageScanner.scanImage call; SuchenMenuQrcode only iterates over it.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {
    private final List<Symbol> symbols = new ArrayList<Symbol>();

    SymbolSet() {
    }

    void add(String data) {
        symbols.add(new Symbol(data));
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    @Override
    public int size() {
        return symbols.size();
    }
}
