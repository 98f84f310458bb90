/*
 * Callback contract for canvas changes: a FuzelView's layout or rect change with its previous
 * rect, a container change, and per-view selection and highlight toggles.
 */
package unnamed;

import android.graphics.RectF;
import android.view.View;

import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.FuzelView;

public interface FuzelChangeListener {
    void onFuzelLayoutChanged(FuzelView view, RectF oldRect);

    void onFuzelRectChanged(FuzelView view, RectF oldRect);

    void onContainerChanged(FuzelContainer container);

    void onViewSelectionChanged(View view, boolean selected);

    void onViewHighlightChanged(View view, boolean highlight);
}
