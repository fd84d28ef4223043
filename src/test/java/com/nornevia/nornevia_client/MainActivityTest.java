package com.nornevia.nornevia_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN consent screen and the saved lines. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Intent PREPARE = new Intent("com.nornevia.accelerator.WINDOWS_PREPARE");

    @Test
    public void prepareAsksForConsentAndFinishesWithTheResult() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, PREPARE).create().get();
        ShadowActivity screen = shadowOf(activity);
        assertEquals(403, screen.getNextStartedActivityForResult().requestCode);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(403, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prepareFinishesAtOnceWhenConsentIsHeldAndRunsAgainOnANewIntent() {
        MainActivity idle = Robolectric.buildActivity(MainActivity.class, new Intent("com.nornevia.accelerator.WINDOWS_START")).create().get();
        assertFalse(idle.isFinishing());
        idle.onNewIntent(PREPARE);
        assertEquals(403, shadowOf(idle).getNextStartedActivityForResult().requestCode);
        ShadowVpnService.setPrepareResult(null);
        assertTrue(Robolectric.buildActivity(MainActivity.class, PREPARE).create().get().isFinishing());
    }

    @Test
    public void aVpnRequestResultAnswersThePendingCallbackOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        List<Boolean> answers = new ArrayList<>();
        activity.pendingCallback = answers::add;
        activity.onActivityResult(401, Activity.RESULT_OK, null);
        activity.onActivityResult(401, Activity.RESULT_OK, null);
        activity.pendingCallback = answers::add;
        activity.onActivityResult(401, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void savedLinesAreReadFromPreferences() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.loadSavedLines().isEmpty());
        activity.getSharedPreferences("mango_saved_lines", 0).edit().putString("lines",
                "[{\"id\":\"1\",\"name\":\"Tokyo\",\"type\":\"socks5\",\"host\":\"h\",\"port\":1080,\"username\":\"u\",\"password\":\"p\"}, 7, {\"id\":\"2\"}]").commit();
        List<Map<String, String>> lines = activity.loadSavedLines();
        assertEquals(2, lines.size());
        assertEquals("Tokyo", lines.get(0).get("name"));
        assertEquals("1080", lines.get(0).get("port"));
        assertEquals(7, lines.get(1).size());
        assertEquals("", lines.get(1).get("host"));
        activity.getSharedPreferences("mango_saved_lines", 0).edit().putString("lines", "not json").commit();
        assertTrue(activity.loadSavedLines().isEmpty());
    }
}
