// Stand-in for the transport library's Event: an optional code, a payload and a priority.
package com.google.android.datatransport;

public final class Event<T> {
    private final Integer code;
    private final T payload;
    private final Priority priority;

    private Event(Integer code, T payload, Priority priority) {
        this.code = code;
        this.payload = payload;
        this.priority = priority;
    }

    public static <T> Event<T> ofData(int code, T payload) {
        return new Event<>(code, payload, Priority.DEFAULT);
    }

    public Integer getCode() {
        return code;
    }

    public T getPayload() {
        return payload;
    }

    public Priority getPriority() {
        return priority;
    }
}
