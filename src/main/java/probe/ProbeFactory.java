package probe;

import com.nornevia.nornevia_client.MangoVpnService;

import errors.Failures;
import function.Producer;

/**
 * Producer chosen by kind: 2 gives the service's diagnostics log, which the controller records
 * its events into.
 */
public final class ProbeFactory implements Producer {
    public final int kind;

    public ProbeFactory(int kind) {
        this.kind = kind;
    }
    @Override
    public final Object produce() {
        if (kind != 2) Failures.checkFailed("Unknown probe kind " + kind);
        return MangoVpnService.diagnostics;
    }
}
