/*
 * Connects BaseCanvasFragment's two layout views, the Fuzel container and the bottom bar, to its
 * fields after inflation, and clears both fields again on unbind.
 */
package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.canvas.FZCanvasMainBottomBar;
import com.zalsavel.fuzel.ui.FuzelContainer;

public class BaseCanvasFragment$$ViewBinder<T extends BaseCanvasFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name when the id is absent from the layout, and
    // castView then checks the view against the field's type.
    view = (View) finder.findRequiredView(source, R.id.fuzel_container, "field 'mFuzelContainer'");
    target.mFuzelContainer = (FuzelContainer) finder.castView(view, R.id.fuzel_container, "field 'mFuzelContainer'");
    view = (View) finder.findRequiredView(source, R.id.bottom_bar, "field 'mBottomBar'");
    target.mBottomBar = (FZCanvasMainBottomBar) finder.castView(view, R.id.bottom_bar, "field 'mBottomBar'");
  }

  @Override
  public void unbind(T target) {
    target.mFuzelContainer = null;
    target.mBottomBar = null;
  }
}
