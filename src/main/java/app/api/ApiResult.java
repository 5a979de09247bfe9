/*
 * Server response adding a label, null by default, and a count starting at zero.
 */
package app.api;

/**
 * Odpowiedz serwera api
 */
public class ApiResult extends ApiResponse {
    /**
     * Etykieta
     */
    public String label;

    public int count;

    public ApiResult() {
        count = 0;
        label = null;
    }
}
