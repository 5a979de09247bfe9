package app.transport;

import com.google.gson.FieldNamingPolicy;

/**
 * How PayloadEncoder names fields: as in proto definitions, lower case with underscores.
 */
final class EncoderConfig {
    static final FieldNamingPolicy CONFIG = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES;

    private EncoderConfig() {
    }
}
