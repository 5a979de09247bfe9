/*
 * Server response adding one text field to the inherited status.
 */
package app.api;

public class GetPhonePasswordResponse extends ApiResponse {
    public String text;
}
