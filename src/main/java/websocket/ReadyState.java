/*
 * Declares four constants, from NOT_YET_CONNECTED to CLOSED, with no behaviour.
 */
package websocket;

public enum ReadyState {
    NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED
}
