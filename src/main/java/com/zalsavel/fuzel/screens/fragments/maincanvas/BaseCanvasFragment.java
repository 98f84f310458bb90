/*
 * Hosts a canvas: onCreate reads the CollageTemplate and tool ids from the arguments, and
 * onCreateContentView wires the bottom bar, the container's gesture and selection callbacks and a
 * FuzelView, then waits for the container's height before refreshCanvas sets the placeholder rect
 * and binds the data through setCanvasData. Bottom bar clicks open the layout or effects tool
 * fragments or an asset browser via openTool, disabling the container. Results come back through
 * the transition callbacks, which add stickers and labels, change frames, or apply or restore the
 * border fill kept in backupFillType and backupFillValue. Presenter change callbacks schedule
 * preview rebuilds on MessageHandler.
 */
package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.fill.FillAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.frame.FrameAssetBrowserDataFragment;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.lib.photo.thumbnails.LabelThumbnail;
import com.zalsavel.fuzel.screens.activities.BaseCanvasActivity;
import com.zalsavel.fuzel.screens.challenge.challenge_browser.ChallengeBrowserActivity;
import com.zalsavel.fuzel.screens.components.canvas.FZCanvasMainBottomBar;
import com.zalsavel.fuzel.ui.FuzelContainer;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.HandlerView;
import com.zalsavel.fuzel.ui.StyledLabelView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.AspectRatio;
import unnamed.AssetRepository;
import unnamed.AssetBrowserFragmentFactory;
import unnamed.AssetWrapper;
import unnamed.Background;
import unnamed.AppBitmapPools;
import unnamed.CollageTemplate;
import unnamed.Positionable;
import unnamed.TemplateLoader;
import unnamed.EditorHost;
import unnamed.FileCleanup;
import unnamed.Frame;
import unnamed.FragmentAnimatorListener;
import unnamed.FuzelCanvasPresenter;
import unnamed.FuzelChangeListener;
import unnamed.FuzelPresenter;
import unnamed.FuzelTransitionAnimator;
import unnamed.GenericTask;
import unnamed.GestureCallback;
import unnamed.ImageCacheService;
import unnamed.ColorBackground;
import unnamed.ItemHandler;
import unnamed.LabelFit;
import unnamed.LabelGeometry;
import unnamed.LabelTextItem;
import unnamed.PatternItem;
import unnamed.PhotoSelection;
import unnamed.PreviewLoader;
import unnamed.PreviewLoaderTask;
import unnamed.ProjectHistory;
import unnamed.ProjectStorage;
import unnamed.ReadyFlag;
import unnamed.SelectionBundleFactory;
import unnamed.SessionConfig;
import unnamed.StickerAsset;
import unnamed.StoreManager;
import unnamed.TransitionPair;
import unnamed.Transition;
import unnamed.ViewAnimations;
import unnamed.ViewHeightUtils;
import unnamed.ViewTransitionManager;

/**
 * Shared set up code for canvas fragments: Fuzel container, bottom bar and asset browsers.
 */
public abstract class BaseCanvasFragment extends BaseActionBarFragment implements FuzelCanvasPresenter.CanvasChangeListener {
    // Handle internal states of this canvas
    static final class CanvasState {
        /**
         * Mirrors the four keys written in onSaveInstanceState; a key renamed in one place must be
         * renamed in the other, or the value silently falls back to its default.
         */
        String selectedDecorId;
        boolean inAssetBrowser;
        int backupFillValue;
        int backupFillType;

        /**
         * With a null bundle every field keeps its Java default of null, false or 0. A bundle
         * missing an int key also yields 0, not the -1 that marks a solid color.
         */
        CanvasState(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                selectedDecorId = savedInstanceState.getString("selected-decor-id", null);
                inAssetBrowser = savedInstanceState.getBoolean("in-asset-browser", false);
                backupFillValue = savedInstanceState.getInt("backup-fill-value");
                backupFillType = savedInstanceState.getInt("backup-fill-type");
            }
        }
    }

    /**
     * The collage being edited; replaced by setCanvasData and handed back to the activity by
     * finishWithResult.
     */
    protected CollageTemplate canvasData;
    protected View rootView;

    @Bind(R.id.fuzel_container)
    public FuzelContainer mFuzelContainer;
    @Bind(R.id.bottom_bar)
    FZCanvasMainBottomBar mBottomBar;

    protected FuzelView fuzelView;
    protected FuzelCanvasPresenter fuzelAdapter;
    protected EditorHost fuzelHost;
    protected FuzelPresenter toolController;

    protected ProjectHistory previewSource;

    /**
     * Ids of the tools shown in the bottom bar, passed on unchanged to the layout and effects tool
     * fragments.
     */
    protected List<String> toolIds;
    private FuzelChangeListener transitionHelper;
    protected PreviewLoader previewLoader;
    /**
     * Delivers the delayed preview-rebuild messages and holds the fragment only weakly.
     */
    private MessageHandler handler = new MessageHandler(this);

    private FZCanvasMainBottomBar.OnToolClickListener bottomBarClickListener;

    /** Saved state of this canvas: selected decor, asset browser flag and backup fill */
    private CanvasState savedState;
    /**
     * The running slide-in or slide-out animation of the bottom bar, or null when none runs; each
     * new slide cancels the previous one first.
     */
    AnimatorSet bottomBarAnimator;

    /**
     * Handle interaction event on layers
     */
    private FuzelContainer.InteractionListener interactionListener;

    private GestureCallback gestureCallback;

    /**
     * The color/pattern fill used before asset browser is opened.
     * If asset browser is canceled, we need to restore the previous ones.
     */
    private int backupFillType = -1;
    /**
     * Holds a color value when backupFillType is -1, otherwise a pattern id; both are set in
     * buildToolArguments and read back when the fill browser is cancelled.
     */
    private int backupFillValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transitionHelper = new FuzelTransitionAnimator();

        // Load data from creation arguments
        Bundle bundle = getArguments();
        // A 'fuzel' template argument is required: canvasData is dereferenced right after this
        // block without a null check.
        if (bundle != null) {
            canvasData = (CollageTemplate) bundle.getSerializable("fuzel");
            toolIds = bundle.getStringArrayList("fuzel-tool-ids");
        }
        FileCleanup.commitCurrentPath(canvasData.fuzelId, canvasData.getGridVersion(), canvasData.decorVersion);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_base_canvas, container, false);
        // Binding must come before anything below touches mFuzelContainer or mBottomBar, which are
        // null until then.
        ButterKnife.bind(this, rootView);

        //setup action bar
        setupActionBar();

        setupViews();

        // Restores only from a real saved state; on a fresh start savedState stays null and
        // backupFillType keeps its initial -1.
        if (savedInstanceState != null) {
            // Restore canvas states
            savedState = new CanvasState(savedInstanceState);
            // Restore filling states
            backupFillType = savedState.backupFillType;
            backupFillValue = savedState.backupFillValue;
        }
        // Base class handles common button clicks

        bottomBarClickListener = new FZCanvasMainBottomBar.OnToolClickListener() {
            @Override
            public void onToolClick(String toolId) {
                // Unknown tool ids fall through to the default branch and do nothing.
                switch (toolId) {
                    case "MHTLayoutTool": {
                        // Open layout tool
                        mFuzelContainer.deselectDecor();
                        // The container is disabled so the canvas ignores touches while the tool
                        // is open; onTransitionCancel re-enables it.
                        mFuzelContainer.setEnabled(false);

                        // The layout tool receives the current placeholder rect along with the
                        // tool ids.
                        RectF placeHolderRect = mFuzelContainer.getFuzelPlaceHolderRect();
                        CanvasLayoutToolFragment frag = CanvasLayoutToolFragment.newInstance((ArrayList<String>) toolIds, placeHolderRect);
                        BaseNABActivity activity = (BaseNABActivity) getActivity();
                        // Adding the fragment is skipped when the activity is missing or
                        // finishing.
                        if (activity == null || activity.isFinishing()){
                            return;
                        }
                        activity.addFragment(frag, "CanvasLayoutToolFragment", true, false);
                        break;
                    }
                    case "MHTFillTool":
                        // Only the fill tool passes an argument: the current grid background,
                        // which buildToolArguments records as the backup fill.
                        openTool("pattern", canvasData.grid.background);
                        break;
                    case "MHTFrameTool":
                        // Frame, label and sticker tools pass null; for labels that null goes on
                        // to SelectionBundleFactory.buildSelectionArgs.
                        openTool("frame", null);
                        break;
                    case "MHTLabelTool":
                        openTool("label", null);
                        break;
                    case "MHTStickerTool":
                        openTool("sticker", null);
                        break;
                    case "MHTEffectsTool": {
                        // Open effects tool
                        mFuzelContainer.deselectDecor();
                        mFuzelContainer.setEnabled(false);

                        // Same flow as the layout tool, but without a placeholder rect.
                        CanvasEffectsToolFragment frag = CanvasEffectsToolFragment.newInstance((ArrayList<String>) toolIds);
                        BaseNABActivity activity = (BaseNABActivity) getActivity();
                        if (activity == null || activity.isFinishing()){
                            return;
                        }
                        activity.addFragment(frag, "CanvasEffectsToolFragment", true, false);
                        break;
                    } default:
                    break;
                }
            }
        };

        // Both callbacks act only while the fragment is active, cancel any running bar animation
        // and start the opposite slide in its place.
        interactionListener = new FuzelContainer.InteractionListener() {
            @Override
            public void onTrashPrepared() {
                if (isActive()) {
                    if (bottomBarAnimator != null) {
                        bottomBarAnimator.cancel();
                    }
                    // Preparing the trash slides the bottom bar out of view.
                    bottomBarAnimator = ViewAnimations.slideOut(mBottomBar, new FragmentAnimatorListener
                            (BaseCanvasFragment.this) {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Clears the field so the next event finds no running animation;
                            // skipped once the fragment is gone.
                            if (isFragmentAlive()) {
                                ((BaseCanvasFragment) getFragment()).bottomBarAnimator = null;
                            }
                        }
                    });
                    bottomBarAnimator.start();
                }
            }

            @Override
            public void onDecorSelectionChanged() {
                if (isActive()) {
                    if (bottomBarAnimator != null) {
                        bottomBarAnimator.cancel();
                    }
                    // A change of decor selection slides the bar back in.
                    bottomBarAnimator = ViewAnimations.slideIn(mBottomBar, new FragmentAnimatorListener
                            (BaseCanvasFragment.this) {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (isFragmentAlive()) {
                                ((BaseCanvasFragment) getFragment()).bottomBarAnimator = null;
                            }
                        }
                    });
                    bottomBarAnimator.start();
                }
            }
        };
        mBottomBar.setFuzelToolIds(toolIds);
        mBottomBar.setOnItemClickListener(bottomBarClickListener);

        // Keeps the bottom bar disabled for the length of a canvas gesture, so tool clicks cannot
        // start mid-gesture.
        gestureCallback = new GestureCallback() {
            @Override
            public void onGestureBegin() {
                // The null check covers callbacks arriving after the binder's unbind has cleared
                // the field.
                if (mBottomBar != null) {
                    mBottomBar.setEnabled(false);
                }
            }

            @Override
            public void onGestureEnd() {
                if (mBottomBar != null) {
                    mBottomBar.setEnabled(true);
                }
            }
        };
        // Join Fuzel app
        mFuzelContainer.setFuzelApp(getFuzelHost());
        // The host passed just above comes from getFuzelHost, which casts the activity; onAttach
        // has already rejected activities that are not an EditorHost.
        mFuzelContainer.setGestureInteractionCallback(gestureCallback);
        mFuzelContainer.setInteractionListener(interactionListener);

        // Create a holder that wraps template view
        fuzelView = new FuzelView(getActivity(), mFuzelContainer);
        // FuzelView renders the template inside the container and is removed from it again in
        // onDestroy.
        mFuzelContainer.addView(fuzelView);

        // Remove decor selection
        mFuzelContainer.deselectDecor();
        // Starts with no decor selected and touches allowed, whatever was selected before a
        // recreate.
        mFuzelContainer.setEnabled(true);

        // First thing first: get fuzelview rect and load template to fuzelview
        ViewHeightUtils.whenHeightKnown(mFuzelContainer, new ViewHeightUtils.HeightCallback() {
            // Runs only once the container's height is known, because updatePlaceholderRect
            // derives the canvas area from the container's measured size.
            @Override
            public void onHeightMeasured(int height) {
                // Now is the time we know layer width/height, load the fuzel
                refreshCanvas();
                // Posts a ReadyFlag carrying false on the app event bus after the first canvas
                // load.
                App.getEventBus().post(new ReadyFlag(false));
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clean up FuzelContainer
        if (mFuzelContainer != null) {
            // Releases the container's helper objects before the fragment's view is torn down.
            mFuzelContainer.touchDetector = null;
            mFuzelContainer.gestureController = null;
            mFuzelContainer.trashView = null;
            mFuzelContainer.handlerView = null;
        }

        super.onDestroyView();
    }

    @Override
    protected final boolean usesCustomBack() {
        // Back is handled here: onBackPressed always calls finishWithResult and returns true.
        return true;
    }

    @Override
    public final boolean onBackPressed() {
        finishWithResult();
        return true;
    }

    @Override
    public boolean finishWithResult() {
        // Pass the collage back to the activity
        Intent dryIntent = new Intent();
        // The collage is returned with RESULT_CANCELED, so the caller receives the current
        // canvasData even with this result code.
        dryIntent.putExtra("fuzel", canvasData);
        getActivity().setResult(Activity.RESULT_CANCELED, dryIntent);
        getActivity().finish();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // savedState is created lazily; what it reads from outState here is only defaults, which
        // the next lines overwrite.
        if (savedState == null) {
            savedState = new CanvasState(outState);
        }

        // Update recent canvas states. Save them.
        savedState.inAssetBrowser = fuzelHost.getAssetBrowserFragment() != null;
        savedState.selectedDecorId = mFuzelContainer.getCurrentSelectedDecorId();
        savedState.backupFillType = backupFillType;
        savedState.backupFillValue = backupFillValue;

        // Save last saved canvas states
        CanvasState state = savedState;
        // Writes exactly the keys that the CanvasState constructor reads.
        outState.putString("selected-decor-id", state.selectedDecorId);
        outState.putBoolean("in-asset-browser", state.inAssetBrowser);
        outState.putInt("backup-fill-type", state.backupFillType);
        outState.putInt("backup-fill-value", state.backupFillValue);
    }

    @Override
    public void onDestroy() {
        // Clean up cached images
        ImageCacheService.getInstance().getFramePreviewCacheManager().clear();
        // Frees the app-wide frame preview and bitmap memory caches and the shared bitmap pool
        // when the canvas goes away.
        ImageCacheService.getInstance().getBitmapMemCacheManager().reset();

        AppBitmapPools.getInstance().getBitmapPool().clear(true);

        if (mFuzelContainer != null) {
            // The view is detached from the container before FuzelView.destroy is called on it.
            mFuzelContainer.removeView(fuzelView);
        }
        // mFuzelContainer is cleared only inside this branch, after fuzelView has been destroyed.
        if (fuzelView != null) {
            fuzelView.destroy();
            fuzelView = null;
            mFuzelContainer = null;
        }
        if (fuzelAdapter != null) {
            fuzelAdapter = null;
        }

        toolController = null;
        // Destroy must be the last instruction
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement EditorHost; getFuzelHost also casts it to BaseNABActivity,
        // so it has to be both.
        if (activity instanceof EditorHost) {
            fuzelHost = (EditorHost) activity;
        } else {
            throw new IllegalStateException("Attaching activity must implement FuzelApp");
        }
    }

    @Override
    public void onDetach() {
        // fuzelHost is cleared after the base class detaches; restoreCanvas checks it for null
        // before use.
        super.onDetach();

        // Terminate fuzel app
        fuzelHost = null;

    }

    /**
     * Update the placeholder rect, then reload the fuzel canvas.
     */
    protected void refreshCanvas() {
        // The placeholder rect is set before the canvas data is rebound.
        updatePlaceholderRect();
        restoreCanvas();
    }

    /** Helper refreshing */
    protected void restoreCanvas() {
        // Rebinding rebuilds the presenter and preview state from canvasData each time.
        setCanvasData(canvasData);

        // When the fragment was recreated while an asset browser was open and the host still shows
        // it, the canvas moves straight into the frame bounds used by the browser layout.
        if (savedState != null && savedState.inAssetBrowser && fuzelHost != null && fuzelHost.isAssetBrowserOpen()) {
            transitionHelper.onFuzelRectChanged(fuzelView, getFrameBounds());
        }
    }

    protected final void updatePlaceholderRect() {
        // Get activity window size
        Activity activity = getActivity();
        // Returns without change when the activity is gone, leaving the previous placeholder rect
        // in place.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Rect canvasRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(canvasRect);
        // The top edge of the window's visible display frame is taken as the status bar height.
        int statusBarHeight = canvasRect.top;
        if (statusBarHeight == 0) {
            // Fall back to the status bar height resource
            statusBarHeight = 0;
            // Falls back to the platform dimension named status_bar_height; getIdentifier returns
            // 0 when it does not exist, which leaves the height at 0.
            int resourceId = App.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = App.getInstance().getResources().getDimensionPixelSize(resourceId);
            }
        }
        // Use the global location of the container
        mFuzelContainer.getGlobalVisibleRect(canvasRect);
        int x = canvasRect.left;
        // Adding the status bar height to the container's global top gives the y passed to
        // getRectFromOrigin.
        int y = canvasRect.top + statusBarHeight;
        // Get rect related to its origin
        Rect ph = mFuzelContainer.getRectFromOrigin(x, y);
        Resources resources = App.getInstance().getResources();
        float bottomUiHeight = resources.getDimension(R.dimen.canvas_bottom_bar_height);
        float padding = resources.getDimension(R.dimen.fuzelview_horizontal_padding);
        float verticalPadding = resources.getDimension(R.dimen.fuzelview_vertical_padding);
        // Example: ph 1080 wide and 1600 high, 32 horizontal padding, 24 vertical padding and a
        // 144 bottom bar give 32, 24, 1048 and 1432, reserving the bar plus padding at the bottom.
        mFuzelContainer.setFuzelPlaceHolderRect(padding, verticalPadding, ph.width() - padding, ph.height() - bottomUiHeight - verticalPadding);
    }

    /**
     * Load template to fuzelview. Make sure fuzelview has been given fixed and known size (e.g. from mfuzelContainer)
     */
    protected void setCanvasData(CollageTemplate data) {
        // SessionConfig is initialised from the new data before any presenter or loader is built.
        SessionConfig.init(data);

        canvasData = data;
        // Clean cache of template images
        ImageCacheService.getInstance().getFramePreviewCacheManager().clear();
        // Preview loader and history for the new data
        previewLoader = new PreviewLoader(this);
        // Each call replaces the preview loader and history with ones built for the new data.
        previewSource = new ProjectHistory(canvasData);

        getActivity();
        // Reset fuzelAdapter
        fuzelAdapter = new FuzelCanvasPresenter(canvasData);
        // Setting the listener routes onStructureChanged and onLayoutChanged back to this
        // fragment, where they schedule preview rebuilds.
        fuzelAdapter.listener = this;
        // The steps that follow must stay in order: the subclass's onSetupCanvasView runs after
        // the adapter is set, and toolController must be non-null when bindDocument is called
        // right after it, since this class never assigns it. A preview rebuild is then queued one
        // second later.
        fuzelView.setAdapter(fuzelAdapter);
        // Subclass setup
        onSetupCanvasView();
        // Init tool controller
        toolController.bindDocument(data);
        // Redo border
        fuzelView.getBorderOverlay().updateBorderRect();
        // Also update preview
        handler.sendEmptyMessageDelayed(MessageHandler.MSG_UPDATE_PREVIEW, 1000);
    }

    protected final EditorHost getFuzelHost() {
        // Casts through BaseNABActivity, so it throws ClassCastException for any other activity,
        // and returns null before attach.
        return (EditorHost) (BaseNABActivity) getActivity();
    }

    /**
     * Get the Fuzel view holding this Fuzel
     *
     * @return FuzelView handling rendering of the current Fuzel.
     */
    public final FuzelView getFuzelView() {
        return fuzelView;
    }

    public final FuzelPresenter getToolController() {
        return toolController;
    }

    /**
     * Open an asset browser (tool) using given type
     */
    public final void openTool(String assetType, Object argument) {
        // Hide container
        Bundle args = buildToolArguments(assetType, argument);
        // Arguments are built first because for the pattern type they capture the current fill;
        // the container then stays locked until the browser result comes back.
        mFuzelContainer.setEnabled(false);
        mFuzelContainer.deselectDecor();

        switch (assetType) {
            case "frame": {
                // Wait for the preview before opening the frame browser
                Message message = handler.obtainMessage(MessageHandler.MSG_UPDATE_PREVIEW, new PreviewLoader.PreviewLoaderCallback() {
                    @Override
                    public void onPreviewLoaded() {
                        // Load asset browser fragment
                        BaseAssetBrowserDataFragment fragment = AssetBrowserFragmentFactory.createFragment("frame", args);
                        showAssetBrowserFragment(fragment);
                    }
                });
                // Sends the preview message now with a callback, so the frame browser opens only
                // once MessageHandler has rebuilt the preview or found it current.
                handler.sendMessage(message);
                break;
            }
            // Every other asset type opens its browser right away.
            default: {
                // Load asset browser fragment
                BaseAssetBrowserDataFragment fragment = AssetBrowserFragmentFactory.createFragment(assetType, args);
                showAssetBrowserFragment(fragment);
            }


        }

    }

    /**
     * Build proper arguments to pass to asset browser, according to {@code assetType}. These arguments contain all
     * needed information to help sync changes between the canvas and the asset browser.
     */
    protected Bundle buildToolArguments(String assetType, Object argument) {
        Bundle args;
        // Every branch yields a fresh Bundle, to which the sign-out and package id entries are
        // then added.
        switch (assetType) {
            case "frame": {
                args = SelectionBundleFactory.buildEditorArgs(canvasData);
                break;
            }
            case "label": {
                args = SelectionBundleFactory.buildSelectionArgs(argument);
                break;
            }
            case "pattern": {
                // Save current filling state
                if (argument != null && argument instanceof Background) {
                    Background filter = (Background) argument;
                    // An ColorBackground is a solid color, marked by backupFillType -1. Any other
                    // Background is cast to PatternItem, and its package id is stored as the
                    // type.
                    if (filter instanceof ColorBackground) {
                        // A solid color is recorded as type -1 together with its color value.
                        backupFillType = -1;
                        backupFillValue = ((ColorBackground) filter).value;
                    } else {
                        // Any Background that is not a ColorBackground is treated as a
                        // PatternItem; the type becomes its store package id, narrowed from long
                        // to int.
                        PatternItem patternItem = (PatternItem) filter;
                        backupFillValue = patternItem.getPatternId();
                        backupFillType = (int) StoreManager.getPackageIdForAsset("pattern", backupFillValue);
                    }
                    args = new Bundle();
                    args.putInt("selected-asset", backupFillValue);
                    // selected-package is omitted only when backupFillType equals -2147483646; the
                    // solid-color -1 is still written.
                    if (backupFillType != -2147483646) {
                        args.putInt("selected-package", backupFillType);
                    }
                } else {
                    args = new Bundle();
                }
                break;
            }
            default: {
                args = new Bundle();
                break;
            }
        }

        // Pass sign-out info (must)
        boolean hasDiscounts = StoreManager.getInstance().hasPaidItems(canvasData);
        boolean isRestricted = StoreManager.getInstance().isRestrictedType(canvasData);
        // Sign-out is disabled when the collage has paid items or is a restricted type; when both
        // hold, the reason text is the purchased-items message.
        args.putBoolean("sign-out-disabled", hasDiscounts || isRestricted);
        if (hasDiscounts) {
            String msgRes = getString(R.string.msg_not_allowed_to_sign_out_purchased_items);
            args.putString("sign-out-reason", msgRes);
        } else if (isRestricted) {
            String msgRes = getString(R.string.msg_not_allowed_to_sign_out_special_templates);
            args.putString("sign-out-reason", msgRes);
        }
        // Send used packageIds
        if (canvasData != null) {
            // Lists the package ids the collage already uses, for the browser.
            ArrayList<Integer> ids = ProjectStorage.getPackageIds(canvasData);
            args.putIntegerArrayList("using-package-ids", ids);
        }

        return args;
    }

    /**
     * Show asset browser
     */
    public final void showAssetBrowser() {
        BaseNABActivity activity = (BaseNABActivity) getActivity();
        // Reopens the host's current asset browser through ViewTransitionManager; nothing happens
        // once the activity is missing or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        BaseAssetBrowserDataFragment fragment = fuzelHost.getAssetBrowserFragment();
        ViewTransitionManager.getInstance().startTransition(this, fragment);
    }

    /**
     * Show the given asset browser fragment
     */
    private void showAssetBrowserFragment(BaseAssetBrowserDataFragment fragment) {
        BaseNABActivity activity = (BaseNABActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Replaces the current fragment, tagging the new one asset-browser.
        activity.replaceFragment(fragment, "asset-browser", true);
    }

    /**
     * Get the rect that the frame will fit based on user's screen dimension and the frame's size
     * @return the rect of frame
     */
    public final RectF getFrameBounds() {
        // Orientation decides whether the color/pattern picker takes space from the bottom or from
        // the right.
        int orientation = BaseNABApp.getInstance().getResources().getConfiguration().orientation;
        float borderFuzelPadding = getResources().getDimension(R.dimen.border_pattern_select_fuzel_padding);
        float colorPatternPickerHeight = getResources().getDimension(R.dimen.color_pattern_picker_height);
        float colorPatternPickerWidth = getResources().getDimension(R.dimen.color_pattern_picker_width);
        float packBannerHeight = getResources().getDimension(R.dimen.pack_banner_height);


        // Get canvas fuzelview holder rect and get its location in the screen
        Rect fuzelHolderRect = new Rect();
        mFuzelContainer.getGlobalVisibleRect(fuzelHolderRect);
        // ph is the container's rect relative to its global top-left; the result is shifted back
        // by the same offset at the end.
        Rect ph = mFuzelContainer.getRectFromOrigin(fuzelHolderRect.left, fuzelHolderRect.top);

        // Frame
        RectF frameRect = getFuzelView().getFrameRect();

        // Check if frame rect is null. If it null, means that at this moment fuzelview is invisible
        if (frameRect == null) {
            // Callers get null while the frame rect is missing.
            return null;
        }

        // Checking the orientation to get the rect of fuzelview with respect to the pattern-color picker
        RectF fuzelPreviewFrame;
        // Portrait example: ph 0,0,1080,1700 with a 100 banner and a 300 picker gives
        // 0,100,1080,1400, and a 20 padding inset makes it 20,120,1060,1380.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            fuzelPreviewFrame = new RectF(ph.left,
                    ph.top + packBannerHeight,
                    ph.right,
                    ph.bottom - colorPatternPickerHeight);
        } else {
            // In landscape the picker width is cut from the right edge instead, and the bottom
            // edge stays.
            fuzelPreviewFrame = new RectF(ph.left,
                    ph.top + packBannerHeight,
                    ph.right - colorPatternPickerWidth,
                    ph.bottom);
        }

        fuzelPreviewFrame.inset(borderFuzelPadding, borderFuzelPadding);

        // The frame's width and height are truncated to ints to form the AspectRatio passed to
        // LabelGeometry.fitRectToMode.
        RectF result = LabelGeometry.fitRectToMode(fuzelPreviewFrame, new AspectRatio((int)frameRect.width(), (int)frameRect.height()));
        // Converts the fitted rect from global back to container-local coordinates.
        result.offset(-ph.left, -ph.top);

        return result;
    }

    public final void openChallenge(String challengeId) {
        BaseCanvasActivity challengeParent = (BaseCanvasActivity) getActivity();
        // Pending file cleanup is flushed before the canvas activity finishes.
        FileCleanup.flushPending();

        Intent data = new Intent(challengeParent, ChallengeBrowserActivity.class);
        // NEW_TASK with CLEAR_TASK starts the challenge browser as the root of a new task,
        // clearing the activities of the current one.
        data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        data.putExtra("challengeID", challengeId);
        challengeParent.startActivity(data);
        // Remove this canvas
        challengeParent.finish();
    }

    /**
     * Whether the canvas allows extra touch handling. Off by default.
     */
    protected boolean allowsCanvasTouch() {
        // Subclasses override this to return true.
        return false;
    }


    /******************** Implementations of subclass ***********************/
    protected abstract void onSetupCanvasView();


    /******************** Data binding callbacks from presenter ***********************/
    @Override
    public void onVersionSaved(long threshold) {
    }

    @Override
    public final void onStructureChanged() {
        // Each change queues a rebuild one second out; MessageHandler drops the rest of the queue
        // when the first one runs, so changes at 0 and 0.5 seconds produce a single rebuild at 1
        // second.
        handler.sendEmptyMessageDelayed(MessageHandler.MSG_UPDATE_PREVIEW, 1000);
    }

    /**
     * FuzelPresenter calls this method to notify that layout has changed.
     */
    @Override
    public final void onLayoutChanged() {
        // Same one-second, coalesced preview rebuild as onStructureChanged.
        handler.sendEmptyMessageDelayed(MessageHandler.MSG_UPDATE_PREVIEW, 1000);
    }


    /******************** Transition callbacks ***********************/

    @Override
    public final void setTransitionPair(TransitionPair pack) {
        // Set this new pack as data receiver of any future transitions
        callbackHolder = pack;
        // Only a transition to the frame browser is inspected here, and its args[0] must be the
        // result Bundle.
        if (pack.getTo() instanceof FrameAssetBrowserDataFragment) {
            Bundle result = (Bundle) pack.args[0];
            String type = result.getString("asset-type");
            int assetId = result.getInt("asset-id");
            boolean appliedOrNot = result.getBoolean("asset-applied-or-not");

            if (appliedOrNot && "frame".equals(type)) {
                // Lock decor list immediately
                mFuzelContainer.setEnabled(false);

                // Perform modeler changes
                Frame frameLayout = TemplateLoader.loadInfoById(assetId);
                // An applied frame takes effect as soon as the pair is set, with decor interaction
                // locked; its info is loaded by asset id.
                toolController.onPageChanged(frameLayout);
            }
        }

    }

    @Override
    public final void onTransitionCancel(Transition from, Animator.AnimatorListener listener, Object... args) {
        // The source fragment is closed first: layout and effects tools pop with animation, and
        // any other BaseNABFragment finishes.
        if (from instanceof BaseNABFragment) {
            if (from instanceof CanvasLayoutToolFragment || from instanceof CanvasEffectsToolFragment) {
                // Use pop animation for layout tool
                ((BaseNABFragment) from).popWithAnimation(false);
            } else {
                ((BaseNABFragment) from).finishFragment();
            }
        }
        // args[0] must be the browser's result Bundle holding asset-type, asset-id and
        // asset-applied-or-not.
        if (from instanceof BaseAssetBrowserDataFragment) {
            Bundle result = (Bundle) args[0];
            String type = result.getString("asset-type");
            int assetId = result.getInt("asset-id");
            boolean appliedOrNot = result.getBoolean("asset-applied-or-not");

            // When nothing was applied, only the fill browser has an effect: it restores the saved
            // fill, treated as solid when backupFillType is -1.
            if (appliedOrNot) {
                // Take different action depending on type
                switch (type) {
                    case "sticker": {
                        // Create a sticker
                        StickerAsset stickerAsset = AssetRepository.getInstance().getStickerAsset(assetId);
                        // The sticker id is the current time in milliseconds as a string.
                        Sticker sticker = new Sticker(System.currentTimeMillis() + "", assetId);
                        sticker.pdfPath = stickerAsset.getPdfPath();

                        // Ratio between grid view pixels and grid units
                        float mm2px = Math.min(fuzelView.getGridView().getWidth() / canvasData.grid.width,
                                fuzelView.getGridView().getHeight() / canvasData.grid.height);
                        // Prepare some default dimensions for sticker. Always fit into FZGridCanvas
                        float stickerHolderWidth = canvasData.grid.width;
                        // mm2px above is the smaller of the width and height pixel-per-unit
                        // ratios; a 500x900 grid view over a 100x150 grid gives min(5, 6) = 5.
                        float stickerHolderHeight = canvasData.grid.height;
                        // With a frame, the holder is the frame-above view converted to grid
                        // units, or the frame-below view when that one measures zero; a 400x600
                        // view at 5 gives 80x120, centring the sticker at 40, 60.
                        if (canvasData.frame != null) {
                            stickerHolderWidth = fuzelView.getFrameAbove().getWidth() / mm2px;
                            stickerHolderHeight = fuzelView.getFrameAbove().getHeight() / mm2px;

                            if (stickerHolderWidth == 0 || stickerHolderHeight == 0) {
                                stickerHolderWidth = fuzelView.getFrameBelow().getWidth() / mm2px;
                                stickerHolderHeight = fuzelView.getFrameBelow().getHeight() / mm2px;
                            }
                        }
                        // Init with center position of sticker
                        sticker.centerX = stickerHolderWidth / 2;
                        sticker.centerY = stickerHolderHeight / 2;
                        // Send back to toolcontroller
                        toolController.addSticker(sticker);
                        break;
                    }
                    case "frame": {
                        // Shrink the visible fuzel rect by a twentieth of the frame size
                        Rect visibleRect = new Rect();
                        fuzelView.getGlobalVisibleRect(visibleRect);
                        RectF targetRect = new RectF(visibleRect);
                        // Insets by a twentieth of the frame size on each side: a 600x800 frame
                        // shrinks the target by 30 and 40 per side.
                        targetRect.inset(fuzelView.getFrameRect().width() / 20.0F, fuzelView.getFrameRect().height() / 20.0F);
                        transitionHelper.onFuzelLayoutChanged(fuzelView, targetRect);
                        break;
                    }
                    case "pattern": {
                        // The apply-fill-type flag says whether assetId is a solid color value or
                        // a pattern id.
                        boolean solid = result.getBoolean("apply-fill-type");
                        applyBorderBackground(solid, assetId);
                        break;
                    }
                    case "label": {
                        applyLabelAsset(result);
                        break;
                    }
                }
            } else {
                // Asset browser is cancelled
                if (from instanceof FillAssetBrowserDataFragment) {
                    // Restore last filling
                    applyBorderBackground(backupFillType == -1, backupFillValue);
                }
            }
        } else if (from instanceof CanvasLayoutToolFragment) {
            // Layout and effects tools only un-highlight the bottom bar; any other source goes to
            // the base class.
            transitionHelper.onViewHighlightChanged(mBottomBar, false);
        } else if (from instanceof CanvasEffectsToolFragment) {
            transitionHelper.onViewHighlightChanged(mBottomBar, false);
        } else {
            super.onTransitionCancel(from, listener, args);
        }
        // Every path ends by re-enabling the container that was locked when the tool or browser
        // opened.
        mFuzelContainer.setEnabled(true);
    }

    @Override
    public final void onTransitionStart(Transition to, Animator.AnimatorListener listener, Object... args) {
        // Opening the fill browser moves the canvas into getFrameBounds and marks the bottom bar
        // selected; layout and effects tools clear that selection.
        if (to instanceof FillAssetBrowserDataFragment) {
            transitionHelper.onFuzelRectChanged(fuzelView, getFrameBounds());
            transitionHelper.onViewSelectionChanged(mBottomBar, true);
        } else if (to instanceof CanvasLayoutToolFragment) {
            transitionHelper.onViewSelectionChanged(mBottomBar, false);
        } else if (to instanceof CanvasEffectsToolFragment) {
            transitionHelper.onViewSelectionChanged(mBottomBar, false);
        }
        // The base class runs for every target after these adjustments.
        super.onTransitionStart(to, listener, args);
    }

    private void applyBorderBackground(boolean isSolidColor, int assetId) {
        // The transition helper is notified before the grid view check, so it runs even when there
        // is no grid view.
        transitionHelper.onContainerChanged(mFuzelContainer);
        transitionHelper.onViewHighlightChanged(mBottomBar, true);

        GridView gridView = fuzelView.getGridView();
        if (gridView == null) {
            return;
        }

        if (isSolidColor) {
            // For a solid fill assetId is the color value itself.
            gridView.setBorderBackground(assetId);
        } else {
            // Get pattern asset from repository first
            AssetWrapper patternAsset = AssetRepository.getInstance().getPatternAsset(assetId);
            Asset asset = patternAsset.asset;
            // The pattern gets a time-based id plus the nid, title and order of the repository
            // entry.
            Pattern border = new Pattern(System.currentTimeMillis() + "",
                    (int) patternAsset.asset.getNid(), asset.getTitle(), asset.getOrder());
            gridView.setBorderBackground(border);
        }
    }

    private void applyLabelAsset(Bundle result) {
        // Hide fuzelContainer
        mFuzelContainer.setEnabled(false);

        result.getInt("asset-id");
        PhotoSelection selection = (PhotoSelection) result.getSerializable("apply-label-asset-item");
        // apply-label-create-new chooses between adding a new label and replacing the selected
        // one.
        boolean createNewLabelItem = result.getBoolean("apply-label-create-new");

        // A missing selection leaves the canvas unchanged apart from the disabled container.
        if (selection != null) {
            LabelThumbnail thumbnail = (LabelThumbnail) selection.photo;
            if (createNewLabelItem) {
                // A new label starts at the grid centre, in grid units.
                float gridCenterX = canvasData.grid.width / 2;
                float gridCenterY = canvasData.grid.height / 2;

                // Create a label item.
                LabelTextItem info = (LabelTextItem) thumbnail.info;
                info.setCenterX(gridCenterX);
                info.setCenterY(gridCenterY);
                // Scale the label for better size if it's possible.
                // However its scale can not exceed 1
                float scale = 1;
                LabelTextItem.LabelParams params = LabelFit.computeLayout(info, fuzelAdapter.getScale());
                // Example: a 600x400 frame with paddingTop 800 and paddingRight 300 gives
                // min(0.75, 1.33) = 0.75; scales above 1 are capped, and missing or non-positive
                // params keep 1.
                if (params != null && params.paddingTop > 0 && params.paddingRight > 0) {
                    float scaleHorizontal = fuzelView.getFrameRect().width() / params.paddingTop;
                    float scaleVertical = fuzelView.getFrameRect().height() / params.paddingRight;
                    scale = Math.min(scaleHorizontal, scaleVertical);
                    if (scale > 1) {
                        scale = 1;
                    }
                }
                info.scaleFontSize((double) scale);
                // Start this label item.
                toolController.addLabel(info);
            } else {
                // Replace the currently selected label, keeping its position, angle and scale
                HandlerView handlerView = mFuzelContainer.selectDecorViewAt(mFuzelContainer.selectedIndex, true);
                // Replacement needs a selected StyledLabelView, fetched again by selectedIndex;
                // the new label takes over the old one's position, rotation and font size, and
                // otherwise nothing is added.
                if (handlerView != null) {
                    ItemHandler itemHandler = handlerView.getTarget();
                    if (itemHandler != null && itemHandler instanceof StyledLabelView) {
                        StyledLabelView labelView = (StyledLabelView) itemHandler;
                        LabelTextItem oldItem = (LabelTextItem) labelView.getData();

                        LabelTextItem info = (LabelTextItem) thumbnail.info;
                        float oldX = (float) oldItem.getPositionX();
                        float oldY = (float) oldItem.getPositionY();
                        float oldAngle = oldItem.rotation;
                        float oldScale = oldItem.fontSize;
                        info.setCenterX(oldX);
                        info.setCenterY(oldY);
                        info.rotation = oldAngle;
                        info.fontSize = oldScale;

                        // Remove that view and deselect decor view immediately
                        fuzelView.removeDecorItem(labelView);
                        // Remove the old item from the canvas data immediately
                        canvasData.removeObject(oldItem.getId());
                        // The old view and object are removed before the new label is added, so
                        // the canvas never holds both.
                        mFuzelContainer.deselectDecor();

                        // Start this label item.
                        toolController.addLabel(info);
                    }
                }
            }
        }

    }

    /**
     * Select text/sticker  (visually) in canvas by their layer ids
     */
    public final void selectLayerById(int layerId) {
        // The container is enabled even when no layer matches.
        mFuzelContainer.setEnabled(true);
        FuzelContainer fuzelContainer = mFuzelContainer;
        // Walk the decor list from the top
        if (fuzelContainer.fuzelView != null && fuzelContainer.fuzelView.adapter != null
                && layerId != -2147483646) {
            // The search is skipped without a view, adapter or object list, or when layerId is
            // -2147483646.
            List decors = fuzelContainer.fuzelView.adapter.collage.objects;
            if (decors != null) {
                int childCount = decors.size();
                // Search for decor item with same layer id
                for (int i = childCount - 1; i >= 0; i--) {
                    // Walks from the end of the list so the topmost matching layer wins; only
                    // stickers and labels are compared, and the list index is passed as the decor
                    // view index.
                    Positionable item = (Positionable) decors.get(i);
                    if (item instanceof Sticker) {
                        Sticker sticker = (Sticker) item;
                        if (layerId == sticker.getLayer()) {
                            // Fetch and select the view handling this sticker immediately
                            fuzelContainer.selectDecorViewAt(i, true);
                            break;
                        }
                    } else if (item instanceof LabelTextItem) {
                        LabelTextItem labelItem = (LabelTextItem) item;
                        if (layerId == labelItem.getLayer()) {
                            // Fetch and select the view handling this label immediately
                            fuzelContainer.selectDecorViewAt(i, true);
                            break;
                        }
                    }


                }
            }

        }
    }

    /******************** Message Handler ***********************/

    static final class MessageHandler extends Handler {
        /**
         * The only message code; its obj is an optional PreviewLoaderCallback.
         */
        static final int MSG_UPDATE_PREVIEW = 0x01;

        /**
         * A weak reference, so queued delayed messages do not keep the fragment reachable after it
         * is destroyed.
         */
        private WeakReference<BaseCanvasFragment> fragmentRef;

        public MessageHandler(BaseCanvasFragment owner) {
            fragmentRef = new WeakReference<>(owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            BaseCanvasFragment owner = fragmentRef.get();
            // Messages arriving after the fragment or its activity is gone are dropped together
            // with their callbacks.
            if (owner == null || owner.getActivity() == null || owner.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Update preview of collage
                case MSG_UPDATE_PREVIEW: {
                    // Removes every other queued preview message, merging a burst of requests into
                    // this one.
                    removeMessages(MSG_UPDATE_PREVIEW);
                    // Do preview-loading in background
                    PreviewLoader.PreviewLoaderCallback callback = (PreviewLoader.PreviewLoaderCallback) msg.obj;
                    DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
                    // Example: a 1080x1920 screen gives max(540, 640) = 640; with a 16 item
                    // padding the bound becomes 640 - 32 = 608.
                    int maxEdge = Math.max(metrics.widthPixels / 2, metrics.heightPixels / 3);
                    int padding = (int) owner.getResources().getDimension(R.dimen.preview_grid_item_padding);
                    PreviewLoader previewLoader = owner.previewLoader;
                    CollageTemplate canvasData = owner.canvasData;
                    maxEdge = maxEdge - 2 * padding;
                    // Reuse the current preview when neither grid nor decor changed
                    if (previewLoader.gridVersion == canvasData.grid.gridVersion
                            && previewLoader.decorVersion == canvasData.decorVersion) {
                        // Unchanged grid and decor versions mean the current preview is still
                        // valid, so the callback runs at once on this thread.
                        if (callback != null) {
                            callback.onPreviewLoaded();
                        }
                    } else {
                        // Otherwise the preview is rebuilt on the thread pool, bounded by maxEdge
                        // on both sides, with the loader's recorded versions and the callback
                        // passed along.
                        new PreviewLoaderTask(previewLoader, previewLoader.fragment, canvasData, callback)
                                .executeOnExecutor(GenericTask.THREAD_POOL_EXECUTOR, canvasData, maxEdge, maxEdge,
                                        previewLoader.gridVersion, previewLoader.decorVersion);
                    }

                    break;
                }
                default: {
                    // Any other message code gets the default Handler handling.
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }
}
