/*
 * A catalog entry that groups Corporate items and carries its own enabled flag, weight, score and
 * count as public fields.
 */
package cart.model;

import java.util.ArrayList;
import java.util.Iterator;

public class CatalogCity {
    public double weight = 0.0d;
    public double score = 0.0d;
    public boolean enabled = true;
    public int count = 0;
    public ArrayList<Corporate> items = new ArrayList<>();
    public String name;
    public long id;

    /**
     * True only when this entry is enabled and at least one item is active; an empty items list
     * gives false.
     */
    public boolean hasEnabledItem() {
        boolean hasEnabledItem = false;
        Iterator<Corporate> it = this.items.iterator();
        while (it.hasNext()) {
            if (it.next().active) {
                hasEnabledItem = true;
            }
        }
        if (this.enabled && hasEnabledItem) {
            return true;
        }
        return false;
    }
}
