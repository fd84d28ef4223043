/*
 * Handles VPN consent for this app and reads saved proxy lines. handleIntentAction runs from both
 * onCreate and onNewIntent, so a fresh or reused activity reacts the same way. For the prepare
 * action it finishes at once if consent already exists, or else opens the system consent screen
 * and finishes when that screen returns. A separate path uses VPN_REQUEST_CODE to hand the consent
 * result to pendingCallback. loadSavedLines turns a JSON array stored in private preferences into
 * a list of string maps.
 */
package com.nornevia.nornevia_client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;

import platform.BaseActivity;

import checks.ObjectChecks;

import app.vpn.PermissionCallback;

import java.util.ArrayList;

import core.Results;
import result.Done;
import result.Failure;

import util.Lists;

public final class MainActivity extends BaseActivity {
    /**
     * Request code whose result is passed to pendingCallback in onActivityResult.
     */
    private static final int VPN_REQUEST_CODE = 401;
    /**
     * Request code for the consent screen opened by the prepare action; its result only closes the
     * activity.
     */
    private static final int WINDOWS_PREPARE_REQUEST_CODE = 403;
    public final String vpnPrepareAction = "com.nornevia.accelerator/vpn";
    public PermissionCallback pendingCallback;


    public final void handleIntentAction(Intent intent) {
        // A null intent gives a null action, which matches none of the three actions, so nothing
        // happens. The start and stop actions are accepted but have no effect here.
        if (ObjectChecks.areEqual(intent != null ? intent.getAction() : null, "com.nornevia.accelerator.WINDOWS_PREPARE")) {
            // VpnService.prepare returns null when this app already holds VPN consent, so no
            // dialog is needed.
            Intent prepareIntent = VpnService.prepare(this);
            if (prepareIntent == null) {
                // Consent already exists, so the activity has nothing to show and closes.
                finish();
            } else {
                startActivityForResult(prepareIntent, WINDOWS_PREPARE_REQUEST_CODE);
            }
        } else if (ObjectChecks.areEqual(intent != null ? intent.getAction() : null, "com.nornevia.accelerator.WINDOWS_START")) {
            // nothing to do here
        } else if (ObjectChecks.areEqual(intent != null ? intent.getAction() : null, "com.nornevia.accelerator.WINDOWS_STOP")) {
            // nothing to do here
        }
    }

    public final String prefsName = "mango_saved_lines";
    public final String linesKey = "lines";
    public static final int defaultSlot = 0;

    /**
     * Builds one HashMap per saved object with the keys id, name, type, host, port, username and
     * password. org.json optString maps a missing key to an empty string.
     */
    public final ArrayList loadSavedLines() {
        final java.util.ArrayList result = new java.util.ArrayList();
        SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        // The "[]" default means the first run, with nothing saved yet, yields an empty list.
        String json = sharedPreferences.getString(linesKey, "[]");
        if (json == null) {
            json = "[]";
        }
        Object runCatchingResult = null;
        try {
            final org.json.JSONArray list = new org.json.JSONArray(json);
            int index = 0;
            while (index < list.length()) {
                final org.json.JSONObject obj = list.optJSONObject(index);
                // Array elements that are not JSON objects are skipped rather than failing the
                // whole load.
                if (obj != null) {
                    final java.util.HashMap item = new java.util.HashMap();
                    for (String key : Lists.listOf(new String[]{"id", "name", "type", "host", "port", "username", "password"})) {
                        item.put(key, obj.optString(key));
                    }
                    result.add(item);
                }
                index++;
            }
            runCatchingResult = Done.INSTANCE;
        } catch (Throwable runCatchingThrown) {
            runCatchingResult = new Failure(runCatchingThrown);
        }
        if (Results.exceptionOf(runCatchingResult) != null) {
            // invalid saved data is ignored; the lines parsed so far are returned
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntentAction(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls see it instead of the one that first
        // created the activity.
        setIntent(intent);
        handleIntentAction(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == VPN_REQUEST_CODE) {
            if (pendingCallback != null) {
                // Only RESULT_OK completes with true; a cancelled dialog or any other code gives
                // false.
                pendingCallback.complete(resultCode == Activity.RESULT_OK);
            }
            // The callback is cleared after each result, so it is completed at most once.
            pendingCallback = null;
        } else if (requestCode == WINDOWS_PREPARE_REQUEST_CODE) {
            finish();
        }
    }
}
