// Stand-in for the phone's Play services: its data buffers over plain lists. Written in Java because
// Kotlin can't subclass them (their protected final members); DataHolder needs the JVM flag
// -XX:-BytecodeVerificationRemote. The app only iterates and releases them.
package ai.biosphere.stubs.hosts;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import java.util.Iterator;
import java.util.List;

final class WearBuffers {
    private WearBuffers() {}

    static final class Items extends DataItemBuffer {
        private final List<DataItem> items;

        Items(List<DataItem> items) {
            super(DataHolder.empty(0));
            this.items = items;
        }

        @Override public int getCount() { return items.size(); }
        @Override public Iterator<DataItem> iterator() { return items.iterator(); }
        @Override public void release() {}
    }

    static final class Events extends DataEventBuffer {
        private final List<DataEvent> events;

        Events(List<DataEvent> events) {
            super(DataHolder.empty(0));
            this.events = events;
        }

        @Override public int getCount() { return events.size(); }
        @Override public Iterator<DataEvent> iterator() { return events.iterator(); }
        @Override public void release() {}
    }
}
