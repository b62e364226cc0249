/*
 * Lets the user set up and run a manual Google sync of monthly reports, export owner reports as
 * Excel or CSV files through the system document picker, and match recorded cash receipts to
 * accounts. Sync and export work runs on a background thread behind a busy dialog, and results
 * come back through runOnUiThread. Each export has two steps: the report is first committed to
 * "workflow" preferences, then the create-document picker opens with request code 47 or 46. A
 * write method later reads that snapshot for the chosen Uri and removes it only after a successful
 * write. The googleSyncRunning flag stops syncs from overlapping and blocks settings changes while
 * a sync runs.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout body;
    /**
     * Set true on the UI thread just before the sync thread starts. It is reset on the UI thread
     * in both the success and failure paths, including when the activity is finishing.
     */
    private boolean googleSyncRunning = false;

    private void googleSyncSettings() {
        LinearLayout f = form();
        EditText url = field(f, "Google部署網址（/exec）");
        EditText token = field(f, "App同步金鑰");
        // The token is masked and kept out of autofill, so the secret is not offered to autofill
        // services.
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        token.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        try {
            JSONObject old = SyncSettings.load(this);
            if (old != null) {
                url.setText(old.getString("url"));
                token.setText(old.getString("token"));
            }
        } catch (Exception ignored) {
            // A failed load still opens the dialog with empty fields and a notice, so the user can
            // re-enter settings instead of being locked out.
            f.addView(text("設定無法解密，請重新填寫連線資訊。", 14, uiColor(0xFF444444)));
        }
        SharedPreferences prefs = getSharedPreferences("googleSync", MODE_PRIVATE);
        f.addView(text("需部署新版 Code.gs、Shared.gs 與資訊清單，重新授權 Sheets／Drive 後更新部署。房東與租客分開手動同步，成功確認權限後才提供連結。金鑰只保存在手機，不放完整備份或GitHub。",
                14, uiColor(0xFF444444)));
        // Shows the "lastMonth", "lastSuccess" and "status" values that googleSync records after
        // each attempt.
        f.addView(text("最後成功月份：" + prefs.getString("lastMonth", "尚未同步")
                + "\n最後成功時間：" + syncTime(prefs.getString("lastSuccess", ""))
                + "\n最近結果：" + prefs.getString("status", "尚未測試連線"),
                14, uiColor(0xFF444444)));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(f);
        AlertDialog dialog = new FullFormDialog("Google 同步設定", scroll, "儲存", "測試連線");
        // Button listeners are attached once the dialog is shown, when getButton can return the
        // buttons. They dismiss the dialog only after a successful save, so a validation error
        // keeps the form open.
        dialog.setOnShowListener(shown -> {
            Runnable save = () -> {
                try {
                    if (googleSyncRunning) throw new IllegalArgumentException("同步正在執行，請完成後再變更設定");
                    String u = requiredText(url), secret = requiredText(token);
                    JSONObject old = null;
                    try { old = SyncSettings.load(this); } catch (Exception ignored) {}
                    // Unchanged settings are not rewritten. A failed or empty load counts as a
                    // change, so the entered values are saved.
                    if (old == null || !u.equals(old.optString("url")) || !secret.equals(old.optString("token")))
                        SyncSettings.save(this, u, secret);
                    dialog.dismiss();
                    render();
                } catch (Exception e) { error(e); }
            };
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> save.run());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                save.run();
                // Whether the dialog is still showing tells whether save succeeded. A validation
                // error leaves it open and skips the connection test.
                if (!dialog.isShowing()) testSharedConnection();
            });
        });
        dialog.show();
    }

    private void googleSync(JSONObject request, boolean connectionCheck) {
        if (googleSyncRunning) {
            error(new IllegalArgumentException("同步正在執行，請稍候"));
            return;
        }
        JSONObject settings;
        try {
            settings = SyncSettings.load(this);
            if (settings == null) {
                // With no stored settings, the settings dialog opens and this request is dropped;
                // the user has to start the sync again.
                googleSyncSettings();
                return;
            }
        } catch (Exception e) {
            error(new IllegalArgumentException("同步設定無法讀取，請重新設定"));
            return;
        }
        googleSyncRunning = true;
        SharedPreferences prefs = getSharedPreferences("googleSync", MODE_PRIVATE);
        // Snapshot of the "connection" value at start, compared after the response arrives. If it
        // differs, the response is rejected and its URL and month are not recorded.
        String startedConnection = prefs.getString("connection", "");
        AlertDialog dialog = busy(connectionCheck ? "正在測試Google連線…" : "正在同步選定月份報表…");
        new Thread(() -> {
            try {
                JSONObject response = SyncProtocol.send(settings.getString("url"), settings.getString("token"),
                        connectionCheck ? "check" : "sync", request);
                SharedPreferences current = getSharedPreferences("googleSync", MODE_PRIVATE);
                if (!startedConnection.equals(current.getString("connection", ""))) {
                    throw new IOException("同步設定已變更，請重新測試連線");
                }
                // A connection check stores only reportUrl and status, while a sync also records
                // month and syncedAt. A missing key makes getString throw, so the error path
                // records the failure instead.
                SharedPreferences.Editor edit = current.edit()
                        .putString("reportUrl", response.getString("url"))
                        .putString("status", connectionCheck ? "連線成功，尚未同步本次報表" : "成功同步選定月份（手機後續變動需再同步）");
                if (!connectionCheck) edit.putString("lastMonth", response.getString("month"))
                        .putString("lastSuccess", response.getString("syncedAt"));
                // A synchronous commit is used here because it runs off the UI thread, and the
                // write is done before the result is shown.
                edit.commit();
                runOnUiThread(() -> {
                    googleSyncRunning = false;
                    // The flag is cleared before the finishing check, so later syncs are not
                    // blocked even when no dialog can be shown.
                    if (isFinishing() || isDestroyed()) return;
                    dialog.dismiss();
                    new AlertDialog.Builder(this).setMessage(connectionCheck
                            ? "連線成功，未上傳帳務。回到房東月報選月份後，點立即同步。"
                            : "此月份房東報表已更新；之後修改帳務需再同步。租客雲端報表尚未啟用。")
                            .setNegativeButton("關閉", null)
                            .setPositiveButton("開啟試算表", (ignored, which) -> {
                                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.optString("url")))); }
                                catch (Exception e) { error(new IllegalArgumentException("手機沒有可開啟試算表的App")); }
                            }).show();
                });
            } catch (Exception e) {
                // A timeout gets its own message because the server may already have applied the
                // sync. Any other exception uses its own message, and a null message falls back to
                // the generic text in both the stored status and the shown error.
                String message = e instanceof SocketTimeoutException
                        ? "同步逾時；Google可能已收到，請核對試算表再重試，同月份重試不會追加交易。" : e.getMessage();
                getSharedPreferences("googleSync", MODE_PRIVATE)
                        .edit().putString("status", message == null ? "同步失敗，請檢查網路及部署設定" : message).commit();
                runOnUiThread(() -> { googleSyncRunning = false; if (!isFinishing() && !isDestroyed()) { dialog.dismiss(); error(new IllegalArgumentException(message == null ? "同步失敗，請檢查網路及部署設定" : message)); } });
            }
        }).start();
    }

    private void exportOwnerWorkbook(JSONObject workbook) {
        try {
            // The snapshot is committed synchronously before the picker opens. If commit returns
            // false, an IOException is thrown and the picker never opens, and the snapshot
            // persists while the picker is in front. For a month value M, the suggested name is
            // "rental-owner-M.xlsx".
            if (!getSharedPreferences("workflow", MODE_PRIVATE).edit()
                    .putString("pendingWorkbook", workbook.toString()).commit()) throw new IOException("報表快照保存失敗");
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                    .putExtra(Intent.EXTRA_TITLE,
                            "rental-owner-" + workbook.getString("month") + ".xlsx"), 47);
        } catch (Exception e) { error(e); }
    }

    private void writeOwnerWorkbook(Uri uri) {
        String snapshot = getSharedPreferences("workflow", MODE_PRIVATE).getString("pendingWorkbook", null);
        if (snapshot == null) { error(new IllegalArgumentException("報表快照遺失，請重新匯出")); return; }
        AlertDialog dialog = busy("正在匯出Excel報表…");
        new Thread(() -> {
            // Mode "wt" truncates an existing file, so re-exporting to the same document
            // overwrites it rather than appending. Try-with-resources closes the stream on both
            // paths.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("無法開啟檔案");
                OwnerWorkbook.write(out, new JSONObject(snapshot));
                // The snapshot is removed only after a successful write, so a failed export can be
                // retried from the same snapshot once the partial file is deleted.
                runOnUiThread(() -> { dialog.dismiss(); getSharedPreferences("workflow", MODE_PRIVATE).edit()
                        .remove("pendingWorkbook").commit(); Toast.makeText(this,
                        "Excel報表已匯出，金額含千位逗點格式", Toast.LENGTH_LONG).show(); });
            } catch (Exception e) { runOnUiThread(() -> { dialog.dismiss(); error(new IllegalArgumentException(
                    "Excel匯出失敗，請刪除未完成檔案並重試：" + e.getMessage())); }); }
        }).start();
    }

    private void exportOwnerReport(JSONObject report) {
        try {
            // The CSV text is built before the picker opens, so the later write only copies the
            // stored string.
            String csv = OwnerReport.csv(report);
            if (!getSharedPreferences("workflow", MODE_PRIVATE).edit()
                    .putString("pendingReport", csv).commit()) throw new IOException("報表快照保存失敗");
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv")
                    .putExtra(Intent.EXTRA_TITLE, "rental-owner-" + report.getString("month") + ".csv");
            startActivityForResult(save, 46);
        } catch (Exception e) { error(e); }
    }

    private void writeOwnerReport(Uri uri) {
        String snapshot = getSharedPreferences("workflow", MODE_PRIVATE).getString("pendingReport", null);
        if (snapshot == null) { error(new IllegalArgumentException("報表快照遺失，請重新匯出")); return; }
        AlertDialog dialog = busy("正在匯出報表…");
        new Thread(() -> {
            try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("無法開啟檔案");
                // Written as UTF-8 bytes with no further conversion.
                out.write(snapshot.getBytes(StandardCharsets.UTF_8));
                runOnUiThread(() -> { dialog.dismiss(); getSharedPreferences("workflow", MODE_PRIVATE)
                        .edit().remove("pendingReport").commit(); Toast.makeText(this,
                        "CSV已匯出；可自行匯入Google試算表", Toast.LENGTH_LONG).show(); });
            } catch (Exception e) { runOnUiThread(() -> {
                dialog.dismiss(); error(new IllegalArgumentException("報表匯出失敗，請刪除未完成檔案並重試：" + e.getMessage())); }); }
        }).start();
    }

    private void receiptAccountForm(JSONObject item, List<JSONObject> all) {
        LinearLayout f = form();
        Spinner account = accountChoice(f, all, "核對後的實際收款帳戶");
        // Preselects the receipt's current account. If no id matches, the spinner keeps its
        // default, and if ids repeat, the last match wins.
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).optString("id").equals(item.optString("accountId"))) account.setSelection(i);
        f.addView(text("原記錄：" + item.optString("account") + "\n目前對應：" + accountName(item.optString("accountId")) +
                "\n只更正帳戶關聯，不重複收款或改帳單分配。", 14, uiColor(0xFF444444)));
        AlertDialog dialog = fullForm("對應／更正收款帳戶", f, "確認核對後帳戶");
        dialog.setOnShowListener(v -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            try {
                JSONArray rows = data("receipts");
                // Every row with a matching id gets the new accountId, and no other field changes.
                // The selected position indexes into all, the same list passed to accountChoice.
                for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("id").equals(item.getString("id")))
                    rows.getJSONObject(i).put("accountId", all.get(account.getSelectedItemPosition()).getString("id"));
                // The dialog closes only when saveChecked reports success; otherwise it stays open
                // for another try.
                if (saveChecked("receipts", rows)) { dialog.dismiss(); render(); Toast.makeText(this,
                        "帳戶對應已保存", Toast.LENGTH_LONG).show(); }
            } catch (Exception e) { error(e); }
        }));
        dialog.show();
    }

    private void linkReceipts() {
        List<JSONObject> all = accountRows();
        // Without any accounts there is nothing to select, so the form is not built.
        if (all.isEmpty()) { error(new IllegalArgumentException("請先建立帳戶")); return; }
        LinearLayout f = form(); f.addView(text("逐筆核對存摺後選擇實際收款帳戶。不猜帳戶、不新增收款；起算日前不再加減餘額。",
                14, uiColor(0xFF444444)));
        CheckBox showLinked = new CheckBox(this); showLinked.setText("也顯示已對應收款（可更正帳戶）"); f.addView(showLinked);
        EditText q = field(f, "搜尋日期、原帳戶文字或金額");
        LinearLayout rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); f.addView(rows);
        // Cards are added to "body", so it is pointed at the result list while refreshing.
        Runnable refresh = () -> { rows.removeAllViews(); LinearLayout old = body; body = rows;
            try { JSONArray receipts = data("receipts"); boolean any = false;
                // Iterates in reverse stored order, so the last stored receipt is listed first.
                for (int i = receipts.length() - 1; i >= 0; i--) { JSONObject item = receipts.getJSONObject(i);
                    // optBoolean defaults to true, so receipts without a "cash" field are treated
                    // as cash and only an explicit false is skipped.
                    if (!item.optBoolean("cash", true)) continue;
                    // Unless the checkbox is ticked, receipts that already have a non-empty
                    // accountId are hidden.
                    if (!showLinked.isChecked() && !item.optString("accountId").isEmpty()) continue;
                    String line = item.getString("date") + " · " + receiptTenant(item) + " · " +
                            item.getString("account") + " · $" + item.getLong("amount");
                    // A case-sensitive substring match on the composed line, where an empty query
                    // matches every row. For example, "500" matches a line ending "$1500".
                    if (line.contains(q.getText().toString().trim())) { any = true;
                        tapCard(line, "目前對應：" + accountName(item.optString("accountId")),
                                () -> receiptAccountForm(item, all)); }
                } if (!any) card("沒有符合的收款", "已對應收款依實際日期與起算日計入帳面。可勾選顯示已對應紀錄或調整搜尋。"); }
            catch (Exception e) { error(e); } finally { body = old; } };
        // Toggling the checkbox or typing reruns refresh, which rereads "receipts" every time, so
        // edits saved in receiptAccountForm appear on the next change.
        showLinked.setOnCheckedChangeListener((button, checked) -> refresh.run());
        q.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){refresh.run();} public void afterTextChanged(Editable e){}});
        // The list is filled before the panel is shown.
        refresh.run(); showPanel("對應／更正收款帳戶", f, refresh);
    }

}
