/*
 * Hosts the photo picker: it builds the album sources, the shared selection of chosen photos and
 * the picker fragment, and returns the selection to its caller. Fragments reach the selection
 * through getPhotoDataSource and a source through findAlbumByName, keyed by the source's simple
 * class name. endSelection opens the camera with request code 2. onActivityResult then stores the
 * returned photos in resultPhotos, and the picker fragment merges them on its next resume.
 * startSelection ends the flow with RESULT_OK and the photos under "result-photos", while onCancel
 * ends it with RESULT_CANCELED.
 */
package com.zalsavel.common.photopicker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.zalsavel.common.accounts.BaseAccountActivity;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AlbumLoader;
import unnamed.AlbumLookup;
import unnamed.AlbumSelectListener;
import com.zalsavel.fuzel.app.R;
import unnamed.FacebookApi;
import unnamed.FlickrProvider;
import unnamed.InstagramProvider;
import android.support.v4.content.ContextCompat;
import unnamed.PhotoDataSourceProvider;
import unnamed.SelectionMode;
import unnamed.ShareProviderBase;
import unnamed.AlbumSource;

public class PhotoPickerActivity extends BaseAccountActivity
		implements PhotoPickerFragment.PhotoPickerListener, AlbumSelectListener, PhotoDataSourceProvider, SelectionMode, AlbumLookup {
	/**
	 * Extra data to control input parameters to PhotoPicker.<br />
	 * Currently can use one of these values: PhotoPickerFragment.MODE_MULTI_SELECT, PhotoPickerFragment.MODE_SINGLE_SELECT<br />
	 * Default = PhotoPickerFragment.MODE_MULTI_SELECT
	 */
	public static final String EXTRA_PICK_MODE = "pick-mode";
	/**
	 * Pre-selected photos, ArrayList&lt;{@link com.zalsavel.fuzel.core.photo.PhotoItem}&gt;
	 */
	public static final String EXTRA_PRESELECTED_PHOTOS = "preselected-photos";
	/**
	 * PhotoItem used as background.<br />
	 */
	public static final String EXTRA_BACKGROUND = "background";
	/**
	 * Intent action of a result whose photos should be shown as selected right away.<br />
	 */
	public static final String ACTION_OPEN_SELECTED = "open_selected";

	/**
	 * Album sources keyed by simple class name. The pager pages and onAlbumSelected use the same
	 * keys, so a lookup with any other name returns null.
	 */
	private Map<String, AlbumSource> albumSources;

	private PhotoPickerFragment pickerFragment;

	/**
	 * One of PhotoPickerFragment.MODE_MULTI_SELECT or MODE_SINGLE_SELECT, read from
	 * EXTRA_PICK_MODE. It is passed on to the picker and album-detail fragments and to the camera.
	 */
	protected int pickMode;
	/**
	 * The selection shared by the fragments. It survives recreation through the
	 * "chosen-photo-source" entry written in onSaveInstanceState.
	 */
	public ChosenPhotoDataSource chosenPhotos;
	private PhotoItem background;

	/**
	 * Photos returned by the camera, picked up by the picker fragment when it resumes
	 */
	List<PhotoItem> resultPhotos;
	/**
	 * Read and cleared by the picker fragment on resume, which then opens the selected-photos
	 * view.
	 */
	boolean openSelectedPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The map is filled before super.onCreate, during which the framework recreates saved
		// fragments, so it is ready for any of them that look up a source.
		albumSources = new HashMap<>();
		albumSources.put(AlbumLoader.class.getSimpleName(), new AlbumLoader());
		albumSources.put(FacebookApi.class.getSimpleName(), new FacebookApi(this));
		albumSources.put(InstagramProvider.class.getSimpleName(), new InstagramProvider(this));
		albumSources.put(FlickrProvider.class.getSimpleName(), new FlickrProvider(this));

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		pickMode = intent.getIntExtra(EXTRA_PICK_MODE, PhotoPickerFragment.MODE_MULTI_SELECT);
		background = getIntent().getParcelableExtra(EXTRA_BACKGROUND);
		// After recreation the saved selection wins over the intent. Preselected photos are taken
		// only in multi-select mode and only on first creation.
		if (savedInstanceState != null) {
			chosenPhotos = savedInstanceState.getParcelable("chosen-photo-source");
		} else if (pickMode == PhotoPickerFragment.MODE_MULTI_SELECT && intent.hasExtra(EXTRA_PRESELECTED_PHOTOS)) {
			// Retrieve list of selected photos to be passed in
			ArrayList<PhotoItem> selectedPhotos = intent.getParcelableArrayListExtra(EXTRA_PRESELECTED_PHOTOS);
			chosenPhotos = new ChosenPhotoDataSource(selectedPhotos);
		} else {
			chosenPhotos = new ChosenPhotoDataSource();
		}
		// Only the limit event is acted on here; the picker fragment's own listener keeps the
		// count display.
		chosenPhotos.addListener(new ChosenPhotoDataSource.Listener() {
			@Override
			public void onPhotoAdded(PhotoItem photoItem, int newCount) {
			}

			@Override
			public void onPhotoRemoved(PhotoItem photoItem, int newCount) {
			}

			@Override
			public void onLimitReached() {
				showErrorMessage(getString(R.string.max_selected_photos, 100), null);
			}
		});

		// On first creation the fragment is added. After recreation the framework has already
		// restored it, so it is found by its tag instead, which avoids a second copy.
		if (savedInstanceState == null) {
			pickerFragment = PhotoPickerFragment.newInstance(pickMode, background);
			addFragment(pickerFragment, "PhotoPickerFragment");
		} else {
			pickerFragment =
					(PhotoPickerFragment) getSupportFragmentManager().findFragmentByTag("PhotoPickerFragment");
		}

		// The listener is not saved with the fragment, so it is set again on every creation.
		pickerFragment.listener = this;
	}

	@Override
	protected final boolean isLoginRequired() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (pickerFragment != null) {
			PhotoPickerFragment.onResultReceived();
		}

		// Notify share-type providers of result
		if (albumSources != null) {
			// Every source that is a ShareProviderBase is given every result, whatever its request
			// code, before the camera case is handled.
			for (String key : albumSources.keySet()) {
				AlbumSource provider = albumSources.get(key);

				if (provider instanceof ShareProviderBase) {
					((ShareProviderBase) provider).onActivityResult(requestCode, resultCode, data);
				}
			}
		}

		switch (requestCode) {
			// Request code 2 is the camera launched in endSelection. A null data intent leaves
			// resultPhotos untouched.
			case 2: {
				// Camera result: keep the returned photos for the picker fragment
				if (data != null) {
					resultPhotos = data.getParcelableArrayListExtra("result-photos");
					if (ACTION_OPEN_SELECTED.equals(data.getAction())) {
						showSelectedPhotos();
					}

					if (pickMode == PhotoPickerFragment.MODE_SINGLE_SELECT) {
						// Automatically complete the process, no need for further interaction. The
						// fragment merges the photos only on resume, so they join the selection here.
						for (PhotoItem photo : resultPhotos) {
							chosenPhotos.addPhoto(photo, false);
						}
						startSelection();
					}
				}
			}
			break;

			default:
				break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startSelection() {
		if (chosenPhotos == null) {
			chosenPhotos = new ChosenPhotoDataSource();
		}

		// An empty selection shows a message and keeps the activity open, so the caller never gets
		// RESULT_OK with zero photos.
		if (chosenPhotos.getCount() == 0) {
			showMessage(R.string.msg_require_selecting_photo);
		} else {
			// The raw cast requires the data source's photos list to be an ArrayList at runtime,
			// because putParcelableArrayListExtra accepts only that type.
			ArrayList<PhotoItem> selectedPhotos = (ArrayList) chosenPhotos.photos;
			Intent originalIntent = new Intent();
			originalIntent.putParcelableArrayListExtra("result-photos", selectedPhotos);
			setResult(RESULT_OK, originalIntent);
			finish();
		}
	}

	@Override
	public final boolean isSelecting() {
		// In single-select mode the query itself finishes the selection, or shows the
		// empty-selection message. The method always answers false.
		if (pickMode == PhotoPickerFragment.MODE_SINGLE_SELECT) {
			startSelection();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public final void endSelection() {
		// Opens the camera once the camera permission is held, passing the last chosen photo, the
		// count and the pick mode. The result comes back to onActivityResult under code 2.
		BaseNABActivity.PermissionCallback onPermissionCallback = new BaseNABActivity.SimplePermissionCallback() {
			@Override
			public void onPermissionResult(BaseNABActivity activity, boolean allGranted) {
				if (allGranted) {
					Intent cameraIntent = new Intent(activity, CameraActivity.class);
					if (chosenPhotos.getCount() > 0) {
						cameraIntent.putExtra("last_photo", (Parcelable) chosenPhotos.getPhoto(chosenPhotos.getCount()
								- 1));
					}
					cameraIntent.putExtra("photo_count", chosenPhotos.getCount());
					cameraIntent.putExtra(EXTRA_PICK_MODE, pickMode);
					activity.startActivityForResult(cameraIntent, 2);
				} else {
					activity.showErrorResource(R.string.msg_camera_no_permission, null);
				}
			}
		};
		String[] requiredPermissions = new String[] { Manifest.permission.CAMERA };
		// Before Android 6.0 permissions are granted at install time, so the callback runs at once
		// as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onPermissionCallback.onPermissionResult(this, true);
		} else {
			List<String> missingPermissions = new ArrayList<>(1);
			for (String permission : requiredPermissions) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(permission);
				}
			}
			if (missingPermissions.isEmpty()) {
				onPermissionCallback.onPermissionResult(this, true);
			} else {
				// Request codes cycle within 0..255 and map back to the pending request
				int requestCode = (BaseNABActivity.lastPermissionRequestCode + 1) % 256;
				BaseNABActivity.lastPermissionRequestCode = requestCode;
				if (BaseNABActivity.permissionRequests == null) {
					BaseNABActivity.permissionRequests = new SparseArray<>();
				}
				BaseNABActivity.permissionRequests.put(requestCode,
						new BaseNABActivity.PermissionRequest(requiredPermissions, onPermissionCallback));
				ActivityCompat.requestPermissions(this,
						missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
			}
		}
	}

	public final void releasePicker() {
		if (pickerFragment != null) {
			PhotoPickerFragment.onPickerReleased();
		}
	}

	@Override
	public void onDestroy() {
		releasePicker();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selection so onCreate can restore it instead of rebuilding it from the intent.
		outState.putParcelable("chosen-photo-source", chosenPhotos);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onAlbumSelected(Album album, AlbumSource from) {
		// The detail fragment gets the source's simple class name, and findAlbumByName turns that
		// name back into the same instance from albumSources.
		AlbumDetailFragment albumDetailFrag =
				AlbumDetailFragment.newInstance(pickMode, background, album, from.getClass()
						.getSimpleName());
		replaceFragment(albumDetailFrag, "AlbumDetailFragment", true);
	}

	@Override
	public final AlbumSource findAlbumByName(String providerName) {
		return albumSources.get(providerName);
	}

	@Override
	public final ChosenPhotoDataSource getPhotoDataSource() {
		return chosenPhotos;
	}

	private void showSelectedPhotos() {
		replaceFragment(SelectedPhotoFragment.newInstance(), "SelectedPhotoFragment", true);
	}

	@Override
	public final void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public final void onDone() {
		startSelection();
	}

	@Override
	public final void onShowSelected() {
		showSelectedPhotos();
	}

	@Override
	public final void onRefresh() {
		// Reloads only the first two pages; see reloadAlbums.
		if (pickerFragment != null) {
			pickerFragment.reloadAlbums();
		}
	}
}
