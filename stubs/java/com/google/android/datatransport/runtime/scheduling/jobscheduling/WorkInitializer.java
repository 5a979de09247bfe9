// Stand-in for the transport runtime's WorkInitializer (reschedules stored uploads at start).
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public interface WorkInitializer {
    void ensureContextsScheduled();
}
