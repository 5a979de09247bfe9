/*
 * ApiException fixed at code 1002, with or without a message.
 */
package app.exception;

public class MalformedRequestException extends ApiException {
	public MalformedRequestException() {
		super(1002);
	}

	public MalformedRequestException(String message) {
		super(1002, message);
	}
}
