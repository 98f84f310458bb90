/*
 * Builds up to MAX_PREVIEWS preview images from a list of past challenge collages. Each image
 * opens PastChallengeDetailActivity for its collage's object id, and a button opens
 * PastChallengeBrowserActivity. The list comes from newInstance and is held only in a field, so a
 * recreated page falls back to ChallengeManager.availableChallenges.
 */
package com.zalsavel.fuzel.screens.challenge.challenge_browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.challenge.past_challenge_browser.PastChallengeBrowserActivity;
import com.zalsavel.fuzel.screens.challenge.past_challenge_browser.PastChallengeDetailActivity;
import com.zalsavel.fuzel.store.data.PFCollage;

import java.util.List;

import unnamed.ChallengeManager;
import unnamed.ImageLoader;

/**
 * Last pager page: previews of the first past challenges, each opening its detail, and a button
 * to the browser of all past challenges.
 */
public class PastChallengePageItemFragment extends BaseNABFragment {

	/** Previews shown on the page; the browser shows them all. */
	static final int MAX_PREVIEWS = 3;

	List<PFCollage> collages;

	/**
	 * The list is set on the instance, not in arguments, so a fragment the framework recreates
	 * starts with it null.
	 */
	public static PastChallengePageItemFragment newInstance(List<PFCollage> collages) {
		PastChallengePageItemFragment f = new PastChallengePageItemFragment();
		f.collages = collages;
		return f;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_past_challenge_page_item, container, false);
		// A page restored by the pager has no list; it takes the one ChallengeManager remembers.
		if (collages == null) {
			collages = ChallengeManager.getInstance().availableChallenges;
		}

		LinearLayout previews = (LinearLayout) root.findViewById(R.id.container);
		// Stops at the smaller of the list size and MAX_PREVIEWS: 5 collages give 3 images, 2 give
		// 2. A null list adds none.
		for (int i = 0; collages != null && i < collages.size() && i < MAX_PREVIEWS; i++) {
			// Final so the click listener below opens this preview's own collage.
			final PFCollage collage = collages.get(i);
			ImageView image = new ImageView(getActivity());
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setBackgroundColor(0xFFEEEEEE);
			// Width 0 with weight 1 splits the row equally, so two previews take half each and
			// three take a third each.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			// These margins are raw pixels, not scaled by density.
			params.setMargins(4, 4, 4, 4);
			previews.addView(image, params);
			ImageLoader.with(getActivity()).load(collage.getPreviewUrl()).into(image, null);
			image.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PastChallengeDetailActivity.class);
					intent.putExtra("challenge-id", collage.getObjectId());
					startActivity(intent);
				}
			});
		}

		root.findViewById(R.id.btn_see_all).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(getActivity(), PastChallengeBrowserActivity.class));
			}
		});
		return root;
	}
}
