package io.flutter.view;

import app.vpn.tunnel.TunnelEntry;
import app.vpn.tunnel.TunnelSnapshot;

import java.util.ArrayDeque;

/**
 * Bounded diagnostics log of tunnel events, oldest first. Readers lock on this object.
 */
public final class u_2 {
    public static final int CAPACITY = 64;
    public final ArrayDeque<TunnelEntry> b = new ArrayDeque<>();
    private long a;

    /**
     * Appends an event with the snapshot's state and liveness flags and the next sequence number,
     * dropping the oldest entry once the log is full.
     */
    public final synchronized void b(String event, TunnelSnapshot snapshot, String error) {
        if (b.size() == CAPACITY) b.pollFirst();
        b.addLast(new TunnelEntry(++a, event, snapshot.state, snapshot.tunActive, snapshot.workerAlive, error));
    }
}
