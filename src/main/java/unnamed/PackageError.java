package unnamed;

import com.zalsavel.fuzel.store.data.PFPackage;

public final class PackageError
{
	/**
	 * Pairs a package with its failure; neither argument is checked for null.
	 */
	public PackageError(PFPackage pkg, Throwable error)
	{
		this.pfPackage = pkg;
		this.error = error;
	}

	/** The package that had error. */
	public PFPackage pfPackage;
	/** Error. */
	Throwable error;
}
