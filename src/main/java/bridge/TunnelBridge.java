package bridge;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import app.vpn.tunnel.Tun2proxyRunner;

import com.github.shadowsocks.bg.Tun2proxy;
import com.nornevia.nornevia_client.MangoVpnService;

import java.io.IOException;

/**
 * Opens and closes the service's tun interface and starts and stops the proxy core on it.
 */
public final class TunnelBridge {
    public static final int MTU = 1500;
    public static final long STOP_TIMEOUT_MS = 5000;
    public final int kind;
    public final MangoVpnService service;

    public TunnelBridge(int kind, MangoVpnService service) {
        this.kind = kind;
        this.service = service;
    }
    public final boolean isWorkerAlive() {
        Thread thread = service.tunThread;
        return thread != null && thread.isAlive();
    }
    public final boolean isTunActive() {
        return service.tunFd != null;
    }
    /**
     * Asks the core to stop until its thread has ended; true when no worker is left.
     */
    public final boolean stopWorker() {
        Thread thread = service.tunThread;
        if (thread == null) return true;
        long deadline = System.currentTimeMillis() + STOP_TIMEOUT_MS;
        try {
            // A stop that arrives before the core is running is lost, so it is repeated.
            while (thread.isAlive() && System.currentTimeMillis() < deadline) {
                Tun2proxy.INSTANCE.stop();
                thread.join(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) return false;
        service.tunThread = null;
        return true;
    }
    public final boolean closeTunnel() {
        ParcelFileDescriptor fd = service.tunFd;
        if (fd == null) return true;
        try {
            fd.close();
        } catch (IOException e) {
            return false;
        }
        service.tunFd = null;
        return true;
    }
    /**
     * Opens the tun interface that takes all IPv4 traffic; the descriptor stays on the service.
     */
    public final boolean establishTunnel() {
        ParcelFileDescriptor fd = service.new Builder()
                .setSession("芒果加速器")
                .setMtu(MTU)
                .addAddress("10.111.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .establish();
        service.tunFd = fd;
        return fd != null;
    }
    /**
     * Runs the core for this sequence on the open tun interface, on its own thread.
     */
    public final boolean startWorker(String proxyUrl, int sequence) {
        ParcelFileDescriptor fd = service.tunFd;
        if (fd == null) return false;
        service.generation = sequence;
        Thread thread = new Thread(new Tun2proxyRunner(service, sequence, proxyUrl, fd, this), "tun2proxy-" + sequence);
        service.tunThread = thread;
        MangoVpnService.started.set(true);
        thread.start();
        return true;
    }
}
