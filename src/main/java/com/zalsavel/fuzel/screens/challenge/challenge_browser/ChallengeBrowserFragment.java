/*
 * Pages through the current challenges in a ViewPager, one fragment per page. loadChallenges
 * fetches the list and builds an adapter that turns it into pages: one per collage, ad pages mixed
 * in when discovery native ads are enabled, and an optional past-challenges page at the end. It
 * then selects the requested challenge and wires the indicator. When a network is available, it
 * fetches past challenges and appends or updates that final page. ChallengeBrowserActivity calls
 * loadChallenges again and reads the adapter and pager to keep the selection.
 */
package com.zalsavel.fuzel.screens.challenge.challenge_browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.components.NABErrorDialog;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.components.CirclePageIndicator;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdConfig;
import unnamed.ChallengeManager;
import unnamed.HttpUtils;

/** Browse challenges one by one */
public class ChallengeBrowserFragment extends BaseNABFragment {

	static final class CollageItem implements PagerItem {
		PFCollage collage;

		public CollageItem(PFCollage collage) {
			this.collage = collage;
		}
	}

	static final class PastCollagesItem implements PagerItem {
		List<PFCollage> collages;

		public PastCollagesItem(List<PFCollage> collages) {
			this.collages = collages;
		}
	}

	static final class AdItem implements PagerItem {

	}

	/**
	 * Marker type for one page. getItem picks the fragment from the concrete class, and any other
	 * implementation yields a null fragment.
	 */
	interface PagerItem {
	}

	static final class ChallengePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The page list that getCount, itemAt and getItem index; the collages and pastCollages
		 * lists are the data it was built from.
		 */
		List<PagerItem> items;
		List<PFCollage> collages;
		List<PFCollage> pastCollages;

		public ChallengePagerAdapter(FragmentManager fm, List<PFCollage> collages) {
			super(fm);
			this.collages = collages;

			if (AdConfig.getInstance().isDiscoveryNativeAdsEnabled()) {
				// Example: 8 collages at a frequency of 0.25 give numAds = 2 and adRate = floor(10
				// / 2) = 5, so one ad follows the fifth collage and there are 9 pages.
				int numAds = (int) Math.ceil(collages.size() * AdConfig.getInstance().displayFrequency);
				int adRate = (int) Math.floor(((float) (numAds + collages.size())) / ((float) numAds));

				items = new ArrayList<>(numAds + collages.size());
				for (int i = 0; i < collages.size(); i++) {
					PFCollage c = collages.get(i);
					items.add(new CollageItem(c));

					if ((i + 1) % adRate == 0) {
						items.add(new AdItem());
					}
				}

				if (pastCollages != null && pastCollages.size() > 0) {
					items.add(new PastCollagesItem(pastCollages));
				}
			} else {
				buildPlainItems();
			}
		}

		private void buildPlainItems() {
			items = new ArrayList<>(collages.size());
			for (int i = 0; i < collages.size(); i++) {
				items.add(new CollageItem(collages.get(i)));
			}

			if (pastCollages != null && pastCollages.size() > 0) {
				items.add(new PastCollagesItem(pastCollages));
			}
		}

		@Override public final Fragment getItem(int position) {
			final PagerItem item = items.get(position);

			if (item instanceof CollageItem) {
				final ChallengePageItemFragment f = ChallengePageItemFragment.newInstance(((CollageItem) item).collage.getObjectId());
				return f;
			} else if (item instanceof AdItem) {
				final AdPageItemFragment f = AdPageItemFragment.newInstance();
				return f;
			} else if (item instanceof PastCollagesItem) {
				// Uses the adapter's pastCollages rather than the item's own list; setPastCollages
				// sets both to the same list.
				return PastChallengePageItemFragment.newInstance(pastCollages);
			}

			return null;
		}

		public final PagerItem itemAt(int position) {
			return items.get(position);
		}

		@Override public final int getCount() {
			return items.size();
		}

		/**
		 * An empty items list is left unchanged. Because the list is changed in place, the pager
		 * sees the change only after notifyDataSetChanged, as loadChallenges calls it.
		 */
		public final void setPastCollages(List<PFCollage> collages) {
			this.pastCollages = collages;

			// Append or update the past collages page
			if (items != null && items.size() > 0) {
				PagerItem last = items.get(items.size() - 1);

				if (pastCollages != null && pastCollages.size() > 0) {
					if (!(last instanceof PastCollagesItem)) {
						items.add(new PastCollagesItem(pastCollages));
					} else {
						((PastCollagesItem) last).collages = pastCollages;
					}
				}
				// Remove if no past collages
				else if (last instanceof PastCollagesItem) {
					items.remove(last);
				}
			}
		}
	}

	@Bind(R.id.view_pager) ViewPager mViewPager;
	@Bind(R.id.vp_indicator) CirclePageIndicator mVpIndicator;

	/**
	 * Replaced on every load, and read by the activity together with mViewPager to find the
	 * challenge shown.
	 */
	ChallengePagerAdapter pagerAdapter;
	String initialChallengeId;

	/**
	 * @param challengeId Challenge id of first item to show
	 */
	public static ChallengeBrowserFragment newInstance(String challengeId) {
		ChallengeBrowserFragment f = new ChallengeBrowserFragment();

		Bundle b = new Bundle();
		b.putString("initial-challenge-id", challengeId);
		f.setArguments(b);

		return f;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			initialChallengeId = b.getString("initial-challenge-id");
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_challenge_list, container, false);

		ButterKnife.bind(this, root);

		loadChallenges(initialChallengeId);

		return root;
	}

	public final void loadChallenges(final String selectionId) {
		showLoadingResource(R.string.loading);

		ChallengeManager.getInstance()
				.loadChallenges(new FindCallback<PFCollage>() {
					@Override public final void done(List<PFCollage> collages, ParseException error) {
						// The fragment may have been detached while the query ran, and getActivity
						// or view access would then fail, so the result is dropped.
						if (!isActive()) return;
						hideLoading();

						if (error != null) {
							showErrorMessage(error.getMessage(), new NABErrorDialog.ErrorListener() {
								@Override public final void onOkClick() {
									getActivity().finish();
								}
							});
						} else if (isActive()) {
							pagerAdapter = new ChallengePagerAdapter(getActivity().getSupportFragmentManager(), collages);
							pagerAdapter.setPastCollages(null);
							mViewPager.setAdapter(pagerAdapter);

							if (!TextUtils.isEmpty(selectionId)) {
								// Page of the selected challenge, -1 if it is not in the list
								int position = -1;
								// The search runs over pages, not collages, so the index counts
								// any ad pages placed before the selected challenge.
								for (int i = 0; i < pagerAdapter.items.size(); i++) {
									PagerItem item = pagerAdapter.items.get(i);
									if (item instanceof CollageItem
											&& ((CollageItem) item).collage.getObjectId().equals(selectionId)) {
										position = i;
										break;
									}
								}
								mViewPager.setCurrentItem(position);
								mVpIndicator.setViewPager(mViewPager, position);
							} else {
								mVpIndicator.setViewPager(mViewPager);
							}

							// Tapping the indicator scrolls with animation to the last page, which
							// is the past-challenges page when one exists.
							mVpIndicator.setOnClickListener(new View.OnClickListener() {
								@Override public final void onClick(View v) {
									mViewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
								}
							});

							// Past challenges are fetched only after the current list is shown and
							// only with a network. On error, the adapter is left as it was.
							if (HttpUtils.isNetworkAvailable(getActivity())) {
								ChallengeManager.getInstance()
										.getChallenges(new FindCallback<PFCollage>() {
											@Override public final void done(List<PFCollage> collages, ParseException error) {
												if (error == null && isActive()) {
													pagerAdapter.setPastCollages(collages);
													pagerAdapter.notifyDataSetChanged();
												}
											}
										});
							}
						}
					}
				});
	}
}
