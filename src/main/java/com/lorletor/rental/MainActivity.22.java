/*
 * Screens for landlord bookkeeping: correcting an account's opening balance, managing landlords
 * and which properties and accounts belong to them, and managing the report links shared with
 * landlords and tenants. Most screens are dialogs whose positive button is rewired once the dialog
 * is shown, so a validation error leaves the dialog open. Panel-building methods point the shared
 * body field at their own container, call the card and action helpers, and restore body in a
 * finally block. Every write re-reads the stored array, changes the entry with the matching id,
 * and closes or refreshes the screen only when saveChecked returns true.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Container the card, action and header helpers add views to; panel builders replace it for a
     * moment, so it must be restored even when building fails.
     */
    private LinearLayout body;

    // Changing the opening balance recalculates every book balance from the new start date, but it is
    // not an accounting adjustment: the old baseline and the reason are kept in openingHistory.
    private void editOpening(JSONObject account) {
        LinearLayout box = form();
        EditText start = dateField(box, "修正起算日", false);
        start.setText(account.optString("start"));
        EditText opening = labeledNumber(box, "修正起算日開始前餘額");
        opening.setText(account.optString("opening"));
        EditText reason = labeledField(box, "修正原因，請先匯出備份");
        box.addView(text("僅用於期初設定填錯；不是補帳或對帳調整。修改會依新起算日重算所有帳面餘額，原對帳快照保留。", 14, uiColor(Color.DKGRAY)));
        AlertDialog dialog = fullForm("修正期初設定", box, "核對");
        // Replacing the click listener after show stops the dialog from closing on its own, so a
        // parse error or a missing reason keeps the typed values on screen.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String newStart = dateValue(start);
                // The result is discarded; the call only rejects text that is not an ISO date such
                // as 2024-01-31, and the exception goes to error().
                LocalDate.parse(newStart);
                long newOpening = amount(opening, false);
                String why = reason.getText().toString().trim();
                if (why.isEmpty()) throw new IllegalArgumentException("請填修正原因");
                // A second dialog confirms the change by showing the old and new start date and
                // opening balance together before anything is written.
                new AlertDialog.Builder(this)
                        .setMessage(display("原起算 " + account.optString("start") + " · 期初 $" +
                                account.optLong("opening") + "\n改為 " + newStart + " · 期初 $" +
                                newOpening + "\n這會重算帳面，並保留修正原因；不新增交易。"))
                        .setNegativeButton("取消", null)
                        .setPositiveButton("確認修正期初", (d, w) -> {
                            try {
                                // The stored array is re-read instead of editing the passed
                                // account, so other changes to accounts saved since the form
                                // opened are not overwritten.
                                JSONArray accounts = data("accounts");
                                for (int i = 0; i < accounts.length(); i++) {
                                    if (accounts.getJSONObject(i).getString("id").equals(account.getString("id"))) {
                                        JSONObject target = accounts.getJSONObject(i);
                                        JSONArray history = target.optJSONArray("openingHistory");
                                        if (history == null) history = new JSONArray();
                                        // The current start and opening are appended before they
                                        // are overwritten, so each history entry holds the values
                                        // that were replaced, plus the reason and today's date.
                                        history.put(new JSONObject()
                                                .put("start", target.getString("start"))
                                                .put("opening", target.getLong("opening"))
                                                .put("reason", why)
                                                .put("changedOn", today().toString()));
                                        target.put("openingHistory", history).put("start", newStart).put("opening", newOpening);
                                    }
                                }
                                // The form dialog closes only on a successful save; otherwise both
                                // dialogs' state stays as it is.
                                if (saveChecked("accounts", accounts)) {
                                    dialog.dismiss();
                                    render();
                                    Toast.makeText(this, "期初已修正", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception exception) { error(exception); }
                        }).show();
            } catch (Exception exception) { error(exception); }
        }));
        dialog.show();
    }

    /**
     * Linear scan that returns the first share whose audience and subjectId both match, or null
     * when none exists; at most one share per pair is looked at.
     */
    private JSONObject reportShare(String audience, String subjectId) {
        JSONArray shares = data("reportShares");
        for (int i = 0; i < shares.length(); i++) {
            if (audience.equals(shares.optJSONObject(i).optString("audience"))
                    && subjectId.equals(shares.optJSONObject(i).optString("subjectId"))) {
                return shares.optJSONObject(i);
            }
        }
        return null;
    }

    private void requireUnshared(String audience, String subjectId) {
        JSONObject share = reportShare(audience, subjectId);
        // Only a missing record or one marked revoked passes; a share marked shared, or one with
        // any other or empty status, blocks the change.
        if (share != null && !share.optString("status").equals("revoked")) {
            throw new IllegalArgumentException("請先到報表連結管理停止原分享，再變更查看者或歸屬");
        }
    }

    private void ownerManager() {
        LinearLayout box = form();
        // The same Runnable draws the panel now and is handed to showPanel, so the panel can be
        // redrawn from current data later.
        Runnable refresh = () -> drawOwnerManager(box);
        refresh.run();
        showPanel("房東與歸屬管理", box, refresh);
    }

    private void drawOwnerManager(LinearLayout box) {
        // The box is cleared first, so a redraw replaces the earlier cards instead of adding to
        // them.
        box.removeAllViews();
        LinearLayout previous = body;
        body = box;
        try {
            listHeader("房東與歸屬", "新增房東", () -> ownerForm(null));
            compactInfoHeader("歸屬設定", "", "每個不動產與帳戶可指定一位房東；未指定的資料不會出現在任何房東雲端報表。既有帳務不會自動移動或改金額。");
            JSONArray owners = data("owners");
            for (int i = 0; i < owners.length(); i++) {
                JSONObject owner = owners.getJSONObject(i);
                LinearLayout row = catalogCard(owner.getString("name"), owner.getString("email"));
                cardAction(row, "修改房東", () -> ownerForm(owner));
                cardAction(row, "管理報表連結", () -> reportLinks("owner", owner.optString("id")));
            }
            // Properties and accounts get the same card; find returns null for an empty or unknown
            // ownerId, and the card then shows the row as unassigned.
            for (String group : new String[]{"properties", "accounts"}) {
                JSONArray rows = data(group);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    JSONObject owner = find("owners", row.optString("ownerId"));
                    LinearLayout card = catalogCard((group.equals("properties") ? "不動產：" : "帳戶：")
                            + row.getString("name"), owner == null ? "尚未指定房東" : owner.getString("name"));
                    // The row captured here may be out of date by the time it is tapped;
                    // assignOwner uses it only for its id and current ownerId.
                    cardAction(card, "指定房東", () -> assignOwner(group, row));
                }
            }
        } catch (Exception exception) {
            error(exception);
        } finally {
            body = previous;
        }
    }

    private void ownerForm(JSONObject existing) {
        LinearLayout box = form();
        EditText name = field(box, "房東名稱");
        EditText email = field(box, "查看報表用 Gmail");
        if (existing != null) {
            name.setText(existing.optString("name"));
            email.setText(existing.optString("email"));
        }
        AlertDialog dialog = fullForm(existing == null ? "新增房東" : "修改房東", box, "儲存");
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                String label = requiredText(name);
                // Locale.ROOT keeps lowercasing independent of the device language, so the stored
                // address and later comparisons match on every phone.
                String viewer = requiredText(email).toLowerCase(Locale.ROOT);
                if (!Owners.email(viewer)) throw fieldError(email, "請填有效 Gmail");
                // Changing an existing owner's viewing address is refused while that owner's
                // report is still shared; changing only the name is not checked.
                if (existing != null && !viewer.equalsIgnoreCase(existing.optString("email"))) {
                    requireUnshared("owner", existing.getString("id"));
                }
                // An existing owner is copied through its JSON text, so the fields are set on a
                // new object and the edit reaches storage only through the replacement below; a
                // new owner gets a random UUID.
                JSONObject owner = existing == null ? new JSONObject().put("id", UUID.randomUUID().toString()) : new JSONObject(existing.toString());
                owner.put("name", label).put("email", viewer);
                JSONArray owners = data("owners");
                if (existing == null) owners.put(owner);
                else for (int i = 0; i < owners.length(); i++) {
                    // The entry with the same id is replaced in place, which keeps the owners'
                    // order unchanged.
                    if (owner.getString("id").equals(owners.getJSONObject(i).getString("id"))) owners.put(i, owner);
                }
                if (saveChecked("owners", owners)) { dialog.dismiss(); render(); }
            } catch (Exception exception) { error(exception); }
        }));
        dialog.show();
    }

    // Changing the owner is refused while a report share for the old or new owner is still active.
    private void assignOwner(String group, JSONObject row) {
        try {
            JSONArray owners = data("owners");
            // Slot 0 is the unassigned choice, so owner i sits at label i + 1; with owners A and
            // B, choosing 2 stores B's id and choosing 0 stores an empty string.
            String[] labels = new String[owners.length() + 1];
            labels[0] = "尚未指定（不公開）";
            for (int i = 0; i < owners.length(); i++) labels[i + 1] = owners.getJSONObject(i).getString("name");
            new AlertDialog.Builder(this).setTitle(row.optString("name") + "：指定房東")
                    .setItems(labels, (di, choice) -> {
                try {
                    String owner = choice == 0 ? "" : owners.getJSONObject(choice - 1).getString("id");
                    String current = row.optString("ownerId");
                    // Shares are checked only when the owner really changes; both the old and the
                    // new owner must have no active share, because either report would otherwise
                    // gain or lose this row.
                    if (!owner.equals(current)) {
                        if (!current.isEmpty()) requireUnshared("owner", current);
                        if (!owner.isEmpty()) requireUnshared("owner", owner);
                    }
                    JSONArray rows = data(group);
                    for (int i = 0; i < rows.length(); i++) {
                        // Every stored row with a matching id gets the new ownerId, whatever is in
                        // the captured row object.
                        if (row.getString("id").equals(rows.getJSONObject(i).getString("id"))) rows.getJSONObject(i).put("ownerId", owner);
                    }
                    if (saveChecked(group, rows)) render();
                } catch (Exception exception) { error(exception); }
            }).setNegativeButton("取消", null).show();
        } catch (Exception exception) { error(exception); }
    }

    private void reportLinks(String audience, String subjectId) {
        LinearLayout box = form();
        Runnable refresh = () -> {
            box.removeAllViews();
            LinearLayout previous = body;
            body = box;
            try {
                // Owner links read from owners and tenant links from leases, both keyed by
                // subjectId; when the subject is gone the panel stays empty and finally still
                // restores body.
                JSONObject subject = find(audience.equals("owner") ? "owners" : "leases", subjectId);
                if (subject == null) return;
                String viewer = subject.optString("email");
                card(subject.optString(audience.equals("owner") ? "name" : "unitCodeSnapshot"), "查看帳號：" + viewer);
                JSONObject share = reportShare(audience, subjectId);
                // Four status texts: no record, revoked, shared (with last sync time and the
                // address that was shared), and any other status, which asks for a new sync or a
                // stop.
                card("分享狀態", share == null ? "尚未同步或確認分享權限"
                        : share.optString("status").equals("revoked") ? "上次已確認停止分享 · " + syncTime(share.optString("syncedAt"))
                        : share.optString("status").equals("shared") ? "上次確認可查看 · " + syncTime(share.optString("syncedAt"))
                                + "\n帳號：" + share.optString("email") + "\n手機修改後需要重新同步；狀態以 Google 實際權限為準。"
                        : "分享狀態待確認，請重新同步或停止分享");
                action(audience.equals("owner") ? "選月份並更新房東報表" : "預覽並更新租客報表",
                        audience.equals("owner") ? this::ownerReport : () -> tenantReport(subjectId));
                // Open and copy appear only for a share marked shared, so a revoked or unconfirmed
                // link is never offered.
                if (share != null && share.optString("status").equals("shared")) {
                    action("開啟報表連結", () -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(SyncProtocol.reportUrl(share.optString("url")))));
                        } catch (Exception exception) { error(exception); }
                    });
                    action("複製報表連結", () -> {
                        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("報表連結", share.optString("url")));
                        Toast.makeText(this, "已複製；僅指定 Gmail 可查看", Toast.LENGTH_LONG).show();
                    });
                }
                // Offered in every state, even with no share record, and passes no report with the
                // flag set to true.
                action("停止 Google 分享（保留手機資料）", () -> sharedSync(audience, subjectId, null, true));
            } catch (Exception exception) {
                error(exception);
            } finally {
                body = previous;
            }
        };
        refresh.run();
        showPanel("報表連結管理", box, refresh);
    }

    // Tenant-only preview: this lease's terms, deposit and bills, without other tenants,
    // owner accounts or management notes.
    private void tenantReport(String leaseId) {
        try {
            // The preview is built from the full backup, and this same report object is the one
            // passed to sharedSync below, so the cards show exactly what that call receives.
            JSONObject report = SharedReports.tenant(fullBackup(), leaseId);
            JSONObject terms = report.getJSONObject("terms");
            JSONObject deposit = report.getJSONObject("depositSummary");
            LinearLayout box = form();
            LinearLayout previous = body;
            body = box;
            try {
                card("租約：" + terms.getString("code"), terms.getString("start") + " ～ "
                        + terms.getString("end") + "\n約定押金 $" + fmt(terms.getLong("deposit"))
                        + " · 持有押金 $" + fmt(deposit.getLong("held")));
                compactInfoHeader("報表範圍", "點說明查看完整內容", "僅此份租約的押金、租期、租金水電帳單與歷史繳費；附有合約時同步私人 PDF。不含其他租客、房東帳戶或管理備註。");
                JSONArray bills = report.getJSONArray("bills");
                for (int i = 0; i < bills.length(); i++) {
                    JSONObject bill = bills.getJSONObject(i);
                    // Each bill card shows rent, water and electricity, then the paid and
                    // remaining amounts, all passed through fmt.
                    card(bill.getString("month") + " · " + bill.getString("kind"),
                            "租金 $" + fmt(bill.getLong("rent")) + " · 水費 $" + fmt(bill.getLong("water"))
                                    + " · 電費 $" + fmt(bill.getLong("electricity")) + "\n已抵付 $"
                                    + fmt(bill.getLong("paid")) + " · 未繳 $" + fmt(bill.getLong("remaining")));
                }
                action("更新並授權租客查看", () -> sharedSync("tenant", leaseId, report, false));
                action("連結與停止分享", () -> reportLinks("tenant", leaseId));
            } finally {
                // body is restored before showPanel, so the panel is shown with the caller's
                // container back in place.
                body = previous;
            }
            // No refresh Runnable is passed, so this preview keeps the data read when it was
            // opened.
            showPanel("租客專屬報表預覽", box, null);
        } catch (Exception exception) {
            error(exception);
        }
    }
}
