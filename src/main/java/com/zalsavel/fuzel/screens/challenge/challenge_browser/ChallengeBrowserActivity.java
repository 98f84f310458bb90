/*
 * Hosts the challenge browser fragment and keeps it in step with the account and the store. On a
 * fresh start it creates the fragment with the challenge id from the launching intent. Login,
 * logout and any returned activity result reload the challenges while trying to keep the challenge
 * currently shown. Login and logout first refresh store data and wait for a success or failure
 * event on the bus. Finishing always starts MainActivity, and the native ad settings come from
 * AdConfig.
 */
package com.zalsavel.fuzel.screens.challenge.challenge_browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.account.main.AccountManagerActivity;
import com.zalsavel.fuzel.screens.activities.FZBaseAccountActivity;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.parse.ParseUser;

import unnamed.AdConfig;
import unnamed.ErrorEvent;
import unnamed.LoadSuccessEvent;
import unnamed.StoreManager;
import com.squareup.otto.Subscribe;

/** Contains a sequence of challenges */
public class ChallengeBrowserActivity extends FZBaseAccountActivity {

	/**
	 * Set in onCreate, either newly added or found by tag, and used by selectCurrentChallenge to
	 * reload the pager.
	 */
	ChallengeBrowserFragment browserFragment;
	String challengeId;
	/**
	 * True only between requestChallengeRefresh and the first store success or failure event after
	 * it. Both handlers ignore events while it is false, so store loads started elsewhere do not
	 * touch this screen.
	 */
	boolean awaitingLoad;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		setToolbarElevation(0.0F);
		setTitle(R.string.ab_title_challenge_list);

		// Set the challenge to display
		final Intent intent = getIntent();
		if (intent != null) {
			challengeId = intent.getStringExtra("challengeID");
		}

		// Only a fresh start adds the fragment, because on recreation the fragment manager has
		// already restored it and adding again would create a second copy.
		if (savedInstanceState == null) {
			browserFragment = ChallengeBrowserFragment.newInstance(challengeId);
			addFragment(browserFragment, "ChallengeBrowserFragment");
		} else {
			browserFragment = (ChallengeBrowserFragment) findFragmentByTag("ChallengeBrowserFragment");
		}
	}

	@Override protected final boolean hasHomeButton() {
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request code, so returning from the account screen or any other started
		// activity reloads the list and keeps the current challenge.
		selectCurrentChallenge();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.challenge_browser, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.action_edit_account:
				startActivityForResult(new Intent(this, AccountManagerActivity.class), 2345);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override protected void onStart() {
		super.onStart();
		App.getEventBus().register(this);
	}

	@Override protected void onStop() {
		super.onStop();
		App.getEventBus().unregister(this);
	}

	@Override public final void onUserLoggedOut(ParseUser user) {
		super.onUserLoggedOut(user);
		requestChallengeRefresh();
	}

	@Override public final void onUserLoggedIn(ParseUser user) {
		super.onUserLoggedIn(user);
		requestChallengeRefresh();
	}

	@Subscribe
	public void onStoreLoadSuccessful(LoadSuccessEvent event) {
		if (awaitingLoad) {
			awaitingLoad = false;
			selectCurrentChallenge();
			hideLoading();
		}
	}

	@Subscribe
	public void onStoreLoadFailed(ErrorEvent event) {
		if (awaitingLoad) {
			awaitingLoad = false;
			selectCurrentChallenge();
			hideLoading();
			if (event.error != null) {
				showErrorMessage(event.error.getMessage(), null);
			}
		}
	}

	private void requestChallengeRefresh() {
		showLoading();
		// The flag is set before the load starts, so a result event is never ignored because it
		// arrived early.
		awaitingLoad = true;
		StoreManager.getInstance().loadStoreData(17, false, true);
	}

	private void selectCurrentChallenge() {
		if (browserFragment != null) {
			// Find the challenge on the current page or the nearest one after it, else the nearest one before it
			String selectedId = null;
			ChallengeBrowserFragment.ChallengePagerAdapter adapter = browserFragment.pagerAdapter;
			if (adapter != null && browserFragment.mViewPager != null) {
				int current = browserFragment.mViewPager.getCurrentItem();
				ChallengeBrowserFragment.CollageItem found = null;
				// Example with pages [collage, ad, collage, past]: from current 1 the forward scan
				// picks index 2, and from current 3 the forward scan finds nothing, so the
				// backward scan picks index 2.
				for (int pos = current; found == null && pos < adapter.getCount(); pos++) {
					ChallengeBrowserFragment.PagerItem item = adapter.itemAt(pos);
					if (item instanceof ChallengeBrowserFragment.CollageItem) {
						found = (ChallengeBrowserFragment.CollageItem) item;
					}
				}
				for (int pos = current - 1; found == null && pos >= 0; pos--) {
					ChallengeBrowserFragment.PagerItem item = adapter.itemAt(pos);
					if (item instanceof ChallengeBrowserFragment.CollageItem) {
						found = (ChallengeBrowserFragment.CollageItem) item;
					}
				}
				if (found != null) {
					selectedId = found.collage.getObjectId();
				}
			}
			// When there is no collage page or the pager is not set up, the id stays null and the
			// reload selects nothing.
			browserFragment.loadChallenges(selectedId);
		}
	}

	@Override public void finish() {
		StoreManager.getInstance().deleteTrialPackages();

		Intent i = new Intent(this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		super.finish();
	}

	/* Native ads */

	@Override
	protected final boolean isNativeAdsEnabled() {
		return AdConfig.getInstance().isDiscoveryNativeAdsEnabled();
	}

	@Override
	protected final int getNativeAdPoolSize() {
		return AdConfig.getInstance().poolSize;
	}

	@Override
	protected final long getNativeAdRefreshInterval() {
		return AdConfig.getInstance().poolRefreshRate;
	}

	@Override
	protected final boolean shouldPreloadNativeAds() {
		return true;
	}
}
