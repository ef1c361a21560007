// Host stand-in: Robolectric's VpnService.Builder has no network interface behind establish(). This
// shadow hands the app one end of a UNIX socket pair as its non-blocking interface descriptor and
// keeps the other end in `device`, so a caller can write IP packets into the interface and read
// what the app writes back, as the system's tun device would. Addresses given as text are parsed
// with InetAddress here, as the builder's own parser is a libcore method the JVM lacks, and a
// disallowed application is looked up through the app's PackageManager (no system package service).
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    companion object {
        /** The device end of the last interface, or null before establish(). */
        @JvmStatic
        var device: SocketChannel? = null
        private var appEnd: SocketChannel? = null
    }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String) = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val path = Files.createTempFile("tun", ".sock")
        Files.delete(path)
        val address = UnixDomainSocketAddress.of(path)
        val app = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address).use { server ->
            val client = SocketChannel.open(address)
            device = server.accept()
            client
        }
        Files.deleteIfExists(path)
        app.configureBlocking(false)
        appEnd = app
        val backing = File.createTempFile("tun", ".fd").apply { deleteOnExit() }
        val pfd = ParcelFileDescriptor.open(backing, ParcelFileDescriptor.MODE_READ_WRITE)
        val shadow = Shadow.extract<ShadowParcelFileDescriptor>(pfd)
        val file = ShadowParcelFileDescriptor::class.java.getDeclaredField("file")
            .apply { isAccessible = true }.get(shadow) as RandomAccessFile
        val fd = app.javaClass.getMethod("getFD").apply { isAccessible = true }.invoke(app) as FileDescriptor
        RandomAccessFile::class.java.getDeclaredField("fd").apply { isAccessible = true }.set(file, fd)
        return pfd
    }
}
