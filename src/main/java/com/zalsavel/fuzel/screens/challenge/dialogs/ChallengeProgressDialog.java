/*
 * Shows a title-less dialog with a challenge's progress: a pie and a percent label, the reward
 * credits, and either paged required items or, at 100 and above, a layer-order tip. The host must
 * set requiredItems, completedItems, progress and rewardCredits on the public fields before the
 * view is created. onCreateView turns the items into ChallengePage lists of at most seven
 * ChallengeEntry objects each and hands them to ChallengePagerAdapter. Two links open
 * ChallengeTipsActivity in mode 0 or 1. The dialog dismisses itself on pause and sizes its window
 * on resume.
 */
package com.zalsavel.fuzel.screens.challenge.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.challenge.challenge_tips.ChallengeTipsActivity;
import com.zalsavel.fuzel.screens.components.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChallengeEntry;
import unnamed.ChallengePage;
import unnamed.ChallengePagerAdapter;
import unnamed.Positionable;
import unnamed.ItemState;

public class ChallengeProgressDialog extends DialogFragment {

    /**
     * Each entry is matched to a completed state by getLayer. This list must be non-null before
     * onCreateView, which reads its size.
     */
    public List<Positionable> requiredItems;
    /**
     * May be null, in which case every required item is listed without details.
     */
    public List<ItemState> completedItems;
    /**
     * Percent complete. Values over 100 are shown as 100.
     */
    public int progress;
    public int rewardCredits;

    @Bind(R.id.progressPie)
    ProgressPieView mProgressPieView;
    @Bind(R.id.txt_complete_percent)
    TextView mCompletePercentTextView;
    @Bind(R.id.txt_complete_rewards)
    TextView mCompleteRewardTextView;
    @Bind(R.id.gp_layer_order_tip)
    ViewGroup mLayerOrderTipViewGroup;
    @Bind(R.id.vp_required_items)
    ViewPager mViewPager;
    @Bind(R.id.vp_indicator)
    CirclePageIndicator mViewPagerIndicator;
    private List<ChallengePage> pages;
    private ChallengePagerAdapter pagerAdapter;

    public static ChallengeProgressDialog newInstance() {
        return new ChallengeProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_challenge_progress, container, false);
        ButterKnife.bind(this, view);
        int size = requiredItems.size();
        // Records which required-item indexes are already on a page, so each required item appears
        // at most once.
        SparseBooleanArray completedItemTicked = new SparseBooleanArray();
        ChallengePage page = new ChallengePage();
        page.entries = new ArrayList<ChallengeEntry>();
        pages = new ArrayList<ChallengePage>();
        pages.add(page);
        // Pair each item state with an unmatched required item of the same layer,
        // starting a new page once the counter passes 7
        int pageItemCnt = 0;
        if (completedItems != null) {
            for (ItemState itemDetails : completedItems) {
                int itemIndex = 0;
                boolean found = false;
                for (; itemIndex < size; itemIndex++) {
                    // Takes the first unticked required item whose layer equals the state's index.
                    // For example, required layers [2,2,5] with two states of index 2 pair with
                    // items 0 and 1, which leaves item 2 for the loop after this one.
                    if (completedItemTicked.get(itemIndex) || requiredItems.get(itemIndex).getLayer() != itemDetails.index) {
                        continue;
                    }
                    completedItemTicked.put(itemIndex, true);
                    // The counter starts at 0, so the first entry makes it 1. The eighth entry
                    // makes it 8, which opens a new page and resets the counter to 1, so each page
                    // holds seven entries.
                    if (++pageItemCnt > 7) {
                        pageItemCnt = 1;
                        page = new ChallengePage();
                        page.entries = new ArrayList<ChallengeEntry>();
                        pages.add(page);
                    }
                    ChallengeEntry entry = new ChallengeEntry();
                    entry.info = requiredItems.get(itemIndex);
                    entry.details = itemDetails;
                    page.entries.add(entry);
                    found = true;
                    break;
                }
                // A completed state with no matching required item still gets an entry, with
                // details set and info left empty.
                if (!found) {
                    if (++pageItemCnt > 7) {
                        pageItemCnt = 1;
                        page = new ChallengePage();
                        page.entries = new ArrayList<ChallengeEntry>();
                        pages.add(page);
                    }
                    ChallengeEntry entry = new ChallengeEntry();
                    entry.details = itemDetails;
                    page.entries.add(entry);
                }
            }
        }
        // The remaining unmatched required items follow all completed ones, with info set and no
        // details, and they continue the same page count.
        for (int itemIndex = 0; itemIndex < size; itemIndex++) {
            if (completedItemTicked.get(itemIndex)) {
                continue;
            }
            completedItemTicked.put(itemIndex, true);
            if (++pageItemCnt > 7) {
                pageItemCnt = 1;
                page = new ChallengePage();
                page.entries = new ArrayList<ChallengeEntry>();
                pages.add(page);
            }
            ChallengeEntry entry = new ChallengeEntry();
            entry.info = requiredItems.get(itemIndex);
            page.entries.add(entry);
        }
        mCompleteRewardTextView.setText(getString(R.string.fmt_complete_to_win_credits, rewardCredits));
        // Shown progress stays within 5..95 until the challenge is past 100
        int displayProgress = progress <= 100 ? Math.max(5, Math.min(progress, 95)) : 100;
        // Below 100 the paged required items are shown. At 100 or more they are hidden and the
        // layer-order tip takes their place.
        if (progress < 100) {
            mViewPager.setVisibility(View.VISIBLE);
            mViewPagerIndicator.setVisibility(View.VISIBLE);
            mLayerOrderTipViewGroup.setVisibility(View.GONE);
        } else {
            mViewPager.setVisibility(View.GONE);
            mViewPagerIndicator.setVisibility(View.GONE);
            mLayerOrderTipViewGroup.setVisibility(View.VISIBLE);
        }
        // Example: progress 0 shows 5%, 50 shows 50%, 100 shows 95%, and 120 shows 100%.
        mProgressPieView.setProgress(displayProgress);
        mCompletePercentTextView.setText(displayProgress + "%");
        // The child fragment manager ties the page fragments to this dialog rather than to the
        // host activity.
        pagerAdapter = new ChallengePagerAdapter(getChildFragmentManager(), pages);
        mViewPager.setAdapter(pagerAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is sized here, after onStart has shown the dialog, so the fixed pixel width
        // and height taken from resources apply to the visible window.
        getDialog().getWindow().setLayout(
                getResources().getDimensionPixelOffset(R.dimen.challenge_progress_dialog_width),
                getResources().getDimensionPixelOffset(R.dimen.challenge_progress_dialog_height));
    }

    @Override
    public void onPause() {
        // Leaving the screen closes the progress dialog instead of restoring it later.
        dismiss();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog's dismissal
        // during view teardown from reaching the fragment's onDismiss, so the retained fragment is
        // not removed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @OnClick(R.id.btn_how_to)
    public void onHowToButtonClick() {
        Intent intent = new Intent(getActivity(), ChallengeTipsActivity.class);
        // Mode 0 makes ChallengeTipsActivity show the how-to-win tips.
        intent.putExtra("tips-mode", 0);
        startActivity(intent);
    }

    @OnClick(R.id.txt_link_layer_tips)
    public void onShowLayerTipsLinkClick() {
        Intent intent = new Intent(getActivity(), ChallengeTipsActivity.class);
        // Mode 1 makes ChallengeTipsActivity show the layer tips.
        intent.putExtra("tips-mode", 1);
        startActivity(intent);
    }

}
