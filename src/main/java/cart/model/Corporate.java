/*
 * A plain public-field record for one item; active starts as true.
 */
package cart.model;

public class Corporate {
    public long id;
    public String name;
    public double amount = 0.0d;
    public double rate = 0.0d;
    public boolean active = true;
    public String code;
    public String label;
}
