// Stand-in for the phone's Play services (Wearable data layer): Wearable's client getters hand out
// plain clients that talk to the stand-in watch (Watch.kt).
package ai.biosphere.stubs.hosts

import android.content.Context
import android.net.Uri
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import java.io.ByteArrayInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Wearable's client getters hand out local clients backed by Watch instead of Play services; each
 * getter calls Hosts.fresh first, so a new run's application clears earlier watch state.
 */
@Implements(Wearable::class, isInAndroidSdk = false)
class ShadowWearable {
    companion object {
        @JvmStatic @Implementation fun getCapabilityClient(context: Context): CapabilityClient = client { Capabilities(context) }
        @JvmStatic @Implementation fun getMessageClient(context: Context): MessageClient = client { Messages(context) }
        @JvmStatic @Implementation fun getDataClient(context: Context): DataClient = client { Data(context) }
        @JvmStatic @Implementation fun getNodeClient(context: Context): NodeClient = client { Nodes(context) }

        private fun <T> client(make: () -> T): T {
            Hosts.fresh()
            return make()
        }
    }
}

private val settings = GoogleApi.Settings.DEFAULT_SETTINGS

/**
 * Unlike Play services, methods returning this only fail their task with
 * UnsupportedOperationException.
 */
private fun <T> unused(): Task<T> = Tasks.forException(UnsupportedOperationException("Not used by the app"))

internal class WatchNode(private val id: String, private val name: String) : Node {
    override fun getId() = id
    override fun getDisplayName() = name
    // Always nearby here, unlike a real node.
    override fun isNearby() = true
}

private class Capabilities(context: Context) : CapabilityClient(context, settings) {
    /**
     * The filter is ignored; only Watch.CAPABILITY has nodes.
     */
    override fun getCapability(name: String, filter: Int): Task<CapabilityInfo> = Tasks.forResult(object : CapabilityInfo {
        override fun getName() = name
        override fun getNodes(): Set<Node> = if (name == Watch.CAPABILITY) Watch.nodes() else emptySet()
    })
    override fun addListener(listener: OnCapabilityChangedListener, capability: String): Task<Void> = unused()
    override fun addListener(listener: OnCapabilityChangedListener, uri: Uri, filter: Int): Task<Void> = unused()
    override fun addLocalCapability(capability: String): Task<Void> = unused()
    override fun getAllCapabilities(filter: Int): Task<Map<String, CapabilityInfo>> = unused()
    override fun removeListener(listener: OnCapabilityChangedListener): Task<Boolean> = unused()
    override fun removeListener(listener: OnCapabilityChangedListener, capability: String): Task<Boolean> = unused()
    override fun removeLocalCapability(capability: String): Task<Void> = unused()
}

private class Messages(context: Context) : MessageClient(context, settings) {
    override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> =
        runCatching { Tasks.forResult(Watch.receive(nodeId, path, data ?: ByteArray(0))) }
            .getOrElse { Tasks.forException(it as Exception) }
    override fun addListener(listener: OnMessageReceivedListener): Task<Void> = unused()
    override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = unused()
    override fun addRpcService(service: RpcService, path: String): Task<Void> = unused()
    override fun addRpcService(service: RpcService, path: String, node: String): Task<Void> = unused()
    override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = unused()
    override fun removeRpcService(service: RpcService): Task<Boolean> = unused()
    override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = unused()
}

private class Data(context: Context) : DataClient(context, settings) {
    override fun getDataItems(): Task<DataItemBuffer> = Tasks.forResult(WearBuffers.Items(Watch.items()))
    override fun getFdForAsset(asset: Asset): Task<GetFdForAssetResponse> {
        val bytes = Watch.asset(asset.digest) ?: return Tasks.forException(IllegalStateException("Asset not found"))
        return Tasks.forResult(object : GetFdForAssetResponse() {
            private val stream = ByteArrayInputStream(bytes)
            override fun getInputStream() = stream
            // Unlike Play services, no file descriptor is given; only the input stream reads the
            // bytes.
            override fun getFdForAsset() = throw UnsupportedOperationException("Read the input stream")
            override fun release() = stream.close()
        })
    }
    override fun addListener(listener: OnDataChangedListener): Task<Void> = unused()
    override fun addListener(listener: OnDataChangedListener, uri: Uri, filter: Int): Task<Void> = unused()
    override fun deleteDataItems(uri: Uri): Task<Int> = unused()
    override fun deleteDataItems(uri: Uri, filter: Int): Task<Int> = unused()
    override fun getDataItem(uri: Uri): Task<DataItem> = unused()
    override fun getDataItems(uri: Uri): Task<DataItemBuffer> = unused()
    override fun getDataItems(uri: Uri, filter: Int): Task<DataItemBuffer> = unused()
    override fun getFdForAsset(asset: DataItemAsset): Task<GetFdForAssetResponse> = unused()
    override fun putDataItem(request: PutDataRequest): Task<DataItem> = unused()
    override fun removeListener(listener: OnDataChangedListener): Task<Boolean> = unused()
}

/** RemoteActivityHelper asks for the node's companion app, then broadcasts to it (Watch answers). */
private class Nodes(context: Context) : NodeClient(context, settings) {
    /**
     * The node id is ignored: the default companion package comes back every time, and Watch is
     * told to answer the broadcast that follows.
     */
    override fun getCompanionPackageForNode(nodeId: String): Task<String> {
        Watch.listenForRemoteIntents()
        return Tasks.forResult(RemoteActivityHelper.DEFAULT_PACKAGE)
    }
    override fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(Watch.nodes().toList())
    override fun getLocalNode(): Task<Node> = unused()
    override fun getNodeId(address: String): Task<String> = unused()
}
