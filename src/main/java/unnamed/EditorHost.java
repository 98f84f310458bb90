package unnamed;

import android.graphics.RectF;

import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.fragments.maincanvas.BaseCanvasFragment;
import com.zalsavel.fuzel.ui.FuzelView;

/**
 * Host contract the canvas editor relies on for document access, canvas geometry, undo and
 * modified state, selection, messages and photo picking.
 */
public interface EditorHost {

    public void saveDocument();
    public void putState(String key, Object value);
    public FuzelView getFuzelView();
    public RectF getCanvasBounds();
    public RectF getViewportRect();

    public boolean isReadOnly();
    public boolean isModified();

    public boolean canUndo();

    public FuzelPresenter getPresenter();
    public CanvasController getController();

    public BaseCanvasFragment getCanvasFragment();
    public BaseAssetBrowserDataFragment getBrowserFragment();
    public CollageTemplate getDocument();
    void clearSelection();
    void showMessage(String message);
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
