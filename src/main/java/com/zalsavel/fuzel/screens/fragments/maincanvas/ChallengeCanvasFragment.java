/*
 * Runs a challenge canvas, where the user decorates a collage and a scorer compares it with a
 * reference template passed in the arguments. onCreate requires a challenge id, and
 * onCreateContentView fetches the challenge object asynchronously. Whichever finishes second, the
 * fetch or refreshCanvas, calls restoreCanvas, which adds the compare button and preview image
 * once. onSetupCanvasView reads the fetched collage to build a DecorItemManager. That manager
 * reports scores through updateProgress, which drives the toolbar pie and the done tip. The
 * complete action opens a completion flow when the score exceeds 100 and a progress dialog
 * otherwise.
 */
package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.content.SharedPreferences;

import com.facebook.share.widget.AppInviteDialog;
import com.filippudak.ProgressPieView.ProgressPieView;
import com.zalsavel.common.components.NABErrorDialog;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.photos.DiscoveryImage;
import com.zalsavel.fuzel.screens.challenge.dialogs.ChallengeCompleteDialog;
import com.zalsavel.fuzel.screens.challenge.dialogs.ChallengeInviteDialog;
import com.zalsavel.fuzel.screens.challenge.dialogs.ChallengeProgressDialog;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.zalsavel.fuzel.ui.GridView;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;

import unnamed.CollageTemplate;
import unnamed.DecorInteractionController;
import unnamed.DecorItemManager;
import unnamed.SharedBitmapLoader;
import unnamed.ChallengeManager;
import unnamed.ImageRequest;
import unnamed.ParseHelper;
import unnamed.UserPreferences;
import unnamed.ToolRegistry;
import unnamed.Transition;
import unnamed.ViewAnimations;

public class ChallengeCanvasFragment extends BaseCanvasFragment implements DecorItemManager.ProgressListener {

    /**
     * Argument key for the challenge id; onCreate throws if the value read under it is null or
     * empty.
     */
    private static final String ARG_FUZEL_CHALLENGE_ID = "challenge-id";

    String challengeId;
    PFCollage collage;
    /**
     * Reference template read from the "model-fuzel" argument; the scorer in onSetupCanvasView
     * measures the canvas against it.
     */
    CollageTemplate fuzelModel;

    View compareButton;
    NABImageView previewImage;
    /**
     * Set at the end of the first restoreCanvas so later calls from the fetch callback or
     * refreshCanvas don't add the compare button and preview image twice.
     */
    boolean compareAdded;
    LayoutInflater layoutInflater;
    View seeOriginalTip;
    View doneTip;
    MenuItem completeMenuItem;
    ProgressPieView progressPie;

    /**
     * Null until onSetupCanvasView builds it; setupToolbar checks for null before reading a score.
     */
    private DecorItemManager completeController;

    public static ChallengeCanvasFragment newInstance(String challengeId, CollageTemplate model, CollageTemplate previewCollage) {
        ChallengeCanvasFragment fragment = new ChallengeCanvasFragment();
        Bundle args = new Bundle();

        ArrayList<String> toolList;
        // With no tools registered a null list is stored; otherwise the canvas gets exactly these
        // three tool ids.
        if (ToolRegistry.getInstance().tools == null) toolList = null;
        else {
            toolList = new ArrayList<>();
            toolList.add("MHTFrameTool");
            toolList.add("MHTStickerTool");
            toolList.add("MHTLabelTool");
        }

        args.putStringArrayList("fuzel-tool-ids", toolList);
        args.putString(ARG_FUZEL_CHALLENGE_ID, challengeId);
        // Both templates go in as Serializable, but this class only reads "model-fuzel" back, in
        // onCreate.
        args.putSerializable("model-fuzel", model);
        args.putSerializable("fuzel", previewCollage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            challengeId = args.getString(ARG_FUZEL_CHALLENGE_ID);
            fuzelModel = (CollageTemplate) args.getSerializable("model-fuzel");
        }
        // Runs after the args block, so a fragment created without arguments also fails here,
        // because challengeId stays null.
        if (TextUtils.isEmpty(challengeId))
            throw new IllegalArgumentException("No challenge id is defined");
    }

    @Override
    public final View onCreateContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The casts to ViewGroup below, and the RelativeLayout rules, require the superclass's
        // root view to be a RelativeLayout-compatible ViewGroup.
        this.rootView = super.onCreateContentView(inflater, container, savedInstanceState);

        this.layoutInflater = inflater;

        // Updating the title bar
        setToolbarTitle(R.string.ab_title_challenge);

        // set up tip see original
        seeOriginalTip = layoutInflater.inflate(R.layout.popup_tip_see_original_collage, (ViewGroup) rootView, false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view with R.id.btn_compare is only added later in restoreCanvas; RelativeLayout
        // resolves these rules at layout time, so the order doesn't matter.
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btn_compare);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.btn_compare);
        seeOriginalTip.setLayoutParams(layoutParams);
        seeOriginalTip.setVisibility(View.GONE);

        ((ViewGroup) rootView).addView(seeOriginalTip);

        // set up tip done
        doneTip = layoutInflater.inflate(R.layout.popup_tip_done_challenge, (ViewGroup) rootView, false);
        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Converts 16dp to pixels for the right margin; for example, a density of 2.0 gives 32 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        layoutParams.setMargins(0, 0, margin, 0);
        doneTip.setLayoutParams(layoutParams);
        doneTip.setVisibility(View.GONE);

        ((ViewGroup) rootView).addView(doneTip);

        // Fetching Challenge info
        ChallengeManager.getInstance().getChallenge(challengeId, new GetCallback() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    collage = (PFCollage) parseObject;
                    if(mFuzelContainer.getFuzelPlaceHolderRect() != null)
                        restoreCanvas();
                } else {
                    showErrorText(ParseHelper.getErrorMessage(e));
                }
            }

            @Override
            public void done(Object o, Throwable throwable) {
                // The untyped overload only casts and forwards to the typed done above.
                done((ParseObject) o, (ParseException) throwable);
            }
        });

        return rootView;
    }

    @Override
    protected final void refreshCanvas() {
        // The rect must be updated before restoreCanvas, which sizes the preview image from it.
        updatePlaceholderRect();

        if (collage != null)
            restoreCanvas();
    }

    @Override
    protected final void restoreCanvas() {
        if (!compareAdded) {
            super.restoreCanvas();
            compareButton = layoutInflater.inflate(R.layout.btn_compare_collage, (ViewGroup) rootView, false);
            // This id gives seeOriginalTip's LEFT_OF and ALIGN_TOP rules an anchor.
            compareButton.setId(R.id.btn_compare);

            // Inflating with rootView as parent but attachToRoot false gives params that the root
            // generates, so this cast works when the root is a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) compareButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            layoutParams.setMargins(0, 0, margin, margin);

            ((ViewGroup) rootView).addView(compareButton);

            compareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press and hold to compare: DOWN shows the preview over the canvas and fades
                    // out the tip, and UP or CANCEL hides it. Returning true consumes DOWN so the
                    // later UP is delivered here.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            previewImage.setVisibility(View.VISIBLE);
                            if (seeOriginalTip.getVisibility() == View.VISIBLE)
                                ViewAnimations.fadeAnimator(seeOriginalTip, false, null, false).start();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            previewImage.setVisibility(View.INVISIBLE);
                            break;
                    }

                    return true;
                }
            });


            // setup preview image
            previewImage = new NABImageView(getActivity());
            RectF placeHolderRect = mFuzelContainer.getFuzelPlaceHolderRect();

            RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) mFuzelContainer.getLayoutParams();
            // Sizes the preview to the placeholder and offsets it by the container's margins so it
            // covers the collage exactly; for example, rect left 10 plus leftMargin 20 gives a
            // left margin of 30.
            layoutParams = new RelativeLayout.LayoutParams((int) placeHolderRect.width(), (int) placeHolderRect.height());
            layoutParams.setMargins((int) placeHolderRect.left + containerLayoutParams.leftMargin,
                    (int) placeHolderRect.top + containerLayoutParams.topMargin, 0, 0);
            previewImage.setLayoutParams(layoutParams);
            previewImage.setVisibility(View.INVISIBLE);

            ((ViewGroup) rootView).addView(previewImage);

            // load preview image
            if (collage != null) {
                DiscoveryImage image = new DiscoveryImage(collage.getPreviewUrl());
                layoutParams = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();

                // Requests the bitmap at the preview's pixel size.
                ImageRequest request = new ImageRequest(layoutParams.width,
                        layoutParams.height);
                previewImage.setOnBitmapLoadedListener(new NABImageView.BitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(NABImageView imageView, String imageId) {
                        // The see-original tip fades in once the preview bitmap has loaded, and
                        // only if it isn't already visible.
                        if (seeOriginalTip.getVisibility() != View.VISIBLE)
                            ViewAnimations.fadeAnimator(seeOriginalTip, true, null, false).start();
                    }
                });
                SharedBitmapLoader.getDefault().loadAsync(previewImage, image, request);
            }

            compareAdded = true;
        }
    }

    @Override
    public final void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.challenge_canvas);

        completeMenuItem = toolbar.getMenu().findItem(R.id.action_complete);
        progressPie = (ProgressPieView) completeMenuItem.getActionView().findViewById(R.id.progressPie);

        // If the canvas was set up before the toolbar, this syncs the pie with the current score.
        if (completeController != null) updateProgress(completeController.computeScore());

        // Clicks on the custom action view are routed to the same handler as the menu item, and
        // the done tip is hidden first.
        completeMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDonePopup();
                onToolbarItemSelected(completeMenuItem);
            }
        });
    }

    @Override
    public final boolean onToolbarItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.action_complete:
                // Completion means a score strictly above 100, the same threshold updateProgress
                // uses; a score of exactly 100 opens the progress dialog.
                if (completeController.computeScore() > 100) {
                    final ChallengeCompleteDialog dialog = ChallengeCompleteDialog.newInstance(challengeId);
                    dialog.setStyle(0, R.style.AppTheme_Dialog_Transparent);
                    dialog.listener = new ChallengeCompleteDialog.Listener() {
                        @Override
                        public void onClaimReward() {
                            dialog.dismiss();
                            showLoadingResource(R.string.loading_claim_reward);
                            // After the server call, a failure shows the error and stops; success
                            // opens the invite dialog.
                            ChallengeManager.getInstance().markChallengeCompleted(challengeId, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object o, ParseException e) {
                                    hideLoading();
                                    if (e != null) {
                                        showErrorText(ParseHelper.getErrorMessage(e));
                                        return;
                                    }

                                    // Declares a new dialog that shadows the completion dialog,
                                    // which is already dismissed.
                                    final ChallengeInviteDialog dialog = ChallengeInviteDialog.newInstance(challengeId);
                                    dialog.setStyle(0, R.style.AppTheme_Dialog_Transparent);
                                    dialog.listener = new ChallengeInviteDialog.Listener() {
                                        @Override
                                        public void onDone() {
                                            openChallenge(challengeId);
                                        }

                                        @Override
                                        public void onInvite() {
                                            // Invites need both the app invite dialog to be
                                            // available and the collage to be loaded; otherwise an
                                            // error is shown and OK still opens the challenge.
                                            if (AppInviteDialog.canShow() && collage != null) {
                                                AppInviteDialog.show(ChallengeCanvasFragment.this,
                                                        ChallengeManager.buildInviteContent(collage));
                                            } else {
                                                showErrorResource(R.string.err_cannot_send_app_invites, new NABErrorDialog.ErrorListener() {
                                                    @Override
                                                    public void onOkClick() {
                                                        openChallenge(challengeId);
                                                    }
                                                });
                                            }
                                        }
                                    };
                                    // Not cancelable, so the user leaves only through onDone or
                                    // onInvite.
                                    dialog.setCancelable(false);
                                    dialog.show(getFragmentManager(), "ChallengeInviteDialog");
                                }
                            });
                        }

                        @Override
                        public void onDoItLater() {
                            dialog.dismiss();
                            // Deferring stores true under the challenge's completed key in user
                            // preferences; apply() writes asynchronously, and then the challenge
                            // is opened.
                            String completedKey = ChallengeManager.getInstance().getCompletedKey(challengeId);
                            SharedPreferences sp = UserPreferences.getUserPreferences();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean(completedKey, true);
                            editor.apply();

                            openChallenge(challengeId);
                        }
                    };
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), "ChallengeCompleteDialog");
                } else {
                    // The progress dialog gets the score, the completed states, the required
                    // objects (null when the scorer has no template) and the reward credits.
                    ChallengeProgressDialog dialog = ChallengeProgressDialog.newInstance();
                    dialog.progress = completeController.computeScore();
                    dialog.completedItems = completeController.states;
                    dialog.requiredItems = completeController.template == null ? null : completeController.template.objects;
                    dialog.rewardCredits = collage.getRewardCredits();
                    dialog.show(getFragmentManager(), "ChallengeProgressDialog");
                }
                break;
            default:
                // Any other item falls through to the base canvas handling.
                processed = super.onToolbarItemSelected(item);
        }

        return processed;
    }

    @Override
    protected final void setCanvasData(CollageTemplate data) {
        // After the base sets the data, every mold in the grid is made non-interactable.
        super.setCanvasData(data);
        GridView gridView = fuzelView.getGridView();
        for (int i = 0; i < gridView.getMoldCount(); i++)
            gridView.getMold(i).setInteractable(false);
    }

    private void hideDonePopup() {
        // Fades only when the tip is visible, so an already hidden tip is not animated again.
        if (doneTip.getVisibility() == View.VISIBLE) {
            ViewAnimations.fadeAnimator(doneTip, false, null, false).start();
        }
    }

    @Override
    protected final void onSetupCanvasView() {

        // Setting up complete controller
        completeController = new DecorItemManager(
                fuzelModel,
                canvasData,
                collage.getGroupsOfRelatedDecorObject(),
                fuzelAdapter.getScale()
        );

        // Attached before refresh() so any progress reported by the first refresh reaches
        // updateProgress.
        completeController.progressListener = this;

        completeController.refresh();

        // The interaction controller is given completeController alongside the canvas views.
        toolController = new DecorInteractionController(
                App.getContext(),
                getFuzelHost(),
                mFuzelContainer,
                fuzelView,
                fuzelAdapter,
                previewSource,
                completeController
        );

        // One controller receives events from the canvas and from each of its layers: grid, upper
        // and lower frames, and decor layer.
        fuzelView.setListener(toolController);
        fuzelView.getGridView().setListener(toolController);
        fuzelView.getFrameAbove().setListener(toolController);
        fuzelView.getFrameBelow().setListener(toolController);
        fuzelView.getDecorLayerView().setListener(toolController);
    }

    @Override
    public final void setupActionBar(Transition transition, Object... args) {
        super.setupActionBar(transition, args);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getDelegate().getSupportActionBar();
        // Applied only when the activity has a support action bar.
        if (ab != null) {
            ab.setTitle(R.string.ab_title_challenge);
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_background)));
        }
    }

    @Override
    protected final Bundle buildToolArguments(String toolId, Object toolTabId) {
        Bundle arg = super.buildToolArguments(toolId, toolTabId);
        // Tools open in trial mode, and the collage's package ids serve as both the display list
        // and the trial list.
        arg.putBoolean("trial-mode-enabled", true);
        arg.putIntegerArrayList("display-package-list", collage.getPackageIds());
        arg.putIntegerArrayList("trial-package-list", collage.getPackageIds());

        return arg;
    }

    @Override
    public final void updateProgress(int progress) {
        // progressPie is null until setupToolbar runs, so earlier updates are dropped;
        // setupToolbar resyncs from the controller.
        if (progressPie != null) {
            // Keep the pie between 5% and 95% until the challenge is complete
            progressPie.setProgress(progress <= 100 ?
                    Math.max(5, Math.min(progress, 95)) : 100);
            // Above 100 the done tip fades in if hidden; at or below 100 it is faded out.
            if (progress > 100) {
                if (doneTip.getVisibility() != View.VISIBLE)
                    ViewAnimations.fadeAnimator(doneTip, true, null, false).start();
            } else {
                hideDonePopup();
            }
        }
    }
}
