package app.transport;

import java.util.Set;

/**
 * A destination that names the encodings it accepts.
 */
public interface EncodedDestination extends Destination {
    Set<e0.b_2> getEncodings();
}
