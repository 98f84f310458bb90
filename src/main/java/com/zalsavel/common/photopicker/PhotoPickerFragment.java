/*
 * Shows the picker's tabbed pages and toolbar and keeps the toolbar in step with the shared
 * selection. A ViewPager backed by PhotoPagerAdapter holds one device-photo page and four
 * album-list pages, each bound to an album source by its simple class name. The owning activity
 * must implement PhotoDataSourceProvider. The provider is attached in onAttach and onStart and
 * released in onStop, and CountListener updates the selected-photo count only in between. Toolbar
 * actions go to the PhotoPickerListener set by the activity, and on resume the fragment merges the
 * photos the activity received from the camera.
 */
package com.zalsavel.common.photopicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.common.accounts.BaseAccountActivity;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AlbumLoader;
import com.zalsavel.fuzel.app.R;
import unnamed.FacebookApi;
import unnamed.FlickrProvider;
import unnamed.InstagramProvider;
import unnamed.PhotoDataSourceProvider;
import unnamed.ShareProviderBase;

public class PhotoPickerFragment extends BaseActionBarFragment implements AlbumListFragment.OnAlbumsChangedListener {
	/**
	 * Pick modes passed in the "mode" argument. Any other value, such as the 0 left when no
	 * arguments are given, makes the toolbar behave as in multi-select.
	 */
	public static final int MODE_MULTI_SELECT = 1;
	public static final int MODE_SINGLE_SELECT = 2;

	/**
	 * Assigned in setupToolbar. It is shown only on album pages other than the AlbumLoader one.
	 */
	private MenuItem signOutItem;

	public interface PhotoPickerListener {
		void onCancel();

		void onDone();

		void onShowSelected();

		void onRefresh();
	}

	/**
	 * Builds the five pages on demand and keeps weak references to them, so the adapter can find a
	 * live page without holding it after the fragment manager drops it.
	 */
	static final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		// We will store weak references to each fragment so we can listen to its changes
		// Provide easy access to the fragments contained in this adapter
		SparseArray<WeakReference<Fragment>> fragments;
		String[] titles;
		WeakReference<PhotoPickerFragment> owner;
		int mode;

		public PhotoPagerAdapter(FragmentManager fm, PhotoPickerFragment owner) {
			super(fm);
			this.owner = new WeakReference<>(owner);
			mode = owner.mode;
			Context context = BaseNABApp.getAppContext();
			// Only the first two entries of the resource array are used, so it must hold at least
			// two. The title order here must match the positions in getItem.
			String[] pages = context.getResources().getStringArray(R.array.photo_picker_pages);
			titles = new String[] {
					pages[0],
					pages[1],
					context.getString(R.string.section_facebook_albums),
					context.getString(R.string.section_instagram_albums),
					context.getString(R.string.section_flickr_albums) };
			fragments = new SparseArray<>();
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment fragment;
			// Positions map to sources by simple class name, the same keys the activity's
			// findAlbumByName resolves: 0 device photos, 1 AlbumLoader, 2 Facebook, 3 Instagram, 4
			// Flickr.
			switch (position) {
				case 0:
					fragment = DevicePhotoFragment.newInstance();
					break;
				case 1:
					fragment = AlbumListFragment.newInstance(AlbumLoader.class.getSimpleName());
					break;
				case 2:
					fragment = AlbumListFragment.newInstance(FacebookApi.class.getSimpleName());
					break;
				case 3:
					fragment = AlbumListFragment.newInstance(InstagramProvider.class.getSimpleName());
					break;
				case 4:
					fragment = AlbumListFragment.newInstance(FlickrProvider.class.getSimpleName());
					break;

				default:
					fragment = new Fragment();
			}

			// Album lists report their changes back to the owner so the sign-out item can be
			// refreshed. owner.get() is null if the owner has been collected.
			if (fragment instanceof AlbumListFragment) {
				((AlbumListFragment) fragment).listener = owner.get();
			}
			fragments.put(position, new WeakReference<>(fragment));
			return fragment;
		}

		public final Fragment getFragmentAt(int position) {
			// Null when the page was never created or has been collected.
			WeakReference<Fragment> ref = fragments.get(position);
			return (ref == null) ? null : ref.get();
		}

		@Override
		public final int getCount() {
			return titles.length;
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	/**
	 * Holds the fragment weakly so the activity-owned selection, which outlives this fragment,
	 * does not keep it alive through the listener.
	 */
	static final class CountListener implements ChosenPhotoDataSource.Listener {
		private WeakReference<PhotoPickerFragment> fragmentRef;

		private CountListener(PhotoPickerFragment owner) {
			this.fragmentRef = new WeakReference<>(owner);
		}

		@Override
		public void onPhotoAdded(PhotoItem photoItem, int newCount) {
			updateCount();
		}

		@Override
		public void onPhotoRemoved(PhotoItem photoItem, int newCount) {
			updateCount();
		}

		@Override
		public void onLimitReached() {
		}

		/**
		 * Runs only between onStart and onStop, while dataProvider is set. countView stays null in
		 * single-select mode, where no count is shown.
		 */
		private void updateCount() {
			PhotoPickerFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.isDetached()) {
				return;
			}

			ChosenPhotoDataSource dataSource = fragment.dataProvider.getPhotoDataSource();
			if (dataSource != null && fragment.countView != null) {
				fragment.countView.setText(dataSource.getCount() + "");
			}
		}
	}

	PhotoPickerListener listener;
	/**
	 * Read from the "mode" argument in onCreate.
	 */
	private int mode;
	// The pager widget, which handles animation and allows swiping horizontally to access previous and next wizard steps.
	private ViewPager viewPager;
	// The pagerAdapter that provides the pages to the view pager widget.
	private PhotoPagerAdapter pagerAdapter;
	private TabLayout tabLayout;

	private TextView countView;
	private PhotoDataSourceProvider dataProvider;
	/**
	 * Created once and reused, so removeListener in onStop removes the same instance that onStart
	 * added.
	 */
	private ChosenPhotoDataSource.Listener countListener;

	public static PhotoPickerFragment newInstance(int mode, PhotoItem background) {
		PhotoPickerFragment fragment = new PhotoPickerFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putParcelable("background", background);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mode = getArguments().getInt("mode");
		}
	}

	@Override
	public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_photo_picker, container, false);
		setupActionBar();
		showBackNavigationIcon();
		setToolbarTitle(R.string.ab_title_photo_picker);

		// Locate the ViewPager in frag_photo_picker.xml
		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		// Add pager listener to show/hide menu item depends on context
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updateSignOutVisibility();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Add tab layout support, both from the ViewPager and interactions on the tab layout
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		// Tab taps move the pager. Together with the pager listener above, this keeps tabs and
		// pages in step in both directions.
		tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}
		});

		return view;
	}

	@Override
	public final void setupToolbar(Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.photo_picker);
		final Menu menu = toolbar.getMenu();

		// If this picker is opened for mode single select we always hide the done
		// button
		if (mode == PhotoPickerFragment.MODE_SINGLE_SELECT) {
			MenuItem done = menu.findItem(R.id.action_done);
			done.setVisible(false);
		}

		// View selected item can be used for navigating back to selected photos
		// When in mode single select, we always hide this
		final MenuItem viewSelectedItem = menu.findItem(R.id.action_view_selected);
		if (mode == PhotoPickerFragment.MODE_SINGLE_SELECT) {
			viewSelectedItem.setVisible(false);
		} else {
			// The count starts from the current selection, or from 0 if the provider is not
			// attached yet. CountListener keeps it current afterwards.
			countView = (TextView) viewSelectedItem.getActionView().findViewById(R.id.txt_number);
			// Note: this is a bit defensive for the data source to be provided
			if (dataProvider != null && dataProvider.getPhotoDataSource() != null) {
				countView.setText(dataProvider.getPhotoDataSource().getCount() + "");
			} else {
				countView.setText("" + 0);
			}
			viewSelectedItem.setVisible(true);
		}
		// A custom action view does not trigger the normal menu-item click, so its taps are routed
		// to onToolbarItemSelected by hand.
		viewSelectedItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolbarItemSelected(viewSelectedItem);
			}
		});

		// Master sign out button for all share-like data sources
		signOutItem = menu.findItem(R.id.action_sign_out);
	}

	@Override
	public final boolean onToolbarItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;

		if (id == R.id.action_done) {
			if (listener != null) {
				listener.onDone();
			}
		} else if (id == R.id.action_view_selected) {
			if (listener != null) {
				listener.onShowSelected();
			}
		} else if (id == R.id.action_sign_out) {
			// Sign-out acts only on the album source of the visible page; other pages ignore it.
			if (pagerAdapter != null && viewPager != null) {
				Fragment fragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());

				if (fragment instanceof AlbumListFragment) {
					AlbumListFragment listFrag = ((AlbumListFragment) fragment);

					if (listFrag.photoSource != null) {
						// ShareProviderBase is tested first, so a source that is both types takes
						// that path.
						if (listFrag.photoSource instanceof ShareProviderBase) {
							((ShareProviderBase) listFrag.photoSource).logout();
							// Clear saved data
							listFrag.clearAlbums();
						} else if (listFrag.photoSource instanceof FacebookApi) {
							// Special case for Facebook
							ParseUser current = ParseUser.getCurrentUser();
							// Confirmation is asked only when the current Parse user is linked to
							// Facebook and the list's activity is a BaseAccountActivity. Otherwise
							// the source is logged out and its albums are cleared at once.
							if (current != null && ParseFacebookUtils.isLinked(current) && listFrag.getActivity() instanceof BaseAccountActivity) {
								// Show confirm dialog
								AlertDialog.Builder builder = new AlertDialog.Builder(listFrag.getActivity());
								builder.setCancelable(false);
								builder.setTitle(R.string.confirm_sign_out_title);
								builder.setMessage(R.string.confirm_sign_out_message);
								builder.setNegativeButton(R.string.cancel, new LogoutCancelListener(listFrag));
								builder.setPositiveButton(R.string.ok, new LogoutConfirmListener(listFrag));
								builder.show();
							} else {
								((FacebookApi) listFrag.photoSource).logout();
								// Clear saved data
								listFrag.clearAlbums();
							}
						}
					}
				}
			}
		} else {
			// Any other item goes to the base class, which decides whether it was handled.
			handled = super.onToolbarItemSelected(item);
		}

		return handled;
	}

	public static void onResultReceived() {
	}

	/**
	 * The AlbumLoader page and non-album pages hide the item. Other album pages show it only when
	 * their source exists and reports hasStoragePermission.
	 */
	private void updateSignOutVisibility() {
		if (pagerAdapter != null && viewPager != null) {
			Fragment fragment = pagerAdapter.getFragmentAt(viewPager.getCurrentItem());

			// We only do check for share-like (that need auth) album sources
			if (fragment != null && fragment instanceof AlbumListFragment
					&& !((AlbumListFragment) fragment).providerKey.equals(AlbumLoader.class.getSimpleName())) {
				signOutItem.setVisible(((AlbumListFragment) fragment).photoSource != null
						&& ((AlbumListFragment) fragment).photoSource.hasStoragePermission());
			} else {
				signOutItem.setVisible(false);
			}
		}
	}

	public final void reloadAlbums() {
		if (pagerAdapter != null) {
			// The casts rely on getItem placing DevicePhotoFragment at 0 and an AlbumListFragment
			// at 1. Only these two pages are reloaded, and a page not yet created is skipped.
			DevicePhotoFragment deviceFrag = (DevicePhotoFragment) pagerAdapter.getFragmentAt(0);
			if (deviceFrag != null) {
				deviceFrag.checkPermissionAndLoad();
			}
			AlbumListFragment albumFrag = (AlbumListFragment) pagerAdapter.getFragmentAt(1);
			if (albumFrag != null) {
				albumFrag.loadAlbums();
			}
		}
	}

	public static void onPickerReleased() {
	}

	@Override
	public final boolean onBackPressed() {
		// Back always counts as handled here, and the activity's onCancel finishes with
		// RESULT_CANCELED.
		if (listener != null) {
			listener.onCancel();
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Pre-load data source so things can work in any state of this picker fragment
		attachProvider(getActivity());

		if (countListener == null) {
			countListener = new CountListener(this);
		}
		if (dataProvider != null) {
			ChosenPhotoDataSource dataSource = dataProvider.getPhotoDataSource();
			if (dataSource != null) {
				// Listen to selection changes to keep the count up to date
				dataSource.addListener(countListener);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume builds the adapter and asks for storage permissions, and a grant
		// reloads the first two pages. An offscreen limit of 10 exceeds the five pages, so every
		// page stays created and getFragmentAt can reach it.
		if (pagerAdapter == null) {
			pagerAdapter = new PhotoPagerAdapter(getFragmentManager(), this);
			viewPager.setOffscreenPageLimit(10);
			tabLayout.setTabsFromPagerAdapter(pagerAdapter);
			viewPager.setAdapter(pagerAdapter);
			checkAndRequestPermissions(new StoragePermissionCallback(this),
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		} else {
			// On later resumes the view may be new while the adapter field survives, so the
			// adapter is reattached only if the pager lost it.
			if (viewPager.getAdapter() != pagerAdapter) {
				viewPager.setOffscreenPageLimit(10);
				tabLayout.setTabsFromPagerAdapter(pagerAdapter);
				viewPager.setAdapter(pagerAdapter);
			}
			pagerAdapter.notifyDataSetChanged();
			contentView.postInvalidate();
		}

		FragmentActivity activity = getActivity();
		if (activity instanceof PhotoPickerActivity) {
			PhotoPickerActivity owner = (PhotoPickerActivity) activity;
			List<PhotoItem> resultPhotos = owner.resultPhotos;
			// The camera photos are consumed once: the field is cleared before they are added, so
			// a later resume does not add them again. For example, two returned photos are both
			// added with the flag true, and resultPhotos becomes null.
			owner.resultPhotos = null;
			if (resultPhotos != null && dataProvider != null) {
				ChosenPhotoDataSource dataSource = dataProvider.getPhotoDataSource();
				for (PhotoItem photo : resultPhotos) {
					dataSource.addPhoto(photo, true);
				}
			}
			// The pending request to show the selection is consumed once in the same way.
			boolean openSelectedPending = owner.openSelectedPending;
			owner.openSelectedPending = false;
			if (openSelectedPending && listener != null) {
				listener.onShowSelected();
			}
		}
	}

	@Override
	public void onStop() {
		if (dataProvider != null) {
			ChosenPhotoDataSource dataSource = dataProvider.getPhotoDataSource();
			if (dataSource != null) {
				// This removes the same listener instance that onStart added.
				dataSource.removeListener(countListener);
			}

			// Release held reference to get data provider
			dataProvider = null;
		}

		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachProvider(activity);
	}

	/**
	 * Attach data source provider to the fragment, we use this to manage state changes of this fragment
	 */
	private void attachProvider(Activity activity) {
		// A null activity is ignored. Any other activity must provide the selection, or the
		// fragment fails immediately.
		if (activity != null) {
			if (activity instanceof PhotoDataSourceProvider) {
				dataProvider = (PhotoDataSourceProvider) activity;
			} else {
				throw new IllegalStateException("Activity must implement ChosenPhotoDataSourceProvider");
			}
		}
	}

	@Override
	public final void onChanged() {
		updateSignOutVisibility();
	}
}
