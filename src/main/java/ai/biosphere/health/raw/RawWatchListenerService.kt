/*
 * Receives Wearable data-change events and passes each changed item under the raw path prefix to
 * the repository.
 */
package ai.biosphere.health.raw

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService

class RawWatchListenerService : WearableListenerService() {
    override fun onDataChanged(events: DataEventBuffer) {
        val repository = RawWatchRepository.get(this)
        // Deleted items are skipped, and so are items whose path is null or has another prefix. A
        // null path makes startsWith yield null, which fails the == true check.
        for (event in events) if (event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path?.startsWith("/biosphere/raw/") == true) repository.receive(event.dataItem)
    }
}
