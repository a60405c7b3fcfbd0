/*
 * Parses the stored "day:bytes;" string into a map sorted by day. Callers add bytes to the current
 * day and sum either that day or the last 30. Each method takes the current time from the caller,
 * and nothing reaches the preference until save.
 */
package common;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * Bytes sent per day over the last 30 days, kept under one preference key as "day:bytes;...". Days
 * are counted in UTC+8.
 */
public class TrafficRecorder {
    private static final long DAY = 86400000L;
    private final SharedPreferences prefs;
    private final String key;
    private final Map<Long, Long> costs = new TreeMap<>();

    public TrafficRecorder(SharedPreferences prefs, String key) {
        this.prefs = prefs;
        this.key = key;
        // Pieces without exactly one colon are skipped, including the empty piece after the last
        // ';' and the empty default.
        for (String entry : prefs.getString(key, "").split(";")) {
            String[] parts = entry.split(":");
            if (parts.length == 2) {
                costs.put(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
            }
        }
    }

    private static long day(long time) {
        // Adding 8 hours before dividing makes days roll over at UTC+8 midnight: 57600000 ms,
        // which is 16:00 UTC, gives (57600000 + 28800000) / 86400000 = 1.
        return (time + 28800000L) / DAY;
    }

    public long getDayCost(long now) {
        Long cost = costs.get(day(now));
        return cost == null ? 0L : cost;
    }

    public long getMonthCost(long now) {
        long sum = 0;
        for (Map.Entry<Long, Long> entry : costs.entrySet()) {
            // Today and the 29 days before it count, and older days are ignored.
            if (day(now) - entry.getKey() < 30) {
                sum += entry.getValue();
            }
        }
        return sum;
    }

    public void add(long now, long bytes) {
        costs.put(day(now), getDayCost(now) + bytes);
    }

    /** Stores the days of the last 30 only. */
    public void save(long now) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Long, Long> entry : costs.entrySet()) {
            if (day(now) - entry.getKey() < 30) {
                text.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
            }
        }
        prefs.edit().putString(key, text.toString()).apply();
    }
}
