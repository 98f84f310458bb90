package unnamed;

/**
 * A mutable holder for one collage, replaceable through the public field.
 */
public final class ModelHolder {
    public Collage model;

    public ModelHolder(final Collage model) {
        this.model = model;
    }
}
