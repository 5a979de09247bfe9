/*
 * Declares six constants, from CONTINUOUS through CLOSING, with no behaviour.
 */
package websocket;

public enum Opcode {
    CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
}
