/*
 * Runs the proxy core on its own thread against the tunnel descriptor for one generation and
 * blocks until the core returns. It then releases the descriptor, clears the service's started
 * flag and queues an exit check for that generation.
 */
package app.vpn.tunnel;

import android.os.ParcelFileDescriptor;

import com.github.shadowsocks.bg.Tun2proxy;
import com.nornevia.nornevia_client.MangoVpnService;

import java.util.concurrent.RejectedExecutionException;

import bridge.TunnelBridge;

public final class Tun2proxyRunner implements Runnable {
    public final MangoVpnService service;
    public final int generation;
    public final String proxyUrl;
    public final ParcelFileDescriptor tunFd;

    public Tun2proxyRunner(MangoVpnService service, int generation, String proxyUrl, ParcelFileDescriptor tunFd, TunnelBridge bridge) {
        this.service = service;
        this.generation = generation;
        this.proxyUrl = proxyUrl;
        this.tunFd = tunFd;
    }
    @Override
    public final void run() {
        MangoVpnService service = this.service;
        int generation = this.generation;
        String proxyUrl = this.proxyUrl;
        ParcelFileDescriptor fd = this.tunFd;
        try {
            // Blocks while the proxy core forwards traffic; skipped if this run is stale.
            if (!service.stopRequested && service.generation == generation) {
                // detachFd hands the raw descriptor to the core, so the close below only closes it
                // when this call was skipped.
                Tun2proxy.INSTANCE.run(proxyUrl, fd.detachFd(), true, (char) TunnelBridge.MTU, 0, 0);
            }
        } catch (Throwable throwable) { }
        try { fd.close(); } catch (Throwable t) { }
        MangoVpnService.started.set(false);
        try {
            // A rejected task, as from a shut-down executor, is ignored.
            service.executor.execute(new io.flutter.plugin.platform.WorkerExitCheck(service, generation, 1));
        } catch (RejectedExecutionException e) { }
    }
}
