/*
 * Binds PageFragment to its layout by finding the required table_layout view and casting it into
 * mTableLayout, and clears that field again in unbind.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.view.View;
import android.widget.TableLayout;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

// Generated code from Butter Knife. Do not modify!
public class PageFragment$$ViewBinder<T extends PageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.table_layout, "field 'mTableLayout'");
    target.mTableLayout = finder.castView(view, R.id.table_layout, "field 'mTableLayout'");
  }

  @Override public void unbind(T target) {
    target.mTableLayout = null;
  }
}
