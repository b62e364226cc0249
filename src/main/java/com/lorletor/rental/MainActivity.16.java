/*
 * Builds the rental app's ledger screens in code: compact income, expense and transfer rows, a
 * detail panel, an income card with an operations menu, an income form with a review step, the
 * income edit history, and ledger export. Many helpers here write into the shared `body`
 * container; detail and history views point it at their own panel for a while and restore it in
 * `finally`. Export runs in two steps: the options dialog saves a JSON snapshot under
 * "pendingLedger" in the "workflow" preferences and opens a document picker, and
 * `writeLedgerReport` later reads that snapshot for a target Uri. The expense filter fields set
 * what the "current filter" export scope covers.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Container that `compactMovementRow` and card-building calls append to. `movementDetail` and
     * `incomeHistory` swap in a panel here and always put the previous value back in `finally`.
     */
    private LinearLayout body;
    /**
     * Current list filter. `ledgerExportOptions` passes it to `LedgerReport.build` only for the
     * filtered scope; the all-records scope sends "" instead.
     */
    private String expenseSearch = "";
    private String expenseMonth = "";
    /**
     * Filter index for export. The all-records scope replaces it with 0, as it does `expenseKind`.
     */
    private int expenseFilter = 0;
    private int expenseKind = 0;
    /**
     * Passed to `AppAppearance.color` to pick the palette for muted and secondary text.
     */
    private boolean techStyle;

    /**
     * Appends one tappable summary line for a movement to `body`. Tapping the line opens
     * `movementDetail`; tapping the photo thumbnail opens the gallery instead.
     */
    private void compactMovementRow(JSONObject row) {
        // A row counts as a transfer if it has a "fromId" key, whatever its income flag; the same
        // test picks the table in `movementDetail`.
        boolean income = row.optBoolean("income"), transfer = row.has("fromId"),
                voided = row.optBoolean("void");
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(12), dp(4), dp(8), dp(4));
        line.setMinimumHeight(dp(56));
        line.setBackground(surface(uiColor(voided ? Color.rgb(239, 237, 233) : Color.rgb(255, 252, 247)), 6));
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        TextView description = text(row.optString("description"), 14, uiColor(Color.rgb(77, 57, 39)));
        description.setTypeface(null, android.graphics.Typeface.BOLD);
        description.setMaxLines(1);
        description.setEllipsize(TextUtils.TruncateAt.END);
        description.setPadding(0, 0, dp(4), dp(3));
        // Blank descriptions are hidden to keep the row compact. Voided rows always show it,
        // because the block at the end prefixes "已撤銷 · ".
        description.setVisibility(voided
                || !row.optString("description").trim().isEmpty() ? View.VISIBLE : View.GONE);
        textColumn.addView(description);
        // `substring(5)` cuts the first five characters of the date, so "date" must be at least
        // five characters long or this throws.
        TextView meta = text(row.optString("date").substring(5) + " · "
                + (transfer ? "轉帳（不計收支）"
                : income ? ("收入 · " + row.optString("category")) : categoryName(row.optString("category"))) + " · "
                + (transfer ? accountName(row.optString("fromId")) + " → " + accountName(row.optString("toId"))
                : accountName(row.optString("accountId"))),
                12, uiColor(Color.rgb(112, 105, 92)));
        // For voided rows the whole meta line is replaced by the void reason and time. "voidedAt"
        // falls back to "voidDate" when absent.
        if (voided) meta.setText("撤銷：" + row.optString("voidReason") + " · "
                + row.optString("voidedAt", row.optString("voidDate")));
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        meta.setPadding(0, 0, dp(4), 0);
        // Transfers and rows excluded from totals are drawn muted. Only excluded non-transfers get
        // the "不計收支" prefix, since the transfer label already says it is not counted.
        if (transfer || MovementStats.excluded(row)) {
            description.setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
            meta.setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
            if (!transfer) meta.setText("不計收支 · " + meta.getText());
            description.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
        textColumn.addView(meta);
        line.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
        // Only incomes get a "+"; expenses and transfers show an unsigned amount.
        TextView amount = text((income ? "+" : "") + "$" + fmt(row.optLong("amount")),
                14, uiColor(Color.rgb(77, 57, 39)));
        if (transfer || MovementStats.excluded(row))
            amount.setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
        amount.setTypeface(null, transfer || MovementStats.excluded(row)
                ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
        amount.setPadding(dp(4), 0, dp(4), 0);
        line.addView(amount, new LinearLayout.LayoutParams(-2, -2));
        // Only the first photo is loaded as a thumbnail. The content description still reports the
        // full count, e.g. three photos give "共 3 張".
        JSONArray photos = row.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            ImageView thumbnail = new ImageView(this);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loadExpenseThumbnail(thumbnail, photos.optString(0));
            thumbnail.setContentDescription("查看照片，共 " + photos.length() + " 張");
            thumbnail.setOnClickListener(view -> expensePhotoGallery(row));
            line.addView(thumbnail, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // Voided styling runs last so its gray colour and strike-through override the muted
        // colours set above.
        if (voided) {
            description.setText("已撤銷 · " + row.optString("description"));
            description.setTextColor(uiColor(Color.GRAY));
            description.setPaintFlags(description.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            amount.setTextColor(uiColor(Color.GRAY));
        }
        line.setOnClickListener(view -> movementDetail(row));
        body.addView(line, recordLayoutParams());
    }

    /**
     * Re-reads the transfer by id before voiding. A stale row object, a row deleted since, or one
     * already voided is skipped rather than voided twice.
     */
    private void transferOperations(JSONObject row, View anchor) {
        RecordMenu menu = new RecordMenu();
        menu.labels.add("撤銷");
        menu.actions.add(() -> {
            JSONObject current = find("transfers", row.optString("id"));
            if (current != null && !current.optBoolean("void")) voidMovement("transfers", current);
        });
        openOperations(anchor, menu);
    }

    /**
     * Shows one movement from stored data, looked up by table and id, so it reflects saves made
     * after the list row was built.
     */
    private void movementDetail(JSONObject row) {
        String table = row.has("fromId") ? "transfers" : row.optBoolean("income") ? "incomes" : "expenses";
        String id = row.optString("id");
        LinearLayout panel = form();
        // `load` clears and rebuilds the panel each time it runs. It runs once now and is also
        // handed to `showPanel` with the panel.
        Runnable load = () -> {
            LinearLayout previous = body;
            // Points `body` at the panel so that `card`, `incomeCard` and `expenseCard` add into
            // it. `finally` restores the list container even when an exception is reported.
            body = panel;
            panel.removeAllViews();
            try {
                JSONObject current = find(table, id);
                // A missing record, for example after deletion, shows a placeholder card rather
                // than failing.
                if (current == null) card("紀錄不存在", "請返回列表重新查看。");
                else if (current.has("fromId")) {
                    LinearLayout line = card(current.optString("date") + " · $"
                            + fmt(current.optLong("amount")), current.optString("description") + "\n"
                            + accountName(current.optString("fromId")) + " → "
                            + accountName(current.optString("toId"))
                            + (current.optBoolean("void") ? "\n已撤銷：" + current.optString("voidReason")
                            + " · " + current.optString("voidedAt") : ""));
                    // Voided transfers get no operations button; the only operation offered is
                    // voiding.
                    if (!current.optBoolean("void")) {
                        Button more = iconButton(R.drawable.action_more, "轉帳更多操作");
                        line.addView(more);
                        more.setOnClickListener(view -> transferOperations(current, more));
                    }
                } else if (current.optBoolean("income")) {
                    incomeCard(current);
                } else expenseCard(current);
            } catch (Exception error) {
                error(error);
            } finally {
                body = previous;
            }
        };
        load.run();
        showPanel("收支明細", panel, load);
    }

    /**
     * Collects the export scope, format and options, saves a snapshot of the matching records,
     * then asks for a save location.
     */
    private void ledgerExportOptions() {
        LinearLayout layout = form();
        Spinner scope = choice(layout, "匯出範圍", new String[]{"目前篩選結果", "全部收支紀錄"});
        Spinner format = choice(layout, "檔案格式", new String[]{"Excel（.xlsx）", "PDF"});
        CheckBox voidedCheck = new CheckBox(this);
        voidedCheck.setText("包含已撤銷紀錄（不計合計）");
        layout.addView(voidedCheck);
        CheckBox includePhotos = new CheckBox(this);
        includePhotos.setText("PDF 附上照片（置於明細後方）");
        includePhotos.setVisibility(View.GONE);
        layout.addView(includePhotos);
        // The photo option is shown only while PDF (position 1) is selected, and it is stored as
        // false for spreadsheets.
        format.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                includePhotos.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        layout.addView(text("匯出包含所有符合條件的紀錄，不受列表載入筆數限制。明細保留轉帳與不計收支紀錄，均不計收入與支出合計。",
                13, uiColor(Color.DKGRAY)));
        AlertDialog confirmation = fullForm("匯出收支", layout, "選擇儲存位置");
        // The positive button is rewired in the show listener so the dialog stays open when
        // building or saving the snapshot fails. It is dismissed only after the picker has been
        // launched.
        confirmation.setOnShowListener(shown -> confirmation.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    try {
                        // Position 1 is "全部收支紀錄". It replaces the month, filter, search and kind
                        // with "", 0, "" and 0, so no list filter applies.
                        boolean allRecords = scope.getSelectedItemPosition() == 1;
                        boolean asPdf = format.getSelectedItemPosition() == 1;
                        JSONObject snapshot = LedgerReport.build(fullBackup(), allRecords ? "" : expenseMonth,
                                allRecords ? 0 : expenseFilter, allRecords ? "" : expenseSearch,
                                voidedCheck.isChecked(), allRecords ? 0 : expenseKind)
                                .put("pdf", asPdf).put("photos", asPdf && includePhotos.isChecked());
                        // `commit()` writes synchronously and returns false on failure, so the
                        // snapshot is stored before the picker starts. A failed write is reported
                        // and the dialog stays open.
                        if (!getSharedPreferences("workflow", MODE_PRIVATE)
                                .edit().putString("pendingLedger", snapshot.toString()).commit()) {
                            throw new IOException("無法保存匯出快照");
                        }
                        // Request code 56 identifies this document request. The suggested file
                        // name is "rental-ledger-", today's value and the format's extension.
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(asPdf ? "application/pdf"
                                : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                .putExtra(Intent.EXTRA_TITLE, "rental-ledger-" + today()
                                        + (asPdf ? ".pdf" : ".xlsx")), 56);
                        confirmation.dismiss();
                    } catch (Exception error) {
                        error(error);
                    }
                }));
        confirmation.show();
    }

    /**
     * Writes the pending export snapshot to `target` on a background thread, while a busy dialog
     * shows.
     */
    private void writeLedgerReport(Uri target) {
        String snapshot = getSharedPreferences("workflow", MODE_PRIVATE)
                .getString("pendingLedger", null);
        // With no saved snapshot there is nothing to write, so this reports an error and returns
        // before any file is opened.
        if (snapshot == null) {
            error(new IllegalArgumentException("匯出快照遺失，請重新選擇匯出"));
            return;
        }
        AlertDialog progress = busy("正在匯出收支…");
        new Thread(() -> {
            try {
                JSONObject report = new JSONObject(snapshot);
                boolean asPdf = report.getBoolean("pdf");
                // Mode "wt" opens for writing with truncation, so older content in the target is
                // replaced. Try-with-resources closes the stream before the success dialog
                // appears.
                try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
                    if (output == null) throw new IOException("無法開啟檔案");
                    if (asPdf) LedgerPdf.write(output, report, photoDir(),
                            report.getBoolean("photos"));
                    else LedgerReport.workbook(output, report);
                }
                // Dialogs and preferences are updated on the UI thread. The snapshot is removed
                // only after a successful write and stays in place after a failure.
                runOnUiThread(() -> {
                    progress.dismiss();
                    getSharedPreferences("workflow", MODE_PRIVATE).edit()
                            .remove("pendingLedger").commit();
                    new AlertDialog.Builder(this).setTitle("匯出完成")
                            .setMessage("已儲存 " + report.optJSONArray("items").length() + " 筆紀錄。")
                            .setNegativeButton("完成", null)
                            .setPositiveButton("分享檔案", (dialog, which) -> {
                                try {
                                    Intent share = new Intent(Intent.ACTION_SEND)
                                            .setType(asPdf ? "application/pdf"
                                            : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                                            .putExtra(Intent.EXTRA_STREAM, target)
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // ClipData plus `FLAG_GRANT_READ_URI_PERMISSION` lets the app
                                    // chosen in the chooser read the document Uri.
                                    share.setClipData(ClipData.newRawUri("收支報表", target));
                                    startActivity(Intent.createChooser(share, "分享收支報表"));
                                } catch (Exception error) {
                                    error(error);
                                }
                            }).show();
                });
            } catch (Exception error) {
                // The target was already opened, so a failure can leave a partial file; the
                // message asks the user to delete it before retrying.
                runOnUiThread(() -> {
                    progress.dismiss();
                    error(new IllegalArgumentException(
                            "匯出失敗，請刪除未完成的檔案後重試："
                                    + error.getMessage()));
                });
            }
        }).start();
    }

    /**
     * Parallel lists for `openOperations`: the label at an index belongs to the action at the same
     * index, so every label must be added together with its action.
     */
    private static final class RecordMenu {
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
    }

    /**
     * Choice 0 opens a new income form (null means not editing); the other choice opens the
     * expense form.
     */
    private void movementForm() {
        new AlertDialog.Builder(this).setTitle("新增收支")
                .setItems(new String[]{"收入", "支出"}, (dialog, which) -> {
                    if (which == 0) incomeForm(null);
                    else expenseForm();
                }).show();
    }

    /**
     * Builds the multiline income text from any income-shaped object. That includes stored rows,
     * unsaved items in the review dialog and the "previous" snapshots in the edit history.
     */
    private String incomeDetail(JSONObject income) {
        return "統計：" + MovementStats.label(income) + "\n分類：" + income.optString("category")
                + "\n收款帳戶：" + accountName(income.optString("accountId"))
                + "\n" + income.optString("description");
    }

    /**
     * Relies on `card` placing its heading as child 0. The heading is moved into a horizontal row
     * with the more button, and that row is put back at index 0.
     */
    private void incomeCard(JSONObject item) {
        LinearLayout card = card(item.optString("date") + " · 收入 $"
                + fmt(item.optLong("amount")), incomeDetail(item));
        View heading = card.getChildAt(0);
        card.removeView(heading);
        LinearLayout headingRow = new LinearLayout(this);
        headingRow.setGravity(Gravity.TOP);
        headingRow.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        Button more = iconButton(R.drawable.action_more, "收入更多操作");
        headingRow.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(headingRow, 0);
        // The menu is built at tap time from the captured item. A voided income offers only its
        // edit history, and with no history the menu is empty.
        more.setOnClickListener(view -> {
            RecordMenu menu = new RecordMenu();
            if (!item.optBoolean("void")) {
                menu.labels.add("修改");
                menu.actions.add(() -> incomeForm(item));
                menu.labels.add("撤銷");
                menu.actions.add(() -> voidMovement("incomes", item));
            }
            if (item.has("history")) {
                menu.labels.add("修改紀錄");
                menu.actions.add(() -> incomeHistory(item.optString("id")));
            }
            openOperations(more, menu);
        });
        // Muting is applied before the void styling, so voided cards end up with the void look.
        styleExcluded(card, item);
        if (item.optBoolean("void")) {
            markExpenseVoided(card);
            card.addView(text("已撤銷 · " + item.optString("voidReason") + " · "
                    + item.optString("voidedAt"), 12, uiColor(Color.GRAY)));
            collapseVoided(card);
        }
    }

    /**
     * Lists the current version first, then each "previous" snapshot from the last history entry
     * back to the first. If the income no longer exists, it returns before `showPanel`, and
     * `finally` still restores `body`.
     */
    private void incomeHistory(String id) {
        LinearLayout panel = form();
        LinearLayout previous = body;
        body = panel;
        try {
            JSONObject current = find("incomes", id);
            if (current == null) return;
            card("目前版本 · $" + fmt(current.optLong("amount")),
                    current.optString("date") + "\n" + incomeDetail(current));
            JSONArray history = current.optJSONArray("history");
            if (history != null) for (int index = history.length() - 1; index >= 0; index--) {
                JSONObject item = history.getJSONObject(index);
                JSONObject snapshot = item.getJSONObject("previous");
                card("修改前 · " + item.getString("changedAt"), snapshot.getString("date") + " · $"
                        + fmt(snapshot.getLong("amount")) + "\n" + incomeDetail(snapshot));
            }
        } catch (Exception error) {
            error(error);
        } finally {
            body = previous;
        }
        showPanel("收入修改紀錄", panel);
    }

    /**
     * Adds the "exclude from totals" checkbox and its hint to `parent` and returns the box, so the
     * caller can read `isChecked()` when saving.
     */
    private CheckBox exclusionChoice(LinearLayout parent, boolean current) {
        CheckBox box = new CheckBox(this);
        box.setText("不列入收支統計");
        box.setTextSize(13);
        box.setMinHeight(dp(48));
        box.setChecked(current);
        parent.addView(box, new LinearLayout.LayoutParams(-1, -2));
        parent.addView(text("例如與清單外帳戶往來；保留紀錄並影響實際帳戶餘額。", 12,
                AppAppearance.color(techStyle, AppAppearance.Role.SECONDARY)));
        return box;
    }

    /**
     * Walks the view tree and mutes every TextView except Buttons (a Button is a TextView), but
     * only when the row is excluded from totals.
     */
    private void styleExcluded(View view, JSONObject row) {
        if (!MovementStats.excluded(row)) return;
        if (view instanceof TextView && !(view instanceof Button)) {
            ((TextView) view).setTextColor(AppAppearance.color(techStyle, AppAppearance.Role.LEDGER_MUTED));
        }
        if (view instanceof ViewGroup) for (int index = 0;
                index < ((ViewGroup) view).getChildCount(); index++) {
            styleExcluded(((ViewGroup) view).getChildAt(index), row);
        }
    }

    /**
     * Opens the new-income form when `editing` is null, otherwise the edit form filled from
     * `editing`. At least one receiving account is required; otherwise the error is shown and no
     * form opens.
     */
    private void incomeForm(JSONObject editing) {
        try {
            List<JSONObject> bankAccounts = accountRows();
            if (bankAccounts.isEmpty()) throw new IllegalArgumentException("請先建立收款帳戶");
            LinearLayout layout = form();
            EditText date = dateField(layout, "入帳日期", false);
            date.setText(editing == null ? today().toString() : editing.getString("date"));
            Spinner account = accountChoice(layout, bankAccounts, "收款帳戶");
            // If the saved account id matches no listed account, the spinner stays on the first
            // account.
            if (editing != null) for (int index = 0; index < bankAccounts.size(); index++) {
                if (bankAccounts.get(index).getString("id").equals(editing.getString("accountId"))) {
                    account.setSelection(index);
                }
            }
            Spinner category = choice(layout, "收入分類", new String[]{"利息收入", "其他收入"});
            // Only "其他收入" selects index 1; any other stored category falls back to index 0,
            // "利息收入".
            if (editing != null && editing.getString("category").equals("其他收入")) {
                category.setSelection(1);
            }
            CheckBox excludeFromTotals = exclusionChoice(layout,
                    editing != null && MovementStats.excluded(editing));
            EditText amount = number(layout, "收入金額");
            EditText description = field(layout, "收入項目／說明");
            description.setText(editing == null ? "銀行利息" : editing.getString("description"));
            if (editing != null) amount.setText(String.valueOf(editing.getLong("amount")));
            layout.addView(text("一般收入不需綁定不動產或租約。起算日前補登保留紀錄，不重複增加期初餘額。",
                    14, uiColor(Color.DKGRAY)));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(layout);
            AlertDialog dialog = fullForm(editing == null ? "新增收入" : "修改收入", scroll, "核對");
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        try {
                            JSONObject item = Income.create(dateValue(date),
                                    bankAccounts.get(account.getSelectedItemPosition()).getString("id"),
                                    category.getSelectedItem().toString(), requiredText(description),
                                    amount(amount, false)).put("excludeFromTotals",
                                    excludeFromTotals.isChecked());
                            new AlertDialog.Builder(this).setTitle("核對收入")
                                    .setMessage(item.getString("date") + " · $"
                                            + fmt(item.getLong("amount")) + "\n" + incomeDetail(item))
                                    .setNegativeButton("返回修改", null)
                                    .setPositiveButton("確認入帳", (confirm, which) -> {
                                        try {
                                            JSONArray rows = data("incomes");
                                            // For a new income, an existing row with the same id
                                            // stops the save. This keeps a second confirmation
                                            // from adding a duplicate, and the form stays open.
                                            // Edits go through `ExpenseEdits.replace` with the
                                            // current time as the change stamp.
                                            if (editing == null) {
                                                for (int index = 0; index < rows.length(); index++) {
                                                    if (rows.getJSONObject(index).getString("id").equals(item.getString("id"))) return;
                                                }
                                                rows.put(item);
                                            } else {
                                                rows = ExpenseEdits.replace(rows, editing, item, Instant.now().toString());
                                            }
                                            // The form is closed and the screens redrawn only if
                                            // `saveChecked` reports success.
                                            if (saveChecked("incomes", rows)) {
                                                dialog.dismiss();
                                                render();
                                                refreshPanels();
                                            }
                                        } catch (Exception error) {
                                            error(error);
                                        }
                                    }).show();
                        } catch (Exception error) {
                            error(error);
                        }
                    }));
            dialog.show();
        } catch (Exception error) {
            error(error);
        }
    }

    /**
     * Returns the unit code snapshot and tenant of the receipt's lease, or "" when the lease is
     * not found.
     */
    private String receiptTenant(JSONObject receipt) {
        JSONObject lease = find("leases", receipt.optString("leaseId"));
        return lease == null ? "" : lease.optString("unitCodeSnapshot") + " · "
                + lease.optString("tenant");
    }
}
