package model;

/**
 * A discount: its name, its code and its value. An empty name means no discount.
 */
public class Discount {
    public String name = "";
    public int code = 0;
    public double value = 0.0;

    public double getAmount() {
        return value;
    }

    public boolean isSet() {
        return !name.isEmpty();
    }
}
