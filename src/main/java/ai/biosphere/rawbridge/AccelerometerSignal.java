package ai.biosphere.rawbridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Samsung SDK stream ({"timestamp_ms":t,"values":{"ACCELEROMETER_X":x,...}}, integer
 * units) or a native Android sensor stream ({"timestamp_ns":t,"accuracy":a,"sensor":name,
 * "values":[x,y,z]}, m/s²). Values stay as recorded; missing ones are NaN.
 */
public final class AccelerometerSignal {
    private static final String[] KEYS = {"ACCELEROMETER_X", "ACCELEROMETER_Y", "ACCELEROMETER_Z"};
    public final String sensorName; public final boolean nativeSource; public final String units;
    /** seconds[i] is relative to the first event, and axes[a][i] is axis a (0 X, 1 Y, 2 Z) at that time. */
    public final double[] seconds; public final double[][] axes;
    public final double gapSeconds; public final double durationSeconds;
    public final long[] missing = new long[3];
    public long unreliable, unknownAccuracy, nonIncreasing;

    private AccelerometerSignal(String sensorName, boolean nativeSource, List<double[]> rows) {
        this.sensorName = sensorName; this.nativeSource = nativeSource;
        units = nativeSource ? "m/s²" : "Samsung SDK integer units";
        seconds = new double[rows.size()]; axes = new double[3][rows.size()];
        double start = rows.isEmpty() ? 0 : rows.get(0)[0]; List<Double> deltas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            double[] row = rows.get(i); seconds[i] = row[0] - start;
            if (i > 0) { double delta = seconds[i] - seconds[i - 1]; if (delta <= 0) nonIncreasing++; else deltas.add(delta); }
            for (int a = 0; a < 3; a++) { axes[a][i] = row[a + 1]; if (!Double.isFinite(row[a + 1])) missing[a]++; }
            // Only native events carry an accuracy; NaN means it was not recorded.
            if (nativeSource) { if (Double.isNaN(row[4])) unknownAccuracy++; else if (row[4] <= 0) unreliable++; }
        }
        // As for PPG, a gap is three times the median spacing, never less than 0.2 s.
        Collections.sort(deltas); gapSeconds = Math.max(0.2, deltas.isEmpty() ? 0.2 : deltas.get((deltas.size() - 1) / 2) * 3);
        durationSeconds = Arrays.stream(seconds).max().orElse(0);
    }

    public static AccelerometerSignal read(File file) throws IOException {
        List<double[]> rows = new ArrayList<>(); String name = null; boolean nativeSource = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = UnifiedArchive.readEventLine(reader)) != null;) {
                JSONObject event = new JSONObject(line); Object values = event.opt("values");
                if (!(values instanceof JSONArray || values instanceof JSONObject)) throw new IOException("Acceleration event has no axis values");
                boolean array = values instanceof JSONArray;
                // The first event decides the source; a stream never mixes the two.
                if (name == null) { nativeSource = array; name = event.optString("sensor", array ? "Android accelerometer" : "Watch accelerometer"); }
                else if (array != nativeSource) throw new IOException("Acceleration stream mixes sources");
                double timestamp = array ? event.optDouble("timestamp_ns", Double.NaN) / 1e9 : event.optDouble("timestamp_ms", Double.NaN) / 1e3;
                if (!Double.isFinite(timestamp)) throw new IOException("Acceleration event has no original timestamp");
                double[] row = {timestamp, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                for (int a = 0; a < 3; a++) {
                    Object value = array ? ((JSONArray) values).opt(a) : ((JSONObject) values).opt(KEYS[a]);
                    if (value instanceof Number) row[a + 1] = ((Number) value).doubleValue();
                }
                if (event.opt("accuracy") instanceof Number) row[4] = event.getDouble("accuracy");
                rows.add(row);
            }
        } catch (JSONException error) { throw new IOException("Invalid acceleration event", error); }
        return new AccelerometerSignal(name == null ? "Accelerometer" : name, nativeSource, rows);
    }

    /** Returns x,y pairs with a NaN,NaN pair where a break must be drawn, as PpgSignal.window does. */
    public double[][] window(int axis, double start, double duration) {
        if (axis < 0 || axis >= 3 || !Double.isFinite(start) || !Double.isFinite(duration) || duration <= 0) throw new IllegalArgumentException("Invalid acceleration window");
        List<double[]> rows = new ArrayList<>(); double previous = Double.NaN;
        for (int i = 0; i < seconds.length; i++) {
            double time = seconds[i]; if (time < start || time > start + duration) continue;
            if (Double.isFinite(previous) && (time <= previous || time - previous > gapSeconds)) rows.add(new double[]{Double.NaN, Double.NaN});
            rows.add(new double[]{time, axes[axis][i]}); previous = time;
        }
        return rows.toArray(new double[0][]);
    }
}
