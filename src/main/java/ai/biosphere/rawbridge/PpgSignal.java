/*
 * Reads JSON PPG events into green, red and IR channels, then builds time windows for plotting
 * with line breaks at gaps. read only collects raw rows of millisecond timestamp plus three
 * values, and three status codes per event; the constructor converts times to seconds from the
 * first row, counts missing values and absent or non-zero statuses per channel, and derives
 * gapSeconds from sample spacing. window uses that threshold to decide where breaks go.
 */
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

import org.json.JSONException;
import org.json.JSONObject;

/** Rejects events without a timestamp, counts non-increasing times, and keeps all channels on one shared timeline. */
public final class PpgSignal {
    /**
     * Index c here matches channels[c], STATUS[c] and the channel argument of window.
     */
    public static final String[] KEYS = {"PPG_GREEN", "PPG_RED", "PPG_IR"};
    private static final String[] STATUS = {"GREEN_STATUS", "RED_STATUS", "IR_STATUS"};
    public final double[] seconds; public final double[][] channels;
    public final double gapSeconds; public final double durationSeconds; public final long nonIncreasing;
    /**
     * Per channel: missing counts non-finite values, flagged counts present non-zero statuses,
     * statusMissing counts absent or non-numeric statuses.
     */
    public final long[] missing = new long[3], flagged = new long[3], statusMissing = new long[3];

    private PpgSignal(List<double[]> rows, List<int[]> statuses) {
        seconds = new double[rows.size()]; channels = new double[3][rows.size()];
        // Empty input gives empty arrays and start 0; deltas gathers positive steps, and for an
        // even count the lower middle is the median, e.g. 0.04, 0.04, 0.05, 0.06 s gives 0.04,
        // times 3 is 0.12, so gapSeconds becomes 0.2.
        double start = rows.isEmpty() ? 0 : rows.get(0)[0]; long bad = 0; List<Double> deltas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            double[] row = rows.get(i); seconds[i] = (row[0] - start) / 1000.0;
            // Zero or negative steps are counted but kept out of the gap estimate.
            if (i > 0) { double delta = seconds[i] - seconds[i - 1]; if (delta <= 0) bad++; else deltas.add(delta); }
            for (int c = 0; c < 3; c++) {
                channels[c][i] = row[c + 1]; if (!Double.isFinite(row[c + 1])) missing[c]++;
                // Integer.MIN_VALUE is the marker read stores when a status is absent.
                int status = statuses.get(i)[c]; if (status == Integer.MIN_VALUE) statusMissing[c]++; else if (status != 0) flagged[c]++;
            }
        }
        // A gap is three times the median sample spacing, never less than 0.2 s
        Collections.sort(deltas); gapSeconds = Math.max(0.2, deltas.isEmpty() ? 0.2 : deltas.get((deltas.size() - 1) / 2) * 3);
        // Largest time rather than the last one; 0 when there are no rows.
        durationSeconds = Arrays.stream(seconds).max().orElse(0); nonIncreasing = bad;
    }

    public static PpgSignal read(File file) throws IOException {
        List<double[]> rows = new ArrayList<>(); List<int[]> statuses = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = UnifiedArchive.readEventLine(reader)) != null;) {
                if (rows.size() >= 500_000) throw new IOException("PPG session is too large for the viewer; export keeps the full recording");
                // A missing timestamp yields NaN, which the next line rejects.
                JSONObject event = new JSONObject(line); double timestamp = event.optDouble("timestamp_ms", Double.NaN);
                if (!Double.isFinite(timestamp)) throw new IOException("PPG event has no original timestamp");
                JSONObject values = event.optJSONObject("values"); if (values == null) throw new IOException("PPG event has no channel values");
                double[] row = new double[]{timestamp, Double.NaN, Double.NaN, Double.NaN}; int[] flags = new int[3];
                // A value is kept only if it is a finite Number, otherwise it stays NaN; a
                // non-Number status becomes the Integer.MIN_VALUE marker.
                for (int c = 0; c < 3; c++) { Object value = values.opt(KEYS[c]); if (value instanceof Number && Double.isFinite(((Number) value).doubleValue())) row[c + 1] = ((Number) value).doubleValue(); Object status = values.opt(STATUS[c]); flags[c] = status instanceof Number ? ((Number) status).intValue() : Integer.MIN_VALUE; }
                rows.add(row); statuses.add(flags);
            }
        } catch (JSONException error) { throw new IOException("Invalid PPG event", error); }
        // All conversion and counting happens in the constructor, after the whole file is read.
        return new PpgSignal(rows, statuses);
    }

    /** Returns x,y pairs with a NaN,NaN pair where a break must be drawn. */
    public double[][] window(int channel, double start, double duration) {
        // Channel must be 0 to 2, in KEYS order.
        if (channel < 0 || channel >= 3 || !Double.isFinite(start) || !Double.isFinite(duration) || duration <= 0) throw new IllegalArgumentException("Invalid PPG window");
        List<double[]> rows = new ArrayList<>(); double previous = Double.NaN;
        for (int i = 0; i < seconds.length; i++) {
            double time = seconds[i]; if (time < start || time > start + duration) continue;
            // A break goes before a point that does not move forward or jumps more than
            // gapSeconds, e.g. with 0.2 s, points at 1.0 and 1.5 get a NaN pair between them; the
            // first point in a window never gets one.
            if (Double.isFinite(previous) && (time <= previous || time - previous > gapSeconds)) rows.add(new double[]{Double.NaN, Double.NaN}); rows.add(new double[]{time, channels[channel][i]}); previous = time;
        }
        return rows.toArray(new double[0][]);
    }
}
