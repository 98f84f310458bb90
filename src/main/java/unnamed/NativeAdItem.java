/*
 * Holds display data for one native ad, built either from the ad SDK's NativeAd or from a local-ad
 * JSON object; fromJson decides how clicks work. JSON items open their app link with a view
 * intent. SDK items hand click and impression tracking to the NativeAd, which reports impressions
 * back to this object.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;
import com.zalsavel.common.app.BaseNABApp;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAdItem implements ImpressionListener {
    /**
     * Set only by the SDK's impression callback, so it stays false for JSON items.
     */
    boolean impressionLogged;
    public String title;
    public String socialContext;
    public String ctaText;
    /**
     * Left at 0 when the SDK gives no star rating.
     */
    public double rating;
    public String coverImageUrl;
    public String iconUrl;
    public String bodyText;
    public boolean displayed;
    boolean fromJson;
    String appLink;
    NativeAd nativeAd;

    public NativeAdItem() {
    }

    public NativeAdItem(final NativeAd nativeAd) {
        this.fromJson = false;
        this.nativeAd = nativeAd;
        this.nativeAd.setImpressionListener(this);
        this.title = nativeAd.getAdTitle();
        this.socialContext = nativeAd.getAdSocialContext();
        this.ctaText = nativeAd.getAdCallToAction();
        if (nativeAd.getAdStarRating() != null) {
            this.rating = nativeAd.getAdStarRating().getValue();
        }
        this.coverImageUrl = nativeAd.getAdCoverImage().getUrl();
        this.iconUrl = nativeAd.getAdIcon().getUrl();
        this.bodyText = nativeAd.getAdBody();
    }

    /**
     * Every key is required; if any is missing, getString or getDouble throws JSONException.
     */
    public NativeAdItem(final JSONObject json) throws JSONException {
        this.fromJson = true;
        this.title = json.getString("titleText");
        this.socialContext = json.getString("context");
        this.ctaText = json.getString("cta");
        this.rating = json.getDouble("rating");
        this.coverImageUrl = json.getString("bannerUrl");
        this.iconUrl = json.getString("iconUrl");
        this.bodyText = json.getString("promoText");
        this.appLink = json.getString("appLink");

        if (!coverImageUrl.startsWith("http")) {
            coverImageUrl = "http://" + coverImageUrl;
        }
        if (!iconUrl.startsWith("http")) {
            iconUrl = "http://" + iconUrl;
        }
    }

    public final void registerClickView(final View v) {
        if (fromJson) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseNABApp.getAppContext().startActivity(i);
                    } catch (ActivityNotFoundException exp) {
                        // When no app handles the link, a market-scheme prefix is rewritten to the
                        // web store address and the link is opened again; links without that
                        // prefix are retried unchanged.
                        final String url = appLink.replace("market://", "https://play.google.com/store/apps/");
                        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BaseNABApp.getAppContext().startActivity(i);
                    }
                }
            });
        } else {
            nativeAd.registerViewForInteraction(v);
        }
    }

    public final void unregisterClickView() {
        // JSON items only set a click listener, so there is nothing to unregister with the SDK.
        if (!fromJson) {
            nativeAd.unregisterView();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        impressionLogged = true;
    }
}
