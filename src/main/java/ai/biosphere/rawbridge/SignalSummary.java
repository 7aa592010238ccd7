/*
 * Reads a raw signal CSV twice: the first pass collects timing, value and status statistics over
 * every data row, and the second pass takes every stride-th value as a preview of at most about
 * 1200 points. Column 0 is parsed as a millisecond timestamp, column 1 as the signal value and
 * column 2 as an integer status. A header containing "ecg_mv" switches on ECG handling of status
 * -1. Any unparseable row aborts with an IOException.
 */
package ai.biosphere.rawbridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** Summary statistics and a downsampled preview of a raw signal CSV. */
public final class SignalSummary {
    public long count;
    public double durationSeconds;
    public double rateHz;
    public long maximumGapMs;
    public long nonIncreasing;
    public long repeated;
    public long zeros;
    public long invalidStatus;
    public double minimum;
    public double maximum;
    public float[] preview = new float[0];

    public static SignalSummary read(File csv) throws IOException {
        SignalSummary result = new SignalSummary();
        // Infinite starting extremes let the first value set both min and max; they are reset to 0
        // when there are no rows.
        result.minimum = Double.POSITIVE_INFINITY;
        result.maximum = Double.NEGATIVE_INFINITY;
        long firstTimestamp = 0L;
        long lastTimestamp = 0L;
        double previous = Double.NaN;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(csv), "UTF-8"))) {
            String headerLine = reader.readLine();
            boolean ecg = headerLine != null && headerLine.contains("ecg_mv");
            for (String line; (line = reader.readLine()) != null;) {
                String[] row = line.split(",", -1);
                try {
                    long timestamp = Long.parseLong(row[0]);
                    double value = Double.parseDouble(row[1]);
                    int status = Integer.parseInt(row[2]);
                    if (!Double.isFinite(value)) throw new NumberFormatException();
                    if (result.count == 0L) firstTimestamp = timestamp;
                    else {
                        // The gap is measured against the previous row; maximumGapMs starts at 0,
                        // so backward or equal timestamps are counted in nonIncreasing but never
                        // raise the maximum.
                        long gap = timestamp - lastTimestamp;
                        if (gap <= 0L) result.nonIncreasing++;
                        result.maximumGapMs = Math.max(result.maximumGapMs, gap);
                        if (value == previous) result.repeated++;
                    }
                    if (value == 0.0) result.zeros++;
                    // ECG rows may carry -1 as a valid lead-off status.
                    if (status != 0 && !(ecg && status == -1)) result.invalidStatus++;
                    result.minimum = Math.min(result.minimum, value);
                    result.maximum = Math.max(result.maximum, value);
                    previous = value;
                    lastTimestamp = timestamp;
                    result.count++;
                } catch (RuntimeException malformed) {
                    throw new IOException("Malformed raw signal row", malformed);
                }
            }
        }
        result.durationSeconds = (lastTimestamp - firstTimestamp) / 1000.0;
        // Rate uses intervals, not samples: 3 rows at 0, 500 and 1000 ms give 2 intervals over 1.0
        // s, which is 2 Hz.
        result.rateHz = result.durationSeconds > 0.0
            ? (result.count - 1L) / result.durationSeconds
            : 0.0;
        if (result.count == 0L) {
            result.minimum = 0.0;
            result.maximum = 0.0;
        }

        // Stride is the ceiling of count/1200, with a minimum of 1: for 3000 rows the stride is 3,
        // so rows 0, 3, …, 2997 give 1000 preview points.
        int stride = Math.max(1, (int) Math.ceil(result.count / 1200.0));
        ArrayList<Float> points = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(csv), "UTF-8"))) {
            // The header is skipped so that index 0 is the first data row, matching the first
            // pass.
            reader.readLine();
            int index = 0;
            for (String line; (line = reader.readLine()) != null; index++) {
                if (index % stride == 0) {
                    String[] fields = line.split(",", -1);
                    points.add(Float.parseFloat(fields[1]));
                }
            }
        }
        result.preview = new float[points.size()];
        for (int i = 0; i < points.size(); i++) result.preview[i] = points.get(i);
        return result;
    }
}
