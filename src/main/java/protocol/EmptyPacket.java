/*
 * Type-11 message with no body; the inherited encode yields an empty buffer.
 */
package protocol;

public class EmptyPacket extends Packet {
    public EmptyPacket() {
        type=11;
    }
}
