/*
 * Checked exception carrying only an integer code, with no message.
 */
package app.exception;

public class CodedException extends Exception {
	private final int code;

	public CodedException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
