/*
 * Shows a grid of photos and marks the ones held in the ChosenPhotoDataSource. Two parallel lists
 * are kept: photos holds the items as given, which binding, clicks and selection checks use, and
 * items holds thumbnail versions made by addItem, which go to the cache manager and come back from
 * getPhoto. positionsById maps each hashed path to its index, so the data source's add and remove
 * callbacks refresh only that cell. A FakeCameraPhotoItem gets a fixed take-photo icon. Other
 * photos load through the cache manager only when the holder's key differs from the photo's name;
 * otherwise only the selection tint is applied again. Touches tint the image while pressed and
 * restore the selection tint on release.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.common.photopicker.adapters.FakeCameraPhotoItem;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import com.zalsavel.fuzel.app.R;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter Adapter} of
 * {@link android.support.v7.widget.RecyclerView RecyclerView} showing photos and their selection state.
 */
public final class PhotoGridAdapter extends CachedPhotoAdapter implements ChosenPhotoDataSource.Listener {
	/**
	 * Same length and order as photos, because addItem appends exactly one entry per photo.
	 */
	private List<PhotoItem> items;
	public List<PhotoItem> photos;
	public HashMap<String, Integer> positionsById; // position of photo items by hashed path

	private Context context;
	/**
	 * Used as SRC_ATOP color filters, so the color only covers the drawable's drawn pixels.
	 */
	int pressedColor, selectedColor;
	int pressedCount = 0;
	private LayoutInflater inflater;

	public OnPhotoClickListener listener;

	private ChosenPhotoDataSource dataSource;

	public static interface OnPhotoClickListener {
		void onPhotoClick(PhotoItem photo);
	}

	public static final class PhotoViewHolder extends RecyclerView.ViewHolder {
		static int created = 0;

		NABImageView image;
		ImageView selectedMark;
		ProgressBar progress;
		int position;

		PhotoItem photo;

		String key;

		public PhotoViewHolder(View itemView) {
			super(itemView);
			image = (NABImageView) itemView.findViewById(R.id.photo);
			selectedMark = (ImageView) itemView.findViewById(R.id.selected);
			progress = (ProgressBar) itemView.findViewById(R.id.progressBar);

			position = created++;
			image.setTag(position);
			// The bitmap is not released on detach; the adapter calls resetImage in its recycle
			// and detach callbacks instead.
			image.setAutoReleaseBitmapOnDetached(false);
		}
	}

	public PhotoGridAdapter(ImageCacheManager cacheManager, List<PhotoItem> photoItems, ChosenPhotoDataSource dataSource) {
		super(cacheManager);

		photos = photoItems;
		positionsById = new HashMap<>(photoItems.size());
		items = new ArrayList<>(photoItems.size());

		int i = 0;
		for ( PhotoItem photo : photoItems ) {
			addItem(photo);
			// Index i is the same in photos and items. When two photos share a hashed path, the
			// later index replaces the earlier one.
			positionsById.put(photo.getHashedPath(), i++);
		}

		context = BaseNABApp.getAppContext();
		pressedColor = context.getResources().getColor(R.color.photo_item_pressed_state);
		selectedColor = context.getResources().getColor(R.color.photo_item_selected_state);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.dataSource = dataSource;

		// Registers the thumbnail list, not photos, so the cache manager loads the smaller
		// versions.
		this.cacheManager.setPhotos(slotIndex, items);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = inflater.inflate(R.layout.photo_item, viewGroup, false);
		final PhotoViewHolder holder = new PhotoViewHolder(view);

		holder.image.setOnClickListener(new View.OnClickListener() {
			// Handles item click events that occur when users press and release the item.
			@Override
			public void onClick(View v) {
				if ( listener != null )
				{
					OnPhotoClickListener clickListener = listener;
					holder.getAdapterPosition();
					// Passes the photo from the last bind, not a position, so a moved item still
					// reports the photo its cell shows.
					clickListener.onPhotoClick(holder.photo);
				}
			}
		});

		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.image.setOnTouchListener(new View.OnTouchListener() {
			// Handles action-down-associated bitmap filters.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch ( event.getActionMasked() ) {
					case MotionEvent.ACTION_DOWN: {
						// add pressed color
						Drawable drawable = holder.image.getDrawable();
						if ( drawable != null ) {
							// Shows the pressed state at once. UP or CANCEL replaces it with the
							// selection tint or clears the filter.
							drawable.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
						}
						holder.image.invalidate();
					} break;
					case MotionEvent.ACTION_CANCEL: {
						applySelectionTint(holder, holder.getAdapterPosition());
					} break;
					case MotionEvent.ACTION_UP: {
						applySelectionTint(holder, holder.getAdapterPosition());
					} break;
				}
				// Returning false leaves the event to the view's own handling, so the click
				// listener above still fires.
				return false;
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
		final PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
		PhotoItem item = getPhoto(i);

		// set image
		PhotoItem photoItem = getPhotoAt(i);
		// Set before the branch so clicks on the camera cell also report its item.
		holder.photo = photoItem;

		if ( photoItem instanceof FakeCameraPhotoItem ) {
			// set special image for take photo button
			holder.progress.setVisibility(View.GONE);

			// Detaching stops a pending load for an earlier position from replacing the icon.
			// Clearing key makes a later real photo in this holder load in full.
			cacheManager.detachTarget(slotIndex, holder.image);
			holder.key = null;

			holder.image.resetImage();
			holder.image.setBackgroundColor(0xFFBCBCBC);
			holder.image.setImageResource(R.drawable.ic_take_photo);
			holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			holder.selectedMark.setVisibility(View.GONE);
		}
		else {
			// Restores white after a camera cell used this holder with its grey background.
			holder.image.setBackgroundColor(0xFFFFFFFF);

			boolean containsPhoto = dataSource.containsPhoto(photoItem.getHashedPath());
			holder.selectedMark.setVisibility(containsPhoto ? View.VISIBLE : View.GONE);

			// Compared by name, so the name must be non-null for every non-camera photo. A
			// matching key means the bitmap is already in place.
			if ( ! photoItem.name.equals(holder.key) ) {
				cacheManager.detachTarget(slotIndex, holder.image);
				holder.image.resetImage();

				holder.image.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
					@Override
					public void onBitmapLoaded(NABImageView view, String uri) {
						holder.progress.setVisibility(View.GONE);
						// Uses the bind position captured when the listener was set, to choose
						// between the selected tint and no tint.
						applySelectionTint(holder, i);
					}
				});
				holder.image.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
					@Override
					public void onLoadFailed() {
						holder.progress.setVisibility(View.GONE);

						holder.image.resetImage();
						holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						// The image is reset first so the error icon replaces any partly shown
						// bitmap.
						holder.image.setImageResource(R.drawable.ic_loading_error);
					}
				});
				holder.progress.setVisibility(View.VISIBLE);

				cacheManager.attachTarget(slotIndex, i, holder.image);
				cacheManager.renderSlot(slotIndex, i);
				// Set only after attach and render, so the key marks a load that has been
				// requested, not one that has finished.
				holder.key = photoItem.name;
			}
			else {
				// This is the path taken after onPhotoAdded or onPhotoRemoved calls
				// notifyItemChanged. For example, selecting the photo at index 5 rebinds cell 5
				// with the same key, which shows the mark and adds the tint without reloading.
				applySelectionTint(holder, i);
			}
		}
	}

	final void applySelectionTint(RecyclerView.ViewHolder viewHolder, final int i) {
		PhotoViewHolder holder = (PhotoViewHolder) viewHolder;

		// apply or remove selection tint
		PhotoItem photo = getPhotoAt(i);
		// Looks up the original photo at position i, not its thumbnail, so the hashed path matches
		// what the data source holds.
		if ( dataSource.containsPhoto(photo.getHashedPath()) ) {
			Drawable drawable = holder.image.getDrawable();
			if ( drawable != null ) {
				drawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
		else {
			Drawable drawable = holder.image.getDrawable();
			if ( drawable != null ) {
				drawable.clearColorFilter();
			}
		}
		holder.image.invalidate();
	}

	@Override
	public final int getItemCount() {
		// Counts photos, which includes any camera item that was passed in.
		return photos.size();
	}

	public final void addItem(PhotoItem photo) {
		if ( photo instanceof UriImage ) {
			// A UriImage is rebuilt from its thumbUrl and wrapped in a LocalThumbnail. A
			// LocalPhoto is wrapped directly, and any other type is kept unchanged.
			PhotoItem convertedPhoto = new UriImage(((UriImage) photo).thumbUrl);
			convertedPhoto = new LocalThumbnail(convertedPhoto);
			this.items.add(convertedPhoto);
		}
		else if ( photo instanceof LocalPhoto ) {
			this.items.add(new LocalThumbnail(photo));
		}
		else {
			this.items.add(photo);
		}
	}

	private final PhotoItem getPhotoAt(int i) {
		return photos.get(i);
	}

	@Override
	public final PhotoItem getPhoto(int i) {
		// Returns null outside 0..size-1. getPhotoAt has no such check.
		return i >= 0 && i < this.items.size() ? this.items.get(i) : null;
	}

	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder holder) {
		PhotoViewHolder vh = (PhotoViewHolder) holder;

		vh.image.resetImage();
		// With key cleared, the next bind reloads the image even for the same photo.
		vh.key = null;

		super.onViewRecycled(holder);
	}

	@Override
	public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		PhotoViewHolder vh = (PhotoViewHolder) holder;
		vh.image.resetImage();
		vh.key = null;

		super.onViewDetachedFromWindow(holder);
	}

	@Override
	public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		// Requests a render because the image was reset when the view left the window.
		cacheManager.renderSlot(slotIndex, holder.getAdapterPosition());

		super.onViewAttachedToWindow(holder);
	}

	@Override
	public final void onLimitReached() {
	}

	@Override
	public final void onPhotoAdded(PhotoItem photo, int index) {
		Integer itemIndex = positionsById.get(photo.getHashedPath());
		// The lookup is null when the added photo is not in this grid, and then nothing is
		// refreshed.
		if ( itemIndex != null && itemIndex >= 0 ) {
			notifyItemChanged(itemIndex);
		}
	}

	@Override
	public final void onPhotoRemoved(PhotoItem photo, int index) {
		Integer itemIndex = positionsById.get(photo.getHashedPath());
		if ( itemIndex != null && itemIndex >= 0 ) {
			notifyItemChanged(itemIndex);
		}
	}

}
