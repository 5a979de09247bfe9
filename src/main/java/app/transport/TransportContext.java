package app.transport;

import android.util.Base64;

import com.google.android.datatransport.Priority;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
public abstract class TransportContext {

    /**
     * Priority is preset to DEFAULT, so callers only need to set the backend name and extras.
     */
    public static TransportContext.Builder builder() {
        return new AutoValue_TransportContext.Builder()
                .setPriority(Priority.DEFAULT);
    }

    /**
     * True whenever extras were set, even to an empty array.
     */
    public boolean hasPayload() {
        return getExtras() != null;
    }

    /**
     * Returns a new context that keeps the backend name and extras. This instance is unchanged.
     */
    public TransportContext withPriority(Priority priority) {
        return builder()
                .setBackendName(getBackendName())
                .setPriority(priority)
                .setExtras(getExtras())
                .build();
    }

    public abstract String getBackendName();

    public abstract Priority getPriority();

    @Nullable
    public abstract byte[] getExtras();

    @Override
    public final String toString() {
        // Extras are printed as single-line Base64. Null extras print as an empty field.
        return String.format(
                "TransportContext(%s, %s, %s)",
                getBackendName(),
                getPriority(),
                getExtras() == null ? "" : Base64.encodeToString(getExtras(), Base64.NO_WRAP));
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setBackendName(String name);

        public abstract Builder setPriority(Priority priority);

        public abstract Builder setExtras(byte[] extras);

        public abstract TransportContext build();
    }
}
