// Stand-in for the transport runtime's Clock (milliseconds).
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
