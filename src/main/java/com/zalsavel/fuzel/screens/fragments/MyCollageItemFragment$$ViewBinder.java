/*
 * Wires MyCollageItemFragment's four bound views from its layout. These are the image view, which
 * also gets a click listener forwarding to onImageClick, the creation-date text, the progress bar,
 * and the disabled overlay, which is stored uncast as a plain View. unbind sets all four fields
 * back to null.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

/**
 * Binding for MyCollageItemFragment. All ids come from the app's R, and the layout must provide
 * all of them.
 */
public class MyCollageItemFragment$$ViewBinder<T extends MyCollageItemFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image, "field 'mImageView' and method 'onImageClick'");
    target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");
    // DebouncingOnClickListener drops clicks that arrive before the main thread re-enables
    // clicking, so a quick double tap calls onImageClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onImageClick();
        }
      });
    target.mTextView = finder.castView((View) finder.findRequiredView(source, com.zalsavel.fuzel.app.R.id.txt_created, "field 'mTextView'"), com.zalsavel.fuzel.app.R.id.txt_created, "field 'mTextView'");
    target.mProgressBar = finder.castView((View) finder.findRequiredView(source, com.zalsavel.fuzel.app.R.id.progressBar, "field 'mProgressBar'"), com.zalsavel.fuzel.app.R.id.progressBar, "field 'mProgressBar'");
    target.mDisabledOverlay = finder.findRequiredView(source, com.zalsavel.fuzel.app.R.id.disabled_overlay, "field 'mDisabledOverlay'");
  }

  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mTextView = null;
    target.mProgressBar = null;
    target.mDisabledOverlay = null;
  }
}
