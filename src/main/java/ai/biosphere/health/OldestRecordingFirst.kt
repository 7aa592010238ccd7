package ai.biosphere.health

import ai.biosphere.health.raw.RawRecording

/**
 * Orders by at, smallest first; any element that isn't a RawRecording throws ClassCastException.
 */
class WatchSummarySortedBy<T : Any>() : Comparator<T> {
  override fun compare(
    a: T,
    b: T,
  ) = (a as RawRecording).at.compareTo((b as RawRecording).at)
}
