/*
 * Binds ChallengeProgressDialog to its layout. bind looks up six required views by id: the
 * progress pie, the percent and reward texts, the layer-order tip group, the view pager and its
 * indicator. It casts each one into the matching dialog field. It then hooks the how-to button and
 * the layer-tips link to the dialog's click handlers through debouncing listeners. unbind nulls
 * the six fields, and the two views used only for clicks have no fields to clear.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.CirclePageIndicator;

// Generated code from Butter Knife. Do not modify!
public class ChallengeProgressDialog$$ViewBinder<T extends ChallengeProgressDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView casts to the declared field type, so each id must name a view of that type in the
    // progress layout or binding fails with the quoted description.
    view = finder.findRequiredView(source, R.id.progressPie, "field 'mProgressPieView'");
    target.mProgressPieView = finder.castView(view, R.id.progressPie, "field 'mProgressPieView'");
    view = finder.findRequiredView(source, R.id.txt_complete_percent, "field 'mCompletePercentTextView'");
    target.mCompletePercentTextView = finder.castView(view, R.id.txt_complete_percent, "field 'mCompletePercentTextView'");
    view = finder.findRequiredView(source, R.id.txt_complete_rewards, "field 'mCompleteRewardTextView'");
    target.mCompleteRewardTextView = finder.castView(view, R.id.txt_complete_rewards, "field 'mCompleteRewardTextView'");
    view = finder.findRequiredView(source, R.id.gp_layer_order_tip, "field 'mLayerOrderTipViewGroup'");
    target.mLayerOrderTipViewGroup = finder.castView(view, R.id.gp_layer_order_tip, "field 'mLayerOrderTipViewGroup'");
    view = finder.findRequiredView(source, R.id.vp_required_items, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.vp_required_items, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.vp_indicator, "field 'mViewPagerIndicator'");
    target.mViewPagerIndicator = finder.castView(view, R.id.vp_indicator, "field 'mViewPagerIndicator'");
    // Debouncing drops rapid repeat taps, so a double tap does not launch the tips screen twice.
    view = finder.findRequiredView(source, R.id.btn_how_to, "method 'onHowToButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onHowToButtonClick();
        }
      });
    // Same pattern as the how-to button: no field is kept, and the click is forwarded to
    // onShowLayerTipsLinkClick on the dialog.
    view = finder.findRequiredView(source, R.id.txt_link_layer_tips, "method 'onShowLayerTipsLinkClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.onShowLayerTipsLinkClick();
        }
      });
  }

  @Override public void unbind(T target) {
    target.mProgressPieView = null;
    target.mCompletePercentTextView = null;
    target.mCompleteRewardTextView = null;
    target.mLayerOrderTipViewGroup = null;
    target.mViewPager = null;
    target.mViewPagerIndicator = null;
  }
}
