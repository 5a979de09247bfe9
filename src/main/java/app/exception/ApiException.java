/*
 * Checked exception carrying an integer code alongside an optional message or cause; subclasses
 * fix the code.
 */
package app.exception;

public class ApiException extends Exception {
	private final int code;

	public ApiException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ApiException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}
}
