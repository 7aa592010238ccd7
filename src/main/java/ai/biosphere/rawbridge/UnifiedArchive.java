/*
 * Packages a finished recording session directory into a single zip for transfer, and rebuilds and
 * checks such a session on the receiving side. A session directory holds metadata.json plus one
 * .jsonl file per stream named in its counts object. validate proves that directory matches its
 * manifest, and both create and receive rely on it. create writes transfer.zip into the session
 * itself. receive stages an incoming zip in a hidden directory, unpacks and validates it, then
 * renames the staging directory into place as the session.
 */
package ai.biosphere.rawbridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class UnifiedArchive {
    // Upper bound on the size of the compressed transfer archive.
    private static final long COMPRESSED = 64L * 1024 * 1024;
    // Upper bound on the total uncompressed bytes of all archive entries.
    private static final long EXPANDED = 256L * 1024 * 1024;

    /**
     * Accepts IDs such as unified_hr_1234567890123_0a1b2c3d: a known mode, exactly 13 digits and
     * exactly 8 lowercase hex digits; null is rejected rather than thrown on.
     */
    public static boolean isSession(String id) {
        return id != null && id.matches("unified_(all|ppg|ppg100|hr|ecg|spo2|bia|native|sweat)_[0-9]{13}_[a-f0-9]{8}");
    }

    /**
     * Names allowed inside a session: letters are lowercase only and there is no slash or dot
     * before the extension, so no name can point outside its directory.
     */
    private static boolean isFileName(String name) {
        return name.equals("metadata.json") || name.matches("[a-z][a-z0-9_]{0,240}\\.jsonl");
    }

    public static JSONObject metadata(File directory) throws IOException {
        try {
            File file = new File(directory, "metadata.json");
            // Size is checked before reading, so at most 4 MiB is ever loaded into memory.
            if (!file.isFile() || file.length() > 4L * 1024 * 1024)
                throw new IOException("Missing or oversized metadata");
            return new JSONObject(new String(
                    java.nio.file.Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
        } catch (JSONException error) {
            // JSON errors are rethrown as IOException so callers handle a single failure type.
            throw new IOException("Invalid session metadata", error);
        }
    }

    public static JSONObject validate(File directory, String sessionId) throws IOException {
        if (!isSession(sessionId))
            throw new IOException("Invalid unified session ID");
        try {
            JSONObject metadata = metadata(directory);
            String mode = metadata.getString("mode");
            // The && binds tighter than ||, so the last two conditions reject any state other than
            // stopped or interrupted; mode hr requires an ID starting with unified_hr_.
            if (metadata.getInt("schema") != 1
                    || !sessionId.startsWith("unified_" + mode + "_")
                    || !metadata.getString("state").equals("stopped")
                    && !metadata.getString("state").equals("interrupted"))
                throw new IOException("Session is incomplete or incompatible");
            JSONObject counts = metadata.getJSONObject("counts");
            if (counts.length() > 512)
                throw new IOException("Too many streams");
            Set<String> allowed = new HashSet<>();
            allowed.add("metadata.json");
            long total = 0;
            Iterator<String> names = counts.keys();
            while (names.hasNext()) {
                String stream = names.next();
                String fileName = stream + ".jsonl";
                if (!isFileName(fileName))
                    throw new IOException("Invalid stream name");
                Object count = counts.get(stream);
                // getLong may coerce a string or truncate 2.5 to 2, so the next check also
                // requires a real Number whose double value equals that long.
                long expected = counts.getLong(stream);
                if (!(count instanceof Number)
                        || ((Number) count).doubleValue() != expected
                        || expected < 0 || expected > 10_000_000)
                    throw new IOException("Invalid event count");
                total += expected;
                // Every count is at most ten million and the running total is capped at ten
                // million too, so the sum cannot overflow.
                if (total > 10_000_000)
                    throw new IOException("Session event limit exceeded");
                allowed.add(fileName);
                long actual = 0;
                File file = new File(directory, fileName);
                if (!file.isFile())
                    throw new IOException("Missing stream: " + stream);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
                    // Rows are counted while reading, so a file with extra rows fails as soon as
                    // the count passes the manifest instead of being read to the end.
                    for (String line; (line = readEventLine(reader)) != null; ) {
                        actual++;
                        if (actual > expected)
                            throw new IOException("Stream exceeds manifest");
                        JSONTokener tokener = new JSONTokener(line);
                        JSONObject event = new JSONObject(tokener);
                        // Rejects empty objects and any text after the first object on a row, such
                        // as two objects joined on one line.
                        if (event.length() == 0 || tokener.nextClean() != 0)
                            throw new IOException("Invalid event object");
                    }
                }
                if (actual != expected)
                    throw new IOException("Stream row count mismatch: " + stream);
            }
            // Only manifest files and the two transfer artifacts may exist; listFiles returning
            // null surfaces as an NPE caught below.
            for (File file : Objects.requireNonNull(directory.listFiles())) {
                if (!file.getName().equals("transfer.zip")
                        && !file.getName().equals("transfer.sha256")
                        && !allowed.contains(file.getName()))
                    throw new IOException("Unexpected session file");
            }
            return metadata;
        } catch (JSONException | NullPointerException error) {
            throw new IOException("Invalid unified session data", error);
        }
    }

    public static File create(File directory) throws IOException {
        // The directory name has to be the session ID, so a renamed directory fails validation.
        JSONObject metadata = validate(directory, directory.getName());
        // The temporary zip is placed in the parent directory so the session directory never holds
        // a file that validate would reject.
        File temporary = new File(directory.getParentFile(), ".archive-" + UUID.randomUUID() + ".tmp");
        File output = new File(directory, "transfer.zip");
        try {
            List<String> entries = new ArrayList<>();
            entries.add("metadata.json");
            JSONObject counts = metadata.getJSONObject("counts");
            Iterator<String> names = counts.keys();
            while (names.hasNext()) entries.add(names.next() + ".jsonl");
            // Sorting the names and zeroing each entry time keeps the archive layout independent
            // of key iteration order and of the clock.
            Collections.sort(entries);
            long written = 0;
            try (ZipOutputStream archive = new ZipOutputStream(new FileOutputStream(temporary))) {
                for (String entry : entries) {
                    ZipEntry zipEntry = new ZipEntry(entry);
                    zipEntry.setTime(0);
                    archive.putNextEntry(zipEntry);
                    try (InputStream source = new java.io.FileInputStream(new File(directory, entry))) {
                        // The remaining budget shrinks with each entry, so EXPANDED caps the total
                        // of all entries, not each one.
                        written += copy(source, archive, EXPANDED - written);
                    }
                    archive.closeEntry();
                }
            }
            if (temporary.length() > COMPRESSED)
                throw new IOException("Session exceeds transfer size limit");
            java.nio.file.Files.move(temporary.toPath(), output.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return output;
        } catch (JSONException error) {
            throw new IOException(error);
        } finally {
            // Also runs after a successful move, when the temporary file is already gone and the
            // delete does nothing.
            temporary.delete();
        }
    }

    /**
     * Synchronized so two receives cannot both pass the existence check and race to commit the
     * same session.
     */
    public static synchronized File receive(File root, String sessionId, String digest,
                                     InputStream source) throws IOException {
        File staging = null;
        // The incoming stream is always closed, whether the transfer succeeds or not.
        try (InputStream input = source) {
            if (!isSession(sessionId) || digest == null || !digest.matches("[a-f0-9]{64}"))
                throw new IOException("Invalid transfer manifest");
            if (!root.isDirectory() && !root.mkdirs())
                throw new IOException("Cannot create session history");
            staging = new File(root, ".incoming-" + UUID.randomUUID());
            if (!staging.mkdir())
                throw new IOException("Cannot stage session");
            File archive = new File(staging, "transfer.zip");
            try (OutputStream output = new FileOutputStream(archive)) {
                // The compressed upload is capped while it is copied, before any hashing or
                // unzipping.
                copy(input, output, COMPRESSED);
            }
            if (!SessionArchive.sha256(archive).equals(digest))
                throw new IOException("Unified checksum mismatch");
            Set<String> names = new HashSet<>();
            long written = 0;
            try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(archive))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    String name = entry.getName();
                    if (entry.isDirectory() || !isFileName(name) || !names.add(name)
                            || names.size() > 513)
                        throw new IOException("Unsafe archive entry");
                    try (OutputStream output = new FileOutputStream(new File(staging, name))) {
                        // Total expanded output is capped across all entries, which stops a small
                        // archive from inflating without bound.
                        written += copy(zip, output, EXPANDED - written);
                    }
                    zip.closeEntry();
                }
            }
            // Staging holds transfer.zip, which validate permits, alongside the unpacked files.
            validate(staging, sessionId);
            File destination = new File(root, sessionId);
            if (destination.exists()) {
                File digestFile = new File(destination, "transfer.sha256");
                if (!digestFile.isFile() || !new String(java.nio.file.Files.readAllBytes(
                        digestFile.toPath()), StandardCharsets.UTF_8).equals(digest))
                    throw new IOException("Conflicting session already exists");
                // The same digest arriving again returns the existing session, so retried
                // deliveries succeed and the new staging copy is removed in finally.
                return destination;
            }
            java.nio.file.Files.write(new File(staging, "transfer.sha256").toPath(),
                    digest.getBytes(StandardCharsets.UTF_8));
            if (!staging.renameTo(destination))
                throw new IOException("Cannot commit session");
            // Cleared so the finally block does not delete the session that was just committed.
            staging = null;
            return destination;
        } finally {
            if (staging != null) {
                File[] files = staging.listFiles();
                // Only plain files are removed; the entry checks never create subdirectories.
                if (files != null) for (File file : files) if (file.isFile()) file.delete();
                staging.delete();
            }
        }
    }

    private static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            // The limit is checked before each write, so the output holds only whole buffers that
            // were still within the limit.
            if (total > limit) throw new IOException("Transfer size limit exceeded");
            output.write(buffer, 0, read);
        }
        return total;
    }

    /**
     * Reads up to a newline but no more than 1 MiB per row, unlike readLine. An empty line between
     * rows returns an empty string, which later fails JSON parsing, while a final trailing newline
     * gives null on the next call.
     */
    static String readEventLine(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        int value;
        while ((value = reader.read()) != -1 && value != '\n') {
            if (builder.length() >= 1024 * 1024)
                throw new IOException("Event row too large");
            builder.append((char) value);
        }
        return builder.length() == 0 && value == -1 ? null : builder.toString();
    }
}
