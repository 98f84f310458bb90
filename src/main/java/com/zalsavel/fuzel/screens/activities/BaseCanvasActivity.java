/*
 * Base for the collage editing screens. onCreate prepares shared rendering state and starts a
 * store load when sorting the current packages gives nothing. It reads the collage and tool ids,
 * then adds the subclass's canvas fragment, or after recreation finds it by tag and drops leftover
 * typing and dialog fragments. Most EditorHost calls either look up fragments by tag
 * ("CanvasEffectsToolFragment", "asset-browser") or delegate to the canvas fragment, and return
 * null or do nothing when it is gone or not added. Store events arrive only between onStart and
 * onStop, and a failed load is retried at most twice.
 */
package com.zalsavel.fuzel.screens.activities;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.facebook.rebound.SpringSystem;
import com.squareup.otto.Bus;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.components.NABConfirmDialog;
import com.zalsavel.common.components.NABErrorDialog;
import com.zalsavel.common.components.NABInfoDialog;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.base.BasePackageFragment;
import com.zalsavel.fuzel.assetsbrowser.fill.FillAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.label.LabelTypingFragment;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.fragments.maincanvas.AspectRatioFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.BaseCanvasFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.CanvasEffectsToolFragment;
import com.zalsavel.fuzel.screens.fragments.maincanvas.CanvasLayoutToolFragment;
import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.FuzelView;
import com.radaee.pdf.Global;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppProvider;
import unnamed.AssetBrowserHost;
import unnamed.CollageTemplate;
import unnamed.EditorHost;
import unnamed.ExpandableListener;
import unnamed.FileCleanup;
import unnamed.FilterPickerAdapter;
import unnamed.FuzelPresenter;
import unnamed.FuzelStore;
import unnamed.ImageCacheService;
import unnamed.ErrorEvent;
import unnamed.LoadSuccessEvent;
import unnamed.PageIndexProvider;
import unnamed.SpringAnimator;
import unnamed.StoreManager;
import com.squareup.otto.Subscribe;
import unnamed.ViewTransitionManager;

public abstract class BaseCanvasActivity extends FZBaseAccountActivity
        implements EditorHost, BasePackageFragment.AssetBrowserProvider {

    /**
     * Set when store packages are found in onCreate or a LoadSuccessEvent arrives; once true,
     * failure events are neither counted nor retried.
     */
    private boolean storeLoaded;
    /**
     * Failure count since onCreate, compared with 3 in onStoreLoadFailed.
     */
    private int storeLoadAttempts;

    protected CollageTemplate fuzel;
    protected List<String> toolIds;
    /**
     * Saved by openPhotoPicker and read by onActivityResult; a second openPhotoPicker call
     * replaces both, so only the latest pick is routed.
     */
    private int photoPickerRequestCode;
    private PhotoPickerListener photoPickerCallback;
    protected BaseCanvasFragment canvasFragment;

    @Override
    protected final boolean isLoginRequired() {
        return false;
    }

    @Override
    protected final boolean isToolbarVisible() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rendering library is initialised and the bitmap memory cache reset before any canvas
        // fragment is created.
        Global.Init(this);
        ImageCacheService.getInstance().getBitmapMemCacheManager().reset();
        //noinspection ConstantConditions
        if (SpringAnimator.springSystem == null) {
            SpringAnimator.springSystem = SpringSystem.create();
        }

        storeLoadAttempts = 0;
        // If no sorted packages are present a load is requested here; its failures come back
        // through onStoreLoadFailed, which repeats this same call.
        storeLoaded = StoreManager.sortPackages(StoreManager.getInstance().packages) != null;
        if (!storeLoaded) {
            StoreManager.getInstance().loadStoreData(3, false, false);
        }

        // Must run before createCanvasFragment, because subclasses build the fragment from fuzel,
        // toolIds and their own extras.
        readIntentExtras(savedInstanceState);

        if (savedInstanceState == null) {
            canvasFragment = createCanvasFragment();
            addFragment(canvasFragment, "CanvasFragment");
        } else {
            // After recreation the fragment manager has already restored the canvas fragment, so
            // it is found by tag; creating it again would add a second canvas.
            canvasFragment = (BaseCanvasFragment) getSupportFragmentManager().findFragmentByTag("CanvasFragment");
            // A restored label typing fragment is removed rather than kept on screen.
            LabelTypingFragment frag = (LabelTypingFragment) getSupportFragmentManager().findFragmentByTag("label-typing-fragmet");
            if (frag != null) {
                removeFragment(frag, true);
            }
            // Each dialog is removed in its own try block, so an error with one does not stop the
            // others from being removed; errors are only printed.
            try {
                NABConfirmDialog frag1 = (NABConfirmDialog) getSupportFragmentManager().findFragmentByTag("confirm-dialog");
                if (frag1 != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(frag1);
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                NABErrorDialog frag1 = (NABErrorDialog) getSupportFragmentManager().findFragmentByTag("error-dialog");
                if (frag1 != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(frag1);
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                NABInfoDialog frag1 = (NABInfoDialog) getSupportFragmentManager().findFragmentByTag("info-dialog");
                if (frag1 != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(frag1);
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * fuzel and toolIds come from the intent. A saved state, when given, then overrides fuzel, so
     * a recreated screen keeps the edited collage rather than the one it started with. toolIds are
     * read only from the intent.
     */
    protected void readIntentExtras(Bundle savedInstanceState) {
        Intent i = getIntent();
        if (i != null) {
            fuzel = (CollageTemplate) i.getSerializableExtra("fuzel");
            toolIds = i.getStringArrayListExtra("fuzel-tool-ids");
        }
        if (savedInstanceState != null) {
            fuzel = (CollageTemplate) savedInstanceState.getSerializable("fuzel");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by readIntentExtras on recreation.
        outState.putSerializable("fuzel", fuzel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button returns the current collage with RESULT_CANCELED. The item is
                // still passed to super, and super's return value is used.
                Intent result = new Intent();
                result.putExtra("fuzel", fuzel);
                setResult(RESULT_CANCELED, result);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code saved by openPhotoPicker is handled here. On RESULT_OK the first
        // photo of "result-photos" goes to the listener, and any other result code is treated as a
        // cancel. Other request codes go to super.
        if (requestCode == photoPickerRequestCode) {
            if (resultCode == RESULT_OK) {
                ArrayList<PhotoItem> result = data.getParcelableArrayListExtra("result-photos");
                PhotoItem picked = result.get(0);
                if (photoPickerCallback != null) {
                    photoPickerCallback.onPhotoPicked(picked);
                }
            } else if (photoPickerCallback != null) {
                photoPickerCallback.onPickerCancelled();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unregistered in onStop, so store events are not delivered while the screen is stopped.
        App.getInstance().register(storeEvents);
    }

    @Override
    protected final void onFragmentAttached(BaseNABFragment contentFragment) {
        if (contentFragment instanceof CanvasLayoutToolFragment) {
            // The tool fragment is looked up through the canvas fragment's activity. The
            // transition from canvas to tool starts only while that activity exists and is not
            // finishing; the effects tool follows the same path with its own tag.
            @SuppressWarnings("ConstantConditions") BaseNABActivity host = (BaseNABActivity) canvasFragment.getActivity();
            if (host != null && !host.isFinishing()) {
                CanvasLayoutToolFragment contentViewFragment = (CanvasLayoutToolFragment) host.findFragmentByTag("CanvasLayoutToolFragment");
                ViewTransitionManager.getInstance().startTransition(
                        canvasFragment, contentViewFragment);
            }
        } else if (contentFragment instanceof CanvasEffectsToolFragment) {
            @SuppressWarnings("ConstantConditions") BaseNABActivity host = (BaseNABActivity)
                    canvasFragment.getActivity();
            if (host != null && !host.isFinishing()) {
                CanvasEffectsToolFragment contentViewFragment =
                        (CanvasEffectsToolFragment) host.findFragmentByTag("CanvasEffectsToolFragment");
                ViewTransitionManager.getInstance().startTransition(
                        canvasFragment, contentViewFragment);
            }
        }
    }

    @Override
    protected final void onFragmentDetached(BaseNABFragment contentFragment) {
        // When an asset browser fragment is detached, the canvas fragment is asked to show its
        // asset browser again.
        if (contentFragment instanceof BaseAssetBrowserDataFragment) {
            canvasFragment.showAssetBrowser();
        }
    }

    @Override
    protected void onStop() {
        App.getInstance().unregister(storeEvents);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After this, canvas-backed calls such as openTool and getFuzelView see no canvas and
        // return null or do nothing.
        canvasFragment = null;

        if (SpringAnimator.springSystem != null) {
            SpringAnimator.springSystem.removeAllListeners();
            SpringAnimator.springSystem = null;
        }
        // The cached bitmaps are recycled only after super.onDestroy has torn down the fragments;
        // a garbage collection is then requested.
        ImageCacheService.getInstance().getBitmapMemCacheManager().recycle();
        System.gc();
    }

    /**
     * Otto finds @Subscribe methods on the registered object's own class only, so the store events
     * reach this base class of the canvas screens through an object that declares them.
     */
    private final Object storeEvents = new Object() {
        @Subscribe
        public void onStoreLoadSuccessful(LoadSuccessEvent event) {
            BaseCanvasActivity.this.onStoreLoadSuccessful(event);
        }

        @Subscribe
        public void onStoreLoadFailed(ErrorEvent event) {
            BaseCanvasActivity.this.onStoreLoadFailed(event);
        }
    };

    @Subscribe
    public void onStoreLoadSuccessful(LoadSuccessEvent event) {
        // Reached through storeEvents while registered.
        storeLoaded = true;
    }

    @Subscribe
    public void onStoreLoadFailed(ErrorEvent event) {
        // Failures count only while the store is unloaded. Starting from 0, the first failure
        // gives 1 and reloads, the second gives 2 and reloads, and the third gives 3 and stops.
        if (!storeLoaded) {
            storeLoadAttempts++;
            if (storeLoadAttempts < 3) {
                StoreManager.getInstance().loadStoreData(3, false, false);
            }
        }
    }

    /**
     * Called from onCreate on first creation only, after readIntentExtras; the result is added
     * under the tag "CanvasFragment".
     */
    public abstract BaseCanvasFragment createCanvasFragment();

/* EditorHost implementation*/

    @Override
    public final boolean isEffectsToolOpen() {
        return findFragmentByTag("CanvasEffectsToolFragment") != null;
    }

    @Override
    public final boolean isFillBrowserOpen() {
        // True only when the fragment under "asset-browser" is a fill browser.
        return getAssetBrowserFragment() instanceof FillAssetBrowserDataFragment;
    }

    @Override
    public final void refreshEffects() {
        // Hands the collage to the effects tool; nothing happens unless both the tool and the
        // canvas fragment exist.
        CanvasEffectsToolFragment effectsFragment = (CanvasEffectsToolFragment) findFragmentByTag("CanvasEffectsToolFragment");
        if (effectsFragment != null && canvasFragment != null) {
            effectsFragment.setCollage(fuzel);
        }
    }

    @Override
    public final boolean hasFilterAdapter() {
        CanvasEffectsToolFragment effectsFragment = (CanvasEffectsToolFragment) findFragmentByTag("CanvasEffectsToolFragment");
        // True only when the effects tool's filter picker currently holds a FilterPickerAdapter.
        return effectsFragment != null && canvasFragment != null &&
                effectsFragment.mBottomBar.mFilterPicker.getAdapter() instanceof FilterPickerAdapter;
    }

    @Override
    public final void applyEffect(String effectID) {
        CanvasEffectsToolFragment effectsFragment = (CanvasEffectsToolFragment) findFragmentByTag("CanvasEffectsToolFragment");
        if (effectsFragment != null && canvasFragment != null) {
            effectsFragment.applyEffect(fuzel, effectID);
        }
    }

    @Override
    public void openPhotoPicker(PhotoPickerListener listener, int requestCode, String title) {
        // Stored before the picker starts, so that onActivityResult can match the request code and
        // reach this listener.
        this.photoPickerCallback = listener;
        this.photoPickerRequestCode = requestCode;

        Intent intent = new Intent(this, FuzelPhotoPickerActivity.class);
        intent.putExtra("pick-mode", 2);
        startActivityForResult(intent, photoPickerRequestCode);
    }

    @Override
    public final void openAspectRatio() {
        AspectRatioFragment contentViewFragment = AspectRatioFragment.newInstance(
                (ArrayList<String>) toolIds);
        addFragmentAnimated(contentViewFragment, "AspectRatioFragment", true);
    }

    @Override
    public final void openTool(String name, Object arg) {
        if (canvasFragment != null) {
            canvasFragment.openTool(name, arg);
        }
    }

    @Override
    public final CollageTemplate getCollage() {
        return fuzel;
    }

    @Override
    public final FuzelView getFuzelView() {
        // Null when the canvas fragment is missing or not added; getFuzelContainer, getPresenter
        // and getPickerBounds make the same check.
        if (canvasFragment == null || !canvasFragment.isAdded()) {
            return null;
        }
        return canvasFragment.getFuzelView();
    }

    private FuzelContainer getFuzelContainer() {
        if (canvasFragment == null || !canvasFragment.isAdded()) {
            return null;
        }
        return canvasFragment.mFuzelContainer;
    }


    @Override
    public final FuzelPresenter getPresenter() {
        if (canvasFragment == null || !canvasFragment.isAdded()) {
            return null;
        }
        return canvasFragment.getToolController();
    }

    @Override
    public final RectF getPickerBounds() {
        // Bounds are given only while a fill browser is open.
        if (canvasFragment == null || !canvasFragment.isAdded() || !(getAssetBrowserFragment() instanceof FillAssetBrowserDataFragment)) {
            return null;
        }
        return canvasFragment.getFrameBounds();
    }

    @Override
    public final RectF getCanvasRect() {
        // Null until the canvas fragment is added.
        return getFuzelContainer() != null ? getFuzelContainer().getFuzelPlaceHolderRect() : null;
    }

    @Override
    public final AppProvider getAppProvider() {
        return App.getInstance();
    }

    @Override
    public final boolean isAssetBrowserOpen() {
        return getAssetBrowserFragment() != null;
    }

    @Override
    public final Bus getEventBus() {
        return App.getEventBus();
    }

    @Override
    public final void onMoldSelected(String moldId) {
        // Selecting a mold and clearing the selection both refresh the effects tool.
        refreshEffects();
    }

    @Override
    public final void onSelectionCleared() {
        refreshEffects();
    }

    @Override
    public final ExpandableListener getDataSource() {
        // This getter and the next three return the same fragment under "asset-browser", each cast
        // to a different interface.
        return (ExpandableListener) findFragmentByTag("asset-browser");
    }

    @Override
    public final AssetBrowserHost getPoolOwner() {
        return (AssetBrowserHost) findFragmentByTag("asset-browser");
    }

    @Override
    public final FuzelStore getNavigator() {
        return (FuzelStore) findFragmentByTag("asset-browser");
    }

    @Override
    public final PageIndexProvider getPurchaseHost() {
        return (PageIndexProvider) findFragmentByTag("asset-browser");
    }

    public final void openMyCollage() {
        // Pending files are cleared first. MyCollageActivity then starts in a new task that clears
        // this one, with the edited collage and the after-created flag, and this screen finishes.
        FileCleanup.clearPending();
        Intent intent = new Intent(this, MyCollageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("after-fuzel-created", true);
        intent.putExtra("edited-fuzel", fuzel);
        startActivity(intent);
        finish();
    }

    @Override
    public final BaseAssetBrowserDataFragment getAssetBrowserFragment() {
        return (BaseAssetBrowserDataFragment) findFragmentByTag("asset-browser");
    }
}
