/*
 * Connects the views of the inflated SlideShowView layout to its fields and click methods, and
 * clears those fields again on unbind. bind looks up each view by id and casts it into its field,
 * and gives both images a debouncing click listener that calls the target's matching handler.
 * unbind nulls the three fields.
 */
package com.zalsavel.fuzel.screens.components;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

public class SlideShowView$$ViewBinder<T extends SlideShowView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source, so the layout must contain
    // image1, image2 and progressBar; the text names the field and method for that error.
    view = finder.findRequiredView(source, R.id.image1, "field 'mImageView1' and method 'onClickImage1'");
    target.mImageView1 = finder.castView(view, R.id.image1, "field 'mImageView1'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickImage1();
      }
    });
    view = finder.findRequiredView(source, R.id.image2, "field 'mImageView2' and method 'onClickImage2'");
    target.mImageView2 = finder.castView(view, R.id.image2, "field 'mImageView2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickImage2();
      }
    });
    target.mProgressBar = finder.castView(finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'"), R.id.progressBar, "field 'mProgressBar'");
  }

  /**
   * Only the field references are dropped; the click listeners stay set on the views.
   */
  @Override public void unbind(T target) {
    target.mImageView1 = null;
    target.mImageView2 = null;
    target.mProgressBar = null;
  }
}
