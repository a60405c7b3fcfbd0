/*
 * Holds one process-wide encoder, reached through getInstance, that either passes data through
 * unchanged or gzips it.
 */
package app.location.reflow;

import common.DataEncoder;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

/** What all reflows share: the encoder of uploaded data, gzip by default. */
public class ReflowEnvironment {
    private static final ReflowEnvironment INSTANCE = new ReflowEnvironment();

    /**
     * With compress false, the same array comes back. With true, the result is a complete gzip
     * stream, because closing the GZIPOutputStream writes its trailer before toByteArray runs.
     */
    private final DataEncoder encoder = (data, compress) -> {
        if (!compress) {
            return data;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            }
            return out.toByteArray();
        } catch (Exception e) {
            // On any compression error the caller gets null rather than an exception, so callers
            // must check for it.
            return null;
        }
    };

    public static ReflowEnvironment getInstance() {
        return INSTANCE;
    }

    public DataEncoder getEncoder() {
        return encoder;
    }
}
