package common;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

public class ZipUtil {
    /** The gunzipped data; null when it is not gzip. */
    public static byte[] unzip(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }
}
