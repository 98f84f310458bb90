/*
 * Shows a list of native ads, each with a remove-ads button that shares one click handler. Without
 * an enabled account, a click opens the pro-pack screen for a result. Otherwise the handler asks
 * the hosting account activity to remove ads. When ads arrive later, onAdsLoaded swaps in the new
 * list and redraws every row.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.common.ads.CompactNativeAdView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;
import com.zalsavel.fuzel.screens.activities.PropackActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public final class HomeAdAdapter extends RecyclerView.Adapter implements NativeAdLoader.OnAdsLoadedListener {
    /**
     * A weak reference lets the activity be collected while the adapter lives, so every use must
     * handle null.
     */
    WeakReference<Activity> activityRef;

    private List<NativeAdItem> ads;
    public HomeAdAdapter(Activity activity, List<NativeAdItem> ads) {
        this.ads = ads;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Ignores clicks once the activity is gone or finishing. Otherwise it starts PropackActivity
     * with request code 1589, or calls removeAds when the account manager is enabled.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (!AccountManager.isEnabled()) {
                activity.startActivityForResult(new Intent(activity, PropackActivity.class), 1589);
            } else {
                if (activity instanceof FZBaseAccountActivity) {
                    ((FZBaseAccountActivity) activity).removeAds();
                }
            }
        }
    };

    @Override
    public final int getItemCount() {
        // The list must be non-null, because its size is read directly.
        return ads.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_ad_item, viewGroup, false);
        return new AdViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdViewHolder viewHolder = (AdViewHolder) holder;
        NativeAdItem ad = this.ads.get(position);
        viewHolder.adView.setAd(ad);

        viewHolder.removeAdsButton.setOnClickListener(clickListener);
    }

    @Override
    public final void onAdsLoaded(List<NativeAdItem> ads) {
        // The whole list is replaced, so every row is rebound rather than diffed.
        this.ads = ads;
        this.notifyDataSetChanged();
    }

    public static final class AdViewHolder extends RecyclerView.ViewHolder {
        public CompactNativeAdView adView;
        public View removeAdsButton;

        public AdViewHolder(View itemView) {
            super(itemView);
            adView = (CompactNativeAdView) itemView.findViewById(R.id.ad_view);
            removeAdsButton = itemView.findViewById(R.id.btn_remove_ads);
        }
    }
}
