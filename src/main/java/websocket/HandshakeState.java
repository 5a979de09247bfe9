/*
 * Declares two constants, MATCHED and NOT_MATCHED; there is no other content.
 */
package websocket;

public enum HandshakeState {
    MATCHED, NOT_MATCHED
}
