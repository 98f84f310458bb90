package com.zalsavel.fuzel.core.photo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppEnvironment;
import unnamed.BitmapEntry;
import unnamed.CancelableTask;
import unnamed.ValueParsers;
import unnamed.ImageRequest;
import unnamed.HttpUtils;
import unnamed.FileUtils;
import unnamed.HashUtils;
import unnamed.Loader;
import unnamed.TaskHost;
import unnamed.JsonConvertible;
import unnamed.LocalImageRequest;
import unnamed.NamedEntity;

public class UriImage extends LocalPhoto implements Parcelable {
  public static final Creator<UriImage> CREATOR = new Creator<UriImage>() {
      public final UriImage createFromParcel(Parcel in) {
          return new UriImage(in);
      }

      public final UriImage[] newArray(int size) {
          return new UriImage[size];
      }
  };
  protected String cacheDir;
  public String thumbUrl;
  public String url;

  final class Downloader extends LocalImageRequest {
    Downloader(LocalPhoto photo, String path, ImageRequest dimension, TaskHost listener) {
      super(photo, path, dimension, listener);
    }

    public final Object load(CancelableTask job) throws Exception {
        return decodeBitmap(job);
    }

    public final BitmapEntry decodeBitmap(final CancelableTask job) throws Exception {
      // fetch the image into the cache file before decoding it
      File cache = new File(this.cacheKey);
      // An existing cache file is decoded as is, so a partly written or stale file is never
      // fetched again here.
      if (!cache.exists()) {
          if (UriImage.this.url.startsWith("fzasset:///")) {
              // The scheme prefix is removed and the rest is opened as a path in the app's asset
              // store.
              InputStream inputStream = AppEnvironment.getInstance().context.getAssets().open(UriImage.this.url.replace("fzasset:///", ""));
              FileOutputStream out = new FileOutputStream(cache);
              FileUtils.copyStream(inputStream, out);
          } else {
              HttpUtils.downloadFile(UriImage.this.url, this.cacheKey, new HttpUtils.ProgressListener() {
                  // Reports the job's cancelled state on each progress callback, and logs the URL
                  // when the job has been cancelled.
                  public final boolean onProgress(float progress) {
                      if (job.isCancelled()) {
                          Log.d("UriImage", "Cancelling downloading image job " + UriImage.this.url);
                      }
                      return job.isCancelled();
                  }
              });
          }
      }
      return super.decodeBitmap(job);
    }
  }

  public UriImage() {
  }

  public UriImage(String url) {
    this(url, null);
  }

  private UriImage(PhotoItem photo) {
      super(photo);
  }

  public UriImage(String url, String thumbUrl) {
    // The name starts empty and is replaced with the cache path once the URL is known.
    super("", NamedEntity.nextId());
    String mime;
    this.url = url;
    this.thumbUrl = thumbUrl;
    if (url != null) {
        // The extension check is case-sensitive, so "photo.JPG" ends up as "image/unknown".
        if (url.endsWith(".jpg")) {
            mime = "image/jpeg";
        } else if (url.endsWith(".jpeg")) {
            mime = "image/jpeg";
        } else if (url.endsWith(".png")) {
            mime = "image/png";
        } else if (url.endsWith(".gif")) {
            mime = "image/gif";
        } else {
            mime = "image/unknown";
        }
    } else {
        mime = "image/unknown";
    }
    this.mimeType = mime;

    this.cacheDir = getCacheDir();
    // Recomputed from the URL, so the cache path depends on the URL and not on any path given
    // earlier.
    this.name = getCachePath();
  }

  public UriImage(Parcel in) {
    // LocalPhoto's five values come first, then the three strings in the order writeToParcel
    // writes them.
    super(in);
    String[] g = new String[3];
    in.readStringArray(g);
    this.url = g[0];
    this.thumbUrl = g[1];
    this.mimeType = g[2];

    this.cacheDir = getCacheDir();
    // The name read from the Parcel is replaced by the cache path under the current cache
    // directory.
    this.name = getCachePath();
  }

  public final JsonConvertible fromJson(JSONObject json) throws JSONException {
    return readJson(json);
  }

  public Object clone() throws CloneNotSupportedException {
    return copyImage();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeStringArray(new String[]{this.url, this.thumbUrl, this.mimeType});
  }

  public final String getHashedPath() {
    return getPathHash();
  }

  /**
   * Hashes the URL rather than name, unlike LocalPhoto; a copy carries cacheName and reuses it.
   */
  public final String getPathHash() {
    if (!TextUtils.isEmpty(this.cacheName)) {
      return this.cacheName;
    }
    this.cacheName = HashUtils.hash(this.url);
    return this.cacheName;
  }

  public String getCacheDir() {
      // Looked up once from the cache store and kept in the field afterwards.
      if (TextUtils.isEmpty(this.cacheDir)) {
        this.cacheDir = AppEnvironment.getInstance().cacheProvider.getCacheStore().getDirectoryName();
      }
      return this.cacheDir;
  }

  public final String getCachePath() {
      this.cacheDir = getCacheDir();
      return this.cacheDir + File.separator + getPathHash();
  }

  public final String getDownloadPath() {
      return getCachePath() + ".dl";
  }

  public final boolean isCached() {
      return new File(getCachePath()).exists();
  }

  public final JSONObject toJson() throws JSONException {
      JSONObject json = super.toJson();
      json.put("imageUrl", this.url);
      json.put("thumbUrl", this.thumbUrl);
      json.put("className", "UriImage");
      return json;
  }

  public final PhotoItem readJson(JSONObject json) throws JSONException {
      // name comes back from imagePath as written; the cache directory and path are not recomputed
      // here.
      PhotoItem photoItem = super.readJson(json);
      this.url = ValueParsers.optStringOrNull(json, "imageUrl");
      this.thumbUrl = ValueParsers.optStringOrNull(json, "thumbUrl");
      return photoItem;
  }

  public final Loader<BitmapEntry> createTask(ImageRequest renderSize, TaskHost listener) {
      return new Downloader(this, this.name, renderSize, listener);
  }

  private UriImage copyImage() {
      // The PhotoItem copy constructor copies name and cacheName, but not the URL fields, which
      // are set here.
      UriImage dest = new UriImage(this);
      dest.url = this.url;
      dest.thumbUrl = this.thumbUrl;
      return dest;
  }

  public final LocalPhoto copyLocalPhoto() {
      return copyImage();
  }

  public final PhotoItem copy() {
      return copyImage();
  }

  public final void setName(String name) {
    this.name = name;
  }
}
