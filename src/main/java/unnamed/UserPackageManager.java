package unnamed;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.store.data.PFPackage;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests and loads data from Parse for packages.
 */
public final class UserPackageManager
{
	private UserPackageManager()
	{
		reset();
	}

	/** Gets the singleton instance of this class. */
	public static UserPackageManager getInstance()
	{
		if (instance == null)
		{
			synchronized (lock)
			{
				if (instance == null)
					instance = new UserPackageManager();
			}
		}
		return instance;
	}

	/** Clears loaded contents. */
	public final void reset()
	{
		packagesById = new HashMap<Integer, PFPackage>();
		loaded = false;
		lastSyncTime = 0;
	}

	/**
	 * Downloads packages belonging to user and stores them in local Parse database.
	 * 
	 * @param loadNow
	 *        If true, then packages are loaded into memory.
	 * 
	 * @throws ParseException
	 * @throws IOException
	 */
	public final void syncUserPackages(boolean loadNow) throws ParseException, IOException
	{
		// The network check runs first, so going offline throws IOException even when no user is
		// logged in.
		if (!HttpUtils.isNetworkAvailable(App.getContext()))
			throw new IOException("No Internet connection");

		// When logged out, nothing is synced, the existing pin is kept and loadNow is ignored.
		if (ParseUser.getCurrentUser() != null)
		{
			// get user packages
			Map<String, String> params = new HashMap<String, String>();
			List<PFPackage> pfPackages = ParseCloud.callFunction("androidGetUserPackages", params);

			// unpin existing stuff, pin new stuff
			ParseObject.unpinAll("user-packages");
			ParseObject.pinAll("user-packages", pfPackages);

			if (loadNow)
				loadPackages();
		}
	}

	/**
	 * Loads PFPackages from local Parse cache into memory.
	 * 
	 * @throws ParseException
	 */
	public final void loadPackages() throws ParseException
	{
		// Cleared before querying, so a failing query leaves the map empty while loaded keeps its
		// old value.
		packagesById.clear();

		Date currentDate = Calendar.getInstance().getTime();

		// load store packages from local Parse database
		ParseQuery<PFPackage> nabaQuery = ParseQuery.getQuery(PFPackage.class);
		nabaQuery.setLimit(1000);
		nabaQuery.fromLocalDatastore();
		nabaQuery.fromPin("on-store-packages");
		nabaQuery.whereLessThanOrEqualTo("androidPackageApiVersion", VersionInfo.getVersionScore());
		// Beta and date filters run in the query only when beta packages are hidden.
		if (!AppPrefs.isShowBetaPackages())
		{
			// filter out beta packages
			nabaQuery.whereNotEqualTo("inBeta", true);

			// filter out non-active packages
			nabaQuery.whereLessThanOrEqualTo("packageStartDate", currentDate);
			nabaQuery.whereGreaterThanOrEqualTo("packageEndDate", currentDate);
		}
		List<PFPackage> pfPackages = filterSupportedPackages(nabaQuery.find());

		// put in active packages
		List<PFPackage> activePackages = new ArrayList<PFPackage>();
		for (PFPackage pfPackage : pfPackages)
		{
			// Date window (bounds inclusive) and API version are checked again here, so packages
			// outside the window are dropped even when beta packages are shown.
			if (pfPackage.getDate("packageStartDate").compareTo(currentDate) <= 0 && pfPackage.getDate("packageEndDate").compareTo(currentDate) >= 0 && pfPackage.getInt("androidPackageApiVersion") <= VersionInfo.getVersionScore())
			{
				pfPackage.setPurchased(false);
				if (AssetRepository.getInstance().hasPackage(pfPackage.getPackageId()))
					pfPackage.setLocalPackage(AssetRepository.getInstance().findPackage(pfPackage.getPackageId()));
				else
					pfPackage.setLocalPackage(null);
				activePackages.add(pfPackage);
			}
		}
		for (PFPackage pfPackage : activePackages)
		{
			putPackage(pfPackage);
		}

		// put purchased packages, replacing store packages with the same ID
		List<PFPackage> userPackages = getUserPackagesFromLocal();
		if (userPackages != null)
		{
			for (PFPackage pfPackage : userPackages)
			{
				putPackage(pfPackage);
			}
		}

		loaded = true;
		lastSyncTime = System.currentTimeMillis();
	}

	/**
	 * Gets list of packages owned by user from local Parse cache.
	 * 
	 * @return List of packages or null if user is not logged in.
	 * @throws ParseException
	 */
	private static List<PFPackage> getUserPackagesFromLocal() throws ParseException
	{
		if (ParseUser.getCurrentUser() == null)
			return null; // user not logged in

		// fetching user packages
		ParseQuery<PFPackage> query = ParseQuery.getQuery(PFPackage.class);
		query.setLimit(1000);
		query.fromLocalDatastore();
		query.fromPin("user-packages");
		query.whereLessThanOrEqualTo("androidPackageApiVersion", VersionInfo.getVersionScore());
		query.whereEqualTo("supportedPlatforms", "Android");
		List<PFPackage> pfPackages = filterSupportedPackages(query.find());

		List<PFPackage> userPackages = new ArrayList<PFPackage>();
		for (PFPackage pfPackage : pfPackages)
		{
			// Beta filtering for purchased packages is done here rather than in the query.
			if (pfPackage.isInBeta() && !AppPrefs.isShowBetaPackages())
				continue; // skip beta package

			pfPackage.setPurchased(true);
			if (AssetRepository.getInstance().hasPackage(pfPackage.getPackageId()))
				pfPackage.setLocalPackage(AssetRepository.getInstance().findPackage(pfPackage.getPackageId()));
			else
				pfPackage.setLocalPackage(null);
			userPackages.add(pfPackage);
		}
		return userPackages;
	}

	/**
	 * Filters out unsupported packages (by locale and country).
	 * 
	 * @param packages
	 *        List of packages to filter.
	 * @return The filtered list.
	 */
	private static List<PFPackage> filterSupportedPackages(List<PFPackage> packages)
	{
		List<PFPackage> filtered = new ArrayList<PFPackage>();
		for (PFPackage pfPackage : packages)
		{
			if (pfPackage.isSupportedByLanguageOrCountry())
				filtered.add(pfPackage);
		}
		return filtered;
	}

	/**
	 * Adds or replaces PFPackage in packagesById.
	 * 
	 * @param pfPackage
	 *        PFPackage to add.
	 */
	@SuppressWarnings("boxing")
	private void putPackage(PFPackage pfPackage)
	{
		packagesById.put(pfPackage.getPackageId(), pfPackage);
	}

	// Loaded packages by ID
	public Map<Integer, PFPackage> packagesById;

	/** True if packages are loaded. */
	boolean loaded;

	/** Last load-time. */
	long lastSyncTime;

	// singleton
	private static volatile UserPackageManager instance;
	private static final Object lock = new Object();
}
