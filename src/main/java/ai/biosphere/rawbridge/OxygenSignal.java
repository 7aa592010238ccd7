/*
 * Reads JSON oxygen events line by line into Event records timed in seconds from the first event
 * and sorts each into one tally. An event with status 2 and an SpO2 above 0 up to 100 counts as
 * successful; status 2 without such a value goes to invalidCompletionCount, 0 to calculating, -4
 * to -6 to failures, and null or any other code to unknownStatusCount. statusText and
 * Event.description turn codes into labels for display.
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

import org.json.JSONException;
import org.json.JSONObject;

/** Parses oxygen events, failing on a missing timestamp or values, and tallies measurement outcomes by status. */
public final class OxygenSignal {
    /**
     * Events in file order; times are not sorted.
     */
    public final List<Event> events = new ArrayList<>();
    public double durationSeconds;
    public long successfulCount;
    public long calculatingCount;
    public long failureCount;
    public long nonIncreasing;
    public long unknownStatusCount;
    public long invalidCompletionCount;
    /**
     * The last successful event in file order, not necessarily the latest time; null if none
     * succeeded.
     */
    public Event lastSuccessful;

    public static final class Event {
        public final double seconds;
        public final double percentage;
        /**
         * Read from the HEART_RATE key; NaN when absent.
         */
        public final double pulse;
        public final Integer status;
        public final Integer accuracyFlag;
        public final boolean successful;
        private Event(double seconds, double percentage, double pulse, Integer status, Integer accuracyFlag) {
            this.seconds = seconds; this.percentage = percentage; this.pulse = pulse;
            this.status = status; this.accuracyFlag = accuracyFlag;
            // E.g. status 2 with 97 is successful, while 0 or 101 is not.
            successful = status != null && status == 2 && Double.isFinite(percentage) && percentage > 0 && percentage <= 100;
        }
        /**
         * Singles out status 2 events that failed the range check; every other case uses the plain
         * status label.
         */
        public String description() { return status != null && status == 2 && !successful ? "Completed flag, but oxygen value is missing or outside 1–100%" : statusText(status); }
    }

    public static OxygenSignal read(File file) throws IOException {
        OxygenSignal signal = new OxygenSignal();
        // start stays NaN until the first event; previous holds the prior event's time for the
        // non-increasing count.
        double start = Double.NaN, previous = Double.NaN;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = UnifiedArchive.readEventLine(reader)) != null;) {
                // Checked before parsing, so at most 500,000 events are kept.
                if (signal.events.size() >= 500_000) throw new IOException("Too many oxygen events for the viewer; original export remains available");
                JSONObject item = new JSONObject(line); double timestamp = number(item.opt("timestamp_ms"));
                if (!Double.isFinite(timestamp)) throw new IOException("Missing original oxygen timestamp");
                if (Double.isNaN(start)) start = timestamp; double time = (timestamp - start) / 1000.0;
                // previous is updated even when time went backwards, so each event is compared
                // only with the one just before it.
                if (Double.isFinite(previous) && time <= previous) signal.nonIncreasing++; previous = time;
                JSONObject values = item.optJSONObject("values"); if (values == null) throw new IOException("Missing oxygen values");
                Event event = new Event(time, number(values.opt("SPO2")), number(values.opt("HEART_RATE")), integer(values.opt("STATUS")), integer(values.opt("ACCURACY_FLAG")));
                signal.events.add(event); signal.durationSeconds = Math.max(signal.durationSeconds, time);
                if (event.successful) { signal.successfulCount++; signal.lastSuccessful = event; }
                // Successful events fall through case 2 without a count here, so every event lands
                // in exactly one of the five tallies.
                if (event.status == null) signal.unknownStatusCount++;
                else switch (event.status) {
                    case 2: if (!event.successful) signal.invalidCompletionCount++; break;
                    case 0: signal.calculatingCount++; break;
                    case -4: case -5: case -6: signal.failureCount++; break;
                    default: signal.unknownStatusCount++; break;
                }
            }
        } catch (JSONException error) { throw new IOException("Invalid oxygen event", error); }
        return signal;
    }
    private static double number(Object value) { return value instanceof Number && Double.isFinite(((Number) value).doubleValue()) ? ((Number) value).doubleValue() : Double.NaN; }
    /**
     * E.g. -4.0 gives -4, while 2.5 or a string gives null.
     */
    private static Integer integer(Object value) { double number = number(value); return Double.isFinite(number) && number == Math.rint(number) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (int) number : null; }
    /**
     * Any code outside 2, 0, -4, -5 and -6 gets the generic label.
     */
    public static String statusText(Integer status) {
        if (status == null) return "Status not supplied";
        switch (status) { case 2: return "Measurement completed"; case 0: return "Calculating oxygen"; case -4: return "Movement detected during measurement"; case -5: return "Signal quality too low"; case -6: return "Measurement timed out"; default: return "Unrecognized measurement status"; }
    }
}
