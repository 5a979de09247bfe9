// Stand-in for the transport library's encoding value (a named wire format such as "proto").
package e0;

public final class b_2 {
    private final String name;

    private b_2(String name) {
        this.name = name;
    }

    public static b_2 b(String name) {
        return new b_2(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof b_2 && name.equals(((b_2) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "Encoding{name=\"" + name + "\"}";
    }
}
