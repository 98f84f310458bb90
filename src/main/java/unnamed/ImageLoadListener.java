package unnamed;

/**
 * Told on the main thread whether {@link ImageRequestBuilder#into} showed its image.
 */
public interface ImageLoadListener {
    void onLoaded();

    void onFailed();
}
