package com.nornevia.nornevia_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the PC manager, which calls the provider as `adb shell content call` does, and the host,
 * which delivers the service intents the provider queued.
 */
final class PcManager {
    static final Uri URI = Uri.parse("content://com.nornevia.nornevia_client.control");
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<MangoVpnService> service;
    private int startId;

    static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    static String newRequestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The encoded argument of a request; the proxy URL is left out when null. */
    static String request(String requestId, String proxyUrl) throws Exception {
        JSONObject request = new JSONObject().put("requestId", requestId);
        if (proxyUrl != null) request.put("proxyUrl", proxyUrl);
        return encode(request.toString());
    }

    /** Calls the method with a fresh request id, then delivers what it queued. */
    Bundle call(String method, String proxyUrl) throws Exception {
        Bundle reply = send(method, request(newRequestId(), proxyUrl));
        deliver();
        return reply;
    }

    /** Calls the provider with the argument as given, delivering nothing. */
    Bundle send(String method, String arg) {
        return app.getContentResolver().call(URI, method, arg, null);
    }

    static JSONObject status(Bundle reply) throws Exception {
        return new JSONObject(reply.getString("status"));
    }

    /**
     * Delivers each queued service intent: the first creates the service, later ones reach the
     * same instance. Waits until the commands have run; a service that stopped itself is destroyed.
     */
    void deliver() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MangoVpnService.class, intent).create().startCommand(0, ++startId);
            } else {
                service.get().onStartCommand(intent, 0, ++startId);
            }
        }
        if (service == null) return;
        settle(service.get());
        if (shadowOf(service.get()).isStoppedBySelf()) close();
    }

    /** Waits until the commands queued on the service's executor have run. */
    static void settle(MangoVpnService running) throws Exception {
        if (!running.executor.isShutdown()) running.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Destroys the service, as Android does once it stopped or the test ends. */
    void close() {
        if (service != null) service.destroy();
        service = null;
    }
}
