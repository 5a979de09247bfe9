// Stand-in for the transport library's Transformer (turns a payload into another form).
package com.google.android.datatransport;

public interface Transformer<T, U> {
    U apply(T input);
}
