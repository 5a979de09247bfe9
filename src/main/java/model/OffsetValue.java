/*
 * Holds one double value, which is zero until it is set.
 */
package model;

public class OffsetValue {
    public double value = 0.0;
}
