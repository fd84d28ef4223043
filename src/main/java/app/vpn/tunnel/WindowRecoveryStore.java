/*
 * Wraps the private preferences file that holds window recovery data and lets callers wipe it.
 */
package app.vpn.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import errors.Failures;

public final class WindowRecoveryStore {
    public final SharedPreferences prefs;

    public WindowRecoveryStore(Context context) {
        SharedPreferences p = context.getSharedPreferences("mango_window_recovery", Context.MODE_PRIVATE);
        this.prefs = p;
    }
    public final void clear() {
        // commit writes synchronously and returns false on failure, which is passed to
        // Failures.checkFailed rather than ignored.
        if (!this.prefs.edit().clear().commit()) {
            Failures.checkFailed("Check failed.");
        }
    }
}
