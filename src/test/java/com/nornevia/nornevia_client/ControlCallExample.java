package com.nornevia.nornevia_client;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The README's start command: plays the PC manager for each call named in -Dcalls, in order
 * ("method" or "start PROXY_URL", separated by commas), and prints the provider's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlCallExample {
    @Test
    public void run() throws Exception {
        PcManager manager = new PcManager();
        // Consent as a person grants it in the system dialog.
        ShadowVpnService.setPrepareResult(null);
        try {
            for (String call : System.getProperty("calls", "prepare,status").split(",", -1)) {
                String[] parts = call.trim().split("\\s+", 2);
                Bundle reply = manager.call(parts[0], parts.length > 1 ? parts[1] : null);
                System.out.println("> " + call.trim());
                System.out.println(reply == null ? "null" : reply.getString("status")
                        + (reply.containsKey("permissionReady") ? "\npermissionReady=" + reply.getBoolean("permissionReady") : ""));
            }
        } finally {
            manager.close();
        }
    }
}
