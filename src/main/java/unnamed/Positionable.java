package unnamed;

/**
 * Class that represents an object which can be positioned
 */
public interface Positionable {

    double getX();

    /**
     * CollageTemplate.changeAspectRatio scales getPositionX and getPositionY per axis.
     */
    double getPositionX();

    double getPositionY();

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
