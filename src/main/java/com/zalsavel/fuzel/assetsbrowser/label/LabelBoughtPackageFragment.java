/*
 * Shows a bought label package as a one-column list and, on a tap, opens a LabelTypingFragment
 * over the tapped row. onPositionChanged finds the tapped row's child index, snapshots it into a
 * bitmap and adds the typing fragment. It gives that fragment a weakly held callback. The
 * callback's onLabelLoaded slides the other rows off screen and then hides the row and animates
 * the typing fragment in. onDismissing slides the rows back, and onResult passes the item
 * arguments to the pool owner. selectedPosition2, the child index of the tapped row, is shared by
 * these steps.
 */
package com.zalsavel.fuzel.assetsbrowser.label;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseBoughtPackageFragment;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.AssetListAdapter;
import unnamed.ImageCacheManager;
import unnamed.LabelListAdapter;
import unnamed.LoaderController;
import unnamed.PhotoSelection;

public class LabelBoughtPackageFragment extends BaseBoughtPackageFragment {

    private boolean createNewLabel = false;

    private String labelText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here, as it is dereferenced without a check.
        createNewLabel = bundle.getBoolean("selected-label-create-new", false);
        labelText = bundle.getString("selected-label-string",
                getResources().getString(R.string.label_picker_default_text));
    }

    /**
     * The argument bundle carries the asset's index, the create-new flag and the label text;
     * onResult reuses it as the base of its result.
     */
    @Override
    protected final Bundle buildItemArgs(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("asset-id", adapter.getAssetEntry(position).index);
        bundle.putBoolean("apply-label-create-new", createNewLabel);
        bundle.putString("apply-label-string",labelText);
        return bundle;
    }

    @Override
    protected final LoaderController getItemSource() {
        return getNavigator().getDatabase().renderer;
    }

    @Override
    protected final int getPackageType() {
        return R.layout.label_asset_item;
    }

    @Override
    protected final boolean isTrialOnly() {
        return true;
    }

    @Override
    protected final int getSpanCount() {
        return 1;
    }

    @Override
    protected final RecyclerView.RecycledViewPool getViewPool() {
        return
                getPoolOwner() == null || getPoolOwner().getPhotoHelper() == null ? null : getPoolOwner().getPhotoHelper().getLayoutPool();
    }

    @Override
    protected final AssetListAdapter createAdapter(ImageCacheManager cachedImageManager, List<PhotoSelection> assets, int packageIndex) {
        return new LabelListAdapter(cachedImageManager, App.getInstance(), getItemSource(), assets,
                packageIndex, pageIndex, itemWidth, itemHeight, itemPadding, itemSpacing, getAssetType(),
                getPoolOwner(), getDataSource(), createNewLabel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void updateGridMetrics() {
        Resources resources = getResources();
        if (resources == null) return;
        final int width = resources.getDisplayMetrics().widthPixels;

        itemPadding = (int) resources.getDimension(R.dimen.new_store_label_item_padding_horizontal);
        itemSpacing = (int) resources.getDimension(R.dimen.new_store_label_item_padding_vertical);

        // With a span count of 1, each item fills the full screen width.
        itemWidth = (int) (width / 1.0F);
        itemHeight = (int) resources.getDimension(R.dimen.newstore_label_item_height);
    }

    /**
     * Child index within gridView of the tapped row, not the adapter position; when no child
     * matched, it holds -2147483646, which matches no child index.
     */
    int selectedPosition2 = -2147483646;

    private void animateItems(boolean up, Runnable runnable) {
        int itemsInRow = 1;
        float screenHeight = getResources().getDisplayMetrics().heightPixels;
        // With up true, rows start in place and leave: those above go to −screenHeight and those
        // below to +screenHeight (e.g. ±1920). With up false, they start off-screen there and
        // return to 0.
        float beforeYStart = up ? 0 : -screenHeight;
        float afterYStart = up ? 0 : screenHeight;
        float beforeYEnd = up ? -screenHeight : 0;
        float afterYEnd = up ? screenHeight : 0;
        int childCount = gridView.getChildCount();

        boolean actionSet = false;
        for (int i = 0; i < childCount; i++) {
            // The selected row is left untouched so it stays where the typing fragment's snapshot
            // overlays it.
            if (i == selectedPosition2) continue;
            View child = gridView.getChildAt(i);

            child.setTranslationY(i < selectedPosition2 ? beforeYStart : afterYStart);
            ViewPropertyAnimator animate = child.animate().withLayer();
            animate.translationY(i < selectedPosition2 ? beforeYEnd : afterYEnd).setDuration(500);

            // only one neighbour of the selected item reports the end of the animation
            if (selectedPosition2 > 0 && ((i - selectedPosition2) == -1 * itemsInRow)
                    || (selectedPosition2 < childCount - 1) && ((i - selectedPosition2) == itemsInRow)) {
                // Because && binds tighter than ||, this matches the row directly above or below
                // the selection; actionSet limits the runnable to one of them. With no such
                // neighbour (a single child, or an unmatched selection), the runnable never runs.
                if (!actionSet) {
                    animate.withEndAction(runnable);
                    actionSet = true;
                }
            }

            animate.start();
        }
    }

    /**
     * Holds the fragment only through a WeakReference, and every method does nothing once it has
     * been collected or its activity is finishing.
     */
    final static class WeakTypingCallback implements LabelTypingFragment.LabelTypingCallback {

        WeakReference<LabelBoughtPackageFragment> fragmentRef;

        WeakTypingCallback(LabelBoughtPackageFragment fragment) {
            fragmentRef = new WeakReference<LabelBoughtPackageFragment>(fragment);
        }

        @Override
        public final void onDismissing() {
            LabelBoughtPackageFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.tryOutHeader.setVisibility(fragment.trialPackage ? View.VISIBLE : View.GONE);
                fragment.setGridEnabled(true);

                // selectedPosition2 was hidden by onLabelLoaded's runnable; it is shown again
                // before the other rows slide back.
                View view = fragment.gridView.getChildAt(fragment.selectedPosition2);
                if (view != null) view.setVisibility(View.VISIBLE);

                if (fragment.getDataSource() != null)
                    fragment.getDataSource().setExpanded(true);

                // Reverse slide with no end action, since nothing follows it.
                fragment.animateItems(false, null);
            }
        }

        @Override
        public final void onResult(Bundle bundle) {
            LabelBoughtPackageFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.tryOutHeader.setVisibility(fragment.trialPackage ? View.VISIBLE : View.GONE);
                // The grid stays disabled after a result, unlike onDismissing, which re-enables
                // it.
                fragment.setGridEnabled(false);

                int position = bundle.getInt("label-typing-fragment-position");
                PhotoSelection assetItem = (PhotoSelection) bundle.getSerializable(
                        "label-typing-fragment-asset-item");

                // Builds on buildItemArgs so the result carries the asset id, create flag and
                // label text, then adds the asset type and the typed asset item.
                Bundle result = fragment.buildItemArgs(position);

                result.putString("asset-type",fragment.getAssetType());
                result.putSerializable("apply-label-asset-item", assetItem);

                // bindView receives a clone of the bundle, and selectedPosition is updated first.
                Bundle finalResult = (Bundle) result.clone();
                fragment.selectedPosition = position;
                fragment.getPoolOwner().bindView(null, finalResult);
            }
        }

        @Override
        public final void onLabelLoaded() {
            final LabelBoughtPackageFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                // INVISIBLE keeps the header's height, so the rows do not jump while they animate.
                if (fragment.tryOutHeader.getVisibility() == View.VISIBLE) {
                    fragment.tryOutHeader.setVisibility(View.INVISIBLE);
                }

                // This runnable fires only from a neighbour's animation end, as chosen in
                // animateItems.
                fragment.animateItems(true, new Runnable() {
                    @Override
                    public final void run() {
                        if (fragment.getDataSource() != null)
                            fragment.getDataSource().setExpanded(false);
                        BaseNABActivity activity = (BaseNABActivity) fragment.getActivity();
                        if (activity != null) {
                            View view = fragment.gridView.getChildAt(fragment.selectedPosition2);
                            if (view != null) {
                                view.setVisibility(View.INVISIBLE);
                            }
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            if (fragmentManager != null) {
                                // The tag must match the one used when the fragment is added in
                                // onPositionChanged, including its spelling.
                                Fragment typingFragment = fragmentManager.findFragmentByTag("label-typing-fragmet");
                                if (typingFragment != null && typingFragment instanceof LabelTypingFragment) {
                                    LabelTypingFragment typingFragment1 = (LabelTypingFragment) typingFragment;
                                    typingFragment1.setBackKeyPropagatable(false);
                                    typingFragment1.animateTransition(true, new AnimationEndRunnable(typingFragment1));
                                    typingFragment1.showKeyboard();
                                }
                            }
                        }
                    }
                });
            }
        }

    }


    /**
     * Created once per fragment; this field is the strong reference that keeps the callback alive
     * while the typing fragment holds it weakly.
     */
    private LabelTypingFragment.LabelTypingCallback typingCallback = new WeakTypingCallback(this);

    @Override
    public final void onPositionChanged(int position) {
        // The grid is disabled to block further taps, and each early return below re-enables it.
        setGridEnabled(false);
        PhotoSelection assetItem = adapter.getAssetEntry(position);
        if (assetItem == null) {
            setGridEnabled(true);
            return;
        }

        int pos2 = -2147483646;
        int childCount = gridView.getChildCount();
        // Maps the adapter position to a visible child through the view_position tag, stopping at
        // the first match; an off-screen position leaves pos2 unmatched, so the null view check
        // returns.
        for (int i = 0; i < childCount ; i++) {
            View view = gridView.getChildAt(i);
            Object tag = view.getTag(R.id.view_position);
            if (tag != null && tag instanceof Integer) {
                int tagValue = (int) tag;
                if (tagValue == position) {
                    pos2 = i;
                    break;
                }
            }
        }

        selectedPosition2 = pos2;

        View view = gridView.getChildAt(selectedPosition2);
        if (view == null) {
            setGridEnabled(true);
            return;
        }

        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // Shifts the rect from screen coordinates to ones below the toolbar and, in trial mode,
        // the try-out header; e.g. a 168 px toolbar and a 96 px header move it up 264 px.
        rect.offset(0, -((BaseNABActivity) getActivity()).getToolbarHeight() - (trialPackage ? tryOutHeader.getHeight() : 0));
        // The snapshot is sized to the row's visible rect, so a partly scrolled-off row is
        // clipped.
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas =new Canvas(bitmap);
        view.draw(canvas);

        LabelTypingFragment fragment = LabelTypingFragment.newInstance(assetItem, bitmap, rect, pageIndex,
                position, itemWidth, itemHeight, itemPadding, itemSpacing, createNewLabel,
                trialPackage ? tryOutHeader.getHeight() : 0);

        // The listener is held weakly, so the typing fragment does not keep this fragment alive.
        fragment.listenerRef = new WeakReference<>(typingCallback);
        ((BaseNABActivity) getActivity()).addFragment(fragment, "label-typing-fragmet", false);
    }
}
