// Stand-in for the encoders library's data encoder: writes an object's fields as UTF-8 JSON, with
// the field naming its builder is configured with.
package d2;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

public final class h_2 {
    private final Gson gson;

    private h_2(Gson gson) {
        this.gson = gson;
    }

    public static Builder a() {
        return new Builder();
    }

    public byte[] c(Object value) {
        return gson.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public static final class Builder {
        private final GsonBuilder gson = new GsonBuilder();

        public Builder d(FieldNamingStrategy naming) {
            gson.setFieldNamingStrategy(naming);
            return this;
        }

        public h_2 c() {
            return new h_2(gson.create());
        }
    }
}
