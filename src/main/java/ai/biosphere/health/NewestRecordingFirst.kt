package ai.biosphere.health

import ai.biosphere.health.raw.RawRecording

/**
 * Orders by at, largest first; any element that isn't a RawRecording throws ClassCastException.
 */
class WatchSummarySortedByDescending1<T : Any>() : Comparator<T> {
  override fun compare(
    a: T,
    b: T,
  ) = (b as RawRecording).at.compareTo((a as RawRecording).at)
}
