/*
 * Shows one native ad as a page of the challenge pager, in either the detail or the compact ad
 * view, whichever the layout holds. Once the root view has a size, it takes an ad from the hosting
 * activity's ad loader, preferring ones not yet displayed. It then marks that ad displayed so
 * later ad pages favor the others. The remove-ads button either starts PropackActivity for a
 * result or asks an FZBaseAccountActivity host to remove ads, depending on
 * AccountManager.isEnabled().
 */
package com.zalsavel.fuzel.screens.challenge.challenge_browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalsavel.common.ads.CompactNativeAdView;
import com.zalsavel.common.ads.DetailNativeAdView;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;
import com.zalsavel.fuzel.screens.activities.PropackActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.AccountManager;
import unnamed.NativeAdItem;
import unnamed.NativeAdLoader;
import unnamed.ViewUtils;

public class AdPageItemFragment extends BaseNABFragment {
	@Bind(R.id.detail_ad_view) DetailNativeAdView mDetailAdView;
	@Bind(R.id.compact_ad_view) CompactNativeAdView mCompactAdView;

	public static AdPageItemFragment newInstance() {
		AdPageItemFragment f = new AdPageItemFragment();
		return f;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_discovery_ad, container, false);

		ButterKnife.bind(this, root);

		// Waits for layout so the width is known; the detail view's height follows from it through
		// applyAspectRatio before any ad is set.
		ViewUtils.whenSized(root, new ViewUtils.OnSizeListener() {
			@Override public void onSize(int width, int height) {
				if (mDetailAdView != null) {
					mDetailAdView.applyAspectRatio(width);
				}

				// Pick a random ad that has not been shown yet, or any ad if all were shown
				NativeAdItem adItem = null;
				// Assumes the host is a BaseNABActivity. Every ad page in that activity reads this
				// same loader, so the displayed flags set here carry across pages.
				NativeAdLoader adLoader = ((BaseNABActivity) getActivity()).nativeAdLoader;
				if (adLoader != null && adLoader.ads != null && adLoader.ads.size() != 0) {
					List<NativeAdItem> notDisplayed = new ArrayList<>();
					for (int i = 0; i < adLoader.ads.size(); i++) {
						NativeAdItem item = adLoader.ads.get(i);
						if (!item.displayed) {
							notDisplayed.add(item);
						}
					}
					Random random = new Random();
					if (notDisplayed.size() > 0) {
						adItem = notDisplayed.get(random.nextInt(notDisplayed.size()));
					} else {
						// Once every ad has been shown, it draws from the full list, so ads repeat
						// rather than the page staying empty.
						adItem = adLoader.ads.get(random.nextInt(adLoader.ads.size()));
					}
					adItem.displayed = true;
				}

				if (adItem != null) {
					if (mDetailAdView != null) {
						mDetailAdView.setAd(adItem);
					} else if (mCompactAdView != null) {
						mCompactAdView.setAd(adItem);
					}
				}
			}
		});

		return root;
	}

	@OnClick(R.id.btn_remove_ads)
	protected void onRemoveAdsClick() {
		if (!AccountManager.isEnabled()) {
			startActivityForResult(new Intent(getActivity(), PropackActivity.class), 1589);
		} else {
			FragmentActivity act = getActivity();
			if (act instanceof FZBaseAccountActivity) {
				((FZBaseAccountActivity) act).removeAds();
			}
		}
	}
}
