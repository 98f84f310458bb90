/*
 * Zips a collage's upload folder, exports a preview image, and saves a PFCollage row that points
 * at both uploaded files. runInBackground reads the template, name, author and pairs of related
 * decor ids from data. It uploads both files through ParseHelper before building the row, then
 * returns the saved collage. onSuccess and onError forward the outcome to the optional
 * UploadCallback.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Uploads a collage to Parse.
 */
public final class UploadTask extends ContextAsyncTask<Object, Object, Void, PFCollage> {
  private static final boolean DEBUG = Flags.enabled;

  UploadCallback callback;

  public UploadTask(UploadCallback callback) {
    super(null);
    this.callback = callback;
  }

  @Override
  public final PFCollage runInBackground(Object[] data) throws Exception {
    // data must hold, in order, the template, collage name, ParseUser author and a list of id
    // pairs. A wrong type fails the cast.
    CollageTemplate template = (CollageTemplate) data[0];
    String collageName = (String) data[1];
    ParseUser collageAuthor = (ParseUser) data[2];
    @SuppressWarnings("unchecked")
    List<MutablePair<String, String>> groups = (List<MutablePair<String, String>>) data[3];

    if (DEBUG) Crashlytics.log(Log.DEBUG, "ChallengeUploader", "------------------------------------------------");
    if (DEBUG) Crashlytics.log(Log.DEBUG, "ChallengeUploader", "Uploading new challenge (fuzel id: " + template.fuzelId +")");

    Context context = App.getContext();

    CacheDirectories.getInstance();
    String challengeDir = CacheDirectories.getChallengesUploadDir(context);
    // The folder and the zip sit in the challenges upload directory, named fuzelId and fuzelId +
    // ".zip".
    String challengeUploadFolder = FileUtils.joinPath(challengeDir, template.fuzelId);
    String fuzelZipFile = FileUtils.joinPath(challengeDir, template.fuzelId + ".zip");
    FileUtils.zipFile(challengeUploadFolder, fuzelZipFile);

    if (DEBUG) Crashlytics.log(Log.DEBUG, "ChallengeUploader", "Zipped folder to " + fuzelZipFile);
    if (DEBUG) Crashlytics.log(Log.DEBUG, "ChallengeUploader", "Uploaded fuzel.zip (Local: " + fuzelZipFile + ")");

    PhotoExporter exporter = new PhotoExporter();
    exporter.saveToGallery = false;
    exporter.setSource(template);

    AspectRatio ratio = template.aspectRatio;
    // The preview width is fixed at 2048, and its height follows the template's aspect ratio.
    int exportWidth = 2048;
    int exportHeight = (int) AspectRatio.heightFor(ratio, 2048.0f);
    String previewFilePath = exporter.exportPhoto(
        exportWidth, exportHeight, PhotoExporter.ExportSize.MEDIUM, false);

    if (DEBUG) Crashlytics.log(Log.DEBUG, "ChallengeUploader", "Uploaded preview.jpg (Local: " + previewFilePath + ")");

    JSONArray packageIds = buildPackageIds(template);

    if (DEBUG) Crashlytics.log(Log.DEBUG, "ChallengeUploader", "Used package ids: " + packageIds.toString());

    // Relationship between decor objects
    JSONArray relatedObjs = buildRelatedObjects(groups);

    if (DEBUG) Crashlytics.log(Log.DEBUG, "ChallengeUploader", "Related objects: " + relatedObjs.toString());

    // If either upload throws, no collage row is saved.
    ParseFile fuzelFile = ParseHelper.uploadFile("fuzel.zip", fuzelZipFile);
    ParseFile previewFile = ParseHelper.uploadFile("preview.jpg", previewFilePath);

    // These keys are the column names stored on the row. isAndroidUploaded is always true.
    PFCollage collage = new PFCollage();
    collage.put("collageName", collageName);
    collage.put("collageFuzel", fuzelFile);
    collage.put("collagePreview", previewFile);
    collage.put("collagePackageIDs", packageIds);
    collage.put("collageAuthor", collageAuthor);
    collage.put("groupsOfRelatedDecorObject", relatedObjs);
    collage.put("isAndroidUploaded", true);
    // save() completes before the return, so the caller receives a collage that has been stored.
    collage.save();

    return collage;
  }

  /**
   * Collects the package ids of the frame, labels and stickers used in the collage.
   *
   * @return a JSONArray of package ids
   */
  private static JSONArray buildPackageIds(CollageTemplate template) {
    // A set, so several items from one package add its id once. The array order follows HashSet
    // iteration and is unspecified.
    Set<Long> usedPackageIds = new HashSet<>();

    if (template.frame != null) {
      Frame frame = template.frame;
      // The frame's backgroundColor, and below each item's layer, serve as asset ids. Items that
      // are neither TextItem nor Sticker add nothing.
      long packgId = StoreManager.getPackageIdForAsset("frame", frame.backgroundColor);
      usedPackageIds.add(packgId);
    }

    List<Positionable> freeobjs = template.objects;
    if (freeobjs != null && freeobjs.size() > 0)
      for (Positionable item : freeobjs) {
        if (item instanceof TextItem) {
          long packgId = StoreManager.getPackageIdForAsset("label", item.getLayer());
          usedPackageIds.add(packgId);
        } else if (item instanceof Sticker) {
          long packgId = StoreManager.getPackageIdForAsset("sticker", item.getLayer());
          usedPackageIds.add(packgId);
        }
      }

    JSONArray ids = new JSONArray();
    for (long id : usedPackageIds)
      ids.put(id);

    return ids;
  }

  /**
   * One two-element array per pair, in list order. Example: pairs (a, b) and (c, d) give
   * [["a","b"],["c","d"]], and an empty list gives [].
   */
  private static JSONArray buildRelatedObjects(List<MutablePair<String, String>> groups) {
    JSONArray relatedObjs = new JSONArray();

    for (MutablePair<String, String> pair : groups) {
      JSONArray arr = new JSONArray();
      arr.put(pair.first);
      arr.put(pair.second);
      relatedObjs.put(arr);
    }

    return relatedObjs;
  }



  @Override
  public final void onError(Throwable throwable) {
    super.onError(throwable);

    if (callback != null)
      callback.onError(throwable);
  }

  @Override
  public final void onSuccess(PFCollage collage) {
    super.onSuccess(collage);

    if (callback != null)
      callback.onSuccess();
  }
}
