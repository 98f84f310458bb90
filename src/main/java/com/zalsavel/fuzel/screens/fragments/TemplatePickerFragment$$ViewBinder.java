/*
 * Binds the inflated TabLayout and ViewPager by resource id into the fragment's mTabs and
 * mViewPager fields, and clears both on unbind. The id lookups use findRequiredView, so a layout
 * missing either view fails at bind time instead of leaving a null field.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class TemplatePickerFragment$$ViewBinder<T extends TemplatePickerFragment> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tabs, "field 'mTabs'");
    target.mTabs = finder.castView(view, R.id.tabs, "field 'mTabs'");
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
  }

  @Override
  public void unbind(T target) {
    target.mTabs = null;
    target.mViewPager = null;
  }
}
