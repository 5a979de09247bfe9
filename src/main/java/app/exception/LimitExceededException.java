/*
 * ApiException fixed at code 1009 that also carries a limit; the message-only constructor sets
 * that limit to Integer.MAX_VALUE.
 */
package app.exception;

public class LimitExceededException extends ApiException {

	private final int limit;

	public LimitExceededException(int limit) {
		super(1009);
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	public LimitExceededException(String message, int limit) {
		super(1009, message);
		this.limit = limit;
	}

	public LimitExceededException(String message) {
		this(message, Integer.MAX_VALUE);
	}
}
