/*
 * Holds one shared zero-length byte array for results that have no bytes.
 */
package common;

public class EmptyArrays {
    public static final byte[] BYTES = new byte[0];
}
