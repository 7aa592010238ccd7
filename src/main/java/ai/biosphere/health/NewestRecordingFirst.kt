package ai.biosphere.health

import ai.biosphere.health.raw.RawRecording

/**
 * Orders recordings by at, largest first.
 */
class NewestRecordingFirst : Comparator<RawRecording> {
  override fun compare(
    a: RawRecording,
    b: RawRecording,
  ) = b.at.compareTo(a.at)
}
