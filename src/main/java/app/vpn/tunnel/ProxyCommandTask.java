/*
 * Carries out one start or stop command for the tunnel, holding the controller's monitor so two
 * commands never interleave their state changes. Both paths bump the controller's sequence, record
 * the request and tear down any existing worker and tunnel, turning each teardown exception into a
 * failure. Start then validates the proxy, opens the tunnel, records a fingerprint and launches
 * the worker, while stop confirms that everything is down. Only a successful stop releases the
 * service, under the service lock and only for the latest start id.
 */
package app.vpn.tunnel;

import android.app.Service;
import android.content.Intent;

import com.nornevia.nornevia_client.MangoVpnService;

import controller.TunnelController;
import registry.TunnelRegistry;
import result.Failure;
import text.TextCharsets;

import java.security.MessageDigest;

public final class ProxyCommandTask implements Runnable {
    public final MangoVpnService service;
    public final String action;
    public final Intent intent;
    public final String requestId;
    /**
     * Start id from the service's command delivery; it is compared with the service's current id
     * so a stale stop cannot end a newer session.
     */
    public final int startId;

    public ProxyCommandTask(
        MangoVpnService service,
        String action,
        Intent intent,
        String requestId,
        int startId
    ) {
        this.service = service;
        this.action = action;
        this.intent = intent;
        this.requestId = requestId;
        this.startId = startId;
    }
    @Override
    public final void run() {
        MangoVpnService service = this.service;
        String action = this.action;
        Intent intent = this.intent;
        String requestId = this.requestId;
        int startId = this.startId;
        // A service that is already shutting down ignores the command and leaves controller state
        // untouched.
        if (service.stopRequested) return;
        // Only this exact action starts; every other action value falls through to the stop path
        // below.
        if (action.equals("com.nornevia.accelerator.START")) {
            String proxy = intent.getStringExtra("proxyUrl");
            // A missing extra becomes an empty string, so the validity check below gets a string
            // rather than null.
            if (proxy == null) proxy = "";
            TunnelController controller = service.vpnController;
            synchronized (controller) {
                // Each command increments the sequence, and the started worker receives this
                // value, so it tells which command launched the worker.
                controller.sequence++;
                controller.requestId = requestId;
                controller.state = "starting";
                controller.fingerprint = "";
                controller.message = "";
                controller.recordEvent("start-requested");
                try {
                    // Shut down any previous worker and tunnel before starting a new one.
                    Object cleared;
                    // Every teardown step runs even if an earlier one fails; a thrown exception is
                    // wrapped as a Failure and then read as false.
                    try { cleared = controller.recoveryClear.produce(); } catch (Throwable t) { cleared = new Failure(t); }
                    boolean recoveryCleared = (Boolean) (cleared instanceof Failure ? Boolean.FALSE : cleared);
                    Object stopped;
                    try { stopped = controller.bridge.stopWorker(); } catch (Throwable t) { stopped = new Failure(t); }
                    boolean workerStopped = (Boolean) (stopped instanceof Failure ? Boolean.FALSE : stopped);
                    Object closed;
                    try { closed = controller.bridge.closeTunnel(); } catch (Throwable t) { closed = new Failure(t); }
                    boolean tunnelClosed = (Boolean) (closed instanceof Failure ? Boolean.FALSE : closed);
                    // A stop reported as successful is rechecked against live status, so a worker
                    // or tunnel still up blocks the new start; this check wins over the recovery
                    // check when both fail.
                    if (!workerStopped || !tunnelClosed || controller.bridge.isWorkerAlive() || controller.bridge.isTunActive()) {
                        controller.fail("旧线路停止未确认，未启用新线路", "old-worker-stop-unconfirmed");
                        return;
                    }
                    if (!recoveryCleared) {
                        controller.fail("旧线路记录清理未完成，未启用线路", "recovery-clear-failed");
                        return;
                    }
                    // The proxy is validated only after teardown, so even an invalid request
                    // leaves the old line stopped.
                    if (!TunnelRegistry.isValidProxyUrl(proxy)) {
                        controller.fail("请选择有效的 SOCKS5 线路", "invalid-proxy");
                        return;
                    }
                    if (!controller.bridge.establishTunnel()) {
                        controller.fail("此窗口的加速连接未建立", "tunnel-establish-failed");
                        return;
                    }
                    // Fingerprint is the hex-encoded SHA-256 of the proxy URL.
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(proxy.getBytes(TextCharsets.UTF_8));
                    // The result is 64 lowercase hex characters, two per digest byte, for example
                    // byte 0x0a gives "0a".
                    StringBuilder sb = new StringBuilder();
                    for (byte value : hash) {
                        // Negative bytes print as two's-complement pairs, so -1 gives "ff", never
                        // "-1".
                        sb.append(String.format("%02x", value));
                    }
                    controller.fingerprint = sb.toString();
                    // Success needs the start call to return true and both liveness checks to pass
                    // afterwards; otherwise the new worker and tunnel are taken down before
                    // failing.
                    if (controller.bridge.startWorker(proxy, controller.sequence) && controller.bridge.isTunActive() && controller.bridge.isWorkerAlive()) {
                        controller.state = "forwarding";
                        controller.message = "组件核心运行，出口 IP 仍需实际核对";
                        controller.recordEvent("start-confirmed");
                    } else {
                        controller.bridge.stopWorker();
                        controller.bridge.closeTunnel();
                        controller.fail("此窗口转发核心未启动", "worker-start-failed");
                    }
                } catch (Throwable throwable) {
                    // Separate try blocks let closeTunnel still run when stopWorker throws, and
                    // neither exception replaces the failure reported below.
                    try { controller.bridge.stopWorker(); } catch (Throwable t) { }
                    try { controller.bridge.closeTunnel(); } catch (Throwable t) { }
                    controller.fail("此窗口启动未完成，请检查模拟器连接", "start-failed");
                }
            }
            // The start path never reaches the service shutdown at the end, even on failure.
            return;
        }
        TunnelController controller = service.vpnController;
        synchronized (controller) {
            controller.sequence++;
            controller.requestId = requestId;
            controller.state = "stopping";
            controller.fingerprint = "";
            controller.message = "";
            controller.recordEvent("stop-requested");
            try {
                Object cleared;
                try { cleared = controller.recoveryClear.produce(); } catch (Throwable t) { cleared = new Failure(t); }
                boolean recoveryCleared = (Boolean) (cleared instanceof Failure ? Boolean.FALSE : cleared);
                Object stopped;
                try { stopped = controller.bridge.stopWorker(); } catch (Throwable t) { stopped = new Failure(t); }
                boolean workerStopped = (Boolean) (stopped instanceof Failure ? Boolean.FALSE : stopped);
                Object closed;
                try { closed = controller.bridge.closeTunnel(); } catch (Throwable t) { closed = new Failure(t); }
                boolean tunnelClosed = (Boolean) (closed instanceof Failure ? Boolean.FALSE : closed);
                // Checks run in this order, so the fail message names the first unmet step; any
                // failure returns before the service is stopped, leaving it running.
                if (!workerStopped) {
                    controller.fail("此窗口转发核心停止未确认", "worker-stop-unconfirmed");
                    return;
                }
                if (!tunnelClosed) {
                    controller.fail("此窗口加速连接关闭未确认", "tunnel-close-unconfirmed");
                    return;
                }
                if (controller.bridge.isWorkerAlive() || controller.bridge.isTunActive()) {
                    controller.fail("此窗口停止未确认", "stop-unconfirmed");
                    return;
                }
                if (!recoveryCleared) {
                    controller.fail("旧线路记录清理未完成", "recovery-clear-failed");
                    return;
                }
                controller.state = "idle";
                controller.recordEvent("stop-confirmed");
            } catch (Throwable throwable) {
                controller.fail("此窗口停止未完成，请检查模拟器连接", "stop-failed");
                return;
            }
        }
        // Only stop the service if no newer start command has arrived.
        synchronized (service.lock) {
            // stopSelfResult also refuses when a newer start id has been delivered, and the
            // notification is removed only after it agrees.
            if (service.startId == startId && service.stopSelfResult(startId)) {
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            }
        }
    }
}
