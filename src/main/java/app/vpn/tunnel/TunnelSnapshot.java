/*
 * Immutable point-in-time view of the tunnel controller: state, proxy fingerprint, request id,
 * message and the live tunnel and worker flags. Equality covers all six fields, with the request
 * id and message compared through ObjectChecks.areEqual. hashCode combines the same fields with
 * multiplier 31, and toString labels the value ManagedTunnelSnapshot.
 */
package app.vpn.tunnel;

import checks.ObjectChecks;

public final class TunnelSnapshot {
    public final String state;
    public final String fingerprint;
    public final String requestId;
    public final String message;
    public final boolean tunActive;
    public final boolean workerAlive;

    public TunnelSnapshot(
        String state,
        String fingerprint,
        String requestId,
        String message,
        boolean tunActive,
        boolean workerAlive
    ) {
        this.state = state;
        this.fingerprint = fingerprint;
        this.requestId = requestId;
        this.message = message;
        this.tunActive = tunActive;
        this.workerAlive = workerAlive;
    }
    @Override public final boolean equals(Object other) { if (this == other) return true; if (!(other instanceof TunnelSnapshot)) return false; TunnelSnapshot snapshot = (TunnelSnapshot) other; return this.state.equals(snapshot.state) && this.fingerprint.equals(snapshot.fingerprint) && ObjectChecks.areEqual(this.requestId, snapshot.requestId) && ObjectChecks.areEqual(this.message, snapshot.message) && this.tunActive == snapshot.tunActive && this.workerAlive == snapshot.workerAlive; }
    /**
     * Calls hashCode directly on every string field, so all four must be non-null for hashing.
     */
    @Override public final int hashCode() { return ((((this.state.hashCode() * 31 + this.fingerprint.hashCode()) * 31 + this.requestId.hashCode()) * 31 + this.message.hashCode()) * 31 + Boolean.hashCode(this.tunActive)) * 31 + Boolean.hashCode(this.workerAlive); }
    @Override public final String toString() { return "ManagedTunnelSnapshot(state=" + this.state + ", fingerprint=" + this.fingerprint + ", requestId=" + this.requestId + ", message=" + this.message + ", tunActive=" + this.tunActive + ", workerAlive=" + this.workerAlive + ")"; }
}
