/*
 * Server response adding nothing to the inherited status code.
 */
package app.api;

public class AddRateResponse extends ApiResponse {
}
