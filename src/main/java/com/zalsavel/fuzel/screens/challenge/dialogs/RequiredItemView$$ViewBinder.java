/*
 * Connects the nine view fields of RequiredItemView to the views with matching ids under the given
 * source, and nulls them again on unbind. When ButterKnife.bind is called on a RequiredItemView,
 * the work lands in this class. Each field is found with findRequiredView and then cast by
 * castView to the field's declared type. The quoted field name goes into the error message if a
 * lookup or cast fails.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.view.View;

import butterknife.ButterKnife;

import com.zalsavel.fuzel.app.R;

public class RequiredItemView$$ViewBinder<T extends RequiredItemView> implements ButterKnife.ViewBinder<T> {
  /**
   * A missing id stops binding with an exception, so fields after the failing lookup stay
   * unassigned.
   */
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_view, "field 'mCardView'");
    target.mCardView = finder.castView(view, R.id.card_view, "field 'mCardView'");
    view = finder.findRequiredView(source, R.id.item_image, "field 'mItemImageView'");
    target.mItemImageView = finder.castView(view, R.id.item_image, "field 'mItemImageView'");
    view = finder.findRequiredView(source, R.id.status, "field 'mStatusGroup'");
    target.mStatusGroup = finder.castView(view, R.id.status, "field 'mStatusGroup'");
    view = finder.findRequiredView(source, R.id.status_image, "field 'mStatusImageView'");
    target.mStatusImageView = finder.castView(view, R.id.status_image, "field 'mStatusImageView'");
    view = finder.findRequiredView(source, R.id.details, "field 'mDetailsGroup'");
    target.mDetailsGroup = finder.castView(view, R.id.details, "field 'mDetailsGroup'");
    view = finder.findRequiredView(source, R.id.check_item, "field 'mCheckItemView'");
    target.mCheckItemView = finder.castView(view, R.id.check_item, "field 'mCheckItemView'");
    view = finder.findRequiredView(source, R.id.check_position, "field 'mCheckPositionView'");
    target.mCheckPositionView = finder.castView(view, R.id.check_position, "field 'mCheckPositionView'");
    view = finder.findRequiredView(source, R.id.check_size, "field 'mCheckSizeView'");
    target.mCheckSizeView = finder.castView(view, R.id.check_size, "field 'mCheckSizeView'");
    view = finder.findRequiredView(source, R.id.check_text, "field 'mCheckTextView'");
    target.mCheckTextView = finder.castView(view, R.id.check_text, "field 'mCheckTextView'");
  }

  /**
   * Drops every view reference so the target no longer holds its views; the fields must not be
   * used again until bind runs.
   */
  @Override public void unbind(T target) {
    target.mCardView = null;
    target.mItemImageView = null;
    target.mStatusGroup = null;
    target.mStatusImageView = null;
    target.mDetailsGroup = null;
    target.mCheckItemView = null;
    target.mCheckPositionView = null;
    target.mCheckSizeView = null;
    target.mCheckTextView = null;
  }
}
