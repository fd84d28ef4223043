package controller;

import app.vpn.tunnel.TunnelSnapshot;
import app.vpn.tunnel.VpnStateProbe;

import bridge.TunnelBridge;
import function.Producer;
import io.flutter.view.DiagnosticsLog;

/**
 * State of the window's tunnel. Commands change it while holding this object's lock; readers take
 * snapshots without it.
 */
public final class TunnelController {
    public final TunnelBridge bridge;
    public final DiagnosticsLog log;
    public final VpnStateProbe recoveryClear;
    /** Bumped by every command; the running worker belongs to the sequence that started it. */
    public volatile int sequence;
    public volatile String requestId = "";
    public volatile String state = "idle";
    public volatile String fingerprint = "";
    public volatile String message = "";

    public TunnelController(TunnelBridge bridge, Producer logProducer, VpnStateProbe recoveryClear) {
        this.bridge = bridge;
        this.log = (DiagnosticsLog) logProducer.produce();
        this.recoveryClear = recoveryClear;
    }
    public final TunnelSnapshot currentState() {
        return new TunnelSnapshot(state, fingerprint, requestId, message, bridge.isTunActive(), bridge.isWorkerAlive());
    }
    public final void recordEvent(String event) {
        log.record(event, currentState(), message.isEmpty() ? "none" : message);
    }
    /**
     * Puts the controller in the error state with the message shown to the user and records the
     * reason code as the event.
     */
    public final void fail(String message, String reason) {
        this.state = "error";
        this.message = message;
        recordEvent(reason);
    }
}
