package compat;

import android.content.Context;
import android.content.Intent;

public final class ForegroundStarter {
    /**
     * Starts the service in the foreground; the service must call startForeground soon after.
     */
    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
