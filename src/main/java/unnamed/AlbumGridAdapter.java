/*
 * Feeds a RecyclerView grid with one cell per album, showing its name, its server photo count when
 * above zero, and a thumbnail loaded through the shared ImageCacheManager. The constructor wraps
 * each album's thumbnail in a LocalThumbnail and registers that list with the cache manager under
 * the inherited slotIndex, so index i in albums and in thumbnails is the same album. Binding makes
 * the cell's image view the cache target for its position and asks for a render; load callbacks
 * then hide the progress bar or show an error icon. Recycling and detaching reset the image and
 * clear the holder's album, which forces a full reload on the next bind.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.common.photopicker.data.Album;
import com.zalsavel.fuzel.core.photo.LocalThumbnail;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.ArrayList;
import java.util.List;
import com.zalsavel.fuzel.app.R;

/**
 * Provides views or view holders with data of albums to
 * {@link android.support.v7.widget.RecyclerView RecyclerView}.
 */
public final class AlbumGridAdapter extends CachedPhotoAdapter {

	public List<Album> albums;

	// thumbnails handed to the cache manager
	List<PhotoItem> thumbnails;

	public AlbumGridAdapter(ImageCacheManager cacheManager, List<Album> albumList) {
		super(cacheManager);
		albums = albumList;

		// Built once, in album order; later changes to albums do not touch this list, the item
		// count or what the cache manager holds.
		thumbnails = new ArrayList<>(albums.size());
		for ( Album album : albumList ) {
			PhotoItem tmp = new LocalThumbnail(album.getThumbnail());
			this.thumbnails.add(tmp);
		}
		// Called after the list is filled, so the cache manager receives every thumbnail.
		this.cacheManager.setPhotos(slotIndex, thumbnails);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.album_grid_item, viewGroup, false);

		final AlbumViewHolder holder = new AlbumViewHolder(view);
		// The bitmap is not released on detach; onViewDetachedFromWindow and onViewRecycled call
		// resetImage themselves.
		holder.image.setAutoReleaseBitmapOnDetached(false);
		holder.image.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
			@Override
			public void onBitmapLoaded(NABImageView view, String uri) {
				holder.progress.setVisibility(View.GONE);
			}
		});
		holder.image.setOnBitmapLoadFailedListener(new NABImageView.LoadFailedListener() {
			@Override
			public final void onLoadFailed() {
				showLoadError(holder);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( listener != null ) {
					// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout
					// is pending, and that value is passed on unchanged.
					listener.onPositionChanged(holder.getAdapterPosition());
				}
			}
		});

		return holder;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
		Album album = albums.get(i);
		int count = album.getServerPhotoCount();

		holder.title.setText(album.getName());
		if ( count > 0 ) {
			holder.countView.setText(String.valueOf(count));
			holder.countView.setVisibility(View.VISIBLE);
		}
		else {
			holder.countView.setVisibility(View.GONE);
		}
		// Shown on every bind and hidden only by the loaded callback or by showLoadError.
		holder.progress.setVisibility(View.VISIBLE);

		// Clears the previous album's picture so a reused cell does not show it while the new
		// thumbnail loads.
		holder.image.setImageDrawable(null);
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

		PhotoItem thumbnail = album.getThumbnail();
		// Identity comparison: a holder already bound to this very thumbnail object is not reset
		// and attached again, only rendered.
		boolean alreadySet = holder.album != null && holder.album.getThumbnail() == thumbnail;
		// Three cases: a new thumbnail is detached, reset, re-attached and rendered; the same
		// thumbnail object is only rendered again; a null thumbnail shows the error icon.
		if ( thumbnail != null && ! alreadySet ) {
			// Detaching before the reset stops the cache manager from delivering the old
			// position's bitmap into this reused view.
			cacheManager.detachTarget(slotIndex, holder.image);
			holder.image.resetImage();

			// Remembered so that a later bind of this same album can skip the detach and attach
			// steps.
			holder.album = album;

			cacheManager.attachTarget(slotIndex, i, holder.image);
			cacheManager.renderSlot(slotIndex, i);
		}
		else if ( thumbnail != null ) {
			cacheManager.renderSlot(slotIndex, i);
		}
		else {
			showLoadError(holder);
		}
	}

	/**
	 * Also called from the load-failed listener. CENTER_INSIDE keeps the error icon whole instead
	 * of cropping it like a photo.
	 */
	static void showLoadError(AlbumViewHolder holder) {
		holder.image.resetImage();
		holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		holder.image.setImageResource(R.drawable.ic_album_loading_error);

		holder.progress.setVisibility(View.GONE);
	}

	@Override
	public final int getItemCount() {
		return thumbnails.size();
	}

	@Override
	public final PhotoItem getPhoto(int i) {
		return thumbnails.get(i);
	}

	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder holder) {
		AlbumViewHolder vh = (AlbumViewHolder) holder;
		vh.image.resetImage();
		// With album cleared, the next bind always takes the full attach path, even for the same
		// thumbnail.
		vh.album = null;

		super.onViewRecycled(holder);
	}

	@Override
	public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		AlbumViewHolder vh = (AlbumViewHolder) holder;
		vh.image.resetImage();
		vh.album = null;

		super.onViewDetachedFromWindow(holder);
	}

	@Override
	public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		// Asks for a fresh render because onViewDetachedFromWindow reset the image when the view
		// left the window.
		cacheManager.renderSlot(slotIndex, holder.getAdapterPosition());
		super.onViewAttachedToWindow(holder);
	}

	@Override
	public final void setListener(OnPositionListener listener) {
		this.listener = listener;
	}

	/**
	 * View holder for {@link AlbumGridAdapter}
	 */
	static final class AlbumViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Static, so the count runs across every adapter instance; each holder's number is stored
		 * as its image tag and is not an adapter position.
		 */
		static int created = 0;

		NABImageView image;
		TextView title;
		TextView countView;
		ProgressBar progress;
		int position;

		Album album;

		public AlbumViewHolder(View itemView) {
			super(itemView);

			image = (NABImageView) itemView.findViewById(R.id.image);
			title = (TextView) itemView.findViewById(R.id.title);
			countView = (TextView) itemView.findViewById(R.id.count);
			progress = (ProgressBar) itemView.findViewById(R.id.progressBar);

			position = created++;
			image.setTag(position);
		}
	}

}
