/*
 * Offers a call-only control channel that lets root, the shell or this app prepare, start, stop,
 * pause or release the VPN service and read back a JSON status report. call checks the caller uid
 * and decodes a URL-safe Base64 JSON request that must carry a 32-hex-digit requestId. For command
 * methods it sends an intent to MangoVpnService. Each method that passes validation then gets the
 * same status: the registry snapshot, always-on and lockdown policy from secure settings and, when
 * the service is live on API 29 or later, from service probes, plus the last eight diagnostics
 * entries. The data methods are inert.
 */
package com.nornevia.nornevia_client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import checks.ObjectChecks;

import text.TextCharsets;
import text.Strings;

import io.flutter.view.DiagnosticsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;

import org.json.JSONArray;
import org.json.JSONObject;

import app.vpn.tunnel.TunnelEntry;
import app.vpn.tunnel.TunnelSnapshot;
import app.vpn.tunnel.VpnStateProbe;

import compat.ForegroundStarter;

import kotlin.collections.CollectionsKt;

import logging.Logger;

import registry.TunnelRegistry;

import core.DiagnosticField;

public final class TrialControlProvider extends ContentProvider {
    /**
     * Nothing is set up here; all work happens per call.
     */
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns null on any failed requirement or unsupported method. Exceptions, such as a
     * SecurityException for a disallowed uid or a JSONException for a missing requestId, are
     * rethrown unchecked through sneakyThrow.
     */
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            Intent intent;
            // Binder.getCallingUid gives the uid of the process making this IPC call.
            int callingUid = Binder.getCallingUid();
            // only root (0), the shell (2000) or this app itself may call
            if (callingUid != 0 && callingUid != 2000 && callingUid != android.os.Process.myUid()) {
                throw new SecurityException("Owner shell required");
            }
            Context context = getContext();
            if (context == null) {
                throw new IllegalStateException();
            }
            // The 8192-character limit caps the payload before it is decoded.
            if (arg == null || Strings.isBlank(arg) || arg.length() > 8192) {
                Logger.warn("Failed requirement.");
                return null;
            }
            // URL_SAFE expects '-' and '_' in place of '+' and '/'. Bad Base64 makes decode throw
            // IllegalArgumentException, which reaches the outer catch.
            JSONObject request = new JSONObject(new String(Base64.decode(arg, Base64.URL_SAFE | Base64.NO_WRAP), TextCharsets.UTF_8));
            String requestId = request.getString("requestId");
            // The id must be exactly 32 lowercase hex digits; uppercase letters or 31 digits are
            // rejected.
            if (!requestId.matches("[a-f0-9]{32}")) {
                Logger.warn("Failed requirement.");
                return null;
            }
            Boolean permissionReady = null;
            switch (method) {
                case "prepare":
                    // True when consent is already granted; it is returned to the caller as
                    // permissionReady.
                    permissionReady = VpnService.prepare(context) == null;
                    break;
                case "start":
                case "stop":
                case "pause":
                case "release":
                    requestId = request.getString("requestId");
                    if (!requestId.matches("[a-f0-9]{32}")) {
                        Logger.warn("Failed requirement.");
                        return null;
                    }
                    // Only start needs consent; stop, pause and release go ahead without it.
                    if (method.equals("start") && VpnService.prepare(context) != null) {
                        Logger.warn("Owner connection authorization required");
                        return null;
                    }
                    intent = new Intent(context, MangoVpnService.class);
                    intent.putExtra("requestId", requestId);
                    intent.putExtra("allowLegacy", request.optBoolean("allowLegacy", false));
                    // Every method other than start, including pause and release, is sent as the
                    // STOP action.
                    intent.setAction(method.equals("start") ? "com.nornevia.accelerator.START" : "com.nornevia.accelerator.STOP");

                    if (method.equals("start")) {
                        String urlStr = request.getString("proxyUrl");
                        // A proxyUrl longer than 2048 characters is rejected before validation.
                        if (urlStr.length() > 2048) {
                            Logger.warn("Failed requirement.");
                            return null;
                        }
                        // The intent carries the URL only if TunnelRegistry.isValidProxyUrl
                        // accepts it; otherwise the call ends with null.
                        if (TunnelRegistry.isValidProxyUrl(urlStr)) intent.putExtra("proxyUrl", urlStr); else { Logger.warn("Failed requirement."); return null; }
                    }
                    try {
                        // On API 26 (O) and later the start goes through ForegroundStarter; older
                        // versions use plain startService.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ForegroundStarter.start(context, intent);
                        } else {
                            context.startService(intent);
                        }
                    } catch (RuntimeException error) {
                        TunnelRegistry.clearRequest(requestId);
                    }
                    break;
                case "status":
                    // Status only falls through to the shared report below.
                    break;
                case "settings":
                    Logger.warn("Open settings through foreground owner shell");
                    return null;
                default:
                    Logger.warn("Unknown operation");
                    return null;
            }
            Bundle reply = new Bundle();
            JSONObject status = new JSONObject();
            TunnelSnapshot snapshot = TunnelRegistry.snapshot();
            MangoVpnService service = MangoVpnService.instance;
            String packageName = context.getPackageName();
            // Both service probes are created only when a service instance is live and the device
            // runs API 29 (Q) or later; otherwise they stay null.
            VpnStateProbe alwaysOnQuery = service != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new VpnStateProbe(service, 2) : null;
            VpnStateProbe lockdownQuery = service != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new VpnStateProbe(service, 3) : null;
            String configuredApp = null;
            // secureAvailable and lockdownAvailable are 0/1 flags that record whether each
            // secure-setting read succeeded.
            int secureAvailable = 0;
            String diagnostic = "none";
            String lockdown = null;
            int lockdownAvailable = 0;

            try {
                // A denied read and any other failure are recorded under different diagnostic
                // codes.
                configuredApp = Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app");
                secureAvailable = 1;
            } catch (SecurityException e) {
                diagnostic = "secure-owner-denied";
            } catch (Throwable e) {
                diagnostic = "secure-owner-unavailable";
            }
            try {
                lockdown = Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_lockdown");
                lockdownAvailable = 1;
            } catch (SecurityException e) {
                // Only the first failure is kept, because each later step writes only while
                // diagnostic is still "none".
                if (diagnostic.equals("none")) diagnostic = "secure-lockdown-denied";
            } catch (Throwable e) {
                if (diagnostic.equals("none")) diagnostic = "secure-lockdown-unavailable";
            }
            // Any value other than "0" or "1" marks lockdown as unreadable; a null value is still
            // accepted as readable.
            if (lockdownAvailable != 0 && lockdown != null && !lockdown.equals("0") && !lockdown.equals("1")) {
                lockdownAvailable = 0;
                if (diagnostic.equals("none")) diagnostic = "secure-lockdown-invalid";
            }
            boolean serviceAlwaysOn = false;
            int serviceAlwaysOnAvailable = 0;
            if (alwaysOnQuery != null) {
                try {
                    serviceAlwaysOn = (Boolean) alwaysOnQuery.produce();
                    serviceAlwaysOnAvailable = 1;
                } catch (Throwable e) {
                    if (diagnostic.equals("none")) diagnostic = "service-always-on-unavailable";
                }
            }
            boolean serviceLockdown = false;
            int serviceLockdownAvailable = 0;
            if (lockdownQuery != null) {
                try {
                    serviceLockdown = (Boolean) lockdownQuery.produce();
                    serviceLockdownAvailable = 1;
                } catch (Throwable e) {
                    if (diagnostic.equals("none")) diagnostic = "service-lockdown-unavailable";
                }
            }
            boolean policyKnown = secureAvailable != 0 && lockdownAvailable != 0;
            // A probe that was never built counts as complete; one that threw does not.
            boolean serviceProbeComplete = (alwaysOnQuery == null || serviceAlwaysOnAvailable != 0) && (lockdownQuery == null || serviceLockdownAvailable != 0);
            // Both secure settings read plus any probe success gives "secure-and-service";
            // settings alone give "secure-settings"; failed settings with no probe success give
            // "unknown"; failed settings with a working probe give "service-api".
            String policySource = policyKnown && (serviceAlwaysOnAvailable != 0 || serviceLockdownAvailable != 0) ? "secure-and-service" : policyKnown ? "secure-settings" : serviceAlwaysOnAvailable == 0 && serviceLockdownAvailable == 0 ? "unknown" : "service-api";
            // This app owns always-on only when the setting names its own package.
            boolean ownsAlwaysOn = secureAvailable != 0 && packageName.equals(configuredApp);
            boolean alwaysOn = ownsAlwaysOn || serviceAlwaysOn;
            // Lockdown from settings counts only when this app is the always-on app and the value
            // is exactly "1"; a probe that reports lockdown counts either way.
            boolean lockdownActive = (ownsAlwaysOn && lockdownAvailable != 0 && ObjectChecks.areEqual(lockdown, "1")) || serviceLockdown;
            DiagnosticsLog diagnostics = MangoVpnService.diagnostics;
            // This entry is added before lastDiagnostic is computed, which is why that search
            // skips entries whose event starts with policy-read-.
            diagnostics.record(policyKnown && serviceProbeComplete ? "policy-read-known" : "policy-read-unknown",
                    snapshot, diagnostic);

            // The report always states a disabled recovery and no legacy mode, whatever the
            // request asked for.
            status.put("protocol", 3);
            status.put("mode", "windows-managed");
            status.put("recoveryEnabled", false);
            status.put("recovery", "disabled");
            status.put("sdk", android.os.Build.VERSION.SDK_INT);
            status.put("state", snapshot.state);
            status.put("fingerprint", snapshot.fingerprint);
            status.put("requestId", snapshot.requestId);
            status.put("protected", snapshot.tunActive);
            status.put("workerAlive", snapshot.workerAlive);
            status.put("legacy", false);
            status.put("policyKnown", policyKnown && serviceProbeComplete);
            status.put("alwaysOn", alwaysOn);
            status.put("lockdown", lockdownActive);
            status.put("policySource", policySource);
            status.put("policyError", diagnostic);
            String lastDiagnostic = null;
            synchronized (diagnostics) {
                // The entries are copied under the log's monitor and then walked from newest to
                // oldest to find the latest event that is not a policy read.
                List ordered = CollectionsKt.toList(diagnostics.entries);
                TunnelEntry diagnosticEntry = null;
                ListIterator it = ordered.listIterator(ordered.size());
                while (it.hasPrevious()) {
                    TunnelEntry entry = (TunnelEntry) it.previous();
                    if (!entry.event.startsWith("policy-read-")) {
                        diagnosticEntry = entry;
                        break;
                    }
                }
                if (diagnosticEntry != null) {
                    lastDiagnostic = diagnosticEntry.event;
                }
            }
            // If every entry is a policy read, the newest entry of any kind is used, or "" when
            // the log is empty.
            if (lastDiagnostic == null) {
                synchronized (diagnostics) {
                    TunnelEntry last = diagnostics.entries.peekLast();
                    lastDiagnostic = last != null ? last.event : null;
                    if (lastDiagnostic == null) lastDiagnostic = "";
                }
            }
            status.put("lastDiagnostic", lastDiagnostic);
            List recent;
            synchronized (diagnostics) {
                List all = CollectionsKt.toList(diagnostics.entries);
                int size = all.size();
                // keep only the last 8 entries
                List lastEntries;
                // For example, 12 entries keep indices 4 to 11, and 5 entries are all kept.
                if (8 >= size) {
                    lastEntries = CollectionsKt.toList(all);
                } else {
                    ArrayList tail = new ArrayList(8);
                    // Lists with random access are read by index; other lists are read with an
                    // iterator that starts at size - 8, which avoids slow indexed access.
                    if (all instanceof RandomAccess) {
                        for (int index = size - 8; index < size; index++) {
                            tail.add(all.get(index));
                        }
                    } else {
                        Iterator tailIterator = all.listIterator(size - 8);
                        while (tailIterator.hasNext()) {
                            tail.add(tailIterator.next());
                        }
                    }
                    lastEntries = tail;
                }
                recent = new ArrayList(lastEntries.size());
                for (Object item : lastEntries) {
                    TunnelEntry entry = (TunnelEntry) item;
                    DiagnosticField[] fields = new DiagnosticField[]{
                            new DiagnosticField("seq", entry.sequence),
                            new DiagnosticField("event", entry.event),
                            new DiagnosticField("state", entry.state),
                            new DiagnosticField("tunActive", entry.tunActive),
                            new DiagnosticField("workerAlive", entry.workerAlive),
                            new DiagnosticField("error", entry.error)};
                    // The LinkedHashMap keeps the fields in insertion order: seq, event, state,
                    // tunActive, workerAlive, error.
                    Map m = new LinkedHashMap(TunnelRegistry.mapCapacity(6));
                    for (int index = 0; index < 6; index++) {
                        DiagnosticField field = fields[index];
                        m.put(field.name, field.value);
                    }
                    recent.add(m);
                }
            }
            status.put("diagnostics", new JSONArray(recent));
            // The status is parsed again into a fresh object, then replyRequestId and replyMethod
            // are added so the caller can match the reply to its request.
            reply.putString("status", new JSONObject(status.toString()).put("replyRequestId", requestId).put("replyMethod", method).toString());
            // Only the prepare method sets permissionReady, so other replies omit it.
            if (permissionReady != null) reply.putBoolean("permissionReady", permissionReady);
            return reply;
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Data access is unsupported: every CRUD method returns null or 0, so the provider is used
     * only through call.
     */
    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    // rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no check and the original throwable propagates
        // unchanged.
        throw (T) thrown;
    }

}
