/*
 * Binds ChallengeInviteDialog to its layout. bind finds each required view by id and stores the
 * added-credits and done views in the dialog's fields. It also gives the done link and the invite
 * button debouncing click listeners that call the dialog's handlers. unbind nulls both fields.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

// Generated code from Butter Knife. Do not modify!
public class ChallengeInviteDialog$$ViewBinder<T extends ChallengeInviteDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.txt_added_credits, "field 'mAddedCreditsTextView'");
    target.mAddedCreditsTextView = finder.castView(view, R.id.txt_added_credits, "field 'mAddedCreditsTextView'");
    // The done view is both a field and a click target, so this single lookup feeds both the cast
    // and the listener.
    view = finder.findRequiredView(source, R.id.txt_done, "field 'mDoneTextView' and method 'onDoneClick'");
    target.mDoneTextView = finder.castView(view, R.id.txt_done, "field 'mDoneTextView'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onDoneClick();
        }
      });
    // The invite button is used only for its click, so no field is kept and unbind leaves it
    // alone.
    view = finder.findRequiredView(source, R.id.btn_invite_friends, "method 'onButtonInviteClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onButtonInviteClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.mAddedCreditsTextView = null;
    target.mDoneTextView = null;
  }
}
