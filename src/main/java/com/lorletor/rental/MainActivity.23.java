/*
 * Builds the owner and tenant report screens, and pushes a chosen report (plus an optional
 * contract PDF for tenants) to a remote sync endpoint that grants one email read-only access, or
 * revokes that access. Report views are rebuilt by pointing the shared body container at a panel.
 * Sharing runs a confirmation dialog, then a background network call, then a UI-thread step that
 * records the returned status in the reportShares list. Every network path shares the
 * googleSyncRunning flag so only one runs at a time, and a stored connection preference is
 * compared before and after a call so results from changed settings are rejected.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Current target container for generated views. ownerReport swaps it temporarily and restores
     * the previous value in a finally block, so anything reading it during a rebuild sees the
     * report panel.
     */
    private LinearLayout body;


    /**
     * Checks the subject and settings synchronously, then asks for confirmation and does the
     * network work on a background thread. The revoke flag selects the stop-sharing request and
     * leaves out report data and the contract.
     */
    private void sharedSync(String audience, String subjectId, JSONObject report, boolean revoke) {
        // Rejects a second request while any sync or connection test is running. The flag is only
        // set once the user confirms, and every completion path clears it.
        if (googleSyncRunning) {
            error(new IllegalArgumentException("\u540c\u6b65\u6b63\u5728\u57f7\u884c\uff0c\u8acb\u7a0d\u5019"));
            return;
        }
        try {
            // Owner subjects are looked up in owners and every other audience in leases, so tenant
            // shares resolve against lease ids.
            JSONObject matching = find(audience.equals("owner") ? "owners" : "leases", subjectId);
            if (matching == null) {
                throw new IllegalArgumentException("\u5831\u8868\u5c0d\u8c61\u4e0d\u5b58\u5728");
            }
            // Lower-casing with Locale.ROOT keeps the address independent of the device language,
            // so the same email gives the same string on every phone.
            String email = matching.getString("email").toLowerCase(Locale.ROOT);
            if (!Owners.email(email)) {
                throw new IllegalArgumentException("\u8acb\u5148\u586b\u6709\u6548\u7684\u67e5\u770b Gmail");
            }
            JSONObject settings = SyncSettings.load(this);
            // Without saved settings the user is sent to the settings flow and nothing is shared;
            // the action must be started again afterwards.
            if (settings == null) {
                googleSyncSettings();
                return;
            }
            JSONObject existingShare = reportShare(audience, subjectId);
            // Refuses to act while an unrevoked share still points at a different endpoint. A
            // record with no endpoint defaults to the current url and passes. For example, a share
            // stored with endpoint A and any status but revoked, while settings now hold B, stays
            // blocked until settings point at A again.
            if (existingShare != null
                    && !existingShare.optString("endpoint", settings.getString("url")).equals(settings.getString("url"))
                    && !existingShare.optString("status").equals("revoked")) {
                throw new IllegalArgumentException("\u4ecd\u6709\u820a Google \u670d\u52d9\u7684\u5206\u4eab\uff0c\u8acb\u5148\u6539\u56de\u539f\u90e8\u7f72\u7db2\u5740\u505c\u6b62\u5206\u4eab");
            }
            // The contract wording is added to the confirmation only for tenant reports whose data
            // sets hasContract.
            new AlertDialog.Builder(this)
                    .setMessage(revoke
                            ? "\u505c\u6b62\u6b64\u5c0d\u8c61\u7684\u5831\u8868\u8207\u5408\u7d04\u5206\u4eab\uff1f\u4e0d\u6703\u522a\u9664\u624b\u6a5f\u5e33\u52d9\u3002"
                            : "\u5c07\u6b64\u5831\u8868"
                            + (audience.equals("tenant") && report.optBoolean("hasContract") ? "\u8207\u5408\u7d04 PDF" : "")
                            + "\u540c\u6b65\u5230\u4f60\u7684 Google \u96f2\u7aef\uff0c\u4e26\u50c5\u6388\u6b0a " + email
                            + " \u552f\u8b80\u67e5\u770b\uff1f\u4e0d\u6703\u5bc4\u9001\u901a\u77e5\u4fe1\uff0c\u9023\u7d50\u7531\u4f60\u81ea\u884c\u50b3\u9001\u3002")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton(revoke ? "\u505c\u6b62\u5206\u4eab" : "\u78ba\u8a8d\u66f4\u65b0\u8207\u5206\u4eab", (dialog, which) -> {
                        // Set inside the click handler, so cancelling the dialog leaves the flag
                        // untouched.
                        googleSyncRunning = true;
                        // Snapshot of the connection preference taken before the call. It is
                        // compared afterwards to detect settings that changed while the request
                        // was in flight.
                        String connectionBefore = getSharedPreferences("googleSync", 0)
                                .getString("connection", "");
                        AlertDialog progressDialog = busy(revoke ? "\u6b63\u5728\u505c\u6b62\u5206\u4eab\u2026" : "\u6b63\u5728\u66f4\u65b0\u5831\u8868\u8207\u78ba\u8a8d\u6b0a\u9650\u2026");
                        new Thread(() -> {
                            try {
                                JSONObject payload = new JSONObject()
                                        .put("audience", audience)
                                        .put("subjectId", subjectId)
                                        .put("email", email);
                                // Revocation sends only audience, subject and email; report data
                                // and the contract go only with a sync.
                                if (!revoke) {
                                    payload.put("data", report);
                                    if (audience.equals("tenant")) {
                                        String contractFile = matching.optString("contractFile");
                                        // The contract name is resolved inside photoDir(). An
                                        // empty name means no contract, and the field is left out
                                        // of the payload.
                                        if (!contractFile.isEmpty()) {
                                            File contract = new File(photoDir(), contractFile);
                                            // Validation runs before the bytes are read, so an
                                            // invalid file aborts the share through the thread's
                                            // catch block. NO_WRAP below keeps the Base64 text
                                            // free of line breaks inside the JSON string.
                                            validateContractPdf(contract);
                                            byte[] bytes = Files.readAllBytes(contract.toPath());
                                            payload.put("contract", new JSONObject()
                                                    .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)));
                                        }
                                    }
                                }
                                // The sharedCheck call with no payload goes first. If it throws,
                                // the real request is never sent and the share is marked
                                // unconfirmed.
                                SyncProtocol.send(settings.getString("url"), settings.getString("token"), "sharedCheck", null);
                                JSONObject status = SyncProtocol.send(settings.getString("url"), settings.getString("token"),
                                        revoke ? "sharedRevoke" : "sharedSync", payload);
                                // The flag and progress dialog are cleared before any check, so a
                                // later exception in this block cannot leave them stuck.
                                runOnUiThread(() -> {
                                    googleSyncRunning = false;
                                    progressDialog.dismiss();
                                    try {
                                        String connectionAfter = getSharedPreferences("googleSync", 0)
                                                .getString("connection", "");
                                        // A changed connection preference discards the response,
                                        // and nothing is saved.
                                        if (!connectionBefore.equals(connectionAfter)) {
                                            throw new IllegalArgumentException("\u540c\u6b65\u8a2d\u5b9a\u5df2\u6539\u8b8a\uff0c\u8acb\u91cd\u65b0\u78ba\u8a8d Google \u5206\u4eab\u72c0\u614b");
                                        }
                                        // Re-parsing the response through toString gives a
                                        // separate object, so adding endpoint does not alter the
                                        // returned status. The stored endpoint is what the
                                        // mismatch check above compares on later calls.
                                        JSONObject record = new JSONObject(status.toString()).put("endpoint", settings.getString("url"));
                                        JSONArray shares = data("reportShares");
                                        boolean found = false;
                                        // Replaces the first record with the same audience and
                                        // subjectId, or appends one, so each call updates at most
                                        // one record per subject.
                                        for (int i = 0; i < shares.length(); i++) {
                                            if (audience.equals(shares.getJSONObject(i).optString("audience"))
                                                    && subjectId.equals(shares.getJSONObject(i).optString("subjectId"))) {
                                                shares.put(i, record);
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            shares.put(record);
                                        }
                                        // The refresh, toast and links screen follow only when
                                        // saveChecked reports success.
                                        if (saveChecked("reportShares", shares)) {
                                            render();
                                            refreshPanels();
                                            Toast.makeText(this, revoke
                                                    ? "\u5df2\u78ba\u8a8d\u505c\u6b62\u5206\u4eab" : "\u5df2\u66f4\u65b0\u4e26\u78ba\u8a8d\u6307\u5b9a\u5e33\u865f\u53ef\u67e5\u770b", Toast.LENGTH_LONG).show();
                                            reportLinks(audience, subjectId);
                                        }
                                    } catch (Exception e) {
                                        error(e);
                                    }
                                });
                            } catch (Exception e) {
                                // Any failure while building the payload or in either request
                                // lands here. The share is marked unconfirmed before the error is
                                // shown, and a null exception message is replaced by a fixed one.
                                runOnUiThread(() -> {
                                    googleSyncRunning = false;
                                    progressDialog.dismiss();
                                    markShareUnconfirmed(audience, subjectId);
                                    error(new IllegalArgumentException(e.getMessage() == null
                                            ? "\u5206\u4eab\u672a\u5b8c\u6210\uff0c\u8acb\u66f4\u65b0 Google \u90e8\u7f72\u4e26\u91cd\u8a66" : e.getMessage()));
                                });
                            }
                        }).start();
                    }).show();
        } catch (Exception e) {
            // Errors raised before the dialog, such as a missing subject or invalid email, are
            // shown here without any state having changed.
            error(e);
        }
    }

    /**
     * Records that the remote state of a share is unknown after a failed request. The loop has no
     * break, so with duplicate records the last match is updated; with no match, a minimal record
     * is appended. Every exception is swallowed, so this bookkeeping cannot hide the error the
     * caller shows next.
     */
    private void markShareUnconfirmed(String audience, String subjectId) {
        try {
            JSONArray shares = data("reportShares");
            JSONObject record = null;
            for (int index = 0; index < shares.length(); index++) {
                if (audience.equals(shares.getJSONObject(index).optString("audience"))
                        && subjectId.equals(shares.getJSONObject(index).optString("subjectId"))) {
                    record = shares.getJSONObject(index);
                }
            }
            if (record == null) {
                record = new JSONObject().put("audience", audience).put("subjectId", subjectId);
                shares.put(record);
            }
            record.put("status", "unconfirmed");
            JSONObject settings = SyncSettings.load(this);
            if (settings != null) {
                // Endpoint is filled only when settings exist, so the mismatch check in sharedSync
                // can later compare against it.
                record.put("endpoint", settings.optString("url"));
            }
            // Uses save rather than saveChecked, so the outcome is not inspected here.
            save("reportShares", shares);
            refreshPanels();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists one entry per lease, labelled with unit code, tenant and start. The chosen index maps
     * straight back to the same lease, whose id goes to tenantReport. With no leases the list is
     * empty and only cancel remains.
     */
    private void tenantReportPicker() {
        JSONArray leases = data("leases");
        String[] labels = new String[leases.length()];
        for (int i = 0; i < leases.length(); i++) {
            labels[i] = leases.optJSONObject(i).optString("unitCodeSnapshot") + " \u00b7 "
                    + leases.optJSONObject(i).optString("tenant") + " \u00b7 "
                    + leases.optJSONObject(i).optString("start");
        }
        new AlertDialog.Builder(this).setTitle("\u9078\u64c7\u79df\u7d04")
                .setItems(labels, (dialog, index) -> tenantReport(leases.optJSONObject(index).optString("id")))
                .setNegativeButton("\u53d6\u6d88", null).show();
    }

    /**
     * Builds the owner report panel: an owner spinner, a month field and a content box that
     * populate refills whenever either input changes.
     */
    private void ownerReport() {
        LinearLayout panel = form();
        JSONArray owners = data("owners");
        // Slot 0 is the all-owners entry, so owner i sits at spinner position i + 1. With two
        // owners the spinner holds three items, and position 2 selects owners[1].
        String[] ownerNames = new String[owners.length() + 1];
        ownerNames[0] = "\u5168\u90e8\uff08\u7ba1\u7406\u8005\u672c\u6a5f\uff0c\u4e0d\u5206\u4eab\uff09";
        for (int i = 0; i < owners.length(); i++) ownerNames[i + 1] = owners.optJSONObject(i).optString("name");
        Spinner ownerSelector = choice(panel, "\u5831\u8868\u623f\u6771", ownerNames);
        EditText monthField = dateField(panel, "\u5831\u8868\u6708\u4efd", true);
        LinearLayout contentBox = new LinearLayout(this);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        panel.addView(contentBox);
        Runnable populate = () -> {
            // Cards are added to body, so point it at the content box while rebuilding.
            LinearLayout previousContainer = body;
            body = contentBox;
            contentBox.removeAllViews();
            try {
                // Position 0 gives an empty id, which picks the full manager report instead of a
                // per-owner shared report.
                String selectedOwnerId = ownerSelector.getSelectedItemPosition() == 0 ? "" :
                        owners.getJSONObject(ownerSelector.getSelectedItemPosition() - 1).getString("id");
                // YearMonth.parse needs the month text in year-month form. A partial or malformed
                // value throws and becomes the error card below.
                JSONObject report = selectedOwnerId.isEmpty()
                        ? OwnerReport.build(fullBackup(), YearMonth.parse(dateValue(monthField)))
                        : SharedReports.owner(fullBackup(), YearMonth.parse(dateValue(monthField)), selectedOwnerId);
                card("\u6bcf\u6708\u7e3d\u89bd", ownerSummary(report.getJSONObject("total")));
                compactInfoHeader("\u5831\u8868\u53e3\u5f91", "\u9ede\u8aaa\u660e\u67e5\u770b\u5b8c\u6574\u5167\u5bb9",
                        "\u5e33\u55ae\u61c9\u6536\u6309\u5e33\u55ae\u6708\u4efd\uff1b\u62b5\u4ed8\u72c0\u614b\u622a\u81f3\u6708\u5e95\uff0c\u5305\u542b\u62bc\u91d1\u62b5\u4ed8\u3002\u5be6\u6536\u6309\u6536\u5230\u65e5\u671f\uff0c\u79df\u91d1\u8207\u6c34\u96fb\u5408\u4f75\u3002\u62bc\u91d1\u4e0d\u5217\u6536\u5165\uff0c\u63d0\u6b3e\u8f49\u5e33\u4e0d\u5217\u652f\u51fa\u3002\u672a\u5efa\u5e33\u55ae\u4e0d\u4ee3\u8868\u5df2\u7e73\u6e05\uff1b\u6b64\u6de8\u6536\u6b3e\u4e0d\u662f\u9280\u884c\u9918\u984d\u6216\u6703\u8a08\u640d\u76ca\u3002");
                // Sharing and link actions are offered only for a specific owner; the all-owners
                // view gets an explanatory card instead.
                if (!selectedOwnerId.isEmpty()) {
                    String ownerId = selectedOwnerId;
                    JSONObject selectedReport = report;
                    action("\u66f4\u65b0\u4e26\u5206\u4eab\u6b64\u623f\u6771\u5831\u8868", () -> sharedSync("owner", ownerId, selectedReport, false));
                    action("\u5831\u8868\u9023\u7d50\u8207\u505c\u6b62\u5206\u4eab", () -> reportLinks("owner", ownerId));
                } else {
                    card("\u5206\u4eab\u524d\u8acb\u5148\u9078\u623f\u6771", "\u7ba1\u7406\u8005\u7e3d\u8868\u542b\u5168\u90e8\u8cc7\u6599\uff0c\u50c5\u4f9b\u672c\u6a5f\u67e5\u770b\u8207\u532f\u51fa\u3002\u8acb\u5148\u5728\u623f\u6771\u8207\u6b78\u5c6c\u7ba1\u7406\u6307\u5b9a\u4e0d\u52d5\u7522\u3001\u5e33\u6236\uff0c\u518d\u9078\u623f\u6771\u7522\u751f\u53bb\u500b\u8cc7\u5831\u8868\u3002");
                }
                // Both exports use the report built in this pass, so they match the owner and
                // month currently selected.
                JSONObject selectedReport = report;
                action("\u532f\u51faExcel\u5831\u8868\uff08\u5343\u4f4d\u9017\u9ede\uff0f\u5206\u5de5\u4f5c\u8868\uff09", () -> exportOwnerWorkbook(selectedReport));
                action("\u532f\u51fa\u6b64\u6708\u4efdCSV\uff08\u539f\u59cb\u8cc7\u6599\uff09", () -> exportOwnerReport(selectedReport));
                JSONArray properties = report.getJSONArray("properties");
                for (int i = 0; i < properties.length(); i++) {
                    JSONObject item = properties.getJSONObject(i);
                    card(item.getString("name"), ownerSummary(item));
                }
                // Unit and account cards appear only in a per-owner report.
                if (!selectedOwnerId.isEmpty()) {
                    JSONArray units = report.getJSONArray("units");
                    for (int i = 0; i < units.length(); i++) {
                        JSONObject unit = units.getJSONObject(i);
                        card(propertyName(unit.getString("propertyId")) + " \u00b7 " + unit.getString("code"),
                                unit.getString("status") + (unit.has("end") ? " \u00b7 \u79df\u671f\u81f3 " + unit.getString("end") : ""));
                    }
                    JSONArray accounts = report.getJSONArray("accounts");
                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject account = accounts.getJSONObject(i);
                        // Accounts flagged withheld show a notice instead of a balance; the others
                        // show the month-end balance through fmt.
                        card(account.getString("name"), account.optBoolean("withheld")
                                ? "\u5e33\u6236\u542b\u5c1a\u672a\u6838\u5c0d\u6b78\u5c6c\u7684\u4ea4\u6613\uff0c\u66ab\u4e0d\u516c\u958b\u9918\u984d"
                                : "\u6708\u5e95\u5e33\u9762\u9918\u984d $" + fmt(account.getLong("balance")));
                    }
                }
                JSONArray tenants = report.getJSONArray("tenants");
                for (int i = 0; i < tenants.length(); i++) {
                    JSONObject tenant = tenants.getJSONObject(i);
                    // The tenant name is added to the title only in the all-owners view; per-owner
                    // reports leave it out.
                    card(propertyName(tenant.getString("propertyId")) + " \u00b7 " + tenant.getString("code") +
                            (selectedOwnerId.isEmpty() ? " \u00b7 " + tenant.getString("name") : ""),
                            tenant.getString("status") + "\n" +
                            "\u672c\u6708\u5df2\u5efa\u5e33\u55ae $" + tenant.getLong("billed") + " \u00b7 \u6708\u5e95\u5df2\u62b5\u4ed8 $" + tenant.getLong("paid") + "\n" +
                            "\u672c\u6708\u5e33\u55ae\u672a\u4ed8 $" + tenant.getLong("remaining") + "\n" +
                            "\u672c\u6708\u79df\u91d1\u6c34\u96fb\u5be6\u6536 $" + tenant.getLong("cash") + " \u00b7 \u7d50\u7b97\u88dc\u7e73 $" + tenant.getLong("topups") + "\n" +
                            "\u6708\u5e95\u6301\u6709\u62bc\u91d1 $" + tenant.getLong("held"));
                }
            } catch (Exception exception) {
                // Any failure, including a missing report key or a bad month, replaces the content
                // with this single card.
                card("\u5831\u8868\u7121\u6cd5\u7522\u751f", "\u8acb\u6aa2\u67e5\u5e33\u52d9\u8cc7\u6599\uff1a" + exception.getMessage());
            } finally {
                body = previousContainer;
            }
        };
        // Fires on every text change, so each keystroke rebuilds the report, and incomplete months
        // show the error card until the value parses.
        monthField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                populate.run();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Initial fill, run before the spinner listener is attached.
        populate.run();
        ownerSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                populate.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        showPanel("\u623f\u6771\u7684\u6bcf\u6708\u7e3d\u5831\u8868", panel, populate);
    }

    /**
     * Turns a summary object into multi-line text, used for both the total and each property.
     * Every value is read with getInt or getLong, so a missing key throws JSONException, which
     * populate turns into the error card.
     */
    private String ownerSummary(JSONObject summary) throws JSONException {
        return "\u672c\u6708\u5df2\u5efa\u5e33\u55ae $" + summary.getLong("billed") + " \u00b7 " +
                summary.getInt("invoiceCount") + " \u7b46\n" +
                "\u622a\u81f3\u6708\u5e95\u5df2\u62b5\u4ed8 $" + summary.getLong("paid") + " \u00b7 \u672c\u6708\u5e33\u55ae\u672a\u4ed8 $" +
                summary.getLong("remaining") + "\n" +
                "\u672c\u6708\u79df\u91d1\u6c34\u96fb\u5be6\u6536 $" + summary.getLong("cash") + "\n" +
                "\u672c\u6708\u7d50\u7b97\u88dc\u7e73\u5be6\u6536 $" + summary.getLong("topups") + "\n" +
                "\u672c\u6708\u5206\u6524\u652f\u51fa $" + summary.getLong("expenses") + "\n" +
                "\u672c\u6708\u6de8\u6536\u6b3e $" + summary.getLong("net") + "\uff08\u4e0d\u542b\u62bc\u91d1\u53ca\u8f49\u5e33\uff09\n" +
                "\u6708\u5e95\u6301\u6709\u62bc\u91d1 $" + summary.getLong("held");
    }

    /**
     * Converts an ISO-8601 instant to Taipei local time; an instant at 00:00 UTC prints as 08:00
     * the same day, since that zone is eight hours ahead. Null or unparsable input returns the
     * fallback text.
     */
    private String syncTime(String iso) {
        try {
            return Instant.parse(iso).atZone(ZoneId.of("Asia/Taipei"))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        } catch (Exception ignored) { return "\u5c1a\u672a\u540c\u6b65"; }
    }

    /**
     * Checks the saved endpoint with a sharedCheck request alone. Unlike sharedSync, it returns
     * silently when settings are missing or a sync is running. The settings check comes before the
     * flag is set, so an early return never leaves the flag stuck.
     */
    private void testSharedConnection() {
        try {
            JSONObject settings = SyncSettings.load(this);
            if (settings == null) return;
            if (googleSyncRunning) return;
            googleSyncRunning = true;
            AlertDialog progress = busy("\u6b63\u5728\u78ba\u8a8d\u65b0\u7248 Google \u5831\u8868\u670d\u52d9\u2026");
            new Thread(() -> {
                try {
                    SyncProtocol.send(settings.getString("url"), settings.getString("token"), "sharedCheck", null);
                    runOnUiThread(() -> {
                        googleSyncRunning = false;
                        progress.dismiss();
                        // commit writes the status text synchronously before the confirmation
                        // dialog appears.
                        getSharedPreferences("googleSync", 0).edit()
                                .putString("status", "\u65b0\u7248\u9023\u7dda\u6210\u529f\uff0c\u5c1a\u672a\u4e0a\u50b3\u5e33\u52d9\u6216\u5206\u4eab").commit();
                        new AlertDialog.Builder(this)
                                .setMessage("\u65b0\u7248\u9023\u7dda\u6210\u529f\u3002\u8acb\u5148\u8a2d\u5b9a\u623f\u6771\u6b78\u5c6c\uff0c\u518d\u5230\u623f\u6771\uff0f\u79df\u5ba2\u5831\u8868\u9810\u89bd\u4e26\u78ba\u8a8d\u5206\u4eab\u3002")
                                .setPositiveButton("\u77e5\u9053\u4e86", null).show();
                    });
                } catch (Exception e) {
                    // Failure clears the flag and shows an error with the exception message
                    // appended after a fixed hint.
                    runOnUiThread(() -> {
                        googleSyncRunning = false;
                        progress.dismiss();
                        error(new IllegalArgumentException("\u65b0\u7248\u670d\u52d9\u5c1a\u672a\u78ba\u8a8d\uff0c\u8acb\u6aa2\u67e5 Code.gs\u3001Shared.gs\u3001\u8cc7\u8a0a\u6e05\u55ae\u8207\u91cd\u65b0\u90e8\u7f72\u8a2d\u5b9a\u3002\n" + e.getMessage()));
                    });
                }
            }).start();
        } catch (Exception e) { error(e); }
    }

    /**
     * Single in-progress flag shared by sharedSync and testSharedConnection. The success and
     * failure branches of each background thread both reset it inside runOnUiThread callbacks.
     */
    private boolean googleSyncRunning = false;


}
