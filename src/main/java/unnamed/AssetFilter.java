/*
 * Filter options for the asset browser, each with a title string resource and an index equal to
 * its ordinal; labels holds the resolved titles in declaration order.
 */
package unnamed;

import android.content.Context;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

public enum AssetFilter {
    ALL(R.string.asset_browser_filter_option_all, 0),
    BETA(R.string.asset_browser_filter_option_beta, 1),
    DOWNLOADED(R.string.asset_browser_filter_option_downloaded, 2),
    PURCHASED(R.string.asset_browser_filter_option_purchased, 3);

    AssetFilter(int titleResId, int filterIndex) {
        this.titleRes = titleResId;
        this.filterIndex = filterIndex;
    }

    public static final String[] labels;

    static {
        // Runs once at class initialisation, so App.getAppContext must already return a context
        // the first time AssetFilter is touched.
        Context context = App.getAppContext();
        AssetFilter[] filters = AssetFilter.values();
        labels = new String[filters.length];
        for (int i=0;i<filters.length;i++) {
            labels[i] = context.getString(filters[i].titleRes);
        }
    }

    private int filterIndex;
    private int titleRes;
}
