package unnamed;

/** Event for error. */
public final class ErrorEvent
{
	/**
	 * Wraps one error; the argument is stored as given, including null.
	 */
	public ErrorEvent(Throwable error)
	{
		this.error = error;
	}

	/** Error. */
	public Throwable error;
}
