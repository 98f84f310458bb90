package unnamed;

public final class StoreException extends Exception
{
	/** Creates an empty exception. */
	public StoreException()
	{
	}

	/** Creates an exception with a message. */
	public StoreException(String detailMessage)
	{
		super(detailMessage);
	}

	/**
	 * Fixed so that serialized instances keep a stable version.
	 */
	private static final long serialVersionUID = 1L;
}
