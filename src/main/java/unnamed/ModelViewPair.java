/*
 * Pairs a CollageTemplate with a TemplatePack; both public fields may be reassigned.
 */
package unnamed;

public final class ModelViewPair {
    public CollageTemplate model;
    public TemplatePack viewState;

    public ModelViewPair(final CollageTemplate model, final TemplatePack viewState) {
        this.model = model;
        this.viewState = viewState;
    }
}
