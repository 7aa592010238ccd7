/*
 * Builds and receives zipped recording sessions made of a metadata.json file plus one
 * mode-specific CSV ("ppg.csv" or "ecg.csv"). The sending side calls create to pack the session
 * directory and sha256 to get the archive's hash, which travels with the sample count as a
 * manifest. On the receiving side, receive buffers the stream into a uniquely named staging
 * directory, checks the hash, entry names, size budget, CSV schema and row count, and only then
 * renames the staging directory to the session name. All sizes are capped by MAX_BYTES through the
 * shared copy helper.
 */
package ai.biosphere.rawbridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Validates and atomically imports a metadata plus single-channel CSV archive. */
public final class SessionArchive {
    /**
     * Extended ECG header with 10 columns; receive accepts it as an alternative to the 5-column
     * ECG header.
     */
    public static final String ECG_PACKET_HEADER =
        "timestamp_ms,ecg_mv,lead_off,sequence,ppg_green,batch_id," +
        "sample_index_in_batch,min_threshold_mv,max_threshold_mv,received_elapsed_ns";

    /**
     * 16 MiB cap, applied per file in create and as a total budget for both the upload and the
     * expanded entries in receive.
     */
    private static final long MAX_BYTES = 16L * 1024L * 1024L;

    /**
     * The mode is checked first, so the pattern is only ever built from "ppg" or "ecg"; a valid id
     * is "sdk_ecg_" or "sdk_ppg_" followed by exactly 13 digits, and anything else (including a
     * null mode) fails.
     */
    private static void validate(String sessionId, String mode) throws IOException {
        if (!("ppg".equals(mode) || "ecg".equals(mode)) ||
                !sessionId.matches("sdk_" + mode + "_[0-9]{13}")) {
            throw new IOException("Invalid session identity");
        }
    }

    public static File create(File sessionDirectory, String mode) throws IOException {
        validate(sessionDirectory.getName(), mode);
        File destination = new File(sessionDirectory, "transfer.zip");
        File temporary = new File(sessionDirectory, "transfer.zip.tmp");
        // Both names must exist as regular files; a missing CSV aborts the whole archive.
        String[] names = {"metadata.json", mode + ".csv"};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temporary))) {
            for (String name : names) {
                File file = new File(sessionDirectory, name);
                if (!file.isFile() || file.length() > MAX_BYTES) {
                    throw new IOException("Missing or oversized recording file");
                }
                ZipEntry entry = new ZipEntry(name);
                // A fixed entry time keeps the zip bytes independent of file modification times,
                // so identical content produces the same SHA-256.
                entry.setTime(0L);
                zip.putNextEntry(entry);
                try (InputStream input = new FileInputStream(file)) { copy(input, zip, MAX_BYTES); }
                zip.closeEntry();
            }
        } catch (IOException error) {
            // The partial temporary file is removed so a failed build never leaves a half-written
            // zip behind.
            temporary.delete();
            throw error;
        }
        // Writing to a temporary name and then moving means an existing transfer.zip is only
        // replaced by a complete archive.
        Files.move(
            temporary.toPath(),
            destination.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        return destination;
    }

    public static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking with 0xff avoids sign extension, giving exactly two lowercase hex digits
                // per byte: 64 characters in all, the form receive's manifest pattern requires.
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /** Imports the archive into a new staging directory, then atomically commits it. */
    public static synchronized File receive(
            File historyDirectory,
            String sessionId,
            String mode,
            long sampleCount,
            String expectedSha256,
            InputStream source) throws IOException {
        // The committed flag tells the finally block whether staging became the session directory
        // or must be deleted.
        File staging = null;
        boolean committed = false;
        // Using the caller's stream as a resource means it is closed even when validation fails
        // before any byte is read.
        try (InputStream input = source) {
            validate(sessionId, mode);
            if (sampleCount <= 0 || sampleCount > 100000 || expectedSha256 == null ||
                    !expectedSha256.matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid transfer manifest");
            }
            if (!historyDirectory.isDirectory() && !historyDirectory.mkdirs()) {
                throw new IOException("Cannot create history directory");
            }
            File destination = new File(historyDirectory, sessionId);
            // The ".incoming-" prefix plus a random UUID cannot match a valid session id, so
            // concurrent or leftover staging directories never collide with committed sessions.
            staging = new File(historyDirectory, ".incoming-" + UUID.randomUUID());
            if (!staging.mkdir()) throw new IOException("Cannot create staging directory");
            File archive = new File(staging, "transfer.zip");
            try (OutputStream output = new FileOutputStream(archive)) {
                copy(input, output, MAX_BYTES);
            }
            // The raw archive is checked against the manifest hash before any entry is extracted.
            if (!sha256(archive).equals(expectedSha256)) {
                throw new IOException("SHA-256 mismatch; transfer not imported");
            }

            String[] expected = {"metadata.json", mode + ".csv"};
            Set<String> names = new HashSet<>();
            long expanded = 0L;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    String name = entry.getName();
                    // Only the two exact expected names are allowed, each once and never as a
                    // directory, so extracted files land directly inside staging.
                    if (!(name.equals("metadata.json") || name.equals(mode + ".csv")) ||
                            entry.isDirectory() || !names.add(name)) {
                        throw new IOException("Unexpected archive entry");
                    }
                    try (FileOutputStream output = new FileOutputStream(new File(staging, name))) {
                        // The remaining budget is shared across entries: if metadata.json expands
                        // to 1 MiB, the CSV may expand to at most 15 MiB.
                        expanded += copy(zip, output, MAX_BYTES - expanded);
                    }
                    zip.closeEntry();
                }
            }
            // Rejects archives that lack one of the two required entries, including an empty zip.
            if (names.size() != expected.length) throw new IOException("Incomplete archive");
            File csvFile = new File(staging, mode + ".csv");
            long count = 0;
            String header = "ppg".equals(mode)
                ? "timestamp_ms,green,green_status"
                : "timestamp_ms,ecg_mv,lead_off,sequence,ppg_green";
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(csvFile), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                // ECG archives may also use the extended packet header.
                if ("ecg".equals(mode) && ECG_PACKET_HEADER.equals(line)) {
                    header = ECG_PACKET_HEADER;
                }
                if (!header.equals(line)) throw new IOException("Unexpected CSV schema");
                // The column count comes from whichever header was accepted: 3 for PPG, and 5 or
                // 10 for ECG.
                for (int columns = header.split(",").length; (line = reader.readLine()) != null;) {
                    // A limit of -1 keeps trailing empty fields, so "1,2," yields three fields
                    // instead of two.
                    String[] fields = line.split(",", -1);
                    if (fields.length != columns) {
                        throw new IOException("Malformed CSV row");
                    }
                    try {
                        Long.parseLong(fields[0]);
                        for (int field = 1; field < fields.length; field++) {
                            // The isFinite check is needed because parseDouble accepts "NaN" and
                            // "Infinity".
                            if (!fields[field].isEmpty() &&
                                    !Double.isFinite(Double.parseDouble(fields[field]))) {
                                throw new NumberFormatException();
                            }
                        }
                        // The signal value and status must always be present.
                        if (fields[1].isEmpty() || fields[2].isEmpty()) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException malformed) {
                        throw new IOException("Invalid CSV sample", malformed);
                    }
                    // Counting inside the loop stops reading as soon as the file has more rows
                    // than declared; the check after the loop catches files with too few rows.
                    if (++count > sampleCount) {
                        throw new IOException("Sample count mismatch");
                    }
                }
            }
            if (count != sampleCount) throw new IOException("Sample count mismatch");
            // The hash is stored inside staging before the rename, so a committed session carries
            // the record that later duplicate uploads are compared against.
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(new File(staging, "transfer.sha256")),
                    StandardCharsets.UTF_8)) {
                writer.write(expectedSha256);
            }
            // An existing session is accepted only when its recorded hash
            // matches; it is never replaced.
            if (destination.exists()) {
                File previousManifest = new File(destination, "transfer.sha256");
                if (!previousManifest.isFile() ||
                        !new String(Files.readAllBytes(previousManifest.toPath()), StandardCharsets.UTF_8)
                            .equals(expectedSha256)) {
                    throw new IOException("Conflicting session already exists");
                }
            } else {
                if (!staging.renameTo(destination)) {
                    throw new IOException("Cannot commit received recording");
                }
                committed = true;
            }
            // When the session already existed with the same hash, this returns the existing
            // directory, and the finally block discards the fresh staging copy.
            return destination;
        } finally {
            if (staging != null && !committed) removeStaging(staging);
        }
    }

    /**
     * The limit is checked before each write, so at most limit bytes reach output before the
     * exception; the returned total feeds receive's running expansion budget.
     */
    private static long copy(InputStream input, OutputStream output, long limit)
            throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0L;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > limit) throw new IOException("Recording exceeds size limit");
            output.write(buffer, 0, count);
        }
        return total;
    }

    private static void removeStaging(File staging) {
        File[] files = staging.listFiles();
        if (files != null) {
            // Staging only ever holds plain files (archive, two extracted entries, hash), so the
            // directory is empty by the time it is deleted.
            for (File item : files) if (item.isFile()) item.delete();
        }
        staging.delete();
    }
}
