/*
 * Single-method callback that receives a new value as a string.
 */
package unnamed;

public interface ValueSetter {

    void setValue(String value);
}
