package io.flutter.plugin.platform;

import com.nornevia.nornevia_client.MangoVpnService;

import controller.TunnelController;

/**
 * Follow-up queued when the core of one generation has returned. If that generation is still the
 * current one, the core ended by itself: the tunnel is closed and the error is shown instead of
 * "forwarding".
 */
public final class WorkerExitCheck implements Runnable {
    public final MangoVpnService service;
    public final int generation;
    public final int kind;

    public WorkerExitCheck(MangoVpnService service, int generation, int kind) {
        this.service = service;
        this.generation = generation;
        this.kind = kind;
    }
    @Override
    public final void run() {
        TunnelController controller = service.vpnController;
        synchronized (controller) {
            // A newer command bumped the sequence; it has already dealt with this worker.
            if (service.stopRequested || controller.sequence != generation) return;
            controller.bridge.closeTunnel();
            if (!controller.state.equals("error")) {
                controller.fail("此窗口转发核心已退出", "worker-exited");
            }
        }
    }
}
