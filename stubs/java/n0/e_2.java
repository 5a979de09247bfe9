// Stand-in for the transport library's work scheduler: takes an event for its context.
package n0;

import app.transport.EventInternal;
import app.transport.TransportContext;

public interface e_2 {
    void a(TransportContext context, EventInternal event, e0.h_2 callback);
}
