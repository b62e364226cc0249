/*
 * Handles three jobs: saving lease edits, copying a monthly bill summary to the clipboard, and
 * running a filterable payment history panel. saveLease parses and range-checks the form, rejects
 * date overlaps on the same unit, merges attachments and terms into a copy of the lease, checks
 * that the stored lease has not changed since the editor opened, and then writes the whole leases
 * array back. copyBill totals every invoice of one lease and month against its receipts. The
 * history panel keeps its filters in activity fields so reopening restores them, and it draws
 * results by temporarily redirecting body.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The container that the card and row helpers append to; paymentHistoryContent points it at
     * its own result area for the duration of each query.
     */
    private LinearLayout body;
    private String paymentSearch = "";

    /**
     * Last-used history filters, restored when the panel is rebuilt; scope and kind hold spinner
     * positions, not labels.
     */
    private String paymentMonth = "";
    private int paymentScope, paymentKind;
    /**
     * Per-editor state; saveLease reads attachments from it and sets saved only after a successful
     * write.
     */
    static final class LeaseEditorSession { String token; JSONObject attachments; Dialog dialog; Supplier<JSONObject> snapshot; Runnable refresh; boolean saved; private LeaseEditorSession() {} }

    // Saves the lease editor form; rejects terms that overlap another lease on the same unit.
    private void saveLease(EditText tenantField, EditText emailField, EditText startField, EditText endField, EditText rentField,
            boolean canEditSchedule, JSONObject currentLease, EditText dueField, EditText firstDueField,
            EditText depositField, EditText waterField, EditText rateField, EditText meterField, JSONObject unit,
            Spinner pricingSpinner, LeaseEditorSession session, Spinner cycleSpinner, Spinner utilityModeSpinner,
            Dialog parent, View view) {
        // While the workflow preferences hold a pending attachment key, saving is refused so the
        // lease is never written with half-processed attachment data.
        if (getSharedPreferences("workflow", MODE_PRIVATE).contains("pendingLeaseAttachment")) {
            Toast.makeText(this, "附件仍在處理，請完成後再儲存", Toast.LENGTH_SHORT).show(); return;
        }
        String name = tenantField.getText().toString().trim(), email = emailField.getText().toString().trim();
        if (name.isEmpty()) { tenantField.setError("請填姓名"); return; }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || !email.toLowerCase(Locale.ROOT).endsWith("@gmail.com")) {
            emailField.setError("請填有效 Gmail"); return;
        }
        final LocalDate start, end; long rent, due, deposit, water, rate, meter;
        try {
            start = LocalDate.parse(dateValue(startField)); end = LocalDate.parse(dateValue(endField));
            if (end.isBefore(start)) throw fieldError(endField, "到期日不得早於起租日");
            rent = amount(rentField, false);
            // When the schedule is editable and the lease is not yet scheduled, the day comes from
            // the due field; otherwise it is taken from the first due date, so a first due on the
            // 15th gives 15.
            due = canEditSchedule && !RentTerms.scheduled(currentLease) ? amount(dueField, false) : LocalDate.parse(dateValue(firstDueField)).getDayOfMonth();
            deposit = amount(depositField, false); water = amount(waterField, true); rate = amount(rateField, false); meter = amount(meterField, true);
            if (rent <= 0) throw fieldError(rentField, "月租金須大於0");
            // The 1 to 31 check covers both sources of the due day, but the error is always shown
            // on dueField.
            if (due < 1 || due > 31) throw fieldError(dueField, "每月應繳日須介於1至31之間");
        } catch (Exception e) { error(e); return; }
        JSONArray leases = data("leases"), units = data("units");
        for (int i = 0; i < leases.length(); i++) {
            JSONObject prior = leases.optJSONObject(i);
            // The lease being edited is skipped so it cannot overlap with itself.
            if (currentLease != null && prior.optString("id").equals(currentLease.optString("id"))) continue;
            for (int j = 0; j < units.length(); j++) if (units.optJSONObject(j).optString("id").equals(prior.optString("unitId"))) units.optJSONObject(j);
            // Closed ranges on the same unit overlap unless one ends before the other starts; a
            // prior lease's terminatedOn, when present, replaces its end, so a lease terminated on
            // the last day of a month lets a new one start the next day.
            if (unit.optString("id").equals(prior.optString("unitId")) && !end.isBefore(LocalDate.parse(prior.optString("start"))) && !start.isAfter(LocalDate.parse(prior.optString("terminatedOn", prior.optString("end"))))) { endField.setError("租期與既有租約重疊"); return; }
        }
        try {
            // A deep copy made through the JSON text is edited, leaving currentLease untouched for
            // the staleness comparison further down.
            JSONObject lease = currentLease == null ? new JSONObject() : new JSONObject(currentLease.toString());
            // New leases get a random UUID and edits keep their id; the unit code is copied in as
            // a snapshot at save time.
            lease.put("id", currentLease == null ? UUID.randomUUID().toString() : currentLease.optString("id"))
                .put("unitId", unit.optString("id")).put("unitCodeSnapshot", unit.optString("code")).put("tenant", name).put("email", email)
                .put("start", start.toString()).put("end", end.toString()).put("rent", rent);
            // When the schedule is not editable, version 1 terms are written from the pricing
            // spinner and the first due date.
            if (!canEditSchedule) lease.put("termsVersion",1).put("pricing",pricingSpinner.getSelectedItem().toString()).put("firstDue",dateValue(firstDueField));
            LeaseAttachments.apply(session.attachments, lease);
            // The photo is decoded only to prove it loads and is recycled at once; a failure
            // throws into the catch and nothing is saved.
            if (!lease.optString("initialMeterPhoto").isEmpty()) photoPreview(new File(photoDir(), lease.getString("initialMeterPhoto"))).recycle();
            if (!lease.optString("contractFile").isEmpty()) validateContractPdf(new File(photoDir(), lease.getString("contractFile")));
            // A negative meter reading, and a water value of -1 or the first utility mode, are
            // stored as JSON null instead of a number.
            lease.put("dueDay",due).put("cycle",cycleSpinner.getSelectedItem().toString())
                .put("deposit",deposit).put("utilities",utilityModeSpinner.getSelectedItem().toString()).put("electricRate",rate)
                .put("initialMeter", meter < 0 ? JSONObject.NULL : meter)
                .put("water", utilityModeSpinner.getSelectedItemPosition() == 0 || water == -1 ? JSONObject.NULL : water);
            // The email-change check runs before any write, so if it throws the lease stays
            // unchanged.
            if (currentLease != null && !email.equalsIgnoreCase(currentLease.optString("email"))) requireUnshared("tenant", currentLease.optString("id"));
            // For scheduled terms, the period for the start month is computed so that terms unable
            // to produce one fail here.
            RentTerms.validate(lease); if (RentTerms.scheduled(lease)) RentTerms.period(lease, YearMonth.from(start));
            if (currentLease != null) {
                JSONObject latest = find("leases", currentLease.optString("id"));
                // Optimistic concurrency: the stored lease's JSON text must exactly equal what the
                // editor opened with, otherwise the user must reopen the editor.
                if (latest == null || !latest.toString().equals(currentLease.toString())) throw new IllegalArgumentException("租約已變更，請重新開啟修改");
                // Once any invoice, receipt or deposit references the lease, the old and new
                // versions must pass validateBilledEdit.
                if (hasBilling(currentLease.optString("id"))) {
                    LeaseDates.validateBilledEdit(currentLease, lease);
                }
            }
            if (currentLease == null) leases.put(lease);
            else for (int i = 0; i < leases.length(); i++) if (leases.optJSONObject(i).optString("id").equals(currentLease.optString("id"))) leases.put(i, lease);
            // Only a successful save marks the session saved, closes the editor and redraws; on
            // failure the dialog stays open.
            if (save("leases", leases)) { session.saved = true; parent.dismiss(); render(); refreshPanels(); }
        } catch (Exception e) { error(e); }
    }

    /**
     * Scans invoices, receipts and deposits for the lease id and returns at the first match; empty
     * tables give false.
     */
    private boolean hasBilling(String id) {
        for (String table : new String[]{"invoices", "receipts", "deposits"}) {
            JSONArray rows = data(table);
            for (int j = 0; j < rows.length(); j++) if (rows.optJSONObject(j).optString("leaseId").equals(id)) return true;
        }
        return false;
    }

    /**
     * Exceptions without a message fall back to a generic "check your input" text.
     */
    private void error(Exception e) {
        new AlertDialog.Builder(this).setMessage(display(String.valueOf(e.getMessage() == null ? "資料格式不正確，請檢查輸入。" : e.getMessage()))).setPositiveButton("知道了", null).show();
    }

    /**
     * Several invoices may match one lease and month, usually a rent invoice and a utility
     * invoice, and their amounts are summed.
     */
    private void copyBill(JSONObject lease, String month) {
        try {
            JSONArray invoices = data("invoices"), receipts = data("receipts");
            long rent = 0, water = 0, power = 0, total = 0, paid = 0; String due = ""; boolean electric = false, rentCharge = false;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (lease.getString("id").equals(invoice.getString("leaseId")) && month.equals(invoice.getString("month"))) {
                    rent += invoice.getLong("rent"); water += invoice.getLong("water"); power += invoice.getLong("electricity");
                    total += Ledger.total(invoice); paid += Ledger.paid(invoice.getString("id"), receipts);
                    // Keeps the earliest due date by string comparison, which orders ISO
                    // yyyy-MM-dd text correctly.
                    due = due.isEmpty() || invoice.getString("due").compareTo(due) < 0 ? invoice.getString("due") : due;
                    // Any kind other than rent is treated as the utility invoice and appends its
                    // meter readings and rate.
                    if (invoice.getString("kind").equals("租金")) rentCharge = true;
                    else { electric = true; text.append("\n電表：").append(fmt(invoice.getLong("previous"))).append(" → ").append(fmt(invoice.getLong("current"))).append("\n電價：每度 $").append(invoice.getLong("rate")); }
                }
            }
            // Because && binds tighter than ||, this throws when there is no rent invoice, or when
            // utilities are manager-collected and no utility invoice exists yet.
            if (!rentCharge || lease.getString("utilities").equals("管理者代收水電") && !electric) throw new IllegalArgumentException("請先算好水電並建立完整當月帳單，再複製繳費明細。");
            // The outstanding amount is total minus paid and goes negative if receipts exceed the
            // charges.
            String bill = lease.getString("unitCodeSnapshot") + " · " + lease.getString("tenant") + "\n" + month
                    + " 繳費明細\n租金：$" + rent + (electric ? "\n水費：$" + water + "\n電費：$" + power + text : "\n水電自行繳納")
                    + "\n合計：$" + total + "\n已付：$" + paid + "\n尚需繳付：$" + (total - paid) + "\n應繳日期：" + due;
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("當月繳費明細", display(bill)));
            Toast.makeText(this, "已複製，可自行貼到LINE通知租客", Toast.LENGTH_LONG).show();
        } catch (Exception e) { error(e); }
    }

    private void paymentHistory() {
        LinearLayout holder = form();
        showPanel("收款紀錄查詢", holder, paymentHistoryContent(holder));
    }

    /**
     * Returns the query runnable so the caller can rerun it after data changes.
     */
    private Runnable paymentHistoryContent(LinearLayout content) {
        FilterPanel panel = new FilterPanel(content, "payments");
        Spinner range = choice(panel.controls, "月份範圍", new String[]{"指定月份", "全部月份"});
        EditText month = dateField(panel.controls, "交易月份", true); month.setText(YearMonth.from(today()).toString());
        View monthField = (View) month.getParent();
        Spinner kind = choice(panel.controls, "收款類型", new String[]{"全部", "租金水電", "收到押金", "退還押金", "結算補繳", "預收租金退款"});
        EditText search = labeledField(panel.controls, "搜尋租客／單位／帳戶／備註");
        LinearLayout resultBody = new LinearLayout(this); resultBody.setOrientation(1); content.addView(resultBody, new LinearLayout.LayoutParams(-1,-2));
        // One-element arrays let the lambdas change the page size and let the load-more action
        // call the query that contains it.
        int[] shown = {20}; Runnable[] holder = new Runnable[1];
        Runnable query = () -> {
            panel.summary.setText("目前：" + (range.getSelectedItemPosition() == 0 ? month.getText() : "全部月份") + " · " + kind.getSelectedItem() + (search.getText().toString().isEmpty() ? "" : " · 搜尋：" + search.getText()));
            // Any filter differing from its default (specific month, current month, all kinds, no
            // search) shows the reset button.
            boolean active = range.getSelectedItemPosition() != 0 || !month.getText().toString().equals(YearMonth.from(today()).toString()) || kind.getSelectedItemPosition() != 0 || !search.getText().toString().isEmpty();
            panel.reset.setVisibility(active ? View.VISIBLE : View.GONE); resultBody.removeAllViews();
            monthField.setVisibility(range.getSelectedItemPosition() == 0 ? View.VISIBLE : View.GONE);
            // The row and card helpers append to body, so it points at resultBody during the query
            // and the finally block always restores it.
            LinearLayout original = body; body = resultBody;
            try {
                paymentScope = range.getSelectedItemPosition(); paymentKind = kind.getSelectedItemPosition();
                paymentMonth = month.getText().toString(); paymentSearch = search.getText().toString();
                // An empty month string asks for all months.
                JSONObject page = PaymentHistory.query(fullBackup(), range.getSelectedItemPosition() == 0 ? dateValue(month) : "",
                        kind.getSelectedItem().toString(), search.getText().toString());
                JSONArray rows = page.getJSONArray("rows");
                String summaryText = "租金水電實收 $" + fmt(page.getLong("rent")) + "\n押金收取 $" + fmt(page.getLong("depositReceived"))
                        + " · 退還 $" + fmt(page.getLong("depositRefunded")) + "\n預收租金退款 $" + fmt(page.getLong("rentRefunded"))
                        + "\n結算補繳 $" + fmt(page.getLong("topups")) + "\n上述交易淨流入 $" + fmt(page.getLong("net"))
                        + "\n\n依實際收付日期查詢。押金不是租金收入；抵付費用不是匯款，不列入。合計依目前篩選的全部紀錄計算，"
                        + "並非帳戶餘額；請到帳戶流水核對其他支出與轉帳。";
                compactInfoHeader("符合查詢 " + rows.length()
                        + " 筆 · 淨流入 $" + fmt(page.getLong("net")), "點說明圖示看收付分類合計", summaryText);
                // Only the first shown[0] rows are drawn; with 45 matches, repeated load-more
                // shows 20, then 40, then 45.
                for (int i=0;i<Math.min(shown[0],rows.length());i++) {
                    JSONObject row=rows.getJSONObject(i); boolean outflow=row.getString("kind").equals("退還押金")||row.getString("kind").equals("預收租金退款");
                    compactDataRow(row.getString("date") + " · " + row.getString("kind"), row.getString("code") + " · " + row.getString("tenant") + " · " + row.getString("account"),
                            (outflow?"−$":"$") + fmt(row.getLong("amount")), () -> paymentRecordDetail(row));
                }
                if (rows.length()==0) card("沒有符合的收付紀錄", "可調整月份、類型或搜尋字詞；撤銷紀錄及非現金抵付不列入。");
                if (rows.length()>shown[0]) action("載入更多紀錄", () -> { shown[0]+=20; holder[0].run(); });
            } catch(Exception e){error(e);} finally { body=original; }
        };
        holder[0]=query;
        // Saved filters are restored before the text watchers are attached, so these setText calls
        // do not each trigger a query.
        range.setSelection(paymentScope); kind.setSelection(paymentKind);
        if (!paymentMonth.isEmpty()) month.setText(paymentMonth);
        search.setText(paymentSearch);
        // Any filter change goes back to a page of 20 and queries again.
        Runnable reset = () -> { shown[0] = 20; holder[0].run(); };
        AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { reset.run(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        range.setOnItemSelectedListener(changed); kind.setOnItemSelectedListener(changed);
        TextWatcher changedText = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { reset.run(); }
            public void afterTextChanged(Editable s) {}
        };
        month.addTextChangedListener(changedText); search.addTextChangedListener(changedText);
        panel.reset.setOnClickListener(v -> { range.setSelection(0); kind.setSelection(0); month.setText(YearMonth.from(today()).toString()); search.setText(""); reset.run(); });
        holder[0].run();
        return holder[0];
    }

}
