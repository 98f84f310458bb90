/*
 * Binds ChallengeCompleteDialog to its inflated layout. bind looks up each required view by id,
 * casts it into the dialog's field, and attaches debouncing click listeners that call the dialog's
 * handlers. unbind sets the two fields back to null.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

// Generated code from Butter Knife. Do not modify!
public class ChallengeCompleteDialog$$ViewBinder<T extends ChallengeCompleteDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the id is absent, so the layout must
    // contain every id used here.
    view = finder.findRequiredView(source, R.id.txt_complete_rewards, "field 'mRewardTextView'");
    target.mRewardTextView = finder.castView(view, R.id.txt_complete_rewards, "field 'mRewardTextView'");
    // One lookup feeds both the field cast and the click listener, because this view is a field
    // and a click target at once.
    view = finder.findRequiredView(source, R.id.txt_do_it_later, "field 'mDoItLaterTextView' and method 'onDoItLaterClick'");
    target.mDoItLaterTextView = finder.castView(view, R.id.txt_do_it_later, "field 'mDoItLaterTextView'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onDoItLaterClick();
        }
      });
    // The claim button only gets a listener and is not stored in a field, so unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.btn_claim_reward, "method 'onClaimRewardButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onClaimRewardButtonClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.mRewardTextView = null;
    target.mDoItLaterTextView = null;
  }
}
