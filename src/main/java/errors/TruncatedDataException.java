package errors;

/**
 * Thrown by Packet's readers when a body ends before the field being read.
 */
public class TruncatedDataException extends RuntimeException {
}
