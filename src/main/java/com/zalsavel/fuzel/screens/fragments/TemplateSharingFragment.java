/*
 * Shows the finished collage preview and lets the user share it to a chosen platform, save it, or
 * open the packs that remove the watermark, then leave for the main screen. onCreate asks
 * ChallengeManager for the challenge record, onAttach and onResume take the activity's share
 * helper, and onResume asks FuzelManager whether the collage's tools are owned. That answer sets
 * hasWatermark and collageInfo, enables the buttons and loads the preview. The preview needs the
 * container size measured in onCreateContentView, so loadPreview defers itself through
 * needsPreviewRefresh until onSize runs. Saving goes through FuzelManager.loadFuzel and a weakly
 * held listener that sets saved; both exits upload the preview image and delete the edited
 * project.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.base.BaseActionBarFragment;
import com.zalsavel.common.base.BaseNABActivity;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.components.NABBaseDialog;
import com.zalsavel.common.components.NABButton;
import com.zalsavel.common.components.NABConfirmDialog;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.common.components.NABTextView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.screens.activities.MainActivity;
import com.zalsavel.fuzel.screens.activities.TemplateSharingActivity;
import com.zalsavel.fuzel.screens.challenge_template.purchase_packs.PurchasePacksActivity;
import com.zalsavel.fuzel.screens.components.MyCollageShareBottomSheet;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.BitmapUtils;
import unnamed.ChallengeManager;
import unnamed.CollageTemplate;
import unnamed.CollageImageLoader;
import unnamed.CollageSubmitCallback;
import unnamed.DoneCallback;
import unnamed.FileCleanup;
import unnamed.FuzelManager;
import unnamed.HttpUtils;
import unnamed.ProjectStorage;
import unnamed.ShareController;
import unnamed.ThumbnailMode;
import unnamed.ViewUtils;

public class TemplateSharingFragment extends BaseActionBarFragment
{
  private static String TAG = "TemplateSharingFragment";
  /**
   * The bound views are set by the view binder in onCreateContentView and are null before that.
   */
  @Bind(R.id.image)
  NABImageView mImageView;
  @Bind(R.id.btn_share)
  NABButton mShareBtn;
  @Bind(R.id.txt_remove_wm)
  NABTextView mRemoveWatermarkTxt;
  @Bind(R.id.btn_save_collage)
  ImageView mSaveBtn;
  @Bind(R.id.container)
  LinearLayout mContainer;

  /**
   * Public and never assigned in this class, so its value comes from outside; onResume,
   * loadPreview, onSaveClick, the share handlers and uploadCollage all read it.
   */
  public CollageTemplate collage;
  /**
   * Set from the purchase check; while true, saving is refused, the remove-watermark link shows,
   * and the flag is passed to each export and as the preview request's thumbnail flag.
   */
  boolean hasWatermark;
  MyCollageShareBottomSheet shareSheet;
  ShareController exporter;
  /**
   * Set only by SaveResultListener from the save outcome; once true, Save shows the success dialog
   * again instead of saving, and the apply action exits without asking.
   */
  private boolean saved;
  /**
   * Set when loadPreview runs before the container has been measured, so onSize can repeat it with
   * the current hasWatermark.
   */
  private boolean needsPreviewRefresh;
  /**
   * True only when the save was started from the apply action's confirm dialog; the success dialog
   * then uploads and leaves for the main screen.
   */
  private boolean exitAfterSave;

  /**
   * One label per export the user started, appended on each click with duplicates kept, and sent
   * along with the upload.
   */
  List<String> sharedChannels;

  /**
   * Null until the challenge lookup answers; while null, analytics events and the upload are
   * skipped.
   */
  PFCollage pfCollage;
  private String challengeId;

  /**
   * Stays -1 until onSize measures the container; loadPreview treats any non-positive size as not
   * yet measured.
   */
  private int containerWidth = -1;
  private int containerHeight = -1;
  /**
   * Purchase check result; its toolIds become the packs offered by openPurchasePacks, which does
   * nothing while this is null.
   */
  private FuzelManager.FuzelTools collageInfo;
  // ChallengeManager and FuzelManager hold their callbacks weakly: these keep them until they answer
  private GetCallback<PFCollage> challengeCallback;
  private FuzelManager.ToolCheckListener purchaseCheck;
  private FuzelManager.FuzelLoadListener saveResult;

  /**
   * The challenge id travels in the arguments bundle, so onCreate can read it even after the
   * system recreates the fragment.
   */
  public static TemplateSharingFragment newInstance(String challengeId) {
    TemplateSharingFragment fragment = new TemplateSharingFragment();
    Bundle args = new Bundle();
    args.putString("challenge-id", challengeId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    needsPreviewRefresh = false;
    sharedChannels = new ArrayList<>();
    challengeId = getArguments().getString("challenge-id");
    // The answer is stored in pfCollage whenever it arrives; code that reads pfCollage checks for
    // null instead of waiting for it.
    ChallengeManager.getInstance().getChallenge(challengeId, challengeCallback = new GetCallback<PFCollage>()
    {

      @Override
      public void done(PFCollage parseObject, ParseException e) {
        loadCollage((PFCollage) parseObject);
      }

      private void loadCollage(PFCollage collage) {
        pfCollage = collage;
      }
    });
  }

  @Override
  public void onAttach(Activity activity) {
    // Any other host is rejected at once, because the share helper, the edited project and the
    // challenge id are all read from a TemplateSharingActivity.
    if (!(activity instanceof TemplateSharingActivity)) {
      throw new IllegalStateException("TemplateSharingFragment must be attached to TemplateSharingActivity");
    }
    TemplateSharingActivity templateSharingActivity = (TemplateSharingActivity) activity;
    exporter = templateSharingActivity.shareHelper;
    super.onAttach(activity);
  }

  @Override
  protected boolean usesActionBar() {
    return true;
  }

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_template_sharing, container, false);
    // The share sheet lies over the whole content, in a root made for the two
    RelativeLayout rootView = new RelativeLayout(container.getContext());
    rootView.addView(view);
    ButterKnife.bind(this, view);
    showBackNavigationIcon();
    hideToolbar();
    setToolbarTitle(R.string.share);

    // bottom Sheet
    shareSheet = new MyCollageShareBottomSheet(container.getContext());
    shareSheet.setOnItemClickListener(shareClickListener);
    // Starts hidden; onShareClick toggles it, and onUpPressed closes it before leaving.
    shareSheet.setVisibility(View.GONE);
    rootView.addView(shareSheet, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    saved = false;
    // ORs the underline into the existing paint flags so the other flags are kept.
    mRemoveWatermarkTxt.setPaintFlags(mRemoveWatermarkTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    ViewUtils.whenSized(mContainer, new ViewUtils.OnSizeListener()
    {
      @Override
      public void onSize(int width, int height) {
        LinearLayout.LayoutParams txtRemoveLayoutParams = (LinearLayout.LayoutParams) mRemoveWatermarkTxt.getLayoutParams();
        // Example: a 1080 px wide container with 32 px padding on each side gives containerWidth
        // 1016.
        containerWidth = width - mContainer.getPaddingLeft() - mContainer.getPaddingRight();
        // Reserves room for the remove-watermark text and its margins, so the preview fits above
        // it when it shows. Example: 1600 high, 32 px top and bottom padding, a 60 px text with 16
        // px margins gives 1600-64-60-32 = 1444.
        containerHeight = height - mContainer.getPaddingTop() - mContainer.getPaddingBottom() - mRemoveWatermarkTxt.getHeight() - txtRemoveLayoutParams.bottomMargin - txtRemoveLayoutParams.topMargin;

        // Only replays a preview that was asked for earlier; if the purchase check has not
        // answered yet, onChecked loads the preview later with the sizes already in place.
        if (needsPreviewRefresh) {
          loadPreview(hasWatermark);
        }
      }
    });
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (getActivity() != null && !getActivity().isFinishing()) {

      TemplateSharingActivity templateSharingActivity = (TemplateSharingActivity) getActivity();
      exporter = templateSharingActivity.shareHelper;
      // Checked again on each resume, so a purchase made in the packs screen updates hasWatermark
      // and the preview on return; the listener reaches the fragment only through a weak
      // reference.
      FuzelManager.getInstance().checkPurchases(collage, false, purchaseCheck = new CollageLoadListener(this));
    }
  }

  private void loadPreview(boolean hasWatermark) {
    // Both sizes must be positive; otherwise the request is remembered through needsPreviewRefresh
    // and replayed by onSize.
    if (containerWidth > 0 && containerHeight > 0) {
      CollageImageLoader.ImageRequest request = CollageImageLoader.getInstance(ThumbnailMode.NORMAL)
          .createRequest(collage)
          .setSize(containerWidth, containerHeight);
      request.thumbnail = hasWatermark;
      request.loadInto(mImageView, new CollageImageLoader.LoadListener()
          {
            @Override
            public void onLoaded() {
              fitPreviewToContainer();
            }

            @Override
            public void onFailed() {
              // A failed load runs the same fitting, which returns early when no bitmap drawable
              // is shown.
              fitPreviewToContainer();
            }

            private void fitPreviewToContainer() {
              Drawable drawable = mImageView.getDrawable();
              if (drawable == null || !(drawable instanceof BitmapDrawable)) {
                return;
              }
              Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
              if (bitmap == null) {
                return;
              }
              int bitmapWidth = bitmap.getWidth();
              int bitmapHeight = bitmap.getHeight();
              if (bitmapWidth == 0 || bitmapHeight == 0) {
                return;
              }
              // Scales to fit inside the container while keeping the aspect ratio. Example: a
              // 2000x1500 bitmap in a 1016x1444 box gives min(0.508, 0.963) = 0.508, so 1016x762.
              float ratio = Math.min(
                  (float) containerWidth / bitmapWidth,
                  (float) containerHeight / bitmapHeight
              );
              int width = (int) (bitmapWidth * ratio);
              int height = (int) (bitmapHeight * ratio);
              ViewGroup.LayoutParams params = mImageView.getLayoutParams();
              // Existing LinearLayout params are edited in place; any other kind is replaced with
              // new LinearLayout params of the fitted size.
              if (params != null && params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams r = (LinearLayout.LayoutParams) params;
                r.width = width;
                r.height = height;
              } else {
                params = new LinearLayout.LayoutParams(width, height);
              }
              mImageView.setLayoutParams(params);
              // Reads the fragment's current hasWatermark, not the argument this load started
              // with.
              mRemoveWatermarkTxt.setVisibility(TemplateSharingFragment.this.hasWatermark ? View.VISIBLE : View.GONE);
            }
          });
    } else {
      needsPreviewRefresh = true;
    }
  }

  @OnClick(R.id.txt_remove_wm)
  protected void onRemoveWmClick() {
    openPurchasePacks();
  }

  @OnClick(R.id.btn_share)
  protected void onShareClick() {
    if (ViewUtils.shouldRun(R.id.btn_share)) {
      if (shareSheet.getVisibility() == View.VISIBLE) {
        shareSheet.hide();
      } else {
        shareSheet.show();
      }
    }
  }

  @OnClick(R.id.btn_save_collage)
  protected void onSaveClick() {
    if (ViewUtils.shouldRun(R.id.btn_save_collage)) {
      // Watermarked collages are not saved; the dialog offers the purchase packs instead, and
      // exitAfterSave is cleared so a later save does not leave the screen.
      if (hasWatermark) {
        exitAfterSave = false;
        showConfirmDialogResources(R.string.template_sharing_save_unpurchased_dialog, R.string.template_sharing_save_unpurchased_message,
            R.string.template_sharing_view_packages, R.string.cancel, new NABConfirmDialog.ConfirmListener()
            {
              @Override
              public void onPositiveClick() {
                openPurchasePacks();
              }

              @Override
              public void onNegativeClick() {

              }
            });
      } else if (!saved) {
        // The listener is kept in saveResult; its answer sets saved and, on success, shows the
        // success dialog.
        FuzelManager.getInstance().loadFuzel(collage, saveResult = new SaveResultListener(this));
      } else {
        // Already saved: the confirmation is shown again and no second save runs.
        showSaveSuccessDialog();
      }
    }
  }

  @Override
  public void setupToolbar(Toolbar toolbar) {
    toolbar.inflateMenu(R.menu.template_sharing);
  }

  @Override
  public boolean onToolbarItemSelected(MenuItem item) {
    TemplateSharingActivity activity = (TemplateSharingActivity) getActivity();
    boolean handled = false;
    if (activity != null && !activity.isFinishing()) {
      switch (item.getItemId()) {
        case R.id.action_apply: {
          // Unsaved work asks first. The positive choice saves and exits from the success dialog,
          // unless the collage is watermarked, in which case onSaveClick clears exitAfterSave and
          // shows the purchase prompt. The negative choice exits without saving.
          if (!saved) {
            showConfirmDialogResources(R.string.template_sharing_save_your_edit_title, R.string.template_sharing_save_your_edit_message,
                R.string.template_sharing_save_your_edit_positive, R.string.template_sharing_save_your_edit_negative, new NABConfirmDialog.ConfirmListener()
                {
                  @Override
                  public void onPositiveClick() {
                    exitAfterSave = true;
                    onSaveClick();
                  }

                  @Override
                  public void onNegativeClick() {
                    exitToMain();
                  }
                });
          } else {
            exitToMain();
          }
          // Only the apply action is consumed; other items, or a missing or finishing activity,
          // return false.
          handled = true;
          break;
        }
      }
    }
    return handled;
  }

  @Override
  public boolean finishWithResult() {
    getActivity().finish();
    return true;
  }

  @Override
  public boolean onUpPressed() {
    boolean handled = false;
    // Back first closes an open share sheet; a second press falls through to the base behaviour.
    if (shareSheet.getVisibility() == View.VISIBLE) {
      shareSheet.hide();
      handled = true;
    } else {
      handled = super.onUpPressed();
    }
    return handled;
  }

  private void openPurchasePacks() {
    // Needs collageInfo, so a click made before the purchase check answers does nothing.
    if (getActivity() != null && !getActivity().isFinishing() && collageInfo != null) {
      Intent packs = new Intent(getActivity(), PurchasePacksActivity.class);
      packs.putExtra("packs", new ArrayList<>(collageInfo.toolIds));
      startActivity(packs);
    }
  }

  private void showSaveSuccessDialog() {
    NABBaseDialog.DialogListenerAdapter dialogListener = new NABBaseDialog.DialogListenerAdapter()
    {
      @Override
      public void onDialogEvent() {
        // Only a save started from the apply action leaves the screen; it passes mode 1 to the
        // main screen, while exitToMain passes 3 together with the challenge id.
        if (exitAfterSave) {
          uploadCollage();
          TemplateSharingActivity activity = (TemplateSharingActivity) getActivity();
          if (activity.isFinishing())
            return;
          FuzelManager.getInstance().deleteFuzel(activity.editedFuzel.fuzelId, null);
          FileCleanup.clearPending();
          Intent intent = new Intent(activity, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("mode", 1);
          activity.startActivity(intent);
          activity.finish();
        }
      }
    };
    BaseNABActivity activity = (BaseNABActivity) getActivity();
    // Once the fragment is no longer active, no dialog is shown.
    if (!isActive()) return;
    activity.showInfoDialog(
        activity.getString(R.string.template_sharing_save_success_dialog),
        activity.getString(R.string.template_sharing_save_success_message),
        dialogListener);
  }

  private void exitToMain() {
    // The upload is started before the edited project is deleted and pending files are cleared.
    uploadCollage();
    TemplateSharingActivity activity = (TemplateSharingActivity) getActivity();
    if (activity.isFinishing())
      return;
    FuzelManager.getInstance().deleteFuzel(activity.editedFuzel.fuzelId, null);
    FileCleanup.clearPending();
    Intent intent = new Intent(activity, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("mode", 3);
    intent.putExtra("initial-challenge-id", activity.challengeId);
    activity.startActivity(intent);
    activity.finish();
  }


  /**
   * Shared by every export: both outcomes close the loading indicator and the sheet, and an error
   * also shows its message.
   */
  DoneCallback exportCallback = new DoneCallback()
  {
    @Override
    public void onSuccess() {
      hideLoading();
      shareSheet.hide();
    }

    @Override
    public void onError(Throwable error) {
      hideLoading();
      shareSheet.hide();
      showErrorText(error.getMessage());
    }
  };

  private View.OnClickListener shareClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v) {

      // Without the activity's share helper, no export starts and no permission is asked for.
      if (exporter == null)
        return;

      final int id = v.getId();

      // Storage read and write permissions are requested before any export; a denial only shows a
      // status message.
      checkAndRequestPermissions(new BaseNABFragment.DeferredPermissionCallback()
      {
        @Override
        public void onPermissionResult(BaseNABFragment fragment, boolean granted) {
          if (granted) {
            showLoadingResource(R.string.loading_exporting);

            shareSheet.hide();
            switch (id) {
              case R.id.my_collage_share_bottom_save_to_device: {
                if (pfCollage != null)
                  Analytics.getInstance().trackEvent(pfCollage.getCollageName(), "Save to device", null);
                // The channel is recorded when the export starts, whatever its outcome.
                sharedChannels.add("Save to device");
                exporter.share(collage, ShareController.SharePlatform.GALLERY, hasWatermark, exportCallback);
                break;
              }
              case R.id.my_collage_share_bottom_share_on_facebook: {
                if (pfCollage != null)
                  Analytics.getInstance().trackEvent(pfCollage.getCollageName(), "Share via Facebook", null);
                sharedChannels.add("Share via Facebook");
                exporter.share(collage, ShareController.SharePlatform.FACEBOOK, hasWatermark, exportCallback);
                break;
              }
              case R.id.my_collage_share_bottom_share_on_instagram: {
                if (pfCollage != null)
                  Analytics.getInstance().trackEvent(pfCollage.getCollageName(), "Share via Instagram", null);
                sharedChannels.add("Share via Instagram");
                exporter.share(collage, ShareController.SharePlatform.INSTAGRAM, hasWatermark, exportCallback);
                break;
              }
              case R.id.my_collage_share_bottom_more: {
                if (pfCollage != null)
                  Analytics.getInstance().trackEvent(pfCollage.getCollageName(), "Share via Others", null);
                sharedChannels.add("Share via Others");
                exporter.share(collage, ShareController.SharePlatform.OTHERS, hasWatermark, exportCallback);
                break;
              }
              // An unknown id only undoes the loading indicator shown above.
              default: {
                hideLoading();
                break;
              }
            }
          } else {
            fragment.showStatus(R.string.msg_external_storage_no_write_permission);
          }
        }
      }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
  };

  /**
   * Receives the purchase check; the weak reference and the finishing check let a late answer
   * arrive after the fragment or activity is gone without touching either.
   */
  static final class CollageLoadListener implements FuzelManager.ToolCheckListener
  {
    private WeakReference<TemplateSharingFragment> fragmentRef;

    CollageLoadListener(TemplateSharingFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void onChecked(FuzelManager.FuzelTools collageInfo) {
      TemplateSharingFragment fragment = null;
      if (fragmentRef != null) {
        fragment = fragmentRef.get();
      }
      if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
        fragment.collageInfo = collageInfo;
        // A collage whose tools report it unmodified keeps the watermark.
        fragment.hasWatermark = !collageInfo.modified;
        // Save and share are enabled here, once the watermark state is known.
        fragment.mSaveBtn.setEnabled(true);
        fragment.mShareBtn.setEnabled(true);
        fragment.mRemoveWatermarkTxt.setVisibility(!fragment.hasWatermark ? View.GONE : View.VISIBLE);
        fragment.loadPreview(fragment.hasWatermark);
      }
    }

  }

  /**
   * Turns the save outcome into the saved flag; a failure sets saved to false and shows nothing.
   */
  static final class SaveResultListener implements FuzelManager.FuzelLoadListener
  {
    private WeakReference<TemplateSharingFragment> fragmentRef;

    SaveResultListener(TemplateSharingFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void onLoaded() {
      onSaveResult(true);
    }

    @Override
    public void onFailed() {
      onSaveResult(false);
    }

    private void onSaveResult(boolean result) {
      TemplateSharingFragment fragment = null;
      if (fragmentRef != null) {
        fragment = fragmentRef.get();
      }
      Activity activity = null;
      if (fragment != null) {
        activity = fragment.getActivity();
      }
      // The result is dropped when the fragment has been collected or its activity is gone or
      // finishing.
      if (fragment == null || activity == null || activity.isFinishing()) {
        return;
      }
      fragment.saved = result;
      if (result) {
        fragment.showSaveSuccessDialog();
      }
    }
  }

  private void uploadCollage() {
    // The upload is skipped when a proxy is set or the challenge record never arrived.
    if (HttpUtils.isProxySet()) {
      Crashlytics.log(Log.DEBUG, TAG, "Not send collage via proxy");
      return;
    }
    if (pfCollage == null) {
      return;
    }
    ChallengeManager challengeManager = ChallengeManager.getInstance();
    // The uploaded image is the bitmap held by the preview view's entry, encoded to JPEG bytes
    // below.
    Bitmap bitmap = mImageView.getEntry().bitmap;
    String challengeId = this.challengeId;
    String collageName = pfCollage.getCollageName();
    List<String> sharedChannels = this.sharedChannels;
    ArrayList<Integer> toolIds = ProjectStorage.getPackageIds(collage);
    ParseFile collageFile = new ParseFile("image.jpg", BitmapUtils.toJpegBytes(bitmap));
    WeakReference<Context> contextRef = new WeakReference<>(null);
    CollageSubmitCallback callback = new CollageSubmitCallback(challengeManager, contextRef, challengeId, collageName, collageFile, sharedChannels, toolIds);
    // The file is saved in the background; CollageSubmitCallback then receives the result along
    // with the challenge id, collage name, shared channels and package ids.
    collageFile.saveInBackground(callback);
  }

}
