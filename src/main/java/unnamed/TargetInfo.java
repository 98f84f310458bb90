package unnamed;

/**
 * The thing a canvas gesture transforms: a mold's photo or the handler of a decoration.
 */
public interface TargetInfo {

    TransformState getTouchData();

    String getItemId();

    void setInteractable(boolean interactable);
}
