/*
 * Shows the template picker fragment for the photos in the intent, sizes its grid from the
 * display, and serves the image loaders the fragment asks for. setListener must run before the
 * main loader is built, since that loader takes the previewSize and maxItems it computes. A layout
 * chosen on the event bus opens the editor or the pro pack screen. The template that comes back is
 * compared with the picked photos and the previous template, stale renders are queued with
 * FileCleanup for onDestroy, and the fragment is refreshed.
 */
package com.zalsavel.fuzel.screens.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.screens.fragments.TemplatePickerFragment;

import java.util.ArrayList;
import java.util.Map;

import unnamed.AccountManager;
import unnamed.AdConfig;
import unnamed.PickerDebug;
import unnamed.AspectRatio;
import unnamed.BitmapPool;
import unnamed.CollageTemplate;
import unnamed.FileCleanup;
import unnamed.FuzelStore;
import unnamed.ImageCacheManager;
import unnamed.LabelGeometry;
import unnamed.LayoutPreviewLoaderManager;
import unnamed.ModelViewPair;
import unnamed.MutablePair;
import unnamed.PresetLoaderManager;
import unnamed.PreviewSizeSource;
import unnamed.ProjectStorage;
import unnamed.SizeF;
import unnamed.TaskHost;
import unnamed.ToolRegistry;
import com.squareup.otto.Subscribe;

public class TemplatePickerActivity extends BaseNABActivity implements PreviewSizeSource, FuzelStore, TemplatePickerFragment.PickerCallback {
    private static final boolean debugLogging = PickerDebug.enabled;

    /**
     * FileCleanup's current path and index, saved and restored across recreation; null and -1 on a
     * first start.
     */
    private String sessionId = null;
    private int sessionVersion = -1;

    private ArrayList<PhotoItem> pickedPhotos;
    /**
     * Last template returned from another screen; null on first creation, so the first sizing pass
     * uses a square ratio.
     */
    private CollageTemplate editedFuzel;
    private SizeF thumbSize;
    private SizeF previewSize;
    private int maxItems;

    private ImageCacheManager mainAdapter;
    private ImageCacheManager presetAdapter;

    private TemplatePickerFragment pickerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pickedPhotos = getIntent().getParcelableArrayListExtra("picked-photos");

        // A recreation reuses the fragment the manager restored under the same tag instead of
        // adding a second one, and reads back the session fields.
        if (savedInstanceState == null) {
            pickerFragment = TemplatePickerFragment.newInstance(editedFuzel, pickedPhotos);
            addFragment(pickerFragment, "TemplatePickerFragment");
        } else {
            pickerFragment = (TemplatePickerFragment) getSupportFragmentManager().findFragmentByTag("TemplatePickerFragment");
            sessionId = savedInstanceState.getString("session_id");
            sessionVersion = savedInstanceState.getInt("session_version");
        }

        FileCleanup.setCurrentFile(sessionId, sessionVersion);

        // Set on every creation, since a restored fragment is a new instance without it.
        pickerFragment.listener = this;
        setListener(editedFuzel);
        mainAdapter = new LayoutPreviewLoaderManager(previewSize, maxItems);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final boolean isToolbarVisible() {
        return true;
    }

    /**
     * Ads show only when the template banner flag is on and both AccountManager checks are false.
     */
    @Override
    protected final boolean showAds() {
        return AdConfig.getInstance().templateBannerAds &&
                !AccountManager.hasRemoveAds() && !AccountManager.isEnabled();
    }

    /**
     * Cells are (width − (columns + 1) × margin) / columns wide, e.g. 1080 px, one column and a 20
     * px margin give 1040. The item count is the rows fitting in the height under the toolbar and
     * tab strip, rounded up, plus two, times three: 1700 px left over 1080 px rows (1040 + 2 × 20)
     * gives (2 + 2) × 3 = 12. LabelGeometry then returns thumbnail and preview sizes for the
     * template, using a square ratio when it is null.
     */
    @Override
    public final void setListener(CollageTemplate fuzel) {
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final Resources res = getResources();

        final int columnCount = getColumnCount();
        final int windowHeight = metrics.heightPixels - getToolbarHeight() -
                (int) res.getDimension(R.dimen.tabstrip_height);
        final int frameMargin = (int) res.getDimension(R.dimen.layout_picker_item_padding_horizontal);
        final int windowWidth = (metrics.widthPixels - (columnCount + 1) * frameMargin) / columnCount;

        final float defaultWidth   = columnCount == 1 ?
                res.getDimension(R.dimen.layout_picker_item_width) :
                res.getDimension(R.dimen.layout_picker_item_width_hor);
        final float defaultHeight  = columnCount == 1 ?
                res.getDimension(R.dimen.layout_picker_item_height) :
                res.getDimension(R.dimen.layout_picker_item_height_hor);

        final SizeF defaultSize = new SizeF(defaultWidth, defaultHeight);

        final int viewHeight = frameMargin * 2 + windowWidth;
        maxItems = (((int) Math.ceil((float) windowHeight / viewHeight)) + 2) * 3;

        if (debugLogging) {
            Crashlytics.log(Log.DEBUG, "max", "template: " + maxItems);
        }

        final AspectRatio ratio = fuzel != null ? fuzel.aspectRatio : AspectRatio.SQUARE;
        final MutablePair<SizeF, SizeF> sizes = LabelGeometry.computeCanvasSize(
                fuzel,
                ratio,
                windowWidth,
                (int) defaultSize.width,
                (int) defaultSize.height
        );
        thumbSize = sizes.first;
        previewSize = sizes.second;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read from FileCleanup just before saving, so the recreated activity passes the same
        // values back to setCurrentFile.
        sessionId = FileCleanup.currentFilePath;
        sessionVersion = FileCleanup.currentFileIndex;

        outState.putString("session_id", sessionId);
        outState.putInt("session_version", sessionVersion);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Intent output = new Intent();
        output.putExtra("fuzel", editedFuzel);
        setResult(Activity.RESULT_CANCELED, output);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed; Otto does not queue events, so choices posted while
        // paused are not handled here.
        App.getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getEventBus().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The main renderer is cleared whenever the screen is no longer visible.
        resetAdapter();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileCleanup.flushPending();
    }

    /**
     * The editor opens when the view state reports isPremium() or the account has special layouts
     * or is enabled; otherwise the pro pack screen opens under request code 1589.
     */
    @Subscribe
    public void onLayoutChosen(final ModelViewPair fuzelViewPair) {
        if (fuzelViewPair.viewState.isPremium()
                || AccountManager.hasSpecialLayouts() || AccountManager.isEnabled()) {
            // Start edit canvas here:
            showLoadingResource(R.string.layout_apply);

            resetAdapter();

            final CollageTemplate canvas = fuzelViewPair.model;
            editedFuzel = canvas;

            hideLoading();
            final Intent intent = new Intent(this, EditCanvasActivity.class);
            intent.putExtra("fuzel", canvas);
            intent.putExtra("fuzel-tool-ids", ToolRegistry.getInstance().getDefaultToolIds());
            startActivityForResult(intent, 8979);
        } else {
            startActivityForResult(new Intent(this, PropackActivity.class),
                    1589);
        }
    }

    private void resetAdapter() {
        mainAdapter.renderer.clear();
    }

    /**
     * Every request code is handled alike, and a result without data changes nothing. Any photo
     * difference from matchPhotos makes the template's photos the new picked list. If there was a
     * previous template and those photos differ or hasChanges reports a change, the previous
     * template's id is queued in FileCleanup. The returned template, or null when absent, then
     * replaces editedFuzel and goes to the fragment with the diff.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        final CollageTemplate fuzel = (CollageTemplate) data.getSerializableExtra("fuzel");
        Map<String, PhotoItem> diffResult = null;

        if (fuzel != null) {
            // Correct selected photos.
            diffResult = ProjectStorage.matchPhotos(fuzel, pickedPhotos);
            boolean hasChanges = false;
            if (diffResult.size() > 0) {
                hasChanges = true;
            }

            if (hasChanges) {
                if (debugLogging) {
                    Crashlytics.log(Log.DEBUG, "Testing", "Photo changes detected");
                }
                pickedPhotos = (ArrayList<PhotoItem>) fuzel.getPhotos();
            }

            if (editedFuzel != null && (hasChanges || ProjectStorage.hasChanges(fuzel, editedFuzel))) {
                // Canvas has changed, we need to invalidate the currently rendered canvas.
                if (debugLogging) {
                    Crashlytics.log(Log.DEBUG, "Testing", "Changes detected. Need to invalidate cache.");
                }

                FileCleanup.addPendingPath(editedFuzel.fuzelId);
            }
        }

        editedFuzel = fuzel;
        if (pickerFragment != null) {
            pickerFragment.setData(editedFuzel, pickedPhotos, diffResult);
        }
    }

    @Override
    public final ImageCacheManager getDatabase() {
        return mainAdapter;
    }

    /**
     * Only the preset tag is served; other identifiers get null. The preset loader is built once
     * and shares the main loader's decoder when one is available. Cells are square, a third of the
     * width minus two margins. The count is the rows fitting under the toolbar, rounded up, plus
     * one, times three. For example, 1080 px wide, 10 px margins and 1800 px below the toolbar
     * give 340 px cells, 360 px rows and (5 + 1) × 3 = 18.
     */
    @Override
    public final ImageCacheManager findFuzel(final String identifier) {
        if ("preset_adapter_tag".equals(identifier)) {
            if (presetAdapter == null) {
                // Asset decoder
                final TaskHost taskHost = mainAdapter.renderer.getConfig();
                final BitmapPool decoder = taskHost != null ? taskHost.getDecoder() : null;

                final DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                final Resources res = getResources();

                final int windowHeight = metrics.heightPixels - getToolbarHeight();
                final int frameMargin = (int) res.getDimension(R.dimen.preset_picker_item_padding_horizontal);
                final int windowWidth = metrics.widthPixels / 3 - frameMargin * 2;
                final SizeF previewSize = new SizeF(windowWidth, windowWidth);

                final int viewHeight = frameMargin * 2 + windowWidth;
                final int maxFrame  = ((int) Math.ceil((float) windowHeight / viewHeight) + 1) * 3;

                if (debugLogging) {
                    Crashlytics.log(Log.DEBUG, "max", "preset: " + maxFrame);
                }

                presetAdapter = new PresetLoaderManager(previewSize, maxFrame, decoder);
            }

            return presetAdapter;
        }

        return null;
    }

    /**
     * Releasing and clearing the field lets the next findFuzel build a fresh preset loader.
     */
    @Override
    public final void removeFuzel(final String identifier) {
        if ("preset_adapter_tag".equals(identifier)) {
            if (presetAdapter != null) {
                presetAdapter.renderer.release();
                presetAdapter = null;
            }
        }
    }

    /**
     * Any orientation except portrait, undefined included, gives two columns.
     */
    public static int getColumnCount() {
        final Configuration configuration = BaseNABApp.getInstance().getResources().getConfiguration();
        return configuration.orientation != Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
    }

    /**
     * Returns the first computeCanvasSize result; getDefaultSize returns the second. Both are null
     * before setListener runs.
     */
    @Override
    public final SizeF getPreviewSize() {
        return thumbSize;
    }

    @Override
    public final SizeF getDefaultSize() {
        return previewSize;
    }
}
