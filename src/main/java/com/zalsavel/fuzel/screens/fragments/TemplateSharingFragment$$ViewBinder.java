/*
 * Binds the sharing screen's views to the fragment's fields by resource id and wires three of them
 * to the fragment's click handlers. bind looks up each view as required, casts it to the field's
 * type and assigns it; unbind clears the same five fields so the fragment holds no views after
 * teardown.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

public class TemplateSharingFragment$$ViewBinder<T extends TemplateSharingFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every lookup is required, so a layout missing one of these ids makes bind fail at that view
    // instead of leaving a null field; the quoted text names the field in that failure message.
    view = finder.findRequiredView(source, R.id.image, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.image, "field 'mImageView'");
    view = finder.findRequiredView(source, com.zalsavel.fuzel.app.R.id.btn_share, "field 'mShareBtn' and method 'onShareClick'");
    target.mShareBtn = finder.castView(view, com.zalsavel.fuzel.app.R.id.btn_share, "field 'mShareBtn'");
    // The debouncing listener ignores further clicks until its reset has been posted to the main
    // thread, so a quick double tap reaches onShareClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onShareClick();
      }
    });
    view = finder.findRequiredView(source, com.zalsavel.fuzel.app.R.id.txt_remove_wm, "field 'mRemoveWatermarkTxt' and method 'onRemoveWmClick'");
    target.mRemoveWatermarkTxt = finder.castView(view, com.zalsavel.fuzel.app.R.id.txt_remove_wm, "field 'mRemoveWatermarkTxt'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRemoveWmClick();
      }
    });
    view = finder.findRequiredView(source, com.zalsavel.fuzel.app.R.id.btn_save_collage, "field 'mSaveBtn' and method 'onSaveClick'");
    target.mSaveBtn = finder.castView(view, com.zalsavel.fuzel.app.R.id.btn_save_collage, "field 'mSaveBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    view = finder.findRequiredView(source, com.zalsavel.fuzel.app.R.id.container, "field 'mContainer'");
    target.mContainer = finder.castView(view, com.zalsavel.fuzel.app.R.id.container, "field 'mContainer'");
  }

  /**
   * Only the fields are cleared; the click listeners set in bind stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mShareBtn = null;
    target.mRemoveWatermarkTxt = null;
    target.mSaveBtn = null;
    target.mContainer = null;
  }
}
