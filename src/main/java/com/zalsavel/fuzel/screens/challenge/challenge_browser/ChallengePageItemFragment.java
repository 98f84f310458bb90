/*
 * The page reads its challenge id from the arguments and asks ChallengeManager for the challenge
 * collage, which fills the title, reward and preview. It also wires two buttons. Play loads the
 * challenge and opens ChallengeCanvasActivity; use as template downloads it and opens
 * EditCanvasActivity with the default tool ids. Both buttons show a loading indicator that
 * OpenCanvasCallback hides on success or on error. Each callback returns early once the fragment
 * is no longer active.
 */
package com.zalsavel.fuzel.screens.challenge.challenge_browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.ChallengeCanvasActivity;
import com.zalsavel.fuzel.screens.activities.EditCanvasActivity;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.GetCallback;
import com.parse.ParseException;

import unnamed.ChallengeManager;
import unnamed.CollageTemplate;
import unnamed.ImageLoader;
import unnamed.ToolRegistry;

/**
 * Pager page for one current challenge: its preview, name and reward. Play opens the challenge
 * canvas on a project holding only the challenge's photos; use as template opens the template
 * canvas on a full copy whose packages were downloaded as trial.
 */
public class ChallengePageItemFragment extends BaseNABFragment {

	String challengeId;
	ImageView mImageView;
	TextView mTitleView;
	TextView mRewardView;

	/**
	 * ChallengeManager holds these weakly, so the page keeps them while a load runs.
	 */
	ChallengeManager.ChallengeCallback playCallback;
	ChallengeManager.ChallengeCallback templateCallback;
	GetCallback<PFCollage> challengeCallback;

	/**
	 * The id travels in the arguments bundle, so it survives the framework recreating the
	 * fragment.
	 */
	public static ChallengePageItemFragment newInstance(String challengeObjectId) {
		ChallengePageItemFragment f = new ChallengePageItemFragment();
		Bundle b = new Bundle();
		b.putString("challenge-id", challengeObjectId);
		f.setArguments(b);
		return f;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, so it is set before onCreateView starts the requests that use it.
		challengeId = getArguments().getString("challenge-id");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_challenge_page_item, container, false);
		mImageView = (ImageView) root.findViewById(R.id.image);
		mTitleView = (TextView) root.findViewById(R.id.title);
		mRewardView = (TextView) root.findViewById(R.id.txt_complete_rewards);

		challengeCallback = new GetCallback<PFCollage>() {
			@Override public void done(PFCollage collage, ParseException e) {
				// A failed or empty fetch leaves the layout's defaults in place, and a reply for a
				// page no longer active touches no views.
				if (e != null || collage == null || !isActive()) return;
				mTitleView.setText(collage.getCollageName());
				// The collage's reward credits fill the format argument of
				// fmt_complete_to_win_credits.
				mRewardView.setText(getString(R.string.fmt_complete_to_win_credits, collage.getRewardCredits()));
				ImageLoader.with(getActivity()).load(collage.getPreviewUrl()).into(mImageView, null);
			}
		};
		ChallengeManager.getInstance().getChallenge(challengeId, challengeCallback);

		root.findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showLoadingResource(R.string.loading);
				// Each tap stores a new callback in the field, so a second tap during a pending
				// load replaces the page's reference to the first one.
				playCallback = new OpenCanvasCallback(false);
				ChallengeManager.getInstance().loadChallenge(challengeId, playCallback);
			}
		});
		root.findViewById(R.id.btn_use_template).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showLoadingResource(R.string.challenge_template_download_progress_challenge_data);
				templateCallback = new OpenCanvasCallback(true);
				ChallengeManager.getInstance().downloadChallenge(challengeId, templateCallback);
			}
		});
		return root;
	}

	/**
	 * Opens the challenge canvas (play) or the template canvas with the prepared project.
	 */
	final class OpenCanvasCallback implements ChallengeManager.ChallengeCallback {
		final boolean template;

		OpenCanvasCallback(boolean template) {
			this.template = template;
		}

		@Override public void onDownloaded(CollageTemplate challenge, CollageTemplate project) {
			// A reply that arrives after the page was left starts nothing and leaves the views
			// alone.
			if (!isActive()) return;
			hideLoading();
			Intent intent;
			// Template: the editor canvas gets the default tool ids. Play: the challenge canvas
			// gets the challenge itself as its model. Both get the challenge id and the prepared
			// project.
			if (template) {
				intent = new Intent(getActivity(), EditCanvasActivity.class);
				intent.putExtra("fuzel-tool-ids", ToolRegistry.getInstance().getDefaultToolIds());
			} else {
				intent = new Intent(getActivity(), ChallengeCanvasActivity.class);
				intent.putExtra("model-fuzel", challenge);
			}
			intent.putExtra("challenge-id", challengeId);
			intent.putExtra("fuzel", project);
			startActivity(intent);
		}

		@Override public void onError(Throwable t) {
			if (!isActive()) return;
			hideLoading();
			// The throwable's message is shown as it is.
			showErrorText(t.getMessage());
		}
	}
}
