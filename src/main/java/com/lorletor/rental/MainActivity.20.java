/*
 * Builds this activity's dialog forms and full-screen panels for money movements: saving an
 * expense, recording a transfer between two accounts, voiding a wrong record and listing account
 * balances. Forms replace the positive button's click handler once the dialog is shown, so a
 * failed check goes to error() and the form stays open. The form closes and the screen is redrawn
 * with render() only after saveChecked reports success. Panels opened with a refresh callback are
 * tracked in livePanels until dismissed, so they can be redrawn in place; drawAccounts briefly
 * points the shared body field at its panel so row helpers draw there.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private LinearLayout body;
    /**
     * Maps each open panel to its redraw action; a LinkedHashMap keeps the order panels were
     * opened, and entries are removed when a panel is dismissed.
     */
    private final Map<AlertDialog, Runnable> livePanels = new LinkedHashMap<>();

    /**
     * Collects the expense form into one JSON object, keeping date and amounts as the raw field
     * text, then passes it on for the photo step. Category spinner position 0 means no category
     * and stores an empty string; any other position is shifted down by one, e.g. position 3
     * stores the id of categories.get(2). Any exception while building the object is shown through
     * error().
     */
    private void onExpenseSave(
            EditText expenseDateField, EditText rawField, EditText amountField,
            List<JSONObject> accounts, Spinner accountSpinner, Spinner categorySpinner,
            List<JSONObject> categories, List<String> photos, List<String> ownedPhotos,
            CheckBox ownedCheck, List<EditText> splitFields, JSONArray properties,
            JSONObject draft, Dialog form, boolean[] usePlaceholderPhotos, View saveView) {
        try {
            JSONObject expense = new JSONObject()
                    .put("date", expenseDateField.getText().toString())
                    .put("raw", rawField.getText().toString())
                    .put("amount", amountField.getText().toString())
                    .put("accountId", accounts.get(accountSpinner.getSelectedItemPosition()).optString("id"))
                    .put("category", categorySpinner.getSelectedItemPosition() == 0
                            ? ""
                            : categories.get(categorySpinner.getSelectedItemPosition() - 1)
                                    .optString("id"))
                    .put("propertyIds", new JSONArray())
                    .put("photos", new JSONArray(photos))
                    .put("ownedPhotos", new JSONArray(ownedPhotos))
                    .put("excludeFromTotals", ownedCheck.isChecked());
            JSONArray splits = new JSONArray();
            // The i-th split field is paired with the i-th entry of properties, so both lists must
            // be in the same order.
            for (int i = 0; i < splitFields.size(); i++)
                splits.put(new JSONObject()
                        .put("propertyId", properties.optJSONObject(i).optString("id"))
                        .put("amount", splitFields.get(i).getText().toString()));
            expense.put("splits", splits);
            // Nothing is stored here; pickExpensePhoto receives the built expense together with
            // the draft, the form and the placeholder-photo flag.
            pickExpensePhoto(expense, draft, form, usePlaceholderPhotos);
        } catch (Exception exception) {
            error(exception);
        }
    }

    private void transferForm() {
        transferForm(null);
    }

    private void transferForm(JSONObject draft) {
        List<JSONObject> accounts = accountRows();
        // Two accounts are required because the source and destination default to the first and
        // second rows.
        if (accounts.size() < 2) {
            error(new IllegalArgumentException("需先建立至少兩個帳戶，例如銀行與共用現金"));
            return;
        }
        // Runs before the spinners are built, so they show whatever this adds to accounts for the
        // draft.
        addDraftAccountPlaceholder(accounts, draft);
        LinearLayout L = form();
        EditText date = dateField(L, "轉帳／提款日期", false);
        date.setText(today().toString());
        Spinner from = accountChoice(L, accounts, "轉出帳戶");
        Spinner to = accountChoice(L, accounts, "轉入帳戶");
        // The destination starts on the second account so the two choices differ by default.
        to.setSelection(1);
        EditText amount = labeledNumber(L, "轉帳金額");
        EditText memo = labeledField(L, "備註，例如A帳戶提領零用金");
        L.addView(text("銀行提款時選銀行→共用現金；不增加收入或支出。提款手續費請另外記支出。", 14, uiColor(Color.DKGRAY)));
        // Draft values override the defaults set above, including today's date.
        if (draft != null) {
            date.setText(draft.optString("date"));
            setDraftAmount(amount, draft);
            memo.setText(draft.optString("raw"));
            selectDraftAccount(from, accounts, draft.optString("fromId"));
            selectDraftAccount(to, accounts, draft.optString("toId"));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(L);
        AlertDialog d = fullForm("資金轉移", scrollView, "核對");
        // The handler is set after show so that tapping the button opens a confirmation instead of
        // closing the form.
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // The selected rows supply the ids for the transfer and the names and start dates
                // shown below.
                JSONObject sourceDraft = selectedDraftAccount(accounts, from);
                JSONObject destinationDraft = selectedDraftAccount(accounts, to);
                JSONObject t = Bookkeeping.transfer(dateValue(date), sourceDraft.getString("id"),
                        destinationDraft.getString("id"), amount(amount, false), memo.getText().toString());
                // Both start dates are checked, so a missing one fails either way.
                boolean beforeStart = LocalDate.parse(t.getString("date"))
                        .isBefore(LocalDate.parse(sourceDraft.getString("start")))
                        | LocalDate.parse(t.getString("date"))
                                .isBefore(LocalDate.parse(destinationDraft.getString("start")));
                // The summary shows the date, source → destination and the amount, plus a warning
                // when either account starts after the transfer date; "修改" closes only the
                // confirmation and leaves the form open.
                new AlertDialog.Builder(this).setMessage(display(t.getString("date") + "\n"
                        + sourceDraft.getString("name") + " → " + destinationDraft.getString("name") + "\n金額 $"
                        + t.getLong("amount") + "\n這是資金移動，不是支出。" + (beforeStart
                                ? "\n早於起算日的帳戶不再加減，請確認各帳戶期初日期。"
                                : "")))
                        .setNegativeButton("修改", null).setPositiveButton("確認轉帳", (ignoredDialog, ignoredWhich) -> {
                            try {
                                // Transfers are read again at confirm time, so the duplicate check
                                // sees anything saved since the form opened.
                                JSONArray rows = data("transfers");
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject row = rows.getJSONObject(i);
                                    // A stored row with the same id ends the handler with no save
                                    // and no error, so a second tap on an already saved transfer
                                    // adds nothing.
                                    if (row.getString("id").equals(t.getString("id")))
                                        return;
                                    // A non-void row matching date, both accounts, amount and
                                    // description is refused; e.g. two $500 bank → cash transfers
                                    // on one day with the same memo clash, while a different memo
                                    // passes. Voided rows are skipped, so a corrected entry can be
                                    // typed again.
                                    if (!row.optBoolean("void") && row.getString("date").equals(t.getString("date"))
                                            && row.getString("fromId").equals(t.getString("fromId"))
                                            && row.getString("toId").equals(t.getString("toId"))
                                            && row.getLong("amount") == t.getLong("amount")
                                            && row.getString("description").equals(t.getString("description")))
                                        throw new IllegalArgumentException("已有相同轉帳，請核對避免重複；另一筆請填交易辨識。");
                                }
                                rows.put(t);
                                // The form closes and the screen redraws only when the save
                                // reports success.
                                if (saveChecked("transfers", rows)) {
                                    d.dismiss();
                                    render();
                                }
                            } catch (Exception exception) {
                                error(exception);
                            }
                        }).show();
            } catch (Exception exception) {
                error(exception);
            }
        }));
        d.show();
    }

    /**
     * Voiding marks the record instead of deleting it: every row with the movement's id gets void,
     * the trimmed reason, today's local date and the current instant. An empty or blank reason is
     * refused before anything is read; if no id matches, the table is saved unchanged.
     */
    private void voidMovement(String table, JSONObject movement) {
        LinearLayout L = form();
        EditText reason = labeledField(L, "錯誤原因，實際退款請勿使用撤銷");
        AlertDialog d = fullForm("撤銷錯誤紀錄", L, "確認撤銷");
        d.setOnShowListener(v -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                if (reason.getText().toString().trim().isEmpty())
                    throw new IllegalArgumentException("請填撤銷原因");
                JSONArray rows = data(table);
                for (int i = 0; i < rows.length(); i++)
                    if (rows.getJSONObject(i).getString("id").equals(movement.getString("id")))
                        rows.getJSONObject(i).put("void", true).put("voidReason",
                                reason.getText().toString().trim()).put("voidDate", today().toString())
                                .put("voidedAt", Instant.now().toString());
                if (saveChecked(table, rows)) {
                    d.dismiss();
                    render();
                }
            } catch (Exception exception) {
                error(exception);
            }
        }));
        d.show();
    }

    /**
     * Counts receipts that are cash (a missing flag counts as cash) and have no account id, since
     * these are left out of every account balance.
     */
    private int unlinkedReceipts() {
        JSONArray r = data("receipts");
        int count = 0;
        for (int i = 0; i < r.length(); i++)
            if (r.optJSONObject(i).optBoolean("cash", true) && r.optJSONObject(i).optString("accountId").isEmpty())
                count++;
        return count;
    }

    private void showPanel(String title, LinearLayout content) {
        showPanel(title, content, null);
    }

    private void showPanel(String title, LinearLayout content, Runnable refresh) {
        // With no title supplier given, the title stays fixed on refresh.
        showPanel(title, content, refresh, () -> title);
    }

    /**
     * Opens a full-screen panel with a back button, a bold title and the content in a scroll view.
     * When refresh is given, the stored action notes the scroll offset, reruns refresh, rereads
     * the title and restores the offset in a post so it is applied after the new content is laid
     * out.
     */
    private void showPanel(String title, LinearLayout content, Runnable refresh, Supplier<String> titleSupplier) {
        LinearLayout panel = form();
        panel.setPadding(dp(12), dp(4), dp(12), dp(8));
        panel.setBackgroundColor(uiColor(Color.rgb(248, 244, 237)));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(panel).create();
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = iconButton(R.drawable.action_back, "返回上一頁");
        back.setOnClickListener(c -> dialog.dismiss());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView = text(title, 20, uiColor(Color.rgb(83, 60, 40)));
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(titleView, headerTitleParams());
        panel.addView(header);
        android.widget.ScrollView scr = new android.widget.ScrollView(this);
        content.setPadding(0, dp(4), 0, dp(8));
        scr.addView(content);
        // Height 0 with weight 1 makes the scroll view take all height left under the header.
        panel.addView(scr, new LinearLayout.LayoutParams(-1, 0, 1));
        if (refresh != null)
            livePanels.put(dialog, () -> {
                int scrollY = scr.getScrollY();
                refresh.run();
                titleView.setText(titleSupplier.get());
                scr.post(() -> scr.scrollTo(0, scrollY));
            });
        // Removing the entry on dismiss keeps closed panels from being redrawn.
        dialog.setOnDismissListener(done -> livePanels.remove(dialog));
        dialog.show();
        // Window background and size are set after show, when the window exists; -1, -1 fills the
        // screen.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(uiColor(Color.rgb(248, 244, 237))));
            dialog.getWindow().setLayout(-1, -1);
            allowFormInput(dialog);
        }
    }

    private void accountsDialog() {
        LinearLayout content = form();
        Runnable refresh = () -> drawAccounts(content);
        // Drawn once before showing so the panel opens with content; the same action is kept for
        // later redraws.
        refresh.run();
        showPanel("資金帳戶", content, refresh);
    }

    private void drawAccounts(LinearLayout content) {
        // Clearing first lets refresh redraw without stacking duplicate rows.
        content.removeAllViews();
        // Row helpers draw into body, so point it at the panel while drawing.
        LinearLayout previous = body;
        body = content;
        try {
            compactInfoHeader(data("accounts").length() + " 個帳戶",
                    unlinkedReceipts() > 0 ? "未對應舊收款 " + unlinkedReceipts() + " 筆" : "點紀錄查看流水與對帳",
            "餘額依已登錄的實際收款、支出及轉帳計算。押金收付另計資金、不列租金；未對應的舊收款 "
                    + unlinkedReceipts() + " 筆不會算入任何帳戶。\n負餘額可能表示資料未補齊，請核對存摺。");
            for (JSONObject account : accountRows()) {
                // An account whose balance throws IllegalArgumentException shows "未起算"; any other
                // exception stops the whole list and goes to error().
                String balance = "未起算";
                try {
                    balance = "$" + fmt(balance(account, today().toString()));
                } catch (IllegalArgumentException ignored) {
                }
                // Tapping a row opens that account's statement.
                compactDataRow(account.getString("name"),
                        "起算 " + account.getString("start") + " · 期初 $" + fmt(account.getLong("opening")),
                        balance, () -> accountStatement(account));
            }
        } catch (Exception exception) {
            error(exception);
        } finally {
            // Restored in finally so body points back at the main screen even when drawing fails.
            body = previous;
        }
    }

}
