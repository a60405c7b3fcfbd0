package app.location.reflow;

import android.os.Bundle;

/** A location the SDK reports, with its extra facts (e.g. "gnss_source"). */
public class TxLocation {
    private final Bundle extra;

    public TxLocation(Bundle extra) {
        this.extra = extra;
    }

    public Bundle getExtra() {
        return extra;
    }
}
