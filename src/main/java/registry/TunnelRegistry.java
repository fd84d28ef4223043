package registry;

import android.net.Uri;

import app.vpn.tunnel.TunnelSnapshot;

import com.nornevia.nornevia_client.MangoVpnService;

import controller.TunnelController;

/**
 * Reads and checks the tunnel state for callers that hold no service reference.
 */
public final class TunnelRegistry {
    /**
     * The live controller's state, or an idle one when no service has run yet.
     */
    public static TunnelSnapshot snapshot() {
        TunnelController controller = MangoVpnService.stateMachine;
        return controller != null ? controller.currentState() : new TunnelSnapshot("idle", "", "", "", false, false);
    }
    /**
     * Drops a request that will not run from the controller, when it is the current one.
     */
    public static void clearRequest(String requestId) {
        TunnelController controller = MangoVpnService.stateMachine;
        if (controller == null) return;
        synchronized (controller) {
            if (requestId.equals(controller.requestId)) controller.requestId = "";
        }
    }
    /**
     * A socks5 URL with a host and a port from 1 to 65535; user info is optional.
     */
    public static boolean isValidProxyUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"socks5".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) return false;
        int port = uri.getPort();
        return port >= 1 && port <= 65535;
    }
    /**
     * A HashMap capacity that holds the given number of entries without resizing.
     */
    public static int mapCapacity(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
    }
}
