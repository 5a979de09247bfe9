/*
 * Unchecked exception carrying an integer code; the no-argument constructor sets the code to 0.
 */
package app.exception;

public class CodedRuntimeException extends RuntimeException {
	private final int code;

	public CodedRuntimeException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public CodedRuntimeException() {
		this.code = 0;
	}
}
