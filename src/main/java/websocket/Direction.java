/*
 * Declares three constants: NONE, ONEWAY and TWOWAY, with no other members.
 */
package websocket;

public enum Direction {
    NONE, ONEWAY, TWOWAY
}
