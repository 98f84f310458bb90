/*
 * Keeps one shared, in-memory set of home banners, keyed by banner id. loadBanners rebuilds the
 * set from banners pinned in the local datastore. It drops banner ids that the current account
 * state rules out, banners not supported for the user's language or country, banners outside their
 * start/end window, and banners that need a newer API version. reset clears the set and the load
 * markers. BY_WEIGHT orders banners by weight for callers that sort them.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFHomeBanner;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BannerManager {

    /**
     * Used only while creating the instance; together with the volatile field it lets getInstance
     * skip locking once the singleton exists.
     */
    private static final Object LOCK = new Object();
    private static volatile BannerManager instance;

    /**
     * Keyed by banner id, so if two cached banners share an id, the one met later in the query
     * result replaces the earlier one.
     */
    Map<Integer, PFHomeBanner> banners;

    /**
     * Set to true only when loadBanners runs to its end, so a failed find leaves the previous
     * value.
     */
    boolean loaded;
    /**
     * Wall-clock milliseconds of the last completed load; 0 after reset.
     */
    long loadedAt;

    /**
     * Double-checked locking: the second null test inside the lock stops two threads that both saw
     * null from each building an instance.
     */
    public static BannerManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new BannerManager();
                }
            }
        }

        return instance;
    }

    private BannerManager() {
        reset();
    }

    /**
     * Assigns a new map instead of clearing the old one, so a reference taken earlier to the old
     * map keeps its contents.
     */
    public final void reset() {
        banners = new HashMap<>();
        loaded = false;
        loadedAt = 0;
    }

    /**
     * Runs the query synchronously on the calling thread. The map is cleared first, so if find
     * throws, the map stays empty while loaded and loadedAt keep their old values.
     */
    public final void loadBanners() throws ParseException {
        banners.clear();
        Date currentTime = Calendar.getInstance().getTime();

        ParseQuery<PFHomeBanner> query = ParseQuery.getQuery(PFHomeBanner.class);
        // Reads only objects pinned under "home_banners" on the device; nothing is fetched from
        // the server here.
        query.fromLocalDatastore();
        query.fromPin("home_banners");
        List<PFHomeBanner> cachedBanners = query.find();

        List<Integer> restrictedBanners = new ArrayList<>();
        List<PFHomeBanner> supportedBanners = new ArrayList<>();

        // Each account condition excludes one banner id. For example, a logged-in, enabled account
        // with no one-time offer excludes codes B and C but keeps A.
        if (AccountManager.isLoggedIn()) {
            restrictedBanners.add(VersionInfo.getDefaultCodeB());
        }

        if (AccountManager.hasOneTimeOffer()) {
            restrictedBanners.add(VersionInfo.getDefaultCodeA());
        }

        if (AccountManager.isEnabled()) {
            restrictedBanners.add(VersionInfo.getDefaultCodeC());
        }

        // Removes restricted banners
        for (PFHomeBanner banner : cachedBanners) {
            if (!restrictedBanners.contains(banner.getBannerId())
                    && banner.isSupportedByLanguageOrCountry()) {
                supportedBanners.add(banner);
            }
        }

        // Filter out unwanted banners
        for (PFHomeBanner banner : supportedBanners) {
            Date startTime = banner.getDate("homeBannerStartDate");
            Date endTime = banner.getDate("homeBannerEndDate");

            // A banner whose start or end time equals the current time is kept, because only a
            // strictly positive or strictly negative compareTo skips it.
            if (startTime.compareTo(currentTime) > 0) continue;
            if (endTime.compareTo(currentTime) < 0) continue;

            // Versions
            if (banner.getInt("androidHomeBannerApiVersion") > VersionInfo.getVersionScore()) continue;

            this.banners.put(banner.getBannerId(), banner);
        }

        // Marked only after every surviving banner is in the map.
        loaded = true;
        loadedAt = System.currentTimeMillis();
    }

    /**
     * Ascending by weight: weights 3 and 7 give 3 - 7 = -4, so the weight-3 banner sorts first.
     */
    static final Comparator<PFHomeBanner> BY_WEIGHT = new Comparator<PFHomeBanner>() {
        @Override
        public final int compare(final PFHomeBanner lhs, final PFHomeBanner rhs) {
            return lhs.getWeight() - rhs.getWeight();
        }
    };
}
