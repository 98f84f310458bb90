package unnamed;

/**
 * Holds information about a download item.
 */
public final class DownloadInfo {
	/**
	 * Fields are public and unchecked; unset ones keep Java defaults (null, 0, false).
	 */
	public String name;

	public String url;

	public String path;

	public int index;

	public DownloadStatus status;

	public int progress;

    public boolean enabled;
}
