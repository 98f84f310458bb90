/*
 * Mutable wrapper around one CollageTemplate, replaceable through its public field.
 */
package unnamed;

public final class ModelHolder {
    public CollageTemplate model;

    public ModelHolder(final CollageTemplate model) {
        this.model = model;
    }
}
