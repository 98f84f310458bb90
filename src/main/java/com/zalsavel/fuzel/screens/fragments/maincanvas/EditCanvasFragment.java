/*
 * Edits a collage on the main canvas. It connects the canvas view's layers to one presenter and
 * saves the collage through FuzelManager, letting only one save run at a time. After each saved
 * version it saves again five seconds later, as long as canvas touch is allowed. Done saves with a
 * thumbnail, then opens the host's collage screen. Upload, shown outside release builds, renders
 * each mold to a JPEG, writes a JSON config beside the images and starts an upload task. Fill
 * events from the event bus, received between onStart and onStop, change the canvas alpha, the
 * border color or the border pattern.
 */
package com.zalsavel.fuzel.screens.fragments.maincanvas;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.components.NABEditText;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.photo.Pattern;
import com.zalsavel.fuzel.screens.activities.BaseCanvasActivity;
import com.zalsavel.fuzel.ui.GridView;
import com.zalsavel.fuzel.ui.MoldView;
import com.parse.ParseUser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AccountManager;
import android.support.v7.app.AlertDialog;
import unnamed.AppPrefs;
import unnamed.AssetRepository;
import unnamed.AssetWrapper;
import unnamed.CollageTemplate;
import unnamed.TemplateLoader;
import unnamed.ErrorLogger;
import unnamed.FileUtils;
import unnamed.FuzelManager;
import unnamed.FuzelManager.SaveListener;
import unnamed.FuzelPresenter;
import unnamed.CacheDirectories;
import unnamed.BitmapUtils;
import unnamed.SizeF;
import unnamed.OptionalValue;
import unnamed.OverlapDetector;
import com.squareup.otto.Subscribe;
import unnamed.Transition;
import unnamed.UploadCallback;
import unnamed.UploadTask;
import unnamed.Mold;

public class EditCanvasFragment extends BaseCanvasFragment {

    /**
     * Message code that SaveHandler turns into an autosave.
     */
    protected static final int MSG_SAVE = 10;
    /**
     * Delay in milliseconds between a saved version and the next autosave.
     */
    private static final int SHORT_SAVE_TIME = 5000;
    /**
     * Created in onCreate and used by onVersionSaved to schedule autosaves.
     */
    SaveHandler saveHandler;
    /**
     * Set while a save runs. compareAndSet in save lets only one caller start a save, and the
     * subclass uses the same flag.
     */
    AtomicBoolean saving;
    /**
     * Listener of the latest request made while a save was running. A newer request replaces an
     * older one, so only the last of them is run.
     */
    private final AtomicReference<SaveListener> pendingListener = new AtomicReference<SaveListener>();
    /**
     * Thumbnail choice that goes with pendingListener. It is written before the listener is
     * published.
     */
    private volatile boolean pendingWithThumbnail;

    /**
     * The cast needs ids to be an ArrayList. Any other List type throws ClassCastException here.
     */
    public static EditCanvasFragment newInstance(List<String> ids, CollageTemplate mRemakeTemplate) {
        EditCanvasFragment fragment = new EditCanvasFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("fuzel-tool-ids", (ArrayList<String>) ids);
        bundle.putSerializable("fuzel", mRemakeTemplate);
        fragment.setArguments(bundle);
        return fragment;
    }

    public EditCanvasFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler holds the fragment weakly. It is bound to the looper of the thread running
        // onCreate, so autosaves run on that thread.
        saveHandler = new SaveHandler(this);
        saving = new AtomicBoolean(false);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        setToolbarTitle(R.string.ab_title_main_canvas);
        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop means fill events reach the canvas only
        // while the fragment is started.
        App.getEventBus().register(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        App.getEventBus().unregister(this);

        super.onStop();
    }

    @Override
    protected final void onSetupCanvasView() {
        // The canvas, its grid, both frames and the decor layer all report to this one presenter.
        toolController = new FuzelPresenter(
                App.getContext(),
                getFuzelHost(),
                mFuzelContainer,
                fuzelView,
                fuzelAdapter,
                previewSource);
        fuzelView.setListener(toolController);
        fuzelView.getGridView().setListener(toolController);
        fuzelView.getFrameAbove().setListener(toolController);
        fuzelView.getFrameBelow().setListener(toolController);
        fuzelView.getDecorLayerView().setListener(toolController);
    }

    /** {@inheritDoc} */
    @Override
    public final void setupToolbar(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.edit_canvas);
        // The upload action is hidden only when the build type is RELEASE.
        toolbar.getMenu().findItem(R.id.action_upload).setVisible(AppPrefs.getBuildType() != AppPrefs.BuildType.RELEASE);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.action_edit_done:
                processed = true;

                // The saving indicator is hidden in CanvasSaveListener on both success and failure.
                showLoadingResource(R.string.saving);
                // If a save is already running, this listener is queued and runs after that save
                // ends.
                save(true, new CanvasSaveListener(this));
                break;

            case R.id.action_upload:
                processed = true;

                // A user who is not logged in gets an error and no dialog.
                if (!AccountManager.isLoggedIn()) {
                    showErrorText("You have to log in first to upload the challenge");
                    break;
                }

                Context context = getActivity();
                final NABEditText text = new NABEditText(context);
                text.setInputType(InputType.TYPE_CLASS_TEXT);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog.Builder dialogConfig = builder.setTitle("Enter challenge name");
                dialogConfig.setView(text);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before the name is checked. After an empty-name error,
                        // the user must choose upload again.
                        dialog.dismiss();

                        String name = text.getText().toString();
                        if (TextUtils.isEmpty(name)) {
                            showErrorText("You have to name the challenge before uploading");
                            return;
                        }

                        FragmentActivity activity = getActivity();
                        if (activity instanceof BaseNABActivity) {
                            ((BaseNABActivity) activity).showLoading("Uploading...", true, false, false);
                        }

                        // The task holds the canvas data, view, adapter and name. Its source, view
                        // and editor fields are read below.
                        OverlapDetector task = new OverlapDetector(canvasData, fuzelView, fuzelAdapter, name);
                        task.callback = new UploadCallback() {
                            @Override
                            public final void onSuccess() {
                                hideLoading();
                            }

                            @Override
                            public final void onError(Throwable error) {
                                hideLoading();
                                showErrorText(error.getMessage());
                            }
                        };

                        // Prepare the upload folder: <root>/<fuzel id>/images and <root>/<fuzel id>/fuzel.json
                        task.rootPath = FileUtils.joinPath(
                                CacheDirectories.getInstance().getChallengesUploadDir(App.getContext()), task.source.fuzelId);
                        task.imagesPath = FileUtils.joinPath(task.rootPath, "images");
                        task.jsonPath = FileUtils.joinPath(task.rootPath, "fuzel.json");
                        // Both folders must exist before the mold images and the JSON are written
                        // into them.
                        FileUtils.ensureDirectory(task.rootPath);
                        FileUtils.ensureDirectory(task.imagesPath);

                        // Photo items are rewritten on a copy, so task.source keeps its own photo
                        // items.
                        CollageTemplate copy = task.source.copy();
                        // Each grid cell gives one image named after its mold id. For example,
                        // mold "a1" becomes images/a1.jpg.
                        for (Mold mold : copy.grid.cells) {
                            String moldId = mold.moldId;
                            String fileName = moldId + ".jpg";
                            String filePath = FileUtils.joinPath(task.imagesPath, fileName);

                            // Render the mold's visible area into its own image
                            MoldView view = task.view.getGridView().getMold(moldId);
                            // Drawing the whole bitmap through the view's current matrix onto a
                            // bitmap of the view's size keeps only the part shown inside the mold.
                            Matrix currentMatrix = view.getCurrentMatrix();
                            Bitmap bitmap = view.getBitmap();
                            Bitmap cropped = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                            new Canvas(cropped).drawBitmap(bitmap, currentMatrix, null);
                            // Saved at quality 50.
                            BitmapUtils.saveBitmapToFile(cropped, filePath, 50);

                            PhotoItem photoItem = task.editor.getMoldPhoto(moldId);
                            photoItem.setName(fileName);
                            // Each photo is set to fill the whole grid, centered and unrotated.
                            // For an 800x600 grid the center is (400, 300). Its original size
                            // becomes the mold view's size.
                            photoItem.width = task.editor.getGridWidth();
                            photoItem.height = task.editor.getGridHeight();
                            photoItem.centerX = task.editor.getGridWidth() / 2.0F;
                            photoItem.centerY = task.editor.getGridHeight() / 2.0F;
                            photoItem.setOriginalSize(new SizeF(view.getWidth(), view.getHeight()));
                            photoItem.rotation = 0.0;
                            mold.setPhoto(photoItem, false, false);
                        }

                        String jsonPath = task.jsonPath;
                        // The JSON is written from the copy with the rewritten photo items, but
                        // the upload call itself is given task.source.
                        TemplateLoader.saveConfig(copy, new File(jsonPath));
                        // Rendering and file writes above run in this click handler. Only the
                        // upload goes through UploadTask, whose callback hides the loading
                        // indicator.
                        new UploadTask(task.callback).executeCompat(task.source, task.name, ParseUser.getCurrentUser(), task.findOverlaps());
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                // The builder calls return the same builder, so builder.create() includes the
                // title, the text field and both buttons.
                AlertDialog.Builder buttonConfig = dialogConfig.setPositiveButton(R.string.ok, clickListener);
                buttonConfig.setNegativeButton(R.string.cancel, cancelListener);
                builder.create().show();

                break;
        }

        // Items not handled here return false.
        return processed;
    }

    /** {@inheritDoc} */
    @Override
    public final void onVersionSaved(long timeInMillis) {
        // Scheduling happens after the base handling of the saved version.
        super.onVersionSaved(timeInMillis);

        // Always true in this class, so every saved version schedules another save 5000 ms later.
        // That save has no listener and is dropped if a save is running then.
        if (allowsCanvasTouch()) {
            // Save again after a short delay
            if (BaseCanvasFragment.DEBUG) {
                Crashlytics.log(Log.INFO, "FuzelSave", "Autosaving fuzel...");
            }
            saveHandler.sendMessageDelayed(
                    saveHandler.obtainMessage(MSG_SAVE),
                    SHORT_SAVE_TIME);
        }
    }

    /**
     * Only one save runs at a time. A call with a listener made while a save is running is run
     * once that save ends; one without a listener is dropped. The flag is cleared on both success
     * and failure, before the listener runs.
     */
    protected void save(boolean withThumbnail, SaveListener listener) {
        // Only the caller that flips the flag from false to true starts a save.
        if (saving.compareAndSet(false, true)) {
            FuzelManager.getInstance().saveFuzel(canvasData, withThumbnail, false, new SaveListener() {
                @Override
                public final void onSuccess() {
                    // The flag is cleared before the pending request runs, so that request can
                    // start its own save.
                    saving.set(false);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    runPendingSave();
                }

                @Override
                public final void onFailure(Throwable e) {
                    saving.set(false);
                    if (listener != null) {
                        listener.onFailure(e);
                    }
                    runPendingSave();
                }
            });
        } else if (listener != null) {
            // A save is running. The thumbnail choice is stored before the listener, so whoever
            // takes the listener sees the matching choice.
            pendingWithThumbnail = withThumbnail;
            pendingListener.set(listener);
            // The running save may have ended between the failed compareAndSet and the set above,
            // with its runPendingSave finding nothing. This check makes sure the request still
            // runs.
            if (!saving.get()) {
                runPendingSave();
            }
        }
    }

    /**
     * getAndSet(null) hands a queued listener to only one caller, even when the ending save and
     * the re-check above both get here.
     */
    private void runPendingSave() {
        boolean withThumbnail = pendingWithThumbnail;
        SaveListener next = pendingListener.getAndSet(null);
        if (next != null) {
            // If another save started in the meantime, this call queues the listener again.
            save(withThumbnail, next);
        }
    }

    @Override
    protected boolean allowsCanvasTouch() {
        // Returning true keeps the autosave chain in onVersionSaved running.
        return true;
    }

    @Override
    public final void setupActionBar(Transition transition, Object... values) {
        super.setupActionBar(transition, values);

        // The host must be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.ab_title_main_canvas);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dark_background)));
        }
    }

    @Subscribe
    public void onFillChanged(final OptionalValue fillValue) {
        updateFill(fillValue);
    }

    protected final void updateFill(final OptionalValue fillValue) {
        // isFloat selects alpha. Otherwise boolValue chooses between a border color and a pattern,
        // and intValue holds the color or the pattern asset id.
        if (fillValue.isFloat) {
            // handle transparent
            fuzelView.setAlpha(fillValue.floatValue);
        } else {
            GridView gridView = fuzelView.getGridView();
            // Fill changes that arrive before the grid exists are ignored.
            if (gridView == null) {
                return;
            }

            boolean isColor = fillValue.boolValue;
            if (isColor) {
                gridView.setBorderBackground(fillValue.intValue);
            } else {
                AssetWrapper wrapper = AssetRepository.getInstance().getPatternAsset(fillValue.intValue);
                Asset asset = wrapper.asset;
                // The pattern's first argument is the current time, so each pick gets a new value.
                // The asset nid is cast to int.
                Pattern pattern = new Pattern(
                        String.valueOf(System.currentTimeMillis()),
                        (int) wrapper.asset.getNid(),
                        asset.getTitle(),
                        asset.getOrder());
                gridView.setBorderBackground(pattern);
            }
        }
    }

    @Override
    protected Bundle buildToolArguments(String toolId, Object model) {
        final Bundle bundle = super.buildToolArguments(toolId, model);
        // Adds the manage-packs flag to the arguments built by the base class.
        bundle.putBoolean("show-manage-packs", true);
        return bundle;
    }

    /**
     * A failed save is logged in debug builds and shown as an error, keeping the user on the
     * canvas. A failed thumbnail alone (a null error, the project itself saved) is handled like a
     * success. Either way the saving indicator is hidden.
     */
    static final class CanvasSaveListener implements SaveListener {

        /**
         * A weak reference, so a save still running does not keep the fragment alive.
         */
        private WeakReference<EditCanvasFragment> fragmentRef;

        CanvasSaveListener(EditCanvasFragment fragment) {
            this.fragmentRef = new WeakReference<EditCanvasFragment>(fragment);
        }

        @Override
        public final void onSuccess() {
            notifySaved();
        }

        @Override
        public final void onFailure(Throwable error) {
            // Log and report
            if (DEBUG) {
                // In debug builds every failure is logged, including a null error.
                ErrorLogger.logError("FuzelSave", "Cannot generate thumbnail for fuzel", error);
            }
            if (error == null) {
                notifySaved();
                return;
            }
            // Nothing is shown once the fragment is gone or its activity is finishing.
            EditCanvasFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            Activity activity = fragment != null ? fragment.getActivity() : null;
            if (activity == null || activity.isFinishing()) {
                return;
            }

            fragment.hideLoading();
            fragment.showErrorText("Cannot save the collage");
        }

        private void notifySaved() {
            EditCanvasFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            Activity activity = fragment != null ? fragment.getActivity() : null;
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The host activity must be a BaseCanvasActivity.
            fragment.hideLoading();
            ((BaseCanvasActivity)fragment.getActivity()).openMyCollage();
        }
    }

    /**
     * Runs delayed autosave messages. It holds the fragment weakly and ignores messages once the
     * fragment is collected or its activity is gone or finishing.
     */
    static final class SaveHandler extends Handler {

        WeakReference<EditCanvasFragment> fragmentRef;

        SaveHandler(EditCanvasFragment fragment) {
            this.fragmentRef = new WeakReference<EditCanvasFragment>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            EditCanvasFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MSG_SAVE:
                    // The autosave has no thumbnail and no listener, so it is dropped if another
                    // save is running.
                    fragment.save(false, null);
                    break;
            }
        }
    }
}
