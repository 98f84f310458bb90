/*
 * Wires the ad page fragment to its layout. Both ad views are looked up as optional, so either
 * field may be null depending on the inflated layout. Clicks on the remove-ads button go through a
 * debouncing listener to onRemoveAdsClick. Unbinding clears only the two ad view fields.
 */
package com.zalsavel.fuzel.screens.challenge.challenge_browser;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.common.ads.CompactNativeAdView;
import com.zalsavel.common.ads.DetailNativeAdView;
import com.zalsavel.fuzel.app.R;

public class AdPageItemFragment$$ViewBinder<T extends AdPageItemFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.detail_ad_view, null);
    target.mDetailAdView = finder.castView(view, R.id.detail_ad_view, "field 'mDetailAdView'");
    view = finder.findOptionalView(source, R.id.compact_ad_view, null);
    target.mCompactAdView = finder.castView(view, R.id.compact_ad_view, "field 'mCompactAdView'");
    // Unlike the optional ad views above, this lookup fails at bind time if the layout has no
    // remove-ads button.
    view = finder.findRequiredView(source, R.id.btn_remove_ads, "method 'onRemoveAdsClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRemoveAdsClick();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mDetailAdView = null;
    target.mCompactAdView = null;
  }
}
