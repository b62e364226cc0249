/*
 * Builds the tenant move-out settlement screens: an overview of all settlements, the settlement
 * card on a lease, the form that plans a settlement, and the form that records later top-up
 * payments. Every change follows one path: snapshot all collections with fullBackup, derive a new
 * snapshot through Settlements.plan or Settlements.payment, check it with validateBackup, show a
 * preview, and then persist it with saveSettlement. saveSettlement only writes if stored data
 * still matches the snapshot taken before the preview. The shared body field is swapped
 * temporarily so that card helpers build into nested containers.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Every stored collection. fullBackup reads each of these keys and saveSettlement writes each
     * one back, so a collection missing here is dropped from snapshots and never saved by a
     * settlement.
     */
    private static final String[] KEYS = new String[]{"properties", "units", "leases", "invoices", "receipts", "accounts", "expenses", "transfers", "reconciliations", "deposits", "settlements", "meterReadings", "expenseCategories", "owners", "reportShares", "voidRecords", "incomes"};

    /**
     * The container that card, tapCard and action fill. Methods reassign it to a nested layout and
     * must restore it afterwards.
     */
    private LinearLayout body;

    /**
     * The builder is run once here and also handed to showPanel with its box. It clears the box
     * first, so running it again rebuilds the list instead of appending a second copy.
     */
    private void settlementOverview() {
        LinearLayout box = form();
        Runnable r = () -> {
            box.removeAllViews();
            // Redirects card output into box; the finally block restores the outer container even
            // when reading data throws.
            LinearLayout previous = body;
            body = box;
            try {
                JSONArray settlements = data("settlements");
                long pending = 0, deposit = 0;
                for (int i = 0; i < settlements.length(); i++) {
                    JSONObject s = settlements.getJSONObject(i);
                    // Totals add Settlements.due and the held deposit of each settlement's lease.
                    // For example, settlements owing 1200 and 0 with held deposits 0 and 5000 show
                    // 1200 and 5000.
                    pending += Settlements.due(s);
                    deposit += Deposits.summary(s.getString("leaseId"), data("deposits")).getLong("held");
                }
                card("退租結算總覽", "尚待補繳 $" + pending + " · 押金尚待退 $" + deposit);
                // Walks the array from its end, so the last stored settlement is listed first.
                for (int i = settlements.length() - 1; i >= 0; i--) {
                    JSONObject s = settlements.getJSONObject(i);
                    JSONObject tenancy = find("leases", s.getString("leaseId"));
                    tapCard(s.getString("unitCodeSnapshot") + " · " + s.getString("tenantSnapshot"), s.getString("date") + "\n待補繳 $" + Settlements.due(s) + " · 待退 $" + Deposits.summary(s.getString("leaseId"), data("deposits")).getLong("held"), () -> leaseLedger(tenancy));
                }
                if (settlements.length() == 0) card("尚無退租結算", "從租約的帳單與收款選擇退租／結算費用。");
            } catch (Exception e) { error(e); }
            finally { body = previous; }
        };
        r.run();
        showPanel("退租結算總覽", box, r);
    }

    /**
     * Any failure reading settlements counts as settled, so settlementForm refuses to open rather
     * than risk a second settlement.
     */
    private boolean settled(String leaseId) {
        try { return Settlements.forLease(data("settlements"), leaseId) != null; }
        catch (Exception e) { return true; }
    }

    /**
     * The string comparison rejects the save when any collection changed after the preview's
     * snapshot, and the user is asked to preview again. It returns true or throws; it never
     * returns false.
     */
    private boolean saveSettlement(JSONObject next, JSONObject before) throws Exception {
        if (!fullBackup().toString().equals(before.toString())) throw new IllegalArgumentException("資料已變動，請重新預覽結算");
        validateBackup(next);
        // All collections go through one editor and a synchronous commit, so they are stored
        // together. A false commit result becomes an IOException.
        SharedPreferences.Editor e = getSharedPreferences("catalog", 0).edit();
        for (String key : KEYS) e.putString(key, next.getJSONArray(key).toString());
        if (!e.commit()) throw new IOException("結算保存失敗");
        render(); body.post(this::refreshPanels); return true;
    }

    /**
     * A lease without a settlement gets only the action that opens the settlement form. Otherwise
     * the card shows the stored figures, the source invoice lines and the follow-up actions.
     */
    private void settlementCard(JSONObject lease) throws JSONException {
        JSONObject settlement = Settlements.forLease(data("settlements"), lease.getString("id"));
        if (settlement == null) {
            action("退租／結算費用", () -> settlementForm(lease));
            return;
        }
        long held = Deposits.summary(lease.getString("id"), data("deposits")).getLong("held");
        card("已退租 · " + settlement.getString("date"), "租金與水電原帳單尚欠 $" + settlement.getLong("invoiceDebt") + "\n另收修繕費 $" + settlement.getLong("repairs") + " · 其他費用 $" + settlement.getLong("other") + "\n結算費用合計 $" + settlement.getLong("total") + "\n押金抵付費用 $" + settlement.getLong("depositUsed") + "\n尚需補繳 $" + Settlements.due(settlement) + " · 押金尚待退 $" + held + "\n" + settlement.getString("note"));
        LinearLayout source = card("結算來源", "原帳單欠款明細，點開查看。");
        LinearLayout content = form(); content.setVisibility(View.GONE); source.addView(content);
        // The source invoice lines are built into the hidden content layout and then attached
        // through disclosure. Content starts as GONE, so the lines show only after it is opened.
        LinearLayout previous = body; body = content;
        JSONArray lines = settlement.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            card("結算原帳單 · " + l.getString("month") + " " + l.getString("kind"), "租金 $" + l.getLong("rent") + " · 水費 $" + l.getLong("water") + " · 電費 $" + l.getLong("electricity") + "\n原合計 $" + l.getLong("total") + " · 結算前已付 $" + l.getLong("paidBefore") + " · 結算時未付 $" + l.getLong("remaining"));
        }
        body = previous; disclosure(source, "結算原帳單", content);
        // A top-up action appears only while an amount is still due, and a refund action only
        // while deposit is still held.
        if (Settlements.due(settlement) > 0) primaryAction("＋ 收到結算補繳", () -> settlementPaymentForm(lease));
        if (held > 0) action("退還剩餘押金", () -> depositForm(lease, true));
        action("複製退租結算明細", () -> {
            try {
                // The held deposit is read again when the button is clicked, so refunds recorded
                // after the card was built appear in the copied text.
                String text = settlement.getString("unitCodeSnapshot") + " · " + settlement.getString("tenantSnapshot") + "\n退租日 " + settlement.getString("date") + "\n原帳單未付 $" + settlement.getLong("invoiceDebt") + "\n修繕費 $" + settlement.getLong("repairs") + " · 其他 $" + settlement.getLong("other") + "\n結算費用 $" + settlement.getLong("total") + "\n押金抵付 $" + settlement.getLong("depositUsed") + "\n尚需補繳 $" + Settlements.due(settlement) + " · 押金待退 $" + Deposits.summary(lease.getString("id"), data("deposits")).getLong("held") + "\n" + settlement.getString("note");
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("退租結算", display(text))); Toast.makeText(this, "結算明細已複製", Toast.LENGTH_SHORT).show();
            } catch (Exception e) { error(e); }
        });
        // Nothing happens when the lease's unit can no longer be found.
        action("同一單位新增下一位租客", () -> { JSONObject unit = find("units", lease.optString("unitId")); if (unit != null) addLease(unit); });
        JSONArray payments = settlement.getJSONArray("payments");
        for (int i = payments.length() - 1; i >= 0; i--) { JSONObject p = payments.getJSONObject(i); card(p.getString("date") + " · 實收結算補繳 $" + p.getLong("amount"), accountName(p.getString("accountId")) + "\n" + p.getString("note")); }
    }

    /**
     * Collects the last month's charges and the extra fees. Checking is deferred to
     * confirmSettlement, which runs once the dialog is showing.
     */
    private void settlementForm(JSONObject lease) {
        if (settled(lease.optString("id"))) { error(new IllegalArgumentException("此租約已結算")); return; }
        LinearLayout box = form(); Button credit = styledButton("核對未分配收款／退款", false, false); credit.setOnClickListener(v -> creditReview(lease)); box.addView(credit); box.addView(text("請先核對未分配收款；抵付已有帳單或登錄實際退款後再核對結算，返回會保留本頁輸入。", 14, uiColor(Color.DKGRAY)));
        // Defaults to today, or to the lease end date when today is already after it.
        EditText date = dateField(box, "退租日期", false); date.setText(today().isAfter(LocalDate.parse(lease.optString("end"))) ? lease.optString("end") : today().toString());
        box.addView(text("最後一期租金自行填寫，水電沿用原帳單；尚未開立的部分會一起建立。修繕／其他費用是向租客收取，不是付給師傅的支出。", 14, uiColor(Color.DKGRAY)));
        EditText rent = number(box, "最後一期租金"), water = number(box, "最後一期水費"), previous = number(box, "上期電表讀數"), now = number(box, "最後電表讀數"), repairs = number(box, "向租客收修繕費"), other = number(box, "其他結算費用"), note = field(box, "結算說明／費用明細"); repairs.setText("0"); other.setText("0");
        boolean managed = lease.optString("utilities").equals("管理者代收水電");
        Runnable load = () -> loadSettlementFields(date, lease, rent, managed, water, previous, now);
        // Every edit of the date reloads the fields, because the rent month and the utility
        // invoice depend on it.
        date.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { load.run(); } public void afterTextChanged(Editable s) {} });
        load.run();
        box.addView(text("既有月份金額鎖定並沿用；自行繳水電的租約不代收。確認結算後保留並鎖定原帳務，不自動退款。請先備份並核對，這版尚不提供取消已確認結算。", 14, uiColor(Color.DKGRAY)));
        // The positive button's listener is replaced after show, which keeps the dialog open when
        // checking fails or the preview is dismissed.
        ScrollView sc = new ScrollView(this); sc.addView(box); AlertDialog d = fullForm("退租結算費用", sc, "核對"); d.setOnShowListener(x -> confirmSettlement(d, lease, date, rent, water, previous, now, repairs, other, note, x)); d.show();
    }

    // Fills the last month's rent and utility fields; months already invoiced are copied and locked.
    private void loadSettlementFields(EditText date, JSONObject lease, EditText rent, boolean managed, EditText water, EditText previous, EditText now) {
        // Parse errors from a partly typed date are ignored, and the fields keep their last
        // values.
        try {
            YearMonth ym = YearMonth.from(LocalDate.parse(dateValue(date)));
            // The rent invoice is looked up by RentTerms.rentMonth, but the utility invoice uses
            // the calendar month of the move-out date.
            JSONObject r = Ledger.forMonth(data("invoices"), lease.optString("id"), RentTerms.rentMonth(lease, ym), "租金");
            JSONObject w = Ledger.forMonth(data("invoices"), lease.optString("id"), ym, "水電");
            rent.setEnabled(r == null);
            // Works on a copy, so setting the end to the move-out date for scheduled leases only
            // affects the suggested rent, never the lease itself.
            JSONObject probe = new JSONObject(lease.toString()); if (RentTerms.scheduled(lease)) probe.put("end", dateValue(date));
            rent.setText(r == null ? String.valueOf(RentTerms.suggested(probe, ym)) : r.optString("rent"));
            // Utility fields are editable only when utilities are collected by the manager and no
            // utility invoice exists for that month. Leases that pay their own utilities get fixed
            // zeros.
            boolean open = managed && w == null; for (EditText e : new EditText[]{water, previous, now}) e.setEnabled(open);
            water.setText(w != null ? w.optString("water") : managed ? lease.isNull("water") ? "" : lease.optString("water") : "0");
            previous.setText(w != null ? w.optString("previous") : managed ? LeaseFiles.initialReading(lease, ym.toString()) : "0");
            now.setText(w != null ? w.optString("current") : managed ? "" : "0");
        } catch (Exception ignored) {}
    }

    private void confirmSettlement(AlertDialog d, JSONObject lease, EditText date, EditText rent, EditText water, EditText previous, EditText now, EditText repairs, EditText other, EditText note, DialogInterface x) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The same snapshot later goes to saveSettlement, which saves only if stored data
                // has not moved on since this point.
                JSONObject before = fullBackup();
                JSONObject next = Settlements.plan(before, lease.getString("id"), dateValue(date), amount(rent, false), amount(water, false), amount(previous, false), amount(now, false), amount(repairs, false), amount(other, false), note.getText().toString());
                validateBackup(next);
                JSONObject s = Settlements.forLease(next.getJSONArray("settlements"), lease.getString("id"));
                StringBuilder msg = new StringBuilder("退租日 " + s.getString("date") + "\n");
                JSONArray lines = s.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) { JSONObject l = lines.getJSONObject(i); msg.append(l.getString("month")).append(" ").append(l.getString("kind")).append("（租金 $").append(l.getLong("rent")).append("、水費 $").append(l.getLong("water")).append("、電費 $").append(l.getLong("electricity")).append("）尚欠 $").append(l.getLong("remaining")).append("\n"); }
                // The deposit to refund is depositBefore minus depositUsed. For example, 10000
                // held with 3000 applied shows 7000.
                msg.append("修繕費 $").append(s.getLong("repairs")).append(" · 其他 $").append(s.getLong("other")).append("\n費用合計 $").append(s.getLong("total")).append("\n持有押金 $").append(s.getLong("depositBefore")).append("\n押金抵付 $").append(s.getLong("depositUsed")).append("\n應退押金 $").append(s.getLong("depositBefore") - s.getLong("depositUsed")).append(" · 需補繳 $").append(Settlements.due(s)).append("\n確認只建立費用、抵付與退租紀錄；實際退款／補繳另外登錄。");
                // The outer dialog is closed only after a successful save. If saving throws, the
                // form stays open with its input.
                new AlertDialog.Builder(this).setMessage(display(msg.toString())).setNegativeButton("返回修改", null).setPositiveButton("確認退租結算", (c, w) -> { try { if (saveSettlement(next, before)) d.dismiss(); } catch (Exception e) { error(e); } }).show();
            } catch (Exception e) { error(e); }
        });
    }

    private void settlementPaymentForm(JSONObject lease) {
        try {
            JSONObject s = Settlements.forLease(data("settlements"), lease.getString("id"));
            // Also refuses when the settlement's due amount has already reached zero or below.
            if (s == null || Settlements.due(s) <= 0) throw new IllegalArgumentException("目前沒有待補繳結算費用");
            // At least one account is required, because the spinner index is used to pick the
            // paying account.
            List<JSONObject> accounts = accountRows(); if (accounts.isEmpty()) throw new IllegalArgumentException("請先建立實際收款帳戶");
            LinearLayout box = form();
            EditText date = dateField(box, "補繳收款日期", false);
            Spinner account = accountChoice(box, accounts, "實際收款帳戶");
            EditText amount = number(box, "實際收到補繳金額"), note = field(box, "備註／交易辨識");
            box.addView(text("尚需補繳 $" + Settlements.due(s) + "；可分次收款。這筆實際金流只計入帳戶一次。", 14, uiColor(Color.DKGRAY)));
            AlertDialog d = fullForm("收到結算補繳", box, "核對"); d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The account is chosen by the spinner position in the same accounts list. The
                // preview shows the amount still owed after this payment, taken from the planned
                // snapshot.
                try { JSONObject before = fullBackup(); JSONObject next = Settlements.payment(before, lease.getString("id"), dateValue(date), accounts.get(account.getSelectedItemPosition()).getString("id"), amount(amount, false), note.getText().toString()); validateBackup(next); JSONObject after = Settlements.forLease(next.getJSONArray("settlements"), lease.getString("id")); new AlertDialog.Builder(this).setMessage(display("實際收款 $" + amount(amount, false) + "\n帳戶：" + accounts.get(account.getSelectedItemPosition()).getString("name") + "\n收款日期：" + date.getText() + "\n確認後尚欠 $" + Settlements.due(after))).setNegativeButton("修改", null).setPositiveButton("確認收款", (c, w) -> { try { if (saveSettlement(next, before)) d.dismiss(); } catch (Exception e) { error(e); } }).show(); } catch (Exception e) { error(e); }
            }));
            d.show();
        } catch (Exception e) { error(e); }
    }

    /**
     * Each collection is read again from storage on every call. saveSettlement depends on this to
     * detect changes since the preview.
     */
    private JSONObject fullBackup() throws JSONException {
        JSONObject v = new JSONObject().put("format", "rental-catalog").put("version", 15);
        for (String key : KEYS) v.put(key, data(key)); return v;
    }

    /**
     * Validates the whole catalog with this one collection replaced before saving it. Validation
     * errors propagate, and then nothing is saved.
     */
    private boolean saveChecked(String key, JSONArray next) throws JSONException { Bookkeeping.validate(fullBackup().put(key, next)); return save(key, next); }
    private EditText labeledNumber(LinearLayout box, String label) { return number(box, label); }
    private EditText labeledField(LinearLayout box, String label) { return field(box, label); }
}
