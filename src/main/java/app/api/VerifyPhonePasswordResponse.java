/*
 * Server response with one text field; the constructor only sets the status.
 */
package app.api;

public class VerifyPhonePasswordResponse extends ApiResponse {
    public String text;

    public VerifyPhonePasswordResponse() {
        super();
    }
}
