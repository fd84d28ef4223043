/*
 * Runs the VPN as a foreground service and passes start, stop and release commands to a single
 * worker thread. onStartCommand runs under lock. It ignores system starts and unknown actions, and
 * stops the service when neither the bridge worker nor the tunnel is active. For the three command
 * actions it shows the notification and queues a ProxyCommandTask. Static fields publish the live
 * instance, its controller and a shared diagnostics log to other components. onDestroy stops the
 * native worker, closes the tunnel and sets the controller either to idle or to an
 * unconfirmed-stop error.
 */
package com.nornevia.nornevia_client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import platform.NotificationHelper;

import com.github.shadowsocks.bg.Tun2proxy;

import controller.TunnelController;

import io.flutter.view.DiagnosticsLog;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import bridge.TunnelBridge;

import core.ServiceHolder;

import probe.ProbeFactory;

import app.vpn.tunnel.ProxyCommandTask;
import app.vpn.tunnel.VpnStateProbe;
import app.vpn.tunnel.WindowRecoveryStore;

import registry.TunnelRegistry;

public final class MangoVpnService extends VpnService {
    /**
     * Set to this service's controller in onCreate; static so code outside the service can reach
     * it.
     */
    public static volatile TunnelController stateMachine;
    public static final AtomicBoolean started = new AtomicBoolean(false);
    public static volatile String statusText = "";
    public static volatile String errorText = "";
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this object, so a newer
     * instance is not wiped.
     */
    public static volatile MangoVpnService instance;
    /**
     * Shared by all instances; the control provider reads its entries while holding its monitor.
     */
    public static final DiagnosticsLog diagnostics = new DiagnosticsLog();
    /**
     * Serialises onStartCommand, including the startId update and the decision to stop.
     */
    public final Object lock = new Object();
    /**
     * A single thread runs queued commands one at a time, in the order they arrive.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ServiceHolder recoveryStore;

    {
        VpnStateProbe probe = new VpnStateProbe(this, 0);
        // Built in an instance initializer, so the store already exists when onCreate clears it.
        this.recoveryStore = new ServiceHolder(probe);
    }

    public volatile ParcelFileDescriptor tunFd;
    public volatile Thread tunThread;
    public volatile boolean stopRequested;
    public volatile int generation;
    /**
     * The most recent start id, overwritten on every onStartCommand call.
     */
    public int startId;
    public final TunnelBridge bridge = new TunnelBridge(7, this);
    public final TunnelController vpnController;

    {
        VpnStateProbe probe = new VpnStateProbe(this, 1);
        // The controller shares the same bridge that the service checks before stopping itself.
        this.vpnController = new TunnelController(bridge, new ProbeFactory(2), probe);
    }

    public final void showForegroundNotification() {
        // Notification channels exist only from API 26 (O), so the channel is registered before
        // the notification is built on those versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationHelper.ensureInit();
            NotificationChannel channel = NotificationHelper.channel();
            manager.createNotificationChannel(channel);
        }
        android.app.Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.builder(this)
                : new Notification.Builder(this);
        // An ongoing notification cannot be swiped away while the service runs.
        Notification notification = builder.setContentTitle("芒果加速器正在运行").setContentText("请在电脑端查看各窗口线路和保护状态").setSmallIcon(android.R.drawable.stat_sys_warning).setOngoing(true).build();
        // Promotes the service to the foreground under id 7002, which must be nonzero.
        startForeground(7002, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MangoVpnService.instance = this;
        MangoVpnService.stateMachine = vpnController;
        MangoVpnService.statusText = "";
        MangoVpnService.errorText = "";
        // A failure to clear the recovery store is ignored, so service creation still completes.
        try {
            ((WindowRecoveryStore) recoveryStore.get()).clear();
        } catch (Throwable __ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            this.startId = startId;
            String action = intent != null ? intent.getAction() : null;
            // A null intent or the system's own VpnService action, such as a system-initiated
            // start, is never treated as a command.
            if (action == null || action.equals("android.net.VpnService")) {
                try { ((WindowRecoveryStore) recoveryStore.get()).clear(); } catch (Throwable __ignored) {
                }
                diagnostics.record("system-start-ignored", vpnController.currentState(), "none");
                // The service stops only when nothing is running, so an active tunnel keeps it
                // alive.
                if (!bridge.isWorkerAlive() && !bridge.isTunActive()) {
                    stopSelfResult(startId);
                }
                return Service.START_NOT_STICKY;
            }
            String requestId = intent.getStringExtra("requestId");
            // A missing id, or one that is not 1 to 64 letters, digits or hyphens, is replaced by
            // a random UUID; for example "abc_1" fails because of the underscore.
            if (requestId == null || !Pattern.compile("[a-zA-Z0-9-]{1,64}").matcher(requestId).matches()) {
                requestId = UUID.randomUUID().toString();
            }
            if (action.equals("com.nornevia.accelerator.START") || action.equals("com.nornevia.accelerator.STOP") || action.equals("com.nornevia.accelerator.RELEASE")) {
                try {
                    // A service started in the foreground must call startForeground promptly, so
                    // this happens before any work is queued.
                    showForegroundNotification();
                } catch (Throwable t) {
                    // If the notification fails, the request is dropped and the service stops when
                    // idle.
                    TunnelRegistry.clearRequest(requestId);
                    if (!bridge.isWorkerAlive() && !bridge.isTunActive()) stopSelfResult(startId);
                    return Service.START_NOT_STICKY;
                }
                try {
                    executor.execute(new ProxyCommandTask(this, action, intent, requestId, startId));
                } catch (RejectedExecutionException e) {
                    // After shutdownNow the executor rejects new tasks, so the request is cleared
                    // instead of queued.
                    TunnelRegistry.clearRequest(requestId);
                }
            } else {
                // Any other action is dropped without running.
                TunnelRegistry.clearRequest(requestId);
                if (!bridge.isWorkerAlive() && !bridge.isTunActive()) {
                    stopSelfResult(startId);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The stop flag and the generation are changed before shutdownNow interrupts queued work.
        stopRequested = true;
        generation++;
        executor.shutdownNow();
        if (bridge.isWorkerAlive()) {
            // The native worker is stopped only if it is alive; errors are swallowed so teardown
            // continues.
            try { Tun2proxy.INSTANCE.stop(); } catch (Throwable __ignored) {
            }
        }
        bridge.closeTunnel();
        TunnelController controller = this.vpnController;
        synchronized (controller) {
            // Under the controller lock, bump the sequence and drop the active request. An existing
            // "error" state is kept rather than overwritten with "idle".
            controller.sequence++;
            controller.requestId = "";
            if (!controller.bridge.isWorkerAlive() && !controller.bridge.isTunActive()) {
                if (!controller.state.equals("error")) {
                    controller.state = "idle";
                    controller.message = "";
                }
            } else {
                // the tunnel may still be up, so the stop is reported as unconfirmed
                controller.state = "error";
                controller.message = "此窗口停止尚未确认";
            }
            // Tunnel activity is checked again here, so the event reports whether the stop was
            // actually confirmed.
            controller.recordEvent(!controller.bridge.isWorkerAlive() && !controller.bridge.isTunActive()
                    ? "service-destroyed" : "service-destroyed-unconfirmed");
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Consent revoked by the system also clears the recovery store, and failures are ignored.
        try { ((WindowRecoveryStore) recoveryStore.get()).clear(); } catch (Throwable __ignored) {}
        super.onRevoke();
    }
}
