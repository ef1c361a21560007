// Host stand-in: Robolectric's VpnService.Builder has no network interface behind establish(). This
// shadow hands the app one end of a UNIX socket pair as its non-blocking interface descriptor and
// keeps the other end in `device`, so a caller can write IP packets into the interface and read
// what the app writes back, as the system's tun device would.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    companion object {
        /** The device end of the last interface, or null before establish(). */
        @JvmStatic
        var device: SocketChannel? = null
        private var appEnd: SocketChannel? = null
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
