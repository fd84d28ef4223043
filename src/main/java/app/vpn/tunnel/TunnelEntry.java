/*
 * Immutable record of one tunnel event: the sequence it was logged under, the event name, the
 * controller state, the live tunnel and worker flags, and an error text. copyWithSequence rebuilds
 * an entry with every other field kept. equals compares all six fields and hashCode folds them
 * with multiplier 31, so entries can serve as map keys or set members.
 */
package app.vpn.tunnel;

import checks.ObjectChecks;

public final class TunnelEntry {
    public final long sequence;
    public final String event;
    public final String state;
    public final boolean tunActive;
    public final boolean workerAlive;
    public final String error;

    public TunnelEntry(
        long sequence,
        String event,
        String state,
        boolean tunActive,
        boolean workerAlive,
        String error
    ) {
        this.sequence = sequence;
        this.event = event;
        this.state = state;
        this.tunActive = tunActive;
        this.workerAlive = workerAlive;
        this.error = error;
    }
    /**
     * Returns a new entry and leaves the original unchanged, since all fields are final.
     */
    public static TunnelEntry copyWithSequence(TunnelEntry entry, long sequence) { return new TunnelEntry(sequence, entry.event, entry.state, entry.tunActive, entry.workerAlive, entry.error); }
    @Override public final boolean equals(Object other) { if (this == other) return true; if (!(other instanceof TunnelEntry)) return false; TunnelEntry entry = (TunnelEntry) other; return this.sequence == entry.sequence && ObjectChecks.areEqual(this.event, entry.event) && this.state.equals(entry.state) && this.tunActive == entry.tunActive && this.workerAlive == entry.workerAlive && this.error.equals(entry.error); }
    @Override public final int hashCode() { return ((((Long.hashCode(this.sequence) * 31 + this.event.hashCode()) * 31 + this.state.hashCode()) * 31 + Boolean.hashCode(this.tunActive)) * 31 + Boolean.hashCode(this.workerAlive)) * 31 + this.error.hashCode(); }
    @Override public final String toString() { return "Entry(sequence=" + this.sequence + ", event=" + this.event + ", state=" + this.state + ", tunActive=" + this.tunActive + ", workerAlive=" + this.workerAlive + ", error=" + this.error + ")"; }
}
