/*
 * Connects MainDrawerFragment's bound fields to views in its inflated layout. bind looks up the
 * recycler view, the header frame and the beta-packages switch, casts each one to its field's type
 * and stores it on the target, then routes the switch's checked changes to
 * onShowBetaPackagesChanged. unbind sets the three fields back to null.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class MainDrawerFragment$$ViewBinder<T extends MainDrawerFragment> implements ButterKnife.ViewBinder<T>
{
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source)
  {
    target.mRecyclerView = finder.castView((View) finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'"), R.id.recycler_view, "field 'mRecyclerView'");
    target.mHeaderFrame = finder.castView((View) finder.findRequiredView(source, R.id.header_frame, "field 'mHeaderFrame'"), R.id.header_frame, "field 'mHeaderFrame'");
    View view;
    // One lookup serves both the field and the listener, so the description string names both uses
    // and a missing view reports each of them.
    view = finder.findRequiredView(source, R.id.switch_show_beta_packages, "field 'mShowBetaPackagesSwitch' and method 'onShowBetaPackagesChanged'");
    target.mShowBetaPackagesSwitch = finder.castView(view, R.id.switch_show_beta_packages, "field 'mShowBetaPackagesSwitch'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(
          CompoundButton button,
          boolean isChecked
        )
        {
          // Only the new checked state is passed on; the button argument is dropped.
          target.onShowBetaPackagesChanged(isChecked
          );
        }
      });
  }

  @Override public void unbind(T target)
  {
    target.mRecyclerView = null;
    target.mHeaderFrame = null;
    target.mShowBetaPackagesSwitch = null;
  }
}
