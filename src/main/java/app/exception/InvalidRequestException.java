/*
 * ApiException whose code is always 1002 and which requires a message.
 */
package app.exception;

public class InvalidRequestException extends ApiException {
	public InvalidRequestException(String message) {
		super(1002, message);
	}
}
