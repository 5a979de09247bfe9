package model;

/**
 * One taxi of the position list: its id, where it is and its state byte.
 */
public class TaxiPosition {
    public int id = 0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public int state = 0;
}
