/*
 * Holds four string slots, where an out-of-range index reads as null and a write to one is
 * dropped, plus two Vectors that addPair keeps parallel.
 */
import java.util.Vector;

/**
 * Fixed set of values with an additional two value mutable data structure.
 */
public final class ParamHolder {

    public String[] values = new String[4];
    public Vector firstValues;
    public Vector secondValues;

    public final String getValue(byte index) {
        if (index < 0 || index >= 4) {
            return null;
        }
        return values[index];
    }

    public final void setValue(byte index, String value) {
        if (index >= 0 && index < 4) {
            values[index] = value;
        }
    }

    /**
     * Only two-element arrays count; a null in either position sets both Vectors to null, so they
     * are either both null or the same length.
     */
    public final void addPair(String[] pair) {
        if (pair != null && pair.length == 2) {

            if (firstValues == null) {
                firstValues = new Vector();
            }
            if (pair[0] == null) {
                secondValues = firstValues = null;
                return;
            }
            firstValues.addElement(pair[0]);

            if (secondValues == null) {
                secondValues = new Vector();
            }
            if (pair[1] != null) {
                secondValues.addElement(pair[1]);
            } else {
                secondValues = firstValues = null;
            }
        }
    }
}
