/*
 * Reads a file of JSON heart events into parallel per-event arrays of relative time, heart rate
 * and status, plus a flat list of inter-beat intervals that each point back to their event. read
 * times every event from the first timestamp, tallies valid readings, valid intervals and odd
 * input, and throws IOException on oversized input, a missing timestamp or values, or malformed
 * JSON. heartWindow then filters those arrays by time, showing only readings with status 1, so it
 * needs the arrays that read fills. heartStatusText maps a status code to a label.
 */
package ai.biosphere.rawbridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Streaming heart event parser. It fails on events without a timestamp or values instead of skipping them. */
public final class HeartSignal {
    /**
     * Every interval from every event in file order; its size gives the next 1-based order number
     * and is the cap checked in read.
     */
    public final List<Interval> intervals = new ArrayList<>();
    /**
     * Seconds since the first event's timestamp, one entry per event and index-aligned with
     * heartRate and heartStatus; set only once read has consumed the whole file.
     */
    public double[] seconds;
    public double[] heartRate;
    /**
     * Null where the status was absent, non-numeric or not a whole number.
     */
    public Integer[] heartStatus;
    /**
     * Largest relative time seen rather than the last one, so an out-of-order event cannot shorten
     * it.
     */
    public double durationSeconds;
    public long intervalCount;
    public long validHeartRateCount;
    public long validIntervalCount;
    public long missingIntervalStatus;
    public long nonIncreasing;
    /**
     * Status entries beyond the length of IBI_LIST, e.g. 5 statuses for 3 intervals adds 2.
     */
    public long extraIntervalStatus;
    /**
     * Stays NaN, like latestValidHeartSeconds, until a reading passes validHeart.
     */
    public double latestValidHeartRate = Double.NaN;
    public double latestValidHeartSeconds = Double.NaN;

    /**
     * eventIndex points into the per-event arrays, elementIndex is the position inside that
     * event's IBI_LIST, and order is 1-based across the whole file.
     */
    public static final class Interval {
        public final int eventIndex;
        public final int elementIndex;
        public final int order;
        public final double eventSeconds;
        public final double milliseconds;
        public final Integer status;
        public final boolean valid;
        private Interval(int eventIndex, int elementIndex, int order, double eventSeconds, double milliseconds, Integer status) {
            this.eventIndex = eventIndex; this.elementIndex = elementIndex; this.order = order;
            this.eventSeconds = eventSeconds; this.milliseconds = milliseconds; this.status = status;
            // Intervals count as valid at status 0, whereas heart-rate readings need status 1.
            this.valid = Double.isFinite(milliseconds) && milliseconds > 0 && status != null && status == 0;
        }
    }

    public static HeartSignal read(File file) throws IOException {
        HeartSignal signal = new HeartSignal();
        List<Double> seconds = new ArrayList<>(); List<Double> heartRates = new ArrayList<>(); List<Integer> statuses = new ArrayList<>();
        // NaN marks that no event has been read yet, so the first event becomes time zero.
        double firstTimestamp = Double.NaN;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = UnifiedArchive.readEventLine(reader)) != null;) {
                // Checked before parsing, so at most 500,000 events are kept.
                if (seconds.size() >= 500_000) throw new IOException("Session is too large for the heart viewer; export retains all data");
                JSONObject event = new JSONObject(line);
                double timestampMs = numeric(event.opt("timestamp_ms"));
                if (!Double.isFinite(timestampMs)) throw new IOException("Heart event has no original timestamp");
                if (Double.isNaN(firstTimestamp)) firstTimestamp = timestampMs;
                // E.g. first timestamp 1,000,000 ms and this one 1,002,500 ms gives 2.5 s.
                double time = (timestampMs - firstTimestamp) / 1000.0;
                // Out-of-order events are only counted; they are still stored in file order, not
                // sorted.
                if (!seconds.isEmpty() && time <= seconds.get(seconds.size() - 1)) signal.nonIncreasing++;
                JSONObject values = event.optJSONObject("values"); if (values == null) throw new IOException("Heart event has no values");
                // Taken before the add below, so it equals the index this event will occupy.
                int eventIndex = seconds.size();
                // A missing or non-numeric rate is stored as NaN and a bad status as null, rather
                // than rejecting the event.
                double hr = numeric(values.opt("HEART_RATE")); Integer status = integer(values.opt("HEART_RATE_STATUS"));
                seconds.add(time); heartRates.add(hr); statuses.add(status);
                signal.durationSeconds = Math.max(signal.durationSeconds, time);
                if (validHeart(hr, status)) { signal.validHeartRateCount++; signal.latestValidHeartRate = hr; signal.latestValidHeartSeconds = time; }
                JSONArray ibiList = values.optJSONArray("IBI_LIST"); JSONArray ibiStatus = values.optJSONArray("IBI_STATUS_LIST");
                // Only IBI_LIST sets how many intervals exist; if the status list is shorter, the
                // remaining intervals get null status and raise missingIntervalStatus.
                int count = ibiList == null ? 0 : ibiList.length(); if (ibiStatus != null && ibiStatus.length() > count) signal.extraIntervalStatus += ibiStatus.length() - count;
                for (int i = 0; i < count; i++) {
                    if (signal.intervals.size() >= 1_000_000) throw new IOException("Too many intervals for the viewer; export retains all data");
                    Integer itemStatus = ibiStatus == null ? null : integer(ibiStatus.opt(i));
                    // order is size plus one, so the first interval is 1.
                    Interval interval = new Interval(eventIndex, i, signal.intervals.size() + 1, time, numeric(ibiList.opt(i)), itemStatus);
                    signal.intervals.add(interval); if (interval.valid) signal.validIntervalCount++; if (itemStatus == null) signal.missingIntervalStatus++;
                }
            }
        } catch (JSONException error) { throw new IOException("Invalid heart event", error); }
        // The boxed lists are copied into arrays only after the loop ends.
        signal.seconds = new double[seconds.size()]; signal.heartRate = new double[heartRates.size()]; signal.heartStatus = statuses.toArray(new Integer[0]);
        for (int i = 0; i < seconds.size(); i++) { signal.seconds[i] = seconds.get(i); signal.heartRate[i] = heartRates.get(i); }
        signal.intervalCount = signal.intervals.size();
        return signal;
    }

    /**
     * Only finite Number values pass; a string such as "72" becomes NaN.
     */
    private static double numeric(Object value) { return value instanceof Number && Double.isFinite(((Number) value).doubleValue()) ? ((Number) value).doubleValue() : Double.NaN; }
    /**
     * E.g. 72.0 gives 72, while 72.5 or 3e10 give null.
     */
    private static Integer integer(Object value) { double number = numeric(value); return Double.isFinite(number) && number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (int) number : null; }
    private static boolean validHeart(double value, Integer status) { return Double.isFinite(value) && value > 0 && status != null && status == 1; }

    /**
     * Both ends are inclusive, so start 10 and duration 5 keep times 10 through 15; rows follow
     * array order, and a reading that fails validHeart keeps its time with a NaN rate.
     */
    public double[][] heartWindow(double start, double duration) {
        if (!Double.isFinite(start) || !Double.isFinite(duration) || duration <= 0) throw new IllegalArgumentException("Invalid heart window");
        List<double[]> rows = new ArrayList<>();
        for (int i = 0; i < seconds.length; i++) if (seconds[i] >= start && seconds[i] <= start + duration)
            rows.add(new double[]{seconds[i], validHeart(heartRate[i], heartStatus[i]) ? heartRate[i] : Double.NaN});
        return rows.toArray(new double[0][]);
    }

    /**
     * Null and unlisted codes get different labels.
     */
    public static String heartStatusText(Integer status) {
        if (status == null) return "Status not supplied";
        switch (status) { case 1: return "Measurement successful"; case 0: return "Measuring or another sensor is active"; case -2: return "Movement detected"; case -3: return "Watch not on wrist"; case -8: return "Weak signal or movement"; case -10: return "Signal too weak or too much movement"; case -999: return "Another sensor has priority"; default: return "Unrecognized status"; }
    }
}
