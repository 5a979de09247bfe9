package errors;

/**
 * Thrown by PacketFactory for a wire type it has no packet class for.
 */
public class UnknownPacketException extends RuntimeException {
}
