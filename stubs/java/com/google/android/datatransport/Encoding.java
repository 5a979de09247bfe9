// Stand-in for the transport library's Encoding (a named wire format such as "proto").
package com.google.android.datatransport;

public final class Encoding {
    private final String name;

    private Encoding(String name) {
        this.name = name;
    }

    public static Encoding of(String name) {
        return new Encoding(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Encoding && name.equals(((Encoding) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Encoding{name=\"" + name + "\"}";
    }
}
