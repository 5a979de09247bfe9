/*
 * Wraps an UnsupportedEncodingException as unchecked; a null cause is rejected with
 * IllegalArgumentException after the superclass constructor runs.
 */
package app.exception;

import java.io.UnsupportedEncodingException;

public class EncodingWrapperException extends RuntimeException {
	private final UnsupportedEncodingException cause;

	public EncodingWrapperException(UnsupportedEncodingException cause) {
		super(cause);
		if (cause == null) throw new IllegalArgumentException();
		this.cause = cause;
	}
}
