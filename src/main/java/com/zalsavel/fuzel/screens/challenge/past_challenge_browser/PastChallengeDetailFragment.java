/*
 * Reads the challenge id from the arguments, shows a loading indicator and asks ChallengeManager
 * for the collage. On the reply it hides the indicator, then shows either the error message or the
 * collage's name and preview. The callback is kept in a field for as long as the request runs.
 */
package com.zalsavel.fuzel.screens.challenge.past_challenge_browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.GetCallback;
import com.parse.ParseException;

import unnamed.ChallengeManager;
import unnamed.ImageLoader;

/**
 * Detail of one finished challenge: its preview and name, loaded by object id.
 */
public class PastChallengeDetailFragment extends BaseNABFragment {

    String challengeId;
    ImageView mImageView;
    TextView mTitleView;
    /** ChallengeManager holds it weakly while the challenge loads. */
    GetCallback<PFCollage> challengeCallback;

    /**
     * The id is stored in the arguments, so it survives the framework recreating the fragment.
     */
    public static PastChallengeDetailFragment newInstance(String challengeId) {
        PastChallengeDetailFragment f = new PastChallengeDetailFragment();
        Bundle b = new Bundle();
        b.putString("challenge-id", challengeId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        challengeId = getArguments().getString("challenge-id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_past_challenge_detail, container, false);
        mImageView = (ImageView) root.findViewById(R.id.image);
        mTitleView = (TextView) root.findViewById(R.id.title);

        // The indicator is shown before the request starts, so the callback's hideLoading always
        // comes after it.
        showLoadingResource(R.string.loading);
        challengeCallback = new GetCallback<PFCollage>() {
            @Override
            public void done(PFCollage collage, ParseException e) {
                // A reply for a fragment no longer active is dropped before the indicator or the
                // views are touched.
                if (!isActive()) return;
                hideLoading();
                if (e != null) {
                    // On an error the title and image stay as the layout defines them.
                    showErrorText(e.getMessage());
                    return;
                }
                mTitleView.setText(collage.getCollageName());
                ImageLoader.with(getActivity()).load(collage.getPreviewUrl()).into(mImageView, null);
            }
        };
        ChallengeManager.getInstance().getChallenge(challengeId, challengeCallback);
        return root;
    }
}
