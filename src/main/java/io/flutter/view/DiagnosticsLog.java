package io.flutter.view;

import app.vpn.tunnel.TunnelEntry;
import app.vpn.tunnel.TunnelSnapshot;

import java.util.ArrayDeque;

/**
 * Bounded diagnostics log of tunnel events, oldest first. Readers lock on this object.
 */
public final class DiagnosticsLog {
    public static final int CAPACITY = 64;
    public final ArrayDeque<TunnelEntry> entries = new ArrayDeque<>();
    private long lastSequence;

    /**
     * Appends an event with the snapshot's state and liveness flags and the next sequence number,
     * dropping the oldest entry once the log is full.
     */
    public final synchronized void record(String event, TunnelSnapshot snapshot, String error) {
        if (entries.size() == CAPACITY) entries.pollFirst();
        entries.addLast(new TunnelEntry(++lastSequence, event, snapshot.state, snapshot.tunActive, snapshot.workerAlive, error));
    }
}
