// Stand-in for the phone's Health Connect: HealthConnectClient's companion hands out the
// FakeHealthConnectClient that Hosts.healthConnect filled; without one Health Connect is unavailable.
package ai.biosphere.stubs.hosts

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClientCompanion {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int {
        Hosts.fresh()
        return if (Hosts.healthConnect != null) HealthConnectClient.SDK_AVAILABLE else HealthConnectClient.SDK_UNAVAILABLE
    }

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient {
        Hosts.fresh()
        return Hosts.healthConnect ?: throw IllegalStateException("Service not available")
    }
}
