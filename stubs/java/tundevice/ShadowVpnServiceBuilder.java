/*
 * Passes address strings through InetAddress.getByName, which, unlike Android, also resolves host
 * names, and makes establish() return one end of a Unix stream socket pair instead of a tun
 * interface.
 */
package tundevice;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the kernel's tun device behind VpnService.Builder, which Robolectric lacks: the
 * numeric addresses are parsed here and handed to the real builder, and establish() gives one end
 * of a connected socket pair as the tun descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        Path socket = Files.createTempDirectory("tun").resolve("tun");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            SocketChannel device = SocketChannel.open(UnixDomainSocketAddress.of(socket));
            SocketChannel tun = server.accept();
            Method fdVal = tun.getClass().getDeclaredMethod("getFDVal");
            fdVal.setAccessible(true);
            return new TunDescriptor(tun, (Integer) fdVal.invoke(tun), device);
        } finally {
            Files.deleteIfExists(socket);
            Files.deleteIfExists(socket.getParent());
        }
    }
}
