package unnamed;

/**
 * Json source interface
 */
public interface JsonSource {
    /**
     * Returns the JSON text this object was parsed from or built into.
     */
    String getJson();
}
