/*
 * Holds either a boolean with an int, or a float, with isFloat telling which constructor filled
 * it.
 */
package unnamed;

public final class OptionalValue {
    public boolean boolValue;
    public int intValue;
    public boolean isFloat;
    public float floatValue;


    public OptionalValue(boolean boolValue, int intValue) {
        this.boolValue = boolValue;
        this.intValue = intValue;
        this.isFloat = false;
    }

    /**
     * Leaves boolValue and intValue at their defaults, false and 0.
     */
    public OptionalValue(float floatvalue) {
        this.isFloat = true;
        this.floatValue = floatvalue;
    }

}
