package com.nornevia.nornevia_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.github.shadowsocks.bg.Tun2proxy;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** The tunnel started and stopped through the provider and the service. */
@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private static final String LINE = "socks5://127.0.0.1:1080";
    private final PcManager manager = new PcManager();

    @Before
    public void grantConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        manager.close();
        MangoVpnService.stateMachine = null;
    }

    private JSONObject status() throws Exception {
        return PcManager.status(manager.call("status", null));
    }

    private static String sha256(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, hash));
    }

    private SharedPreferences recoveryRecord() {
        SharedPreferences prefs = manager.app.getSharedPreferences("mango_window_recovery", 0);
        prefs.edit().putString("line", LINE).commit();
        return prefs;
    }

    @Test
    public void startForwardsOnTheTunAndANewStartReplacesTheLine() throws Exception {
        manager.call("start", LINE);
        Thread firstWorker = manager.service.get().tunThread;
        SharedPreferences recovery = recoveryRecord();
        JSONObject status = status();
        assertEquals(status.toString(), "forwarding", status.getString("state"));
        assertEquals(sha256(LINE), status.getString("fingerprint"));
        assertTrue(status.getBoolean("protected"));
        assertTrue(status.getBoolean("workerAlive"));

        manager.call("start", "socks5://user:secret@localhost:1081");
        status = status();
        assertEquals("forwarding", status.getString("state"));
        assertEquals(sha256("socks5://user:secret@localhost:1081"), status.getString("fingerprint"));
        assertFalse(firstWorker.isAlive());
        assertNotEquals(firstWorker, manager.service.get().tunThread);
        assertTrue(recovery.getAll().isEmpty());
    }

    @Test
    public void stopPauseAndReleaseGoIdleAndStopTheService() throws Exception {
        for (String method : new String[]{"stop", "pause", "release"}) {
            manager.call("start", LINE);
            MangoVpnService service = manager.service.get();
            manager.call(method, null);
            JSONObject status = status();
            assertEquals(method, "idle", status.getString("state"));
            assertFalse(status.getBoolean("protected"));
            assertFalse(status.getBoolean("workerAlive"));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        ServiceController<MangoVpnService> service = Robolectric.buildService(MangoVpnService.class).create();
        service.get().onStartCommand(new Intent("com.nornevia.accelerator.RELEASE"), 0, 1);
        PcManager.settle(service.get());
        assertEquals("stop-confirmed", MangoVpnService.diagnostics.entries.peekLast().event);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void startsWithoutACommandAreIgnored() throws Exception {
        for (Intent intent : new Intent[]{new Intent(), new Intent("android.net.VpnService"), null}) {
            ServiceController<MangoVpnService> service = Robolectric.buildService(MangoVpnService.class).create();
            SharedPreferences recovery = recoveryRecord();
            service.get().onStartCommand(intent, 0, 1);
            assertEquals("system-start-ignored", MangoVpnService.diagnostics.entries.peekLast().event);
            assertTrue(recovery.getAll().isEmpty());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
        ServiceController<MangoVpnService> service = Robolectric.buildService(MangoVpnService.class).create();
        service.get().onStartCommand(new Intent("com.nornevia.accelerator.UNKNOWN"), 0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void coreExitingByItselfLeavesAnError() throws Exception {
        manager.call("start", LINE);
        MangoVpnService service = manager.service.get();
        Thread worker = service.tunThread;
        // The core ends on its own; a stop that comes before it runs is lost, so it is repeated.
        for (int tries = 0; worker.isAlive() && tries < 100; tries++) {
            Tun2proxy.INSTANCE.stop();
            worker.join(50);
        }
        PcManager.settle(service);
        JSONObject status = status();
        assertEquals("error", status.getString("state"));
        assertFalse(status.getBoolean("protected"));
        assertEquals("worker-exited", status.getString("lastDiagnostic"));
    }

    @Test
    public void destroyStopsTheCoreAndRevokeClearsTheRecord() throws Exception {
        manager.call("start", LINE);
        MangoVpnService service = manager.service.get();
        Thread worker = service.tunThread;
        SharedPreferences recovery = recoveryRecord();
        service.onRevoke();
        assertTrue(recovery.getAll().isEmpty());
        manager.close();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(service.bridge.isTunActive());
        String event = MangoVpnService.diagnostics.entries.peekLast().event;
        assertTrue(event, event.startsWith("service-destroyed"));
    }

    @Test
    public void invalidLinesSentToTheServiceFailAfterTheOldLineStopped() throws Exception {
        manager.call("start", LINE);
        MangoVpnService service = manager.service.get();
        for (String proxy : new String[]{"http://127.0.0.1:1080", "socks5://127.0.0.1:0", "socks5://:1080", null}) {
            Intent start = new Intent("com.nornevia.accelerator.START").putExtra("proxyUrl", proxy);
            service.onStartCommand(start, 0, 9);
            PcManager.settle(service);
            JSONObject status = status();
            assertEquals(proxy, "error", status.getString("state"));
            assertEquals("invalid-proxy", status.getString("lastDiagnostic"));
            assertFalse(status.getBoolean("protected"));
            assertFalse(status.getBoolean("workerAlive"));
        }
    }
}
