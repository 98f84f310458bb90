package unnamed;

/**
 * Pairs a collage with a template pack. Both fields are public and mutable.
 */
public final class ModelViewPair {
    public Collage model;
    public TemplatePack viewState;

    public ModelViewPair(final Collage model, final TemplatePack viewState) {
        this.model = model;
        this.viewState = viewState;
    }
}
