/*
 * Builds an account's statement screen and its reconciliation dialog. accountStatement gathers
 * cash movements from receipts, incomes, expenses, transfers, deposits, receipt refunds and
 * settlement payments into uniform rows (date, label, signed delta, note, optional source). It
 * sorts them newest first and shows them up to a chosen end-of-day date, followed by past
 * reconciliation records. A refresh Runnable rebuilds that list on every date edit and is also
 * handed to showPanel. reconciliationForm compares an entered actual balance with the computed
 * book balance and stores a record only if the book balance has not changed before saving.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Shared drawing target; refresh points it at its own stream container while building cards
     * and restores it afterwards, so helpers that draw into body land in the statement list.
     */
    private LinearLayout body;

    private void accountStatement(JSONObject account) {
        LinearLayout l = form();
        Button editName = styledButton("修改帳戶名稱", false, false);
        editName.setOnClickListener(x -> {
            // Looks the account up again by id at click time, so the edit applies to the stored
            // record rather than the object captured when the screen opened.
            JSONObject current = find("accounts", account.optString("id"));
            if (current != null) {
                editName("accounts", current, "name", "帳戶名稱");
            }
        });
        l.addView(editName);
        EditText as = dateField(l, "查看／對帳日期（當日結束餘額）", false);
        as.setText(today().toString());
        Button editOpening = styledButton("修正期初設定（填錯時使用）", false, false);
        editOpening.setOnClickListener(x -> editOpening(find("accounts", account.optString("id"))));
        l.addView(editOpening);
        TextView total = text("", 16, uiColor(Color.rgb(90, 61, 37)));
        l.addView(total);
        LinearLayout stream = new LinearLayout(this);
        stream.setOrientation(l.VERTICAL);
        l.addView(stream);
        // Clears the stream and rebuilds it from stored data. Any exception, such as an unparsable
        // date, stops the rebuild and replaces the total with the date hint.
        Runnable refresh = () -> {
            stream.removeAllViews();
            LinearLayout saved = body;
            body = stream;
            try {
                JSONObject current = find("accounts", account.optString("id"));
                String value = dateValue(as);
                long balance = balance(current, value);
                String accountStart = current.getString("start");
                String accountId = current.getString("id");
                total.setText("帳面餘額 $" + balance + "\n未對應帳戶的舊收款 " + unlinkedReceipts()
                        + " 筆；實際餘額以存摺／點算現金核對。\n起算日前紀錄不再影響餘額。");
                String reconciliationDate = value;
                action("輸入存摺／實際現金餘額對帳", () -> reconciliationForm(current, reconciliationDate));
                List<JSONObject> rows = new ArrayList<>();
                JSONArray rs = data("receipts"), es = data("expenses"), tx = data("transfers");
                int shown = 0;
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject r = rs.getJSONObject(i);
                    // Receipts count unless cash is explicitly false. These rows carry no
                    // sourceKey, so they never get an undo action.
                    if (r.optBoolean("cash", true) && accountId.equals(r.optString("accountId")))
                        rows.add(new JSONObject()
                                .put("date", r.getString("date"))
                                .put("label", "收款 " + receiptTenant(r) + " · " + accountName(r.optString("accountId")))
                                .put("delta", r.getLong("amount")).put("note", r.optString("note")));
                }
                // Voided incomes are skipped; excluded ones are still listed, only prefixed,
                // because they still move the account's money.
                for (int i = 0; i < data("incomes").length(); i++) {
                    JSONObject income = data("incomes").getJSONObject(i);
                    if (accountId.equals(income.getString("accountId")) && !income.optBoolean("void"))
                        rows.add(new JSONObject()
                                .put("date", income.getString("date"))
                                .put("label", (MovementStats.excluded(income) ? "不計收支 · " : "") + "收入 · " + income.getString("category"))
                                .put("delta", income.getLong("amount"))
                                .put("note", income.getString("description"))
                                .put("sourceKey", "incomes").put("sourceId", income.getString("id")));
                }
                for (int i = 0; i < es.length(); i++) {
                    JSONObject e = es.getJSONObject(i);
                    // Expenses enter as negative deltas; an expense of 300 shows as -300.
                    if (accountId.equals(e.getString("accountId")) && !e.optBoolean("void"))
                        rows.add(new JSONObject()
                                .put("date", e.getString("date"))
                                .put("label", (MovementStats.excluded(e) ? "不計收支 · " : "") + categoryName(e.getString("category")))
                                .put("delta", -e.getLong("amount")).put("note", e.getString("description"))
                                .put("sourceKey", "expenses").put("sourceId", e.getString("id")));
                }
                for (int i = 0; i < tx.length(); i++) {
                    JSONObject o = tx.getJSONObject(i);
                    if (o.optBoolean("void")) continue;
                    // A transfer is listed once even if it touches this account on both ends. When
                    // fromId and toId are both this account, out wins and the delta is negative.
                    boolean out = accountId.equals(o.getString("fromId")), in = accountId.equals(o.getString("toId"));
                    if (out || in)
                        rows.add(new JSONObject()
                                .put("date", o.getString("date"))
                                .put("label", "轉帳 " + accountName(o.getString("fromId")) + " → " + accountName(o.getString("toId")))
                                .put("delta", out ? -o.getLong("amount") : o.getLong("amount"))
                                .put("note", o.getString("description"))
                                .put("sourceKey", "transfers").put("sourceId", o.getString("id")));
                }
                JSONArray deposits = data("deposits");
                for (int i = 0; i < deposits.length(); i++) {
                    JSONObject d = deposits.getJSONObject(i);
                    // Deposit kind 押金抵付費用 is skipped entirely. 收到押金 adds the amount and every
                    // other kind subtracts it.
                    if (!d.getString("kind").equals("押金抵付費用") && !d.getBoolean("void") && accountId.equals(d.getString("accountId")))
                        rows.add(new JSONObject().put("date", d.getString("date"))
                                .put("label", d.getString("kind") + " · " + receiptTenant(d))
                                .put("delta", d.getString("kind").equals("收到押金") ? d.getLong("amount") : -d.getLong("amount"))
                                .put("note", d.getString("note")).put("sourceKey", "deposits").put("sourceId", d.getString("id")));
                }
                JSONArray receipts = data("receipts");
                for (int i = 0; i < receipts.length(); i++) {
                    // Refunds recorded inside each receipt are subtracted; like receipts, they
                    // have no source and cannot be undone here.
                    JSONArray refunds = RentCredits.refunds(receipts.getJSONObject(i));
                    for (int j = 0; j < refunds.length(); j++) {
                        JSONObject r = refunds.getJSONObject(j);
                        if (!r.optBoolean("void") && accountId.equals(r.getString("accountId")))
                            rows.add(new JSONObject().put("date", r.getString("date"))
                                    .put("label", "預收租金退款").put("delta", -r.getLong("amount")).put("note", r.getString("note")));
                    }
                }
                JSONArray settlements = data("settlements");
                for (int i = 0; i < settlements.length(); i++) {
                    JSONObject settlement = settlements.getJSONObject(i);
                    JSONArray pays = settlement.getJSONArray("payments");
                    for (int p = 0; p < pays.length(); p++) {
                        JSONObject pay = pays.getJSONObject(p);
                        // Every payment on a settlement that names this account is added as
                        // income, labelled with the settlement's unit and tenant snapshots.
                        if (accountId.equals(pay.getString("accountId"))) rows.add(new JSONObject()
                                .put("date", pay.getString("date"))
                                .put("label", "退租結算補繳 · " + settlement.getString("unitCodeSnapshot")
                                        + " · " + settlement.getString("tenantSnapshot"))
                                .put("delta", pay.getLong("amount")).put("note", pay.getString("note")));
                    }
                }
                // Compares date strings as text, which orders ISO yyyy-MM-dd dates correctly. The
                // stable sort keeps same-day rows in the order they were collected.
                rows.sort(Comparator.<JSONObject, String>comparing(o -> o.optString("date")).reversed());
                for (JSONObject row : rows) {
                    // Rows after the chosen date are hidden. Rows before the account start date
                    // are still shown, with a note that they did not change the opening balance.
                    if (LocalDate.parse(row.getString("date")).isAfter(LocalDate.parse(value))) continue;
                    long delta = row.getLong("delta");
                    LinearLayout movement = card(row.getString("date") + " · " + row.getString("label"),
                            (delta >= 0 ? "+" : "") + fmt(delta) + "\n" + row.getString("note")
                                    + (LocalDate.parse(row.getString("date")).isBefore(LocalDate.parse(accountStart)) ? "\n歷史補登，未加減期初餘額" : ""));
                    shown++;
                    if (row.has("sourceKey")) {
                        JSONObject source = find(row.optString("sourceKey"), row.optString("sourceId"));
                        // Undo is offered only when the source record still exists. For deposits
                        // it also requires that the deposit's lease is not settled.
                        if (source != null && (!row.optString("sourceKey").equals("deposits") || !settled(source.optString("leaseId"))))
                            cardAction(movement, "撤銷", () -> voidMovement(row.optString("sourceKey"), source));
                    }
                }
                // shown counts only rows on or before the chosen date, so this also appears when
                // every record is later than that date.
                if (shown == 0)
                    card("尚無此日期前的流水", "請記帳或對應舊收款；未有紀錄不代表存摺沒有交易。");
                JSONArray checks = data("reconciliations");
                // Walks backwards so the most recently appended checks are drawn first. Each one
                // shows both the saved difference and a recomputed one: actual 1000 with saved
                // book 950 gives 50, and if later entries move the book to 980 the second
                // difference is 20.
                for (int i = checks.length() - 1; i >= 0; i--) {
                    JSONObject c = checks.getJSONObject(i);
                    if (!accountId.equals(c.getString("accountId"))) continue;
                    long at = balance(current, c.getString("date"));
                    card("對帳紀錄 " + c.getString("date"),
                            "實際 $" + c.getLong("actual") + " · 當時帳面 $" + c.getLong("book")
                                    + "\n當時差額 $" + (c.getLong("actual") - c.getLong("book")) + "\n依目前登錄重算 $" + at + " · 差額 $"
                                    + (c.getLong("actual") - at) + "\n" + c.optString("note"));
                }
            } catch (Exception ex) {
                total.setText("請輸入有效日期，且不得早於帳戶起算日。");
            } finally {
                // Runs even after a failure, so later screens never keep drawing into this
                // statement's stream.
                body = saved;
            }
        };
        as.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence x, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence x, int a, int b, int c) {
                // Rebuilds on every keystroke; partial dates fail to parse and briefly show the
                // date hint.
                refresh.run();
            }

            public void afterTextChanged(Editable x) {
            }
        });
        // First render. showPanel receives refresh and a title supplier, so a rename is picked up
        // through accountName.
        refresh.run();
        showPanel(account.optString("name") + " 流水與對帳", l, refresh, () -> accountName(account.optString("id")) + " 流水與對帳");
    }

    /**
     * Opens a dialog for one account and date. It saves an actual-versus-book comparison and never
     * changes any balance.
     */
    private void reconciliationForm(JSONObject account, String date) {
        LinearLayout l = form();
        EditText actual = labeledNumber(l, "存摺當日結束餘額／點算現金");
        EditText note = labeledField(l, "核對備註");
        l.addView(text("只記錄比對差額，不修改帳面、不自動補收入或支出。請先補齊未對應的收款與交易。", 14, uiColor(Color.DKGRAY)));
        AlertDialog dialog = fullForm(date + " 對帳", l, "核對");
        // Replacing the positive button's listener after the dialog is shown stops the automatic
        // dismiss, so invalid input keeps the form open.
        dialog.setOnShowListener(x -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The book balance is taken when the user presses the button and is fixed into the
                // record that is confirmed next.
                long book = balance(account, date), real = amount(actual, false);
                // The id is created once per confirmation prompt, so a repeated tap on save can be
                // recognised below.
                JSONObject c = new JSONObject()
                        .put("id", UUID.randomUUID().toString()).put("accountId", account.getString("id"))
                        .put("date", date).put("actual", real).put("book", book).put("note", note.getText().toString().trim());
                new AlertDialog.Builder(this)
                        .setMessage(display("帳面 $" + book + "\n實際 $" + real + "\n差額（實際－帳面）$" + (real - book) + "\n保存不會改變任何餘額。"))
                        .setNegativeButton("修改", null)
                        .setPositiveButton("保存核對紀錄", (d, id) -> {
                            try {
                                // Recomputes the balance before saving. If entries changed while
                                // the confirmation was open, the save is refused and the user must
                                // reconcile again.
                                long fresh = balance(account, date);
                                if (fresh != book) throw new IllegalArgumentException("帳務已改變，請重新核對");
                                JSONArray a = data("reconciliations");
                                // Stops without adding anything if this record's id is already
                                // stored, which prevents duplicates from repeated taps.
                                for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(c.getString("id"))) return;
                                a.put(c);
                                // The form closes and the toast appears only when saveChecked
                                // reports success. Otherwise the form stays open for another try.
                                if (saveChecked("reconciliations", a)) {
                                    dialog.dismiss();
                                    Toast.makeText(this, "對帳紀錄已保存", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                error(ex);
                            }
                        })
                        .show();
            } catch (Exception ex) {
                error(ex);
            }
        }));
        dialog.show();
    }
}
