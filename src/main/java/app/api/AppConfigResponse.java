/*
 * Server response wrapping an AppConfig; the constructor applies the config's entries at once, so
 * getConfig returns it already applied, or null.
 */
package app.api;

import app.model.AppConfig;

public class AppConfigResponse extends ApiResponse {
    /**
     * Konfiguracja
     */
    private AppConfig config;

    public AppConfigResponse(AppConfig aConfig) {
        super();
        config = aConfig;

        if (config != null) {
            config.applyEntries();
        }
    }

    public AppConfig getConfig() {
        return config;
    }
}
