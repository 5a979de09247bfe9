package model;

/**
 * A two-byte reference on the wire; for an order it is the order's state.
 */
public class IdRef {
    public int id = 0;

    public IdRef() {
    }

    public IdRef(int id) {
        this.id = id;
    }
}
