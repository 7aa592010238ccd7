/*
 * Reads a file of JSON event lines in two passes and builds a summary for one chosen field. The
 * first pass only counts events to size the preview buckets. The second pass flattens each event's
 * values, tracks timestamps and keeps each bucket's lowest and highest point in time order. The
 * result holds counts, duration, rate, field names, the last event's values and the last raw line.
 */
package ai.biosphere.rawbridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StreamInspection {
    public long count;
    public double durationSeconds;
    public double rateHz;
    public long missing;
    public long nonIncreasing;
    public String selected = "";
    public String clock = "";
    public final Set<String> fields = new TreeSet<>();
    /**
     * Holds only the most recent event's values, because it is cleared for every event, with JSON
     * null shown as "Unavailable".
     */
    public final Map<String, String> latest = new LinkedHashMap<>();
    /**
     * Each row is {seconds, value}, or a NaN pair marking a bucket that had unusable samples.
     */
    public double[][] preview = new double[0][];
    public String lastEvent = "";

    /**
     * Handles three event shapes: an object under "values", an array under "values", or a flat
     * event. Nested arrays also get indexed keys, capped at 128 each, so {"values":{"acc":[1,2]}}
     * yields acc, acc[0] and acc[1]. Flat events keep every top-level key, including timestamps.
     */
    private static Map<String, Object> values(JSONObject event) throws JSONException {
        Map<String, Object> out = new LinkedHashMap<>();
        Object value = event.opt("values");
        if (value instanceof JSONObject valuesObject) {
            Iterator<String> keys = valuesObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object element = valuesObject.get(key);
                out.put(key, element);
                if (element instanceof JSONArray array) {
                    for (int index = 0; index < Math.min(128, array.length()); index++)
                        out.put(key + "[" + index + "]", array.get(index));
                }
            }
        } else if (value instanceof JSONArray values) {
            for (int index = 0; index < values.length(); index++) out.put("values[" + index + "]", values.get(index));
        } else {
            Iterator<String> keys = event.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(key, event.get(key));
            }
        }
        return out;
    }

    public static StreamInspection read(File file, String requested, int points) throws IOException {
        StreamInspection out = new StreamInspection();
        // Clamps the requested point budget to 20..1000, so 5 becomes 20 and 5000 becomes 1000.
        int maximumPoints = Math.max(20, Math.min(1000, points));
        long total = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            while (UnifiedArchive.readEventLine(reader) != null) total++;
        }
        // Ceiling division: 2500 events with a budget of 1000 gives stride 3. An empty file gives
        // stride 1. Each bucket can emit up to three rows, so the preview can exceed the budget.
        long stride = Math.max(1, (maximumPoints + total - 1) / maximumPoints);
        List<double[]> preview = new ArrayList<>();
        // Each bucket keeps only its lowest and highest point for the preview.
        double[] lowestPoint = null;
        double[] highestPoint = null;
        boolean missingInBucket = false;
        double firstTime = Double.NaN, lastTime = Double.NaN, previousTime = Double.NaN;
        long bucket = -1;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = UnifiedArchive.readEventLine(reader)) != null) {
                JSONObject event = new JSONObject(line);
                Map<String, Object> values = values(event);
                out.fields.addAll(values.keySet());
                out.latest.clear();
                for (Map.Entry<String, Object> entry : values.entrySet()) out.latest.put(entry.getKey(), entry.getValue() == JSONObject.NULL ? "Unavailable" : String.valueOf(entry.getValue()));
                // The field is chosen from the first event only. An explicit request wins, then
                // the preferred list, then the first numeric value. If nothing matches, the field
                // stays empty and every event counts as missing.
                if (out.count == 0) {
                    out.selected = requested == null ? "" : requested;
                    if (out.selected.isEmpty()) {
                        for (String preferred : new String[]{"PPG_GREEN", "ECG", "HEART_RATE", "values[0]", "SPO2", "BODY_FAT_RATIO", "level", "latitude", "steps_per_minute"})
                            if (values.containsKey(preferred)) {
                                out.selected = preferred;
                                break;
                            }
                        if (out.selected.isEmpty()) for (Map.Entry<String, Object> entry : values.entrySet())
                            if (entry.getValue() instanceof Number) {
                                out.selected = entry.getKey();
                                break;
                            }
                    }
                }
                double t = Double.NaN;
                // Key priority decides the clock, and the label reflects the latest event that had
                // a timestamp. All timestamps are converted to seconds.
                if (event.has("timestamp_ns")) { t = event.getDouble("timestamp_ns") / 1_000_000_000d; out.clock = "Sensor monotonic time"; }
                else if (event.has("timestamp_ms")) { t = event.getDouble("timestamp_ms") / 1000d; out.clock = "Samsung SDK time"; }
                else if (event.has("elapsed_ns")) { t = event.getDouble("elapsed_ns") / 1_000_000_000d; out.clock = "Location monotonic time"; }
                else if (event.has("timestamp_epoch_ms")) { t = event.getDouble("timestamp_epoch_ms") / 1000d; out.clock = "Device wall clock"; }
                if (Double.isFinite(t)) {
                    if (Double.isNaN(firstTime)) firstTime = t;
                    // Counts both ties and backward steps. Events without a finite time are
                    // skipped and leave previousTime unchanged.
                    if (Double.isFinite(previousTime) && t <= previousTime) out.nonIncreasing++;
                    previousTime = t;
                    lastTime = t;
                }
                long currentBucket = out.count / stride;
                // The very first event flushes bucket -1 with null points, which append ignores.
                if (currentBucket != bucket) {
                    append(preview, lowestPoint, highestPoint, missingInBucket);
                    lowestPoint = null;
                    highestPoint = null;
                    missingInBucket = false;
                    bucket = currentBucket;
                }
                Object value = values.get(out.selected);
                // A sample needs both a finite value and a finite time, otherwise it marks the
                // bucket as having a gap.
                if (value instanceof Number number && Double.isFinite(number.doubleValue()) && Double.isFinite(t)) {
                    double[] point = new double[]{t, number.doubleValue()};
                    if (lowestPoint == null || point[1] < lowestPoint[1]) lowestPoint = point;
                    if (highestPoint == null || point[1] > highestPoint[1]) highestPoint = point;
                } else {
                    out.missing++;
                    missingInBucket = true;
                }
                out.count++;
                out.lastEvent = line;
            }
        } catch (JSONException error) {
            // A malformed line aborts the whole read, and partial results are discarded.
            throw new IOException("Invalid event data", error);
        }
        // Flushes the last bucket, which the loop never closes itself.
        append(preview, lowestPoint, highestPoint, missingInBucket);
        out.preview = preview.toArray(new double[0][]);
        out.durationSeconds = Double.isFinite(lastTime) && Double.isFinite(firstTime) ? Math.max(0, lastTime - firstTime) : 0;
        // Treats count minus one as the number of intervals, so 101 events over 2 seconds gives 50
        // Hz. Events without timestamps still add to count.
        out.rateHz = out.durationSeconds > 0 ? (out.count - 1) / out.durationSeconds : 0;
        return out;
    }
    /**
     * Emits the bucket's extremes in time order, and once if both are the same point. Both arrays
     * are set together, so a non-null lowest implies a non-null highest. A gap marker follows
     * them.
     */
    private static void append(List<double[]> output, double[] lowest, double[] highest, boolean missing) {
        if (lowest != null) {
            if (lowest[0] <= highest[0]) {
                output.add(lowest);
                if (lowest != highest) output.add(highest);
            } else {
                output.add(highest);
                output.add(lowest);
            }
        }
        if (missing) output.add(new double[]{Double.NaN, Double.NaN});
    }
}
