/*
 * Robolectric test of the transport runtime: the singleton is unusable until initialize is called,
 * and an event sent through a transport must be stored in the event store. A component built with
 * the application context supplies both the runtime used to send and the backend read back, so the
 * stored event can be compared field by field with what was sent.
 */
package app.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportRuntimeTest {

    @Test
    public void eventSentThroughATransportReachesTheEventStore() {
        // getInstance throws IllegalStateException until initialize has been called.
        assertThrows(IllegalStateException.class, TransportRuntime::getInstance);
        TransportRuntime.initialize(RuntimeEnvironment.getApplication());
        assertNotNull(TransportRuntime.getInstance());

        // The component's runtime and backend are read from the same component, so the batch
        // loaded below comes from the store the send wrote to.
        TransportRuntimeComponent component = DaggerTransportRuntimeComponent.builder()
                .setApplicationContext(RuntimeEnvironment.getApplication()).build();
        Destination destination = new Destination() {
            public String getName() { return "rides"; }
            public byte[] getExtras() { return null; }
        };
        // Taken before sending, so the stored event time must fall between this value and the time
        // of the check.
        long before = System.currentTimeMillis();
        // The transport named "trips" encodes each String as UTF-8 bytes under the "proto"
        // encoding; the event is sent with code 7.
        component.getTransportRuntime().createTransport(destination)
                .getTransport("trips", String.class, Encoding.of("proto"), s -> s.getBytes(StandardCharsets.UTF_8))
                .send(Event.ofData(7, "ride 1"));

        // The batch is looked up by backend name, which must match the destination's name "rides".
        List<EventInternal> stored = component.getBackend().loadBatch(TransportContext.builder().setBackendName("rides").build());
        assertEquals(1, stored.size());
        EventInternal event = stored.get(0);
        assertEquals(Integer.valueOf(7), event.getEventCode());
        assertEquals("trips", event.getTransportName());
        assertEquals(Encoding.of("proto"), event.getPayload().getEncoding());
        assertArrayEquals("ride 1".getBytes(StandardCharsets.UTF_8), event.getPayload().getBytes());
        assertTrue(event.getEventMillis() >= before && event.getEventMillis() <= System.currentTimeMillis());
    }
}
