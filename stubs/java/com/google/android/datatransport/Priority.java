// Stand-in for the transport library's event Priority.
package com.google.android.datatransport;

public enum Priority {
    DEFAULT
}
