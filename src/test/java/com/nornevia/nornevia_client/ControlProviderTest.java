package com.nornevia.nornevia_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowVpnService;

/** Prepare, status and the refusals of the control provider. */
@RunWith(RobolectricTestRunner.class)
public class ControlProviderTest {
    private final PcManager manager = new PcManager();

    @Before
    public void emptyLog() {
        MangoVpnService.diagnostics.entries.clear();
    }

    @After
    public void tearDown() {
        manager.close();
        MangoVpnService.stateMachine = null;
    }

    @Test
    public void prepareReportsConsent() throws Exception {
        Bundle reply = manager.call("prepare", null);
        assertFalse(reply.getBoolean("permissionReady"));
        assertEquals("idle", PcManager.status(reply).getString("state"));
        ShadowVpnService.setPrepareResult(null);
        assertTrue(manager.call("prepare", null).getBoolean("permissionReady"));
    }

    @Test
    public void statusEchoesTheRequestAndKeepsTheNewestEightEntries() throws Exception {
        String requestId = PcManager.newRequestId();
        Bundle reply = null;
        for (int call = 0; call < 10; call++) {
            reply = manager.send("status", PcManager.request(requestId, null));
        }
        assertFalse(reply.containsKey("permissionReady"));
        JSONObject status = PcManager.status(reply);
        assertEquals(3, status.getInt("protocol"));
        assertEquals("idle", status.getString("state"));
        assertEquals("", status.getString("fingerprint"));
        assertFalse(status.getBoolean("protected"));
        assertEquals(requestId, status.getString("replyRequestId"));
        assertEquals("status", status.getString("replyMethod"));
        assertEquals("policy-read-known", status.getString("lastDiagnostic"));
        JSONArray diagnostics = status.getJSONArray("diagnostics");
        assertEquals(8, diagnostics.length());
        assertEquals(7, diagnostics.getJSONObject(7).getLong("seq") - diagnostics.getJSONObject(0).getLong("seq"));
        assertEquals("policy-read-known", diagnostics.getJSONObject(7).getString("event"));
    }

    @Test
    public void lastDiagnosticIsTheNewestServiceEvent() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        manager.call("start", "socks5://127.0.0.1:1080");
        JSONObject status = PcManager.status(manager.call("status", null));
        assertEquals("start-confirmed", status.getString("lastDiagnostic"));
        assertEquals("secure-and-service", status.getString("policySource"));
    }

    @Test
    public void policyIsReadFromTheSecureSettings() throws Exception {
        ContentResolver resolver = manager.app.getContentResolver();
        Settings.Secure.putString(resolver, "always_on_vpn_app", manager.app.getPackageName());
        Settings.Secure.putString(resolver, "always_on_vpn_lockdown", "1");
        JSONObject status = PcManager.status(manager.call("status", null));
        assertTrue(status.getBoolean("alwaysOn"));
        assertTrue(status.getBoolean("lockdown"));
        assertTrue(status.getBoolean("policyKnown"));
        assertEquals("secure-settings", status.getString("policySource"));

        Settings.Secure.putString(resolver, "always_on_vpn_app", "com.example.other");
        status = PcManager.status(manager.call("status", null));
        assertFalse(status.getBoolean("alwaysOn"));
        assertFalse(status.getBoolean("lockdown"));

        Settings.Secure.putString(resolver, "always_on_vpn_lockdown", "yes");
        status = PcManager.status(manager.call("status", null));
        assertFalse(status.getBoolean("policyKnown"));
        assertEquals("secure-lockdown-invalid", status.getString("policyError"));
        assertEquals("unknown", status.getString("policySource"));
        assertEquals("policy-read-unknown", MangoVpnService.diagnostics.entries.peekLast().event);
    }

    @Test
    public void refusedCallsReturnNullAndQueueNothing() throws Exception {
        String id = PcManager.newRequestId();
        String[][] refused = {
            {"status", " "},
            {"status", "A".repeat(8193)},
            {"status", PcManager.request(id.toUpperCase(), null)},
            {"status", PcManager.request(id + "0", null)},
            {"start", PcManager.request(id, "socks5://127.0.0.1:1080")},
            {"settings", PcManager.request(id, null)},
            {"unknown", PcManager.request(id, null)},
        };
        for (String[] call : refused) {
            assertNull(call[1], manager.send(call[0], call[1]));
        }
        ShadowVpnService.setPrepareResult(null);
        for (String proxy : new String[]{"http://127.0.0.1:1080", "socks5://127.0.0.1:65536", "socks5://h:1/" + "a".repeat(2048)}) {
            assertNull(proxy, manager.send("start", PcManager.request(id, proxy)));
        }
        assertNull(shadowOf(manager.app).getNextStartedService());
        assertThrows(JSONException.class, () -> manager.send("status", PcManager.encode("{\"requestId\":")));
    }

    @Test
    public void callersOtherThanRootShellOrTheAppAreRefused() throws Exception {
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> manager.call("status", null));
        ShadowBinder.setCallingUid(2000);
        assertNotNull(manager.send("status", PcManager.request(PcManager.newRequestId(), null)));
    }
}
