package unnamed;

/**
 * Class that represents an object which can be positioned
 */
public interface Positionable {

    double getX();

    /**
     * CollageTemplate.changeAspectRatio scales getWidth2 and getHeight2 per axis.
     */
    double getWidth2();

    double getHeight2();

    int getLayer();

    /**
     * Get kind of this object
     */
    String getKind();

    /**
     * Get ID of this Positionable
     */
    String getId();

    /**
     * Is this positionable visible
     */
    boolean isVisible();
}
