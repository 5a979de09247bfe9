// Stand-in for the transport library's event: an optional code, a payload and a priority.
package e0;

public final class c_2<T> {
    private final Integer code;
    private final T payload;
    private final d_2 priority;

    public c_2(Integer code, T payload, d_2 priority) {
        this.code = code;
        this.payload = payload;
        this.priority = priority;
    }

    public Integer a() {
        return code;
    }

    public T b() {
        return payload;
    }

    public d_2 c() {
        return priority;
    }
}
