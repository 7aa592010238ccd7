/*
 * Turns a validated batch into gzip-compressed little-endian float32 bytes, and hashes payloads as
 * lowercase hex SHA-256.
 */
package ai.biosphere.health.model

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream

object RawSignalCodec {
    const val ENCODING = "float32-le-gzip"

    fun encodeFloat32LittleEndianGzip(batch: RawSignalBatch): ByteArray {
        batch.validate()
        // Each sample takes four bytes, so 1,000 samples fill a 4,000-byte buffer before
        // compression.
        val raw = ByteBuffer.allocate(batch.samples.size * Float.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        batch.samples.forEach(raw::putFloat)
        val output = ByteArrayOutputStream()
        // Closing the stream through use writes the gzip trailer before output is read.
        GZIPOutputStream(output).use { it.write(raw.array()) }
        return output.toByteArray()
    }

    fun sha256(payload: ByteArray): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(payload)
            .joinToString("") { "%02x".format(it) }
    }
}
