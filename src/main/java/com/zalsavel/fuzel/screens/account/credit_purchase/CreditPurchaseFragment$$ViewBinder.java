/*
 * Binds the credit-purchase fragment to its inflated layout. bind looks up each required view by
 * resource id and stores seven of them in the fragment's fields. It also attaches debounced click
 * listeners to the three pack cards and the offers button, each calling the matching fragment
 * method. The description strings are used only in the lookup's error message when a view is
 * missing. unbind nulls the seven fields but leaves the click listeners on the views.
 */
package com.zalsavel.fuzel.screens.account.credit_purchase;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zalsavel.fuzel.app.R;

public class CreditPurchaseFragment$$ViewBinder<T extends CreditPurchaseFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for each lookup, and each lookup then uses the same id for the cast.
    View view;
    view = finder.findRequiredView(source, R.id.profile_image, "field 'mProfileImageView'");
    target.mProfileImageView = finder.castView(view, R.id.profile_image, "field 'mProfileImageView'");
    view = finder.findRequiredView(source, R.id.profile_name, "field 'mProfileNameView'");
    target.mProfileNameView = finder.castView(view, R.id.profile_name, "field 'mProfileNameView'");
    view = finder.findRequiredView(source, R.id.profile_email, "field 'mProfileEmailView'");
    target.mProfileEmailView = finder.castView(view, R.id.profile_email, "field 'mProfileEmailView'");
    view = finder.findRequiredView(source, R.id.txt_credits_199, "field 'mCredit199TextView'");
    target.mCredit199TextView = finder.castView(view, R.id.txt_credits_199, "field 'mCredit199TextView'");
    view = finder.findRequiredView(source, R.id.txt_credits_499, "field 'mCredit499TextView'");
    target.mCredit499TextView = finder.castView(view, R.id.txt_credits_499, "field 'mCredit499TextView'");
    view = finder.findRequiredView(source, R.id.txt_credits_699, "field 'mCredit699TextView'");
    target.mCredit699TextView = finder.castView(view, R.id.txt_credits_699, "field 'mCredit699TextView'");
    view = finder.findRequiredView(source, R.id.txt_credits, "field 'mCreditsTextView'");
    target.mCreditsTextView = finder.castView(view, R.id.txt_credits, "field 'mCreditsTextView'");
    // The cards and button are not kept in fields. Only their listeners reference the target,
    // through the final parameter.
    view = finder.findRequiredView(source, R.id.card_199, "method 'onCard199Click'");
    // DebouncingOnClickListener drops rapid repeated clicks, so a quick double tap on a card
    // dispatches one selection.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCard199Click();
      }
    });
    view = finder.findRequiredView(source, R.id.card_499, "method 'onCard499Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCard499Click();
      }
    });
    view = finder.findRequiredView(source, R.id.card_699, "method 'onCard699Click'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCard699Click();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_check_out_offers, "method 'onCheckOutOffersButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCheckOutOffersButtonClick();
      }
    });
  }

  /**
   * Only the fields are cleared. The fragment methods stay reachable from the views' listeners
   * until those views are discarded.
   */
  @Override public void unbind(T target) {
    target.mProfileImageView = null;
    target.mProfileNameView = null;
    target.mProfileEmailView = null;
    target.mCredit199TextView = null;
    target.mCredit499TextView = null;
    target.mCredit699TextView = null;
    target.mCreditsTextView = null;
  }
}
