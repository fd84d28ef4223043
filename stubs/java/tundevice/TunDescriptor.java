package tundevice;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Stand-in for the tun descriptor that VpnService.Builder.establish() returns: Robolectric's own
 * descriptors cannot be detached. detachFd() hands the number over and leaves it open; close()
 * closes it unless it was detached, and takes the device's end down with it.
 */
public class TunDescriptor extends ParcelFileDescriptor {
    private final SocketChannel tun;
    private final int fd;
    private final SocketChannel device;
    private boolean detached;

    public TunDescriptor(SocketChannel tun, int fd, SocketChannel device) {
        super((ParcelFileDescriptor) null);
        this.tun = tun;
        this.fd = fd;
        this.device = device;
    }

    @Override
    public int getFd() {
        return fd;
    }

    @Override
    public synchronized int detachFd() {
        detached = true;
        return fd;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!detached) tun.close();
        device.close();
    }
}
