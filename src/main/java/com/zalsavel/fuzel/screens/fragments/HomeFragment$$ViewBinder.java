/*
 * Binds the home fragment's view fields to views found by id in a source object, attaches two
 * click handlers, and clears those fields again on unbind. bind looks up each id with
 * findRequiredView and converts it to the field's declared type with castView. unbind nulls the
 * same sixteen fields that bind fills. Any field added to bind needs a matching line in unbind, or
 * the fragment keeps holding that view after its layout is released.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

public class HomeFragment$$ViewBinder<T extends com.zalsavel.fuzel.screens.fragments.HomeFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Fills the target's fields from source, which is the fragment's inflated root view when
   * HomeFragment calls ButterKnife.bind(this, mRootView).
   */
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The single view local is reused for every lookup. findRequiredView raises an error naming
    // the quoted field or method when the id is absent, so every field set below is non-null once
    // bind returns.
    view = finder.findRequiredView(source, R.id.scroll_view, "field 'mScrollView'");
    target.mScrollView = finder.castView(view, R.id.scroll_view, "field 'mScrollView'");
    view = finder.findRequiredView(source, R.id.slide_show, "field 'mSlideShowView'");
    target.mSlideShowView = finder.castView(view, R.id.slide_show, "field 'mSlideShowView'");
    view = finder.findRequiredView(source, R.id.collage_list_view, "field 'mMyCollageListView'");
    target.mMyCollageListView = finder.castView(view, R.id.collage_list_view, "field 'mMyCollageListView'");
    view = finder.findRequiredView(source, R.id.main_banner_listview, "field 'mMainBannerListView'");
    target.mMainBannerListView = finder.castView(view, R.id.main_banner_listview, "field 'mMainBannerListView'");
    view = finder.findRequiredView(source, R.id.sub_banner_listview, "field 'mSubBannerListView'");
    target.mSubBannerListView = finder.castView(view, R.id.sub_banner_listview, "field 'mSubBannerListView'");
    view = finder.findRequiredView(source, R.id.featured_banner_listview, "field 'mFeaturedBannerListView'");
    target.mFeaturedBannerListView = finder.castView(view, R.id.featured_banner_listview, "field 'mFeaturedBannerListView'");
    view = finder.findRequiredView(source, R.id.main_banner_container, "field 'mMainBannerContainer'");
    target.mMainBannerContainer = finder.castView(view, R.id.main_banner_container, "field 'mMainBannerContainer'");
    view = finder.findRequiredView(source, R.id.sub_banner_container, "field 'mSubBannerContainer'");
    target.mSubBannerContainer = finder.castView(view, R.id.sub_banner_container, "field 'mSubBannerContainer'");
    view = finder.findRequiredView(source, R.id.featured_banner_container, "field 'mFeaturedBannerContainer'");
    target.mFeaturedBannerContainer = finder.castView(view, R.id.featured_banner_container, "field 'mFeaturedBannerContainer'");
    // mAdContainer and mDivider1 are declared as plain View, so the found view is assigned without
    // castView.
    view = finder.findRequiredView(source, R.id.ad_container, "field 'mAdContainer'");
    target.mAdContainer = view;
    view = finder.findRequiredView(source, R.id.ad_listview, "field 'mAdListView'");
    target.mAdListView = finder.castView(view, R.id.ad_listview, "field 'mAdListView'");
    view = finder.findRequiredView(source, R.id.divider1, "field 'mDivider1'");
    target.mDivider1 = view;
    view = finder.findRequiredView(source, R.id.progress_ads, "field 'mAdsProgressBar'");
    target.mAdsProgressBar = finder.castView(view, R.id.progress_ads, "field 'mAdsProgressBar'");
    view = finder.findRequiredView(source, R.id.progress_main_banners, "field 'mMainBannersProgressBar'");
    target.mMainBannersProgressBar = finder.castView(view, R.id.progress_main_banners, "field 'mMainBannersProgressBar'");
    view = finder.findRequiredView(source, R.id.progress_sub_banners, "field 'mSubBannersProgressBar'");
    target.mSubBannersProgressBar = finder.castView(view, R.id.progress_sub_banners, "field 'mSubBannersProgressBar'");
    view = finder.findRequiredView(source, R.id.progress_featured_banners, "field 'mFeaturedBannersProgressBar'");
    target.mFeaturedBannersProgressBar = finder.castView(view, R.id.progress_featured_banners, "field 'mFeaturedBannersProgressBar'");
    // The challenge button and the new-collage button are not kept in fields. Only their click
    // listeners are set, which is why unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.btn_check_out_challenge, "method 'onButtonCheckOutChallengeClick'");
    // DebouncingOnClickListener routes the click through doClick and drops a second click that
    // arrives before the first has been handled, so a quick double tap calls the fragment method
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButtonCheckOutChallengeClick();
      }
    });
    view = finder.findRequiredView(source, R.id.fab_new_collage, "method 'onFabNewCollageClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onFabNewCollageClick();
      }
    });
  }

  /**
   * Nulls every field that bind assigned. The two click listeners stay attached to their views.
   */
  @Override
  public void unbind(T target) {
    target.mScrollView = null;
    target.mSlideShowView = null;
    target.mMyCollageListView = null;
    target.mMainBannerListView = null;
    target.mSubBannerListView = null;
    target.mFeaturedBannerListView = null;
    target.mMainBannerContainer = null;
    target.mSubBannerContainer = null;
    target.mFeaturedBannerContainer = null;
    target.mAdContainer = null;
    target.mAdListView = null;
    target.mDivider1 = null;
    target.mAdsProgressBar = null;
    target.mMainBannersProgressBar = null;
    target.mSubBannersProgressBar = null;
    target.mFeaturedBannersProgressBar = null;
  }
}
