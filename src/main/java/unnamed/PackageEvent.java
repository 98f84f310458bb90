package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;

/**
 * Event carrying a {@link PFPackage}.
 */
public final class PackageEvent
{
	/**
	 * Wraps one package; the argument is stored as given, including null.
	 */
	public PackageEvent(PFPackage pkg)
	{
		this.pfPackage = pkg;
	}

	/** The {@link PFPackage}. */
	public PFPackage pfPackage;
}
