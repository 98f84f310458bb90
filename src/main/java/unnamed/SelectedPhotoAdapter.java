/*
 * Lists the photos in the ChosenPhotoDataSource. The item count and bound photos come from the
 * data source, and its thumbnails list is registered with the cache manager and returned by
 * getPhoto. Each loaded cell carries the selected tint, which is replaced by the pressed tint only
 * while a touch is down. As the data source's listener, it turns each add or remove at an index
 * into an insert or remove notification at that same index. Crashlytics debug logs record holder
 * creation, binding and recycling.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.app.R;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter Adapter} of the chosen photo data source.
 */
public final class SelectedPhotoAdapter extends CachedPhotoAdapter implements ChosenPhotoDataSource.Listener {

	private Context context;
	private LayoutInflater inflater;
	private ChosenPhotoDataSource dataSource;
	public OnSelectedPhotoClickListener listener;
	int pressedColor, selectedColor;

	/**
	 * Per-adapter count of created views, raised and logged in onCreateViewHolder.
	 */
	int viewCount = 0;

	public SelectedPhotoAdapter(ImageCacheManager cacheManager, ChosenPhotoDataSource chosenDs) {
		super(cacheManager);

		dataSource = chosenDs;
		context = BaseNABApp.getAppContext();
		pressedColor = context.getResources().getColor(R.color.photo_item_pressed_state);
		selectedColor = context.getResources().getColor(R.color.photo_item_selected_state);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Registers the data source's own thumbnails list, so the adapter's getPhoto(i) and the
		// cache manager read the same entries.
		this.cacheManager.setPhotos(slotIndex, dataSource.thumbnails);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		Crashlytics.log(Log.DEBUG, "SelectedPhotoRecyclerAdapter", "Number of views created: " + ++SelectedPhotoAdapter.this.viewCount);
		View view = inflater.inflate(R.layout.selected_photo_item, viewGroup, false);

		final SelectedPhotoViewHolder holder = new SelectedPhotoViewHolder(view);

		holder.image.setOnClickListener(new View.OnClickListener() {
			// Handles item click events that occur when users press and release the item.
			@Override
			public void onClick(View v) {
				if ( listener != null ) {
					OnSelectedPhotoClickListener clickListener = listener;
					holder.getAdapterPosition();
					clickListener.onSelectedPhotoClick(holder.photo);
				}
			}
		});

		holder.image.setOnTouchListener(new View.OnTouchListener() {
			// Handles action-down-associated bitmap filters.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch ( event.getActionMasked() ) {
					case MotionEvent.ACTION_DOWN: {
						Drawable drawable = holder.image.getDrawable();
						if ( drawable != null ) {
							drawable.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
						}
						holder.image.invalidate();
					} break;
					case MotionEvent.ACTION_CANCEL: {
						Drawable drawable = holder.image.getDrawable();
						if ( drawable != null ) {
							// Returns to the selected tint rather than clearing it, because every
							// photo in this list is chosen.
							drawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
						}
						holder.image.invalidate();
					} break;
					case MotionEvent.ACTION_UP: {
						Drawable drawable = holder.image.getDrawable();
						if ( drawable != null ) {
							drawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
						}
						holder.image.invalidate();
					} break;
				}
				// Returning false lets the view go on to deliver the click to the listener above.
				return false;
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		final SelectedPhotoViewHolder holder = (SelectedPhotoViewHolder) viewHolder;
		PhotoItem photo = dataSource.getPhoto(i);

		Crashlytics.log(Log.DEBUG, "SelectedPhotoRecyclerAdapter", "ViewHolder#" + holder.position + " bind with position " + i);

		// set image
		holder.photo = photo;
		// A matching name means this holder already shows the photo, so only the tint is applied.
		// The name must be non-null.
		if ( ! photo.name.equals(holder.key) ) {
			// Detaching first stops the previous position's load from landing in this reused view.
			cacheManager.detachTarget(slotIndex, holder.image);
			holder.image.resetImage();

			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.image.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
				@Override
				public void onBitmapLoaded(NABImageView view, String uri) {
					holder.progress.setVisibility(View.GONE);
					// The tint is added only once the bitmap has arrived, because before that the
					// image has no drawable to filter.
					resetTint(holder);
				}
			});
			holder.image.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
				@Override
				public void onLoadFailed() {
					holder.progress.setVisibility(View.GONE);

					holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Shown with CENTER_INSIDE so the error icon is not cropped.
					holder.image.setImageResource(R.drawable.ic_loading_error);
				}
			});
			holder.progress.setVisibility(View.VISIBLE);

			cacheManager.attachTarget(slotIndex, i, holder.image);
			cacheManager.renderSlot(slotIndex, i);
			// Recorded once the load has been requested, so a rebind before it finishes does not
			// start a second one.
			holder.key = photo.name;
		}
		else {
			resetTint(holder);
		}
	}

	/**
	 * Sets the selected tint, not a cleared filter. It does nothing to the drawable while none is
	 * loaded, but still invalidates.
	 */
	final void resetTint(SelectedPhotoViewHolder holder) {
		// add selection effect after loading image
		Drawable drawable = holder.image.getDrawable();
		if ( drawable != null ) {
			drawable.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
		}
		holder.image.invalidate();
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		SelectedPhotoViewHolder vh = (SelectedPhotoViewHolder) holder;
		Crashlytics.log(Log.DEBUG, "SelectedPhotoRecyclerAdapter", "ViewHolder#" + vh.position + " recycled");
		vh.image.resetImage();
		// Clearing key makes the next bind of this holder reload in full.
		vh.key = null;

		super.onViewRecycled(holder);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		SelectedPhotoViewHolder vh = (SelectedPhotoViewHolder) holder;
		vh.image.resetImage();
		vh.key = null;

		super.onViewDetachedFromWindow(holder);
	}

	@Override
	public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		// Requests a render because the detach callback reset the image.
		cacheManager.renderSlot(slotIndex, holder.getAdapterPosition());

		super.onViewAttachedToWindow(holder);
	}

	@Override
	public int getItemCount() {
		return dataSource.getCount();
	}

	@Override
	public final void onPhotoAdded(PhotoItem photo, int index) {
		// Uses the index the data source reports, so the inserted row lines up with getPhoto and
		// getCount.
		notifyItemInserted(index);
	}

	@Override
	public void onPhotoRemoved(PhotoItem photo, int index) {
		notifyItemRemoved(index);
	}


	@Override
	public final void onLimitReached() {
	}

	@Override
	public final PhotoItem getPhoto(int i) {
		// Reads the thumbnails list directly; an index outside it throws.
		return dataSource.thumbnails.get(i);
	}

	/**
	 * Holder for selected photo ImageView
	 */
	public static final class SelectedPhotoViewHolder extends RecyclerView.ViewHolder {
		static int created = 0;

		NABImageView image;
		ImageView selectedMark;
		ProgressBar progress;
		int position;

		PhotoItem photo;
		String key;

		public SelectedPhotoViewHolder(View itemView) {
			super(itemView);
			image = (NABImageView) itemView.findViewById(R.id.thumb);
			image.setAutoReleaseBitmapOnDetached(false);
			selectedMark = (ImageView) itemView.findViewById(R.id.selected);
			progress = (ProgressBar) itemView.findViewById(R.id.progressBar);

			// Creation number kept for the debug log lines, shared across every adapter instance.
			position = created++;
		}
	}

	public static interface OnSelectedPhotoClickListener {
		void onSelectedPhotoClick(PhotoItem photo);
	}

}
