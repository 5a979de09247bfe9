package app.transport;

import com.google.auto.value.AutoValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Immutable event record. Metadata is stored as strings, and the typed getters parse the values
 * back.
 */
@AutoValue
public abstract class EventInternal {
    public static Builder builder() {
        // Every builder starts with an empty mutable map, so putInt, putLong and putString can add
        // entries before build.
        return new AutoValue_EventInternal.Builder().setMetadata(new HashMap<>());
    }

    public abstract long getEventMillis();

    @Nullable
    public abstract Integer getEventCode();

    public abstract EncodedPayload getPayload();

    public abstract long getUptimeMillis();

    protected abstract Map<String, String> getMetadata();

    public abstract String getTransportName();

    /**
     * A missing key reads as an empty string, never null.
     */
    public final String getString(String key) {
        String val = getMetadata().get(key);
        return val == null ? "" : val;
    }

    /**
     * A missing key gives 0. A value that is not a decimal int throws NumberFormatException; for
     * example, putLong("k", 5000000000L) followed by getInt("k") throws.
     */
    public final int getInt(String key) {
        String val = getMetadata().get(key);
        return val == null ? 0 : Integer.valueOf(val);
    }

    public final long getLong(String key) {
        String val = getMetadata().get(key);
        return val == null ? 0 : Long.valueOf(val);
    }

    /**
     * Read-only view of the map, not a copy.
     */
    public final Map<String, String> asMap() {
        return Collections.unmodifiableMap(getMetadata());
    }

    public Builder toBuilder() {
        // The metadata is copied into a new map, so puts on the returned builder leave this event
        // unchanged.
        return new AutoValue_EventInternal.Builder().setTransportName(getTransportName())
                .setEventCode(getEventCode())
                .setPayload(getPayload())
                .setEventMillis(getEventMillis())
                .setUptimeMillis(getUptimeMillis())
                .setMetadata(new HashMap<>(getMetadata()));
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setEventMillis(long time);

        public abstract Builder setUptimeMillis(long time);

        protected abstract Map<String, String> getMetadata();

        protected abstract Builder setMetadata(Map<String, String> metadata);

        public abstract Builder setEventCode(Integer code);

        public abstract Builder setTransportName(String name);

        public abstract Builder setPayload(EncodedPayload payload);

        /**
         * Numbers are stored as decimal strings, which getInt and getLong parse back.
         */
        public final Builder putInt(String key, int value) {
            getMetadata().put(key, String.valueOf(value));
            return this;
        }

        public final Builder putLong(String key, long value) {
            getMetadata().put(key, String.valueOf(value));
            return this;
        }

        public final Builder putString(String key, String value) {
            getMetadata().put(key, value);
            return this;
        }

        public abstract EventInternal build();
    }
}
