/*
 * Binds six views of the asset browser layout into a BaseAssetBrowserDataFragment's fields by id
 * and connects a click on the retry view to onTapToRetryClick. bind looks up each view as required
 * and casts it to the field's type. unbind clears the same six fields, so the fragment drops its
 * view references.
 */
package com.zalsavel.fuzel.assetsbrowser.base;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

public class BaseAssetBrowserDataFragment$$ViewBinder<T extends BaseAssetBrowserDataFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view = finder.findRequiredView(source, R.id.blur_background, "field 'mBlurBackgroundView'");
        target.mBlurBackgroundView = finder.castView(view, R.id.blur_background, "field 'mBlurBackgroundView'");
        view = finder.findRequiredView(source, R.id.top_bar, "field 'mAssetTopBar'");
        target.mAssetTopBar = finder.castView(view, R.id.top_bar, "field 'mAssetTopBar'");
        view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
        view = finder.findRequiredView(source, R.id.custom_banner_ad, "field 'mCustomBannerAd'");
        target.mCustomBannerAd = finder.castView(view, R.id.custom_banner_ad, "field 'mCustomBannerAd'");
        view = finder.findRequiredView(source, R.id.placeholder, "field 'mPlaceholderView'");
        target.mPlaceholderView = finder.castView(view, R.id.placeholder, "field 'mPlaceholderView'");
        // The retry view is the only one that also gets a listener, so its lookup description
        // names both the field and the method; a missing view reports both uses.
        view = finder.findRequiredView(source, R.id.retry_view, "field 'mRetryView' and method 'onTapToRetryClick'");
        target.mRetryView = finder.castView(view, R.id.retry_view, "field 'mRetryView'");
        // DebouncingOnClickListener suppresses repeated clicks that arrive in quick succession, so
        // rapid taps start one reload rather than several.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onTapToRetryClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mBlurBackgroundView = null;
        target.mAssetTopBar = null;
        target.mViewPager = null;
        target.mCustomBannerAd = null;
        target.mPlaceholderView = null;
        target.mRetryView = null;
    }
}
