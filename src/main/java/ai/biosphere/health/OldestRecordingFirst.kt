package ai.biosphere.health

import ai.biosphere.health.raw.RawRecording

/**
 * Orders recordings by at, smallest first.
 */
class OldestRecordingFirst : Comparator<RawRecording> {
  override fun compare(
    a: RawRecording,
    b: RawRecording,
  ) = a.at.compareTo(b.at)
}
