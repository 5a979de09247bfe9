/*
 * Rethrows any Throwable as unchecked, keeping it as the cause.
 */
package app.exception;

public class WrappedRuntimeException extends RuntimeException {
	public WrappedRuntimeException(Throwable e) {
		super(e);
	}
}
