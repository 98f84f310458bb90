package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.zalsavel.common.base.BaseFacebookActivity;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

import java.io.File;
import java.io.OutputStream;

/**
 * This class handles sharing collages to various social media networks.
 */
public final class ShareController {
    /*
     * Social medias
     */
    TwitterShare twitterShare;
    /**
     * Each platform helper is built once per controller and bound to the same activity.
     */
    FacebookApi facebookShare;
    InstagramProvider instagramShare;
    TumblrShare tumblrShare;

    /**
     * One exporter serves every share; each shareImage call replaces its listener before starting
     * a new export.
     */
    private PhotoExporter shareSession;

    /**
     * Activity that controls the sharing session
     */
    Activity activity;

    /**
     * Platform that user want to share image to
     */
    public enum SharePlatform {
        FACEBOOK,
        TWITTER,
        INSTAGRAM,
        FLICKR,
        EMAIL,
        GALLERY,
        TUMBLR,
        OTHERS
    }

    /**
     * Initialize a new ShareController
     *
     * @param activity Activity where the controller is to be created.
     */
    public ShareController(Activity activity) {
        this.activity = activity;
        shareSession = new PhotoExporter();

        twitterShare = new TwitterShare(this.activity);
        // The activity must subclass BaseFacebookActivity, or this cast throws ClassCastException,
        // even if Facebook is never used.
        facebookShare = new FacebookApi((BaseFacebookActivity) this.activity);
        instagramShare = new InstagramProvider(this.activity);
        tumblrShare = new TumblrShare(this.activity);
    }

    //<editor-fold desc="Activity Life Cycle">
    /**
     * Notifies that app is currently returning from another Activity.
     *
     * @param requestCode The request code of the activity
     * @param resultCode The result code of the activity
     * @param data The data returned from the activity
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its onActivityResult here; only the Twitter and Tumblr
        // helpers receive it.
        twitterShare.onActivityResult(requestCode, resultCode, data);
        tumblrShare.onActivityResult(requestCode, resultCode, data);
    }
    //</editor-fold>

    //<editor-fold desc="Sharing utilities">
    /**
     * Initiate share photo process with specified photo in specified platform.<br>
     * Publishes the resulted photo to <code>platform</code>.
     *  @param collage Collage to export to resulted photo
     * @param platform Platform to share to
     * @param callback Callback when sharing is complete
     */
    public final void share(CollageTemplate collage, SharePlatform platform, DoneCallback callback) {
        // The caption is always empty from this overload, and the exported image is not saved to
        // the gallery.
        shareImage(collage, "", platform, false, callback);
    }

    /**
     * Initiate share photo process with specified photo in specified platform.<br>
     * Publishes the resulted photo to <code>platform</code>.
     *  @param collage Collage to export to resulted photo
     * @param platform Platform to share to
     * @param bSaveToGallery Save the image to gallery application
     * @param callback Callback when sharing is complete
     */
    public final void share(CollageTemplate collage, SharePlatform platform, boolean bSaveToGallery, DoneCallback callback) {
        // The caption is always empty here too; only the gallery flag is passed on to the
        // exporter.
        shareImage(collage, "", platform, bSaveToGallery, callback);
    }

    /**
     * Share for all supported platform other than {@link SharePlatform#FLICKR}.
     *
     * @param photo  Collage to export to resulted photo
     * @param caption Caption passed to platforms that support one
     * @param platform Platform to share to
     * @param bSaveToGallery Save the image to gallery application
     * @param callback Callback when sharing is complete
     */
    private void shareImage(final CollageTemplate photo, final String caption, final SharePlatform platform, final boolean bSaveToGallery, final DoneCallback callback) {
        // Sharing starts only after the export finishes; the callback is reached only through the
        // listener below.
        shareSession.setSource(photo);
        shareSession.listener = new PhotoExporter.ExportListener() {
            @Override
            public void onExported(final String path) {
                switch (platform) {
                    case FACEBOOK:
                        // This is always true once the constructor has succeeded, because the
                        // constructor already cast the activity.
                        if (activity instanceof BaseFacebookActivity) {
                            facebookShare.sharePhoto(path, callback);
                        } else {
                            callback.onError(new IllegalStateException("Activity must subclass BaseFacebookActivity"));
                        }
                        break;
                    case TWITTER:
                        twitterShare.share(path, caption, callback);
                        break;
                    case INSTAGRAM:
                        instagramShare.shareImage(path, callback);
                        break;
                    // Flickr reports an error only after a full export, so the export work is
                    // still done.
                    case FLICKR:
                        callback.onError(new RuntimeException("Not implemented"));
                        break;
                    case EMAIL:
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                        emailIntent.setType("text/html");
                        emailIntent.setData(Uri.parse("mailto:?"));

                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "My Fuzel Photo Collage");
                        try {
                            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.share_via)));
                            // Success only means the chooser was shown; whether a mail is sent is
                            // not known here.
                            callback.onSuccess();
                        } catch (ActivityNotFoundException e) {
                            // No app can handle the intent; the error goes to the caller instead
                            // of crashing.
                            callback.onError(e);
                        }
                        break;
                    case OTHERS:
                        Intent otherIntent = new Intent(Intent.ACTION_SEND);
                        otherIntent.setType("image/jpg");
                        otherIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));

                        try {
                            activity.startActivity(Intent.createChooser(otherIntent, activity.getString(R.string.share_via)));
                            // As with email, success only means the chooser started.
                            callback.onSuccess();
                        } catch (ActivityNotFoundException e) {
                            callback.onError(e);
                        }
                        break;
                    case GALLERY:
                        // Gallery insertion runs off the main thread and reports to the same
                        // callback.
                        new SaveToGalleryTask(callback).execute(path);
                        break;
                    case TUMBLR:
                        tumblrShare.share(path, caption, callback);
                        break;
                    // The callback is never invoked for an unhandled platform.
                    default: // Unknown platform
                        break;
                }
            }

            @Override
            public void onFailed(Throwable e) {
                // Export failures go straight to the caller, and no platform is contacted.
                callback.onError(e);
            }
        };

        // In a low-memory state the SMALL preset is used; its pixel count becomes the base edge
        // length.
        PhotoExporter.ExportSize targetSize = MemoryUtils.isLowMemory()
                ? PhotoExporter.ExportSize.SMALL // Export smaller on low-memory environment
                : PhotoExporter.ExportSize.MEDIUM;
        int baseSize = targetSize.pixels;
        int width = baseSize;
        // The width starts at the base edge, and the height follows the collage's aspect ratio.
        int height = (int) AspectRatio.heightFor(photo.aspectRatio, baseSize);

        // For portrait ratios the height would exceed the base edge. The size is refitted into a
        // baseSize square so that the taller side is bounded instead of the width.
        if (height > width) {
            SizeF baseSizeF = new SizeF(width, height);
            baseSizeF = BitmapUtils.scaleToFit(baseSize, baseSize, baseSizeF);

            width = (int) Math.round(baseSizeF.width);
            height = (int) Math.round(baseSizeF.height);
        }
        // bSaveToGallery goes to the exporter. It is separate from the GALLERY platform, which
        // inserts the exported file itself.
        shareSession.export(width, height, targetSize, bSaveToGallery);
    }
    //</editor-fold>

    static final class SaveToGalleryTask extends ContextAsyncTask<Object, String, Void, String> {
        /**
         * The class is static so the task holds no reference to ShareController; the callback is
         * handed to ContextAsyncTask as its context.
         */
        public SaveToGalleryTask(DoneCallback callback) {
            super(callback);
        }

        @Override
        public final String runInBackground(String... params) throws Exception {
            String path = params[0];
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Fuzel");
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 a row can no longer point at a file the app wrote: the image
                // is copied into the row's own file under DCIM/Fuzel.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Fuzel");
                ContentResolver resolver = App.getAppContext().getContentResolver();
                OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
                out.write(FileUtils.readBytes(path));
                out.close();
                return path;
            }
            // Only a MediaStore row pointing at the existing file path is inserted; the image
            // bytes are not copied.
            values.put(MediaStore.MediaColumns.DATA, path);
            App.getAppContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return path;
        }

        @Override
        public final void onSuccess(String s) {
            super.onSuccess(s);
            // The context may be null, in which case no callback is made.
            DoneCallback cb = (DoneCallback) getContext();
            if (cb != null) {
                cb.onSuccess();
            }
        }

        @Override
        public final void onError(Throwable error) {
            super.onError(error);
            DoneCallback cb = (DoneCallback) getContext();
            if (cb != null) {
                cb.onError(error);
            }
        }
    }
}
