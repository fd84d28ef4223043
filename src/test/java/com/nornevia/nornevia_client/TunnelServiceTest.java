package com.nornevia.nornevia_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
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

    @Test
    public void startForwardsThenStopGoesIdle() throws Exception {
        manager.call("start", "socks5://127.0.0.1:1080");
        JSONObject status = PcManager.status(manager.call("status", null));
        assertEquals(status.toString(), "forwarding", status.getString("state"));
        assertTrue(status.getBoolean("protected"));
        assertTrue(status.getBoolean("workerAlive"));
        MangoVpnService service = manager.service.get();
        manager.call("stop", null);
        status = PcManager.status(manager.call("status", null));
        assertEquals(status.toString(), "idle", status.getString("state"));
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
    }
}
