/*
 * Counts Beidou satellites by checking each satellite's constellation type, and anything that is
 * not a GnssStatus, null included, gives zero counts; e.g. 12 satellites of which 5 are Beidou
 * give GnssStat(5, 12).
 */
package common;

import android.location.GnssStatus;

public class GnssStatParser {
    /** Beidou and all satellites of a GnssStatus; none for anything else. */
    public static GnssStat parse(Object status) {
        if (!(status instanceof GnssStatus)) {
            return new GnssStat(0, 0);
        }
        GnssStatus gnss = (GnssStatus) status;
        int beidou = 0;
        for (int i = 0; i < gnss.getSatelliteCount(); i++) {
            if (gnss.getConstellationType(i) == GnssStatus.CONSTELLATION_BEIDOU) {
                beidou++;
            }
        }
        return new GnssStat(beidou, gnss.getSatelliteCount());
    }
}
