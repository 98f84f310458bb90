package unnamed;

/**
 * Takes a renderer listener and can be reset.
 */
public interface Callback {
    
    void accept(RendererListener listener);

    void reset();

}
