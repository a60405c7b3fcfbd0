package common;

/** Encodes reflow data for upload. */
public interface DataEncoder {
    byte[] encode(byte[] data, boolean compress);
}
