/*
 * Looks up the tab strip and the pager by id in the fragment's inflated layout and assigns them to
 * its fields. unbind nulls both fields so the fragment keeps no views once its layout is gone. If
 * a required view is missing or has the wrong type, ButterKnife raises an error labelled with the
 * quoted field name.
 */
package com.zalsavel.fuzel.screens.account.olds;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class SignedInAccountFragment$$ViewBinder<T extends SignedInAccountFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabs'");
    target.mTabs = (TabLayout) finder.castView(view, R.id.tabs, "field 'mTabs'");
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) finder.castView(view, R.id.view_pager, "field 'mViewPager'");
  }

  @Override public void unbind(T target) {
    target.mTabs = null;
    target.mViewPager = null;
  }
}
