/*
 * Builds argument bundles for editor screens. One describes the current collage frame, and the
 * other describes the label behind a selection handle, or a request to create a new label.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import com.zalsavel.fuzel.ui.HandlerView;
import com.zalsavel.fuzel.ui.StyledLabelView;

final public class SelectionBundleFactory {

    /**
     * A null template or a template without a frame gets the same fixed sentinel for both asset
     * and package, rather than real ids.
     */
    public static Bundle buildEditorArgs(CollageTemplate fuzel) {

        Bundle arguments = new Bundle();

        Frame frameLayout = null;

        if(fuzel != null) {
            arguments.putSerializable("fuzel", fuzel);
            frameLayout = fuzel.frame;
        }

        if(frameLayout != null) {
            final Frame fuzelFrameLayout = frameLayout;
            // The frame's backgroundColor is read as the asset id, matching how frame entries are
            // keyed when loaded.
            final int assetId = fuzelFrameLayout.backgroundColor;
            final long packageId = StoreManager.getPackageIdForAsset("frame", assetId);

            arguments.putInt("selected-asset", assetId);
            // The package id lookup returns a long, and the cast keeps only its low 32 bits.
            arguments.putInt("selected-package", (int)packageId);

        } else {
            arguments.putInt("selected-asset", -2147483646);
            arguments.putInt("selected-package", -2147483646);
        }

        return arguments;
    }

    /**
     * A null argument asks for a new label. A HandlerView whose target is a StyledLabelView
     * describes that label. Any other input returns an empty bundle without even the create-new
     * flag.
     */
    public static Bundle buildSelectionArgs(Object data) {

        Bundle arguments = new Bundle();

        if(data == null) {
            arguments.putBoolean("selected-label-create-new", true);
        } else if(data instanceof HandlerView) {

            ItemHandler target = ((HandlerView) data).getTarget();

            if(target != null && target instanceof StyledLabelView) {

                StyledLabelView labelView = (StyledLabelView)target;
                // The label view's data must be a LabelTextItem, or this cast throws.
                LabelTextItem item = (LabelTextItem)labelView.getData();

                int assetId = item.background.assetId;

                final long packageId = StoreManager.getPackageIdForAsset("label", assetId);

                arguments.putInt("selected-asset", assetId);
                arguments.putInt("selected-package", (int)packageId);
                arguments.putString("selected-label-string", item.text);
                arguments.putFloat("selected-label-rotation", labelView.getRotation());

                arguments.putBoolean("selected-label-create-new", false);

                Rect bounds = new Rect();
                labelView.getGlobalVisibleRect(bounds);

                ViewParent parent = labelView.getParent();
                // Stays at zero when the parent is not a View, so the center then falls back to
                // the label's own offsets.
                int[] position = new int[] {0, 0};

                if(parent != null && parent instanceof View) {
                    View v = (View)parent;
                    v.getLocationOnScreen(position);
                }

                // The center adds the parent's screen position to the label's left edge and half
                // its width. For example, left 40, parent x 100 and width 200 give 240.
                float px = labelView.getLeft() + position[0] + labelView.getWidth() / 2.0f;
                float py = labelView.getTop() + position[1] + labelView.getHeight() / 2.0f;

                arguments.putFloat("selected-label-center-x", px);
                arguments.putFloat("selected-label-center-y", py);
            }

        }

        return arguments;
    }
}
