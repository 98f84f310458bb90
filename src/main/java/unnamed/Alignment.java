package unnamed;

/**
 * How a frame's label region docks to the photo's sides and whether it takes the photo's full
 * width or height; read by LabelGeometry.alignLabelRect.
 */
public interface Alignment {

    boolean isLeft();

    boolean isTop();

    boolean isRight();

    boolean isBottom();

    boolean isStretchWidth();

    boolean isStretchHeight();

    boolean isLockRatio();
}
