package com.zalsavel.fuzel.screens.challenge.challenge_browser;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.CirclePageIndicator;

public class ChallengeBrowserFragment$$ViewBinder<T extends ChallengeBrowserFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Both views are required and binding throws without them, so loadChallenges uses them without
    // null checks.
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.vp_indicator, "field 'mVpIndicator'");
    target.mVpIndicator = finder.castView(view, R.id.vp_indicator, "field 'mVpIndicator'");
  }

  /**
   * Clears the views; the load callbacks check isActive before using them.
   */
  @Override public void unbind(T target) {
    target.mViewPager = null;
    target.mVpIndicator = null;
  }
}
