package unnamed;

import android.graphics.RectF;

import com.squareup.otto.Bus;

import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.fragments.maincanvas.BaseCanvasFragment;
import com.zalsavel.fuzel.ui.FuzelView;

/**
 * Host contract the canvas editor relies on for document access, canvas geometry, the open tools
 * and browsers, selection, the event bus and photo picking.
 */
public interface EditorHost {

    public void openAspectRatio();
    public void openTool(String name, Object arg);
    public FuzelView getFuzelView();
    public RectF getPickerBounds();
    public RectF getCanvasRect();

    public boolean isFillBrowserOpen();
    public boolean isEffectsToolOpen();

    public boolean hasFilterAdapter();

    public FuzelPresenter getPresenter();
    public AppProvider getAppProvider();

    public BaseCanvasFragment getCanvasFragment();
    public BaseAssetBrowserDataFragment getAssetBrowserFragment();
    public CollageTemplate getCollage();
    void refreshEffects();
    void applyEffect(String effectID);

    /**
     * True while an asset browser is shown over the canvas.
     */
    boolean isAssetBrowserOpen();

    /**
     * The app's event bus, on which the canvas posts its ready and border events.
     */
    Bus getEventBus();

    /**
     * A mold was selected, or the selection cleared, on the canvas; an open effects tool follows.
     */
    void onMoldSelected(String moldId);

    void onSelectionCleared();

    /**
     * The result reaches the listener either as a cancel or as the picked photo.
     */
    public void openPhotoPicker(PhotoPickerListener listener, int requestCode, String title);

    // Interfaces
    public interface PhotoPickerListener {
        public void onPickerCancelled();
        public void onPhotoPicked(PhotoItem photoItem);
    }
}
