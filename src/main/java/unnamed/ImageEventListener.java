package unnamed;

/**
 * Called with the loader that raised the event.
 */
public interface ImageEventListener {
    void onEvent(RendererListener loader);
}
