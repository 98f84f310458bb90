/*
 * Edits the collage grid's corner rounding (horizontal axis) and border width (vertical axis)
 * through a two-axis gesture control, in either a margin mode for the outer edge or a spacing mode
 * for the inner borders. The grid's starting values are recorded when the content view is built.
 * Each gesture step writes into the grid, rebuilds its cells and posts a throttled refresh message
 * to a weakly held handler, which asks the presenter to redraw the molds. When a gesture ends,
 * onModeSelected resets the molds and applies border fit, and a back press passes the recorded
 * values to ProjectStorage.setAdjustments before reversing the view transition. Event-bus
 * subscriptions, live from onCreate to onDestroy, keep the aspect-ratio label and the tip position
 * current.
 */
package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.ui.FuzelGestureTipCombo;
import com.zalsavel.fuzel.ui.FuzelView;
import com.zalsavel.fuzel.ui.GestureController;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.MoldView;
import com.zalsavel.fuzel.ui.TextTipViewIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.CollageTemplate;
import unnamed.CollageLayout;
import unnamed.DelegatingAnimatorListener;
import unnamed.EditMode;
import unnamed.PlatformFeatures;
import unnamed.FuzelChangeListener;
import unnamed.FuzelPresenter;
import unnamed.FuzelTransitionAnimator;
import unnamed.MoldRenderer;
import unnamed.Config;
import unnamed.ProjectStorage;
import unnamed.ReadyFlag;
import com.squareup.otto.Subscribe;
import unnamed.Transition;
import unnamed.ViewAnimations;
import unnamed.ViewTransitionManager;

public class CanvasLayoutToolFragment extends CanvasToolFragment implements FuzelGestureTipCombo.GestureTipListener {

    /**
     * MODE_NONE makes onValueSelected ignore every input, and setMode has no case for it.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_MARGIN = 1;
    private static final int MODE_SPACING = 2;

    private static final int MSG_WHAT_REFRESH_ALL_MOLDS = 0X01;
    /**
     * A shared sentinel for "not set yet", used across the int, float and long fields.
     */
    private static final int NO_VALUE = -1;
    /**
     * Refreshes closer together than this are dropped by the handler rather than delayed.
     */
    private static final int MSG_REFRESH_MOLD_MIN_FRAME_INTERVAL = 50; //ms

    /**
     * Starts in margin mode and survives recreation through the "saved-mode" key.
     */
    int mode = MODE_MARGIN;

    /**
     * These four are filled in onCreateContentView and later handed to setAdjustments in
     * finishWithResult. The horizontal values are fractions scaled to whole percent and the
     * vertical values are truncated widths; all four are NO_VALUE when there was no collage.
     */
    private int initialSpacingHorizontal;
    private int initialSpacingVertical;

    private int initialMarginHorizontal;
    private int initialMarginVertical;

    View rootView;

    @Bind(R.id.btn_aspect_ratio_text)
    TextView mBtnAspectRatioTextView;
    @Bind(R.id.gesture_combo)
    FuzelGestureTipCombo mGestureCombo;
    @Bind(R.id.bottom_bar)
    ViewGroup mBottomBar;
    @Bind(R.id.btn_margin)
    Button mBtnMargin;
    @Bind(R.id.btn_spacing)
    Button mBtnSpacing;

    RectF canvasRect;

    GestureController gestureController;
    /**
     * Holds the border width as it was at the first vertical step of the current drag, and goes
     * back to NO_VALUE when the drag ends.
     */
    private float initialGestureValue = NO_VALUE;

    /**
     * Because it starts at -1, the first refresh message always passes the throttle check.
     */
    private long lastUpdateTime = NO_VALUE;

    FuzelChangeListener layoutCalculator;

    CanvasLayoutToolFragment.WeakFragmentHandler modeHandler;


    /**
     * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment alive,
     * and it drops any message once the activity is gone or finishing.
     */
    static final class WeakFragmentHandler extends Handler {

        WeakReference<CanvasLayoutToolFragment> fragmentRef;

        WeakFragmentHandler(CanvasLayoutToolFragment fragment) {

            fragmentRef = new WeakReference<>(fragment);

        }

        @Override
        public void handleMessage(Message msg) {
            CanvasLayoutToolFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MSG_WHAT_REFRESH_ALL_MOLDS:

                    FuzelPresenter presenter = fragment.fuzelActivity.getPresenter();
                    long curTime = System.currentTimeMillis();
                    // Example: a refresh at 1000 ms sets lastUpdateTime; a message handled at 1030
                    // ms is dropped (30 < 50) and is not retried, while one at 1060 ms goes
                    // through.
                    if (curTime - fragment.lastUpdateTime >= MSG_REFRESH_MOLD_MIN_FRAME_INTERVAL) {
                        if (presenter != null) {
                            // obj carries the boxed grow flag and arg1 the applyMode code, both
                            // set in onValueSelected.
                            presenter.refreshAllMolds((boolean) msg.obj, msg.arg1);
                        }

                        // The timestamp moves only when a refresh passes the check, so the 50 ms
                        // gap is measured from the last accepted refresh.
                        fragment.lastUpdateTime = curTime;
                    }


                    break;
            }
        }
    }


    /**
     * onCreate reads the rect back under "fuzel-rect" as the starting canvas area for positioning
     * the tip.
     */
    public static CanvasLayoutToolFragment newInstance(ArrayList<String> toolIds, RectF rect) {
        CanvasLayoutToolFragment fragment = new CanvasLayoutToolFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("fuzel-tool-ids", toolIds);
        args.putParcelable("fuzel-rect", rect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null until onCreateContentView runs; onFuzelViewLayout checks it before touching
        // views.
        rootView = null;
        if (savedInstanceState != null) {
            // A restored mode replaces the MODE_MARGIN default before setMode applies it to the
            // views.
            mode = savedInstanceState.getInt("saved-mode");
        }

        Bundle args = getArguments();
        if (args != null) {
            canvasRect = args.getParcelable("fuzel-rect");
        }
        layoutCalculator = new FuzelTransitionAnimator();
        modeHandler = new CanvasLayoutToolFragment.WeakFragmentHandler(this);

        // Registration here is paired with unregister in onDestroy, so both @Subscribe handlers
        // can fire even while no content view exists.
        App.getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App.getEventBus().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("saved-mode", mode);
    }


    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_canvas_layout, container, false);
        // Binding must come before setupViews and the listener wiring below, because every bound
        // field is null until then.
        ButterKnife.bind(this, rootView);

        setupViews();

        setupActionBar();
        setToolbarTitle(R.string.ab_title_main_canvas_layout);

        Context ctx = getActivity();

        //init gesture combo
        mGestureCombo.setListener(this);

        TextTipViewIndicator tipViewHrz = new TextTipViewIndicator(ctx);
        tipViewHrz.setLabel(ctx.getResources().getString(R.string.border_roundness));
        tipViewHrz.setValue("50");

        TextTipViewIndicator tipViewVrt = new TextTipViewIndicator(ctx);
        tipViewVrt.setLabel(ctx.getResources().getString(R.string.border_thickness));
        tipViewVrt.setValue("0");

        gestureController = mGestureCombo.getGestureController();
        // The horizontal range 0..100 matches whole percent; the vertical range is set per mode in
        // setMode.
        gestureController.setWaitTimeout(1000);
        gestureController.setHorizontalMinValue(0);
        gestureController.setHorizontalMaxValue(100);


        mGestureCombo.setHorizontalIndicator(tipViewHrz);
        mGestureCombo.setVerticalIndicator(tipViewVrt);

        // If no canvas rect is known yet, this does nothing, and onFuzelViewLayout positions the
        // tip later.
        updateTipCenter();


        if (fuzelActivity != null) {

            CollageTemplate collage = fuzelActivity.getCollage();

            if (collage == null) {
                initialMarginHorizontal = initialMarginVertical = initialSpacingHorizontal
                        = initialSpacingVertical = NO_VALUE;
            }
            else {
                CollageLayout grid = collage.grid;

                // Example: a corner ratio of 0.25 becomes 25, and an inner border width of 4.7
                // truncates to 4.
                initialSpacingHorizontal = (int) (grid.getCornerRatio() * 100);
                initialSpacingVertical = (int) grid.innerBorderWidth;

                initialMarginHorizontal = (int) (grid.outerCornerRadius * 100);
                initialMarginVertical = (int) grid.outerBorderWidth;
            }

            //set ratio text
            mBtnAspectRatioTextView.setText(fuzelActivity.getCollage().aspectRatio.toString());
        }
        // setMode needs gestureController, so it has to run after it is fetched above.
        setMode(mode);
        // The spacing button is disabled when the collage has at most one cell.
        if (fuzelActivity.getCollage().getCellCount() <= 1) {
            mBtnSpacing.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The gesture combo accepts input only between onResume and onPause.
        mGestureCombo.setEnabled(true);
    }

    @Override
    public void onPause() {
        mGestureCombo.setEnabled(false);
        super.onPause();
    }

    @Override
    public final void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.layout_tool);
    }

    @Override
    public final boolean onToolbarItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_layout_edit_done:
                // Done reverses the transition directly, while back goes through finishWithResult
                // and setAdjustments first.
                ViewTransitionManager.getInstance().reverseTransition(this);
                break;
            default:
                handled = super.onToolbarItemSelected(item);
                break;
        }
        return handled;
    }


    @Override
    public final boolean onBackPressed() {
        finishWithResult();
        return true;
    }


    @Override
    public final boolean finishWithResult() {

        CollageTemplate collage = fuzelActivity.getCollage();
        FuzelView fuzelView = fuzelActivity.getFuzelView();

        FuzelPresenter presenter = fuzelActivity.getPresenter();

        // Receives the values recorded when the view opened; its boolean result becomes the reflow
        // flag for the refresh.
        boolean reflow = ProjectStorage.setAdjustments(
                collage, initialSpacingVertical, initialMarginVertical, initialSpacingHorizontal, initialMarginHorizontal);

        if (presenter != null) {
            // Calls the presenter directly with mode 0, bypassing the handler's throttle.
            presenter.refreshAllMolds(reflow, 0);
        }

        fuzelView.getGridView().resetMolds();

        ViewTransitionManager.getInstance().reverseTransition(this);
        return true;
    }

    @OnClick(R.id.btn_margin)
    public void onMarginButtonClick() {
        // Tapping the button of the current mode does nothing, so the combo values are not
        // reloaded.
        if (mode != MODE_MARGIN) {
            setMode(MODE_MARGIN);
        }
    }

    @OnClick(R.id.btn_spacing)
    public void onSpacingButtonClick() {
        if (mode != MODE_SPACING) {
            setMode(MODE_SPACING);
        }
    }

    @OnClick(R.id.btn_aspect_ratio)
    public void onAspectRationButtonClick() {
        fuzelActivity.openAspectRatio();
    }

    @Subscribe
    public void onAspectRatioChanged(AspectRatioFragment.AspectRatioChangedEvent event) {
        mBtnAspectRatioTextView.setText(event.aspectRatio.toString());
    }

    @Subscribe
    public void onFuzelViewLayout(ReadyFlag flag) {
        // The rect is refreshed even before the view exists; updateTipCenter is skipped then
        // because mGestureCombo is still unbound.
        canvasRect = fuzelActivity.getCanvasRect();
        if (rootView != null) {
            updateTipCenter();
        }
    }


    /**
     * Loads the grid's current values for the chosen mode into the combo without reading the
     * recorded initial values. Example in margin mode: an outerCornerRadius of 0.5 shows as 50 and
     * an outerBorderWidth of 12.0 shows as 12; both modes limit the vertical axis to 0..30.
     */
    private void setMode(int newMode) {
        mode = newMode;
        CollageTemplate collage = fuzelActivity.getCollage();
        CollageLayout grid = collage.grid;
        switch (mode) {
            case MODE_MARGIN:

                mBtnMargin.setSelected(true);
                mBtnSpacing.setSelected(false);

                mGestureCombo.setHorizontalValue((int) (grid.outerCornerRadius * 100), false, false);
                mGestureCombo.setVerticalValue((int) grid.outerBorderWidth, false, false);
                gestureController.setVerticalMinValue(0);
                gestureController.setVerticalMaxValue(30);
                break;
            case MODE_SPACING:

                mBtnMargin.setSelected(false);
                mBtnSpacing.setSelected(true);

                mGestureCombo.setHorizontalValue((int) (grid.getCornerRatio() * 100), false, false);
                mGestureCombo.setVerticalValue((int) grid.innerBorderWidth, false, false);
                gestureController.setVerticalMinValue(0);
                gestureController.setVerticalMaxValue(30);
                break;
        }
    }

    private void updateTipCenter() {
        if (canvasRect == null) {
            return;
        }

        mGestureCombo.setTipViewCenterPosition(canvasRect.centerX(), canvasRect.centerY());
    }


    @Override
    public final void onTipReady() {
        FuzelView fuzelView = fuzelActivity.getFuzelView();
        if (fuzelView == null || fuzelView.getGridView() == null) {
            return;
        }

        GridView gv = fuzelView.getGridView();
        int childCount = gv.getChildCount();
        for (int i=0; i<childCount; i++) {
            View child = gv.getChildAt(i);

            // Children that are not MoldView are left untouched.
            if (child != null && child instanceof MoldView) {
                MoldView moldView = (MoldView) child;
                moldView.highlighted = true;
                moldView.mode = EditMode.CHANGING_SHAPE;

                moldView.overlayColor = Color.argb(Config.defaultAlpha,0,0,0);

                MoldRenderer renderer = moldView.renderer;
                renderer.filterColor = moldView.overlayColor;
                renderer.colorPaint.setColorFilter(new PorterDuffColorFilter(renderer.filterColor, PorterDuff.Mode.SRC_ATOP));

                if (PlatformFeatures.layerPaintEnabled) {
                    moldView.setLayerPaint(moldView.renderer.colorPaint);
                }
                else if (moldView.hwAccelerated) {
                    moldView.setLayerType(View.LAYER_TYPE_HARDWARE, moldView.renderer.colorPaint);
                }

                moldView.requestRender(MoldRenderer.DrawMode.NORMAL);

            }
        }


    }

    @Override
    public final void onModeSelected(GestureController.ScrollMode scrollMode) {

        boolean reflow = false;

        CollageTemplate collage = fuzelActivity.getCollage();
        FuzelView fuzelView = fuzelActivity.getFuzelView();
        FuzelPresenter presenter = fuzelActivity.getPresenter();
        if (fuzelView == null || fuzelView.getGridView() == null) {
            return;
        }

        fuzelView.getGridView().resetMolds();
        if (initialGestureValue != NO_VALUE) {
            CollageLayout grid = collage.grid;
            if (grid != null && scrollMode == GestureController.ScrollMode.VERTICAL) {
                float newValue = (mode == MODE_MARGIN) ? grid.outerBorderWidth : grid.innerBorderWidth;
                if (newValue < initialGestureValue) {
                    reflow = true;
                }
            }
        }
        // Clearing this lets the next drag capture its own starting width.
        initialGestureValue = NO_VALUE;
        if (presenter != null) {
            presenter.applyBorderFit(reflow);
        }

    }

    @Override
    public final void onValueSelected(GestureController.ScrollMode scrollMode, int value) {
        boolean grow = true;
        CollageTemplate collage = fuzelActivity.getCollage();
        if (mode == MODE_NONE || collage == null || collage.grid == null) {
            return;
        }

        CollageLayout grid = collage.grid;
        // adjustment kind passed on to the presenter
        int applyMode = 0;
        if (scrollMode == GestureController.ScrollMode.HORIZONTAL) {

            if (mode == MODE_MARGIN) {
                applyMode = 4;

                // Example: a value of 35 gives an outerCornerRadius of 0.35.
                float pct = value / 100f;
                if (!(pct < 0.f || pct > 100.f)) {
                    grid.outerCornerRadius = pct;
                    grid.updateCells();
                }
            }
            else {
                applyMode = 2;
                grid.setCornerRadiusPercent(value / 100f);
                grid.updateCells();
            }
        }
        else  {
            float f;
            if (mode == MODE_MARGIN) {
                applyMode = 3;

                // Only the first vertical step of a drag records the starting width.
                if (initialGestureValue == NO_VALUE) {
                    initialGestureValue = grid.outerBorderWidth;
                }

                f = value;
                // Values outside 0..30 leave the grid unchanged but still post a refresh.
                if (!(f < 0.f || f > 30)) {
                    grid.outerBorderWidth = f;
                    grid.updateCells();
                }

            }
            else {
                applyMode = 1;

                if (initialGestureValue == NO_VALUE) {
                    initialGestureValue = grid.innerBorderWidth;
                }

                f = value;
                if (!(f < 0.f || f > 30)) {
                    grid.innerBorderWidth = f;
                    grid.updateCells();
                }
            }

            // Example: with a starting width of 10, a value of 7 sets grow to false; horizontal
            // steps always keep grow true.
            if (value - initialGestureValue < 0) {
                grow = false;
            }
        }


        if (modeHandler != null) {
            // Removing pending messages first leaves only the newest step queued, and the handler
            // then enforces the 50 ms gap.
            modeHandler.removeMessages(MSG_WHAT_REFRESH_ALL_MOLDS);
            Message msg = modeHandler.obtainMessage(MSG_WHAT_REFRESH_ALL_MOLDS);
            msg.obj = grow;
            msg.arg1 = applyMode;
            modeHandler.sendMessage(msg);
        }
    }

    @Override
    public final void onTransitionFinish(Transition transition, Animator.AnimatorListener listener, Object... args) {
        // The bottom bar slides out, and the gesture combo is shown whether the slide ends or is
        // cancelled; the delegating listener still forwards both events to the caller's listener.
        ViewAnimations.slideOut(mBottomBar, new DelegatingAnimatorListener(listener) {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mGestureCombo.show();
            }

            @Override
            public final void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mGestureCombo.show();
            }
        }).start();
    }
}
