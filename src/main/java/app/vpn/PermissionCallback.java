package app.vpn;

/**
 * Receives the answer of a VPN consent request: true when the user granted it.
 */
public interface PermissionCallback {
    void complete(boolean granted);
}
