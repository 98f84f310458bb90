/*
 * Edits a collage started from a challenge template, building on the edit canvas. onCreate looks
 * up the challenge and keeps it for trial tool arguments, and a tip is placed above the canvas.
 * Canvas touch is disallowed, so no autosave is scheduled. Each save first checks purchases, then
 * saves, then opens the template sharing screen with the edited collage and the challenge id.
 * Leaving asks for confirmation, deletes the collage and finishes with RESULT_CANCELED.
 */
package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalsavel.common.components.NABConfirmDialog;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.TemplateSharingActivity;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ChallengeManager;
import unnamed.CollageTemplate;
import unnamed.ErrorLogger;
import unnamed.FuzelManager;
import unnamed.FuzelManager.FuzelTools;
import unnamed.FuzelManager.SaveListener;
import unnamed.FuzelManager.ToolCheckListener;
import unnamed.OptionalValue;
import com.squareup.otto.Subscribe;
import unnamed.ViewAnimations;
import unnamed.ViewHeightUtils;
import unnamed.ViewHeightUtils.HeightCallback;

public class TemplateCanvasFragment extends EditCanvasFragment {

    /**
     * Same argument keys as the parent, plus the challenge id. ids must be an ArrayList.
     */
    public static TemplateCanvasFragment newTemplateInstance(String challengeId, List<String> ids, CollageTemplate object) {
        TemplateCanvasFragment fragment = new TemplateCanvasFragment();
        Bundle bundle = new Bundle();
        bundle.putString("challenge-id", challengeId);
        bundle.putStringArrayList("fuzel-tool-ids", (ArrayList<String>) ids);
        bundle.putSerializable("fuzel", object);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * collage is set only when the challenge lookup succeeds. buildToolArguments reads its package
     * ids, so tools need a completed, successful lookup.
     */
    String challengeId;
    PFCollage collage;
    View tipView;

    public TemplateCanvasFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            // Without arguments, neither challengeId nor collage is set.
            return;
        }

        challengeId = args.getString("challenge-id");
        ChallengeManager.getInstance().getChallenge(challengeId, new GetCallback() {
            @Override
            public final void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    collage = (PFCollage)parseObject;
                }
            }

            @Override
            public final void done(Object o, Throwable throwable) {
                // The generic callback casts its arguments and forwards to the typed overload.
                done((ParseObject) o, (ParseException) throwable);
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        setToolbarTitle(R.string.ab_title_main_canvas);

        // Inflated without a parent. It is attached to the canvas container in setCanvasData.
        tipView = inflater.inflate(R.layout.popup_tip_replace_template_photo, null, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked on every resume: hidden in landscape, shown in any other orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void setCanvasData(CollageTemplate canvasData) {
        super.setCanvasData(canvasData);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)fuzelView.getLayoutParams();
        // The tip starts at the canvas's layout width and wraps its height. It is placed once its
        // height is known.
        ViewGroup.LayoutParams tipParams = new RelativeLayout.LayoutParams(
                params.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        mFuzelContainer.addView(tipView, tipParams);

        ViewHeightUtils.whenHeightKnown(tipView, new HeightCallback() {
            @Override
            public final void onHeightMeasured(int height) {
                // Place the tip centered just above the canvas
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        fuzelView.getWidth(), height);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                RelativeLayout.LayoutParams canvasParams = (RelativeLayout.LayoutParams)fuzelView.getLayoutParams();
                int margin = (int)getResources().getDimension(R.dimen.base_padding);
                // Top margin = canvas top margin - tip height - base padding. With 300, 80 and 16
                // that gives 204, so the tip ends 16 above the canvas.
                params.setMargins(canvasParams.leftMargin, canvasParams.topMargin - height - margin, 0, 0);
                tipView.setLayoutParams(params);
            }
        });
    }

    public final void hideTip() {
        // Fades only when the view exists and the tip is visible.
        if (rootView != null && tipView.getVisibility() == View.VISIBLE) {
            ViewAnimations.fadeAnimator(tipView, false, null, false).start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.action_edit_done:
                processed = true;

                showLoadingResource(R.string.saving);
                // Success and failure both go on to the sharing screen, through
                // TemplateSaveCallback.
                save(true, new TemplateSaveCallback(this));
                break;

            default:
                // Other items, including upload, are left to the parent.
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    @Override
    public final boolean finishWithResult() {
        // Returning true means the exit is handled here. The user either confirms or stays.
        showConfirmDialogResources(
                R.string.template_sharing_not_save_alert_title,
                R.string.template_sharing_not_save_alert_message,
                R.string.template_sharing_not_save_alert_confirm,
                R.string.cancel,
                new NABConfirmDialog.ConfirmListener() {
                    @Override
                    public final void onPositiveClick() {
                        // Deletes the saved collage without a listener, then returns its data with
                        // RESULT_CANCELED.
                        FuzelManager.getInstance().deleteFuzel(canvasData.fuzelId, null);

                        // Set activity result and finish
                        Intent data = new Intent();
                        data.putExtra("fuzel", canvasData);
                        getActivity().setResult(Activity.RESULT_CANCELED, data);
                        getActivity().finish();
                    }

                    @Override
                    public final void onNegativeClick() {
                        // No-op
                    }
                });
        return true;
    }

    @Override
    protected final boolean allowsCanvasTouch() {
        // False, so onVersionSaved never schedules an autosave here.
        return false;
    }

    @Override
    protected final void save(boolean makeThumbnail, SaveListener listener) {
        // Unlike the parent, nothing is queued. A call made while a save runs is dropped, listener
        // included.
        if (saving.compareAndSet(false, true)) {
            // The purchase check runs first. The actual save starts in
            // SaveProgressCallback.onChecked.
            FuzelManager.getInstance().checkPurchases(canvasData, true, new SaveProgressCallback(this, listener, makeThumbnail));
        }
    }

    @Override
    @Subscribe
    public void onFillChanged(final OptionalValue fillValue) {
        // Fills are applied the same way as in the parent.
        updateFill(fillValue);
    }

    @Override
    protected final Bundle buildToolArguments(String toolId, Object model) {
        final Bundle bundle = super.buildToolArguments(toolId, model);
        // Turns on trial mode with the challenge's package ids and replaces the parent's
        // manage-packs value with false.
        bundle.putBoolean("trial-mode-enabled", true);
        bundle.putIntegerArrayList("trial-package-list", collage.getPackageIds());
        bundle.putBoolean("show-manage-packs", false);
        return bundle;
    }

    /**
     * Opens the sharing screen after a save. A failure is only logged in debug builds and is
     * otherwise handled like a success.
     */
    static final class TemplateSaveCallback implements SaveListener {

        private WeakReference<TemplateCanvasFragment> fragmentRef;

        TemplateSaveCallback(TemplateCanvasFragment fragment) {
            this.fragmentRef = new WeakReference<TemplateCanvasFragment>(fragment);
        }

        @Override
        public final void onSuccess() {
            notifySaved();
        }

        @Override
        public final void onFailure(Throwable error) {
            // Log and continue
            if (DEBUG) {
                ErrorLogger.logError("FuzelSave", "Cannot generate thumbnail for fuzel", error);
            }
            notifySaved();
        }

        private void notifySaved() {
            TemplateCanvasFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            Activity activity = fragment != null ? fragment.getActivity() : null;
            if (activity == null || activity.isFinishing()) {
                return;
            }

            fragment.hideLoading();

            // The activity is checked again after the loading indicator is hidden, before starting
            // the sharing screen.
            if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            Intent intent = new Intent(fragment.getActivity(), TemplateSharingActivity.class);
            // The sharing screen gets the edited collage and the challenge id.
            intent.putExtra("edited-fuzel", fragment.canvasData);
            intent.putExtra("challenge-id", fragment.challengeId);
            fragment.startActivity(intent);
        }
    }

    /**
     * Receives the purchase check result and runs the save. flag is the thumbnail choice passed
     * down from save.
     */
    static final class SaveProgressCallback implements ToolCheckListener {
        private WeakReference<TemplateCanvasFragment> fragmentRef;
        SaveListener callback;
        boolean flag;

        SaveProgressCallback(TemplateCanvasFragment fragment, SaveListener callback, boolean flag) {
            this.fragmentRef = new WeakReference<TemplateCanvasFragment>(fragment);
            this.callback = callback;
            this.flag = flag;
        }

        @Override
        public final void onChecked(FuzelTools tools) {
            TemplateCanvasFragment fragment = this.fragmentRef != null ? this.fragmentRef.get() : null;
            // No save starts once the fragment is gone or its activity is finishing.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // The third argument is the negation of tools.modified. The saving flag is cleared
            // before the caller's listener runs.
            FuzelManager.getInstance().saveFuzel(fragment.canvasData, flag, !tools.modified, new SaveListener() {
                @Override
                public final void onSuccess() {
                    fragment.saving.set(false);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public final void onFailure(Throwable e) {
                    fragment.saving.set(false);
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            });
        }
    }
}
