/*
 * Producer whose kind selects one query against the service: 0 builds a recovery store, 1 clears
 * the stored recovery record, 2 reports always-on, and any other value reports lockdown.
 */
package app.vpn.tunnel;

import com.nornevia.nornevia_client.MangoVpnService;

import function.Producer;
import result.Done;
import result.Failure;

public final class VpnStateProbe implements Producer {
    public final int kind;
    public final MangoVpnService service;

    public VpnStateProbe(MangoVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }
    @Override
    public final Object produce() {
        switch (kind) {
            case 0: return new WindowRecoveryStore(service);
            case 1: {
                // Clears the recovery record; reports whether that succeeded.
                Object outcome;
                try {
                    ((WindowRecoveryStore) service.recoveryStore.get()).clear();
                    outcome = Done.INSTANCE;
                } catch (Throwable t) {
                    outcome = new Failure(t);
                }
                // Returns true when clear completes without throwing and false otherwise; the
                // exception itself is discarded.
                return !(outcome instanceof Failure);
            }
            case 2: return service.isAlwaysOn();
            default: return service.isLockdownEnabled();
        }
    }
}
