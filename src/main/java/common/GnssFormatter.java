/*
 * Turns a GNSS measurements event, or a location together with its satellite status, into
 * newline-terminated comma-separated records. The last record of each epoch ends with
 * ",TXEPOCHEND", and Locale.ENGLISH keeps decimal points as dots on every device locale. The two
 * methods share only this record convention.
 */
package common;

import android.annotation.SuppressLint;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.os.SystemClock;

import java.util.Collection;
import java.util.Locale;

/** GNSS data as text records, one line each. */
public class GnssFormatter {

    @SuppressLint("NewApi")
    public static String formatMeasurements(GnssMeasurementsEvent event) {
        StringBuffer text = new StringBuffer();
        int count = 0;
        // The loop compares its count with the size of the whole collection, so an event with no
        // measurements yields an empty string.
        Collection<GnssMeasurement> set = event.getMeasurements();
        GnssClock clock = event.getClock();
        for (GnssMeasurement meas : set) {
            count++;
            // Each Raw line starts with elapsed realtime and the event's clock fields, which
            // repeat on every line, followed by the measurement's own fields. Clock values guarded
            // by has* checks fall back to 0 when absent, measurement values are written unchecked,
            // and the last field is a fixed 0.0.
            String line = String.format(Locale.ENGLISH,
                            "Raw,%d,%d,%d,%f,%d,%f,%f,%f,%f,%d,%d,%f,%d,%d,%d,%f,%f,%f,%d,%f,%f,%f,%d,%f,%f,%d,%f,%d,%f",
                            SystemClock.elapsedRealtime(),
                            clock.getTimeNanos(),
                            (clock.hasLeapSecond() ? clock.getLeapSecond() : 0),
                            (clock.hasTimeUncertaintyNanos() ? clock.getTimeUncertaintyNanos() : 0.0),
                            clock.getFullBiasNanos(),
                            (clock.hasBiasNanos() ? clock.getBiasNanos() : 0.0),
                            (clock.hasBiasUncertaintyNanos() ? clock.getBiasUncertaintyNanos() : 0.0),
                            (clock.hasDriftNanosPerSecond() ? clock.getDriftNanosPerSecond() : 0.0),
                            (clock.hasDriftUncertaintyNanosPerSecond() ?
                                    clock.getDriftUncertaintyNanosPerSecond() : 0.0),
                            clock.getHardwareClockDiscontinuityCount(),
                            meas.getSvid(),
                            meas.getTimeOffsetNanos(),
                            meas.getState(),
                            meas.getReceivedSvTimeNanos(),
                            meas.getReceivedSvTimeUncertaintyNanos(),
                            meas.getCn0DbHz(),
                            meas.getPseudorangeRateMetersPerSecond(),
                            meas.getPseudorangeRateUncertaintyMetersPerSecond(),
                            meas.getAccumulatedDeltaRangeState(),
                            meas.getAccumulatedDeltaRangeMeters(),
                            meas.getAccumulatedDeltaRangeUncertaintyMeters(),
                            meas.getCarrierFrequencyHz(),
                            meas.getCarrierCycles(),
                            meas.getCarrierPhase(),
                            meas.getCarrierPhaseUncertainty(),
                            meas.getMultipathIndicator(),
                            meas.getSnrInDb(),
                            meas.getConstellationType(),
                            0.0);
            // count reaches size only on the last measurement, so the epoch marker is added
            // exactly once per event.
            if (count == set.size()) {
                line += ",TXEPOCHEND";
            }
            text.append(line);
            text.append("\n");
        }
        return text.toString();
    }

    /** One "Status" line of the fix, then one "Sat" line per satellite, the last ending the epoch. */
    @SuppressLint("NewApi")
    public static String formatStatus(Location location, GnssStatus status) {
        // The Status line carries elapsed realtime, latitude, longitude, accuracy, fix time and
        // satellite count.
        StringBuilder text = new StringBuilder(String.format(Locale.ENGLISH, "Status,%d,%f,%f,%f,%d,%d\n",
                SystemClock.elapsedRealtime(), location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime(), status.getSatelliteCount()));
        // With zero satellites, only the Status line is returned and nothing ends the epoch; e.g.
        // three satellites give three Sat lines, and only the third carries ",TXEPOCHEND".
        for (int i = 0; i < status.getSatelliteCount(); i++) {
            // The used-in-fix, ephemeris and almanac flags are written as 1 or 0.
            text.append(String.format(Locale.ENGLISH, "Sat,%d,%d,%f,%f,%f,%d,%d,%d%s\n",
                    status.getConstellationType(i), status.getSvid(i), status.getCn0DbHz(i),
                    status.getElevationDegrees(i), status.getAzimuthDegrees(i), status.usedInFix(i) ? 1 : 0,
                    status.hasEphemerisData(i) ? 1 : 0, status.hasAlmanacData(i) ? 1 : 0,
                    i == status.getSatelliteCount() - 1 ? ",TXEPOCHEND" : ""));
        }
        return text.toString();
    }
}
