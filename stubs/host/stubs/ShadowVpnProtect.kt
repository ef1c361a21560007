// Host stand-in: VpnService.protect(DatagramSocket) reads the socket's descriptor through a libcore
// method the JVM lacks, and Robolectric's ShadowVpnService covers only protect(Socket). Here no
// route leads into the interface anyway, so protecting a datagram socket succeeds as on a device.
package stubs

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowVpnProtect : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
