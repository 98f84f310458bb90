package unnamed;

/** Error result with a message and its cause. */
public final class ErrorResult
{
	/**
	 * Stores the message and cause as given; either may be null.
	 */
	public ErrorResult(String message, Throwable cause)
	{
		this.message = message;
		this.cause = cause;
	}

	/** Error message. */
	String message;
	/** Cause of error. */
	Throwable cause;
}
