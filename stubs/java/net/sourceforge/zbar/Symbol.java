// Stand-in for the ZBar barcode library's decoded symbol: the text a code holds.
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
