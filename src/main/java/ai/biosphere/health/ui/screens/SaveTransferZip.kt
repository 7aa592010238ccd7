/*
 * Copies the recording's transfer.zip into a chosen document URI and returns how many bytes were
 * written.
 */
package ai.biosphere.health.ui.screens

import ai.biosphere.health.raw.RawRecording
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream

internal fun saveTransferZip(context: Context, uri: Uri, record: RawRecording): Long =
    context.contentResolver.openOutputStream(uri).use { out -> requireNotNull(out); FileInputStream(File(record.folder, "transfer.zip")).use { input -> input.copyTo(out) } }
