/*
 * Builds the deposit screens, the rent-credit allocation flow and the void/archive screens, all
 * over JSON collections loaded by name through data(...). Each change is computed on a copy first
 * and checked: a preview backup is validated, or a snapshot is compared. Only after the user
 * confirms is anything saved. The card helpers append to the shared body field, so code that draws
 * into another container swaps that field and restores it afterwards.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Container that card, tapCard and action helpers append to; depositOverview points it at its
     * own panel while rebuilding and puts it back in a finally block.
     */
    private LinearLayout body;

    /**
     * Draws the lease's deposit balance from Deposits.summary, then its movements. New receipts
     * are offered only while the lease has no terminatedOn, and refunds only while held is above
     * zero.
     */
    private void depositCard(JSONObject lease) throws JSONException {
        JSONObject s = Deposits.summary(lease.getString("id"), data("deposits"));
        card("押金餘額 $" + s.getLong("held"), "約定 $" + lease.getLong("deposit") + "\n累計已收 $" + s.getLong("received") + " · 已退 $" + s.getLong("refunded") + "\n抵付費用 $" + s.getLong("applied") + " · 持有／待退餘額 $" + s.getLong("held") + "\n押金不是租金收入；退租時可另做分項結算。");
        if (!lease.has("terminatedOn")) primaryAction("＋ 收到押金", () -> depositForm(lease, false));
        if (s.getLong("held") > 0L && !lease.has("terminatedOn")) action("退還押金", () -> depositForm(lease, true));
        JSONArray all = data("deposits"); List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) if (lease.getString("id").equals(all.getJSONObject(i).getString("leaseId"))) rows.add(all.getJSONObject(i));
        // Newest first by comparing date strings; the same dates go through LocalDate.parse
        // elsewhere, so they are ISO strings and sort by time.
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString("date")).reversed());
        for (JSONObject r : rows) {
            LinearLayout row = card(r.getString("date") + " · " + r.getString("kind") + " $" + r.getLong("amount"), accountName(r.getString("accountId")) + "\n" + r.getString("note") + (r.getBoolean("void") ? "\n已撤銷：" + r.optString("voidReason") : ""));
            // Voided movements are only marked, while live ones get an undo action until the lease
            // ends.
            if (r.getBoolean("void")) markVoided(row, r);
            else if (!lease.has("terminatedOn")) cardAction(row, "撤銷", () -> voidMovement("deposits", r));
        }
    }

    private void depositForm(JSONObject lease, boolean refund) {
        // A terminated lease can still record a refund but not a new receipt.
        if (lease.has("terminatedOn") && !refund) { error(new IllegalArgumentException("已退租不能新增押金收取")); return; }
        List<JSONObject> accounts = accountRows();
        if (accounts.isEmpty()) { error(new IllegalArgumentException("請先到記帳建立銀行或共用現金帳戶")); return; }
        LinearLayout form = form(); String kind = refund ? "退還押金" : "收到押金";
        EditText date = dateField(form, refund ? "退款日期" : "收取日期", false);
        Spinner account = accountChoice(form, accounts, refund ? "退款帳戶" : "收款帳戶");
        // Preselects the first account whose propertyId matches the lease unit's propertyId. If
        // the unit is not found, the spinner keeps its default choice.
        JSONObject unit = find("units", lease.optString("unitId")); for(int i=0;unit!=null&&i<accounts.size();i++) if(accounts.get(i).optString("propertyId").equals(unit.optString("propertyId"))){account.setSelection(i);break;}
        EditText amount = labeledNumber(form, (refund ? "實際退款金額" : "實際收到押金金額")); EditText note = labeledField(form, "備註／交易辨識");
        form.addView(text("約定押金 $" + lease.optLong("deposit") + "。請依實際金流登錄；補登起算日前收付只補押金餘額，不重複加減期初資金。退款不能超過該租約當時持有押金。", 14, uiColor(0xff444444)));
        // The positive click listener is replaced after the dialog is shown, so a failed check
        // reports an error and leaves the form open instead of closing it.
        ScrollView sv = new ScrollView(this); sv.addView(form); AlertDialog dialog = fullForm(kind, sv, "核對"); dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                JSONObject m=Deposits.movement(lease.getString("id"), accounts.get(account.getSelectedItemPosition()).getString("id"), dateValue(date), kind, amount(amount,false), note.getText().toString()).put("tenantSnapshot", lease.getString("tenant")).put("unitCodeSnapshot", lease.getString("unitCodeSnapshot"));
                // The preview list is a copy made through a toString round trip. If
                // Bookkeeping.validate throws on the whole preview backup, the stored deposits are
                // unchanged.
                JSONArray all=data("deposits"); JSONArray preview=new JSONArray(all.toString()).put(m); JSONObject previewBackup=fullBackup().put("deposits",preview); Bookkeeping.validate(previewBackup);
                // Balance as it would be after this movement, shown in the confirmation message.
                JSONObject after=Deposits.summary(lease.getString("id"),preview); JSONObject a=accounts.get(account.getSelectedItemPosition());
                // The message notes when the date is before the account's start, and warns when
                // total received would exceed the agreed deposit, for example 12000 received
                // against 10000 agreed. On confirm, deposits are reloaded. A row with the same id
                // means this movement is already saved, so it returns quietly. A live row matching
                // lease, account, date, kind, amount and note is treated as a duplicate and
                // rejected. The form closes and the screen redraws only when saveChecked returns
                // true.
                new AlertDialog.Builder(MainActivity.this).setMessage(display(lease.getString("unitCodeSnapshot")+" · "+lease.getString("tenant")+"\n"+m.getString("date")+" · "+kind+" $"+m.getLong("amount")+"\n帳戶："+a.getString("name")+"\n確認後持有／待退 $"+after.getLong("held")+(LocalDate.parse(m.getString("date")).isBefore(LocalDate.parse(a.getString("start")))?"\n起算日前歷史，不重複加減期初資金。":"\n帳戶資金只加減一次，不列租金收入或支出。")+(after.getLong("received")>lease.getLong("deposit")?"\n累計實收高於約定押金，請確認實際金額正確。":""))).setNegativeButton("修改", null).setPositiveButton("確認"+kind,(x,y)->{try{JSONArray latest=data("deposits");for(int i=0;i<latest.length();i++){JSONObject r=latest.getJSONObject(i);if(r.getString("id").equals(m.getString("id")))return;if(!r.getBoolean("void")&&r.getString("leaseId").equals(m.getString("leaseId"))&&r.getString("accountId").equals(m.getString("accountId"))&&r.getString("date").equals(m.getString("date"))&&r.getString("kind").equals(m.getString("kind"))&&r.getLong("amount")==m.getLong("amount")&&r.getString("note").equals(m.getString("note"))) throw new IllegalArgumentException("已有相同押金紀錄，請核對；若為另一筆請填不同交易辨識。");}latest.put(m);if(saveChecked("deposits",latest)){dialog.dismiss();render();}}catch(Exception e){error(e);}}).show();
            } catch (Exception e) { error(e); }
        })); dialog.show();
    }

    /**
     * Lists each lease's deposit figures under a grand total. The render runnable is passed to
     * showPanel so the panel can be rebuilt later.
     */
    private void depositOverview() {
        LinearLayout panel = form();
        // Passing a null lease id to Deposits.summary gives the total across all deposit
        // movements. body is redirected so card and tapCard fill the panel, and it is restored in
        // finally even when an error occurs.
        Runnable render = () -> { panel.removeAllViews(); LinearLayout saved=body; body=panel; try { JSONObject total=Deposits.summary(null,data("deposits")); card("押金總覽", "累計收到 $"+total.getLong("received")+" · 已退 $"+total.getLong("refunded")+"\n持有／待退 $"+total.getLong("held")+"\n僅含已登錄紀錄；押金不列租金收入或費用。"); JSONArray l=data("leases"); for(int i=0;i<l.length();i++){JSONObject r=l.getJSONObject(i);JSONObject s=Deposits.summary(r.getString("id"),data("deposits"));tapCard(r.getString("unitCodeSnapshot")+" · "+r.getString("tenant"),"約定 $"+r.getLong("deposit")+" · 已收 $"+s.getLong("received")+"\n已退 $"+s.getLong("refunded")+" · 抵付 $"+s.getLong("applied")+" · 持有／待退 $"+s.getLong("held"),() -> leaseLedger(r));} } catch(Exception e){ error(e); } finally { body=saved; } };
        render.run(); showPanel("押金總覽", panel, render);
    }

    /**
     * Spends unused credit on each of the lease's receipts against open invoices. All work is done
     * on a copy of the receipts, which is saved only after the user confirms.
     */
    private void allocateCredit(JSONObject lease) {
        final int[] batchChanges = {0};
        try {
            JSONArray invoices = data("invoices");
            JSONArray before = data("receipts"), next = new JSONArray(before.toString());
            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < next.length(); i++) {
                JSONObject receipt = next.getJSONObject(i);
                if (!lease.getString("id").equals(receipt.getString("leaseId"))) continue;
                // Receipts with no remaining credit are skipped.
                long available = RentCredits.available(receipt);
                if (available == 0) continue;
                // Ledger.receipt is given the working copy, so invoices covered by an earlier
                // receipt in this loop are already counted.
                JSONObject preview = Ledger.receipt(lease.getString("id"), receipt.getString("date"), receipt.getString("account"), available, receipt.optString("note"), invoices, next);
                JSONArray patch = preview.getJSONArray("allocations"), target = receipt.getJSONArray("allocations");
                for (int j = 0; j < patch.length(); j++) {
                    // Set once any allocation is produced, which is what decides whether the batch
                    // is empty.
                    batchChanges[0] = 1;
                    JSONObject item = patch.getJSONObject(j); boolean merged = false;
                    // Amounts for an invoice already in the receipt's allocations are added
                    // together. For example, an existing 3000 plus a new 2000 gives 5000 instead
                    // of a second entry.
                    for (int k = 0; k < target.length(); k++) if (target.getJSONObject(k).getString("invoiceId").equals(item.getString("invoiceId"))) { target.getJSONObject(k).put("amount", target.getJSONObject(k).getLong("amount") + item.getLong("amount")); merged = true; }
                    if (!merged) target.put(item);
                }
                summary.append(receipt.getString("date")).append("\n").append(allocationSummary(preview, invoices)).append("\n");
            }
            if (batchChanges[0] == 0) throw new IllegalArgumentException("目前沒有可分配的未付帳單，請先開立帳單。");
            new AlertDialog.Builder(this).setMessage(display("僅調整分配，不新增銀行收款。\n" + summary)).setNegativeButton("取消", null).setPositiveButton("確認分配", (dialog, which) -> {
                // If the stored receipts changed since the snapshot was taken, the allocation was
                // computed on old data and is refused.
                if (!data("receipts").toString().equals(before.toString())) { error(new IllegalArgumentException("資料已改變，請重新分配")); return; }
                if (save("receipts", next)) { render(); Toast.makeText(this, "分配完成", Toast.LENGTH_LONG).show(); }
            }).show();
        } catch (Exception error) { error(error); }
    }

    /**
     * Invoices are voided through the shared archive flow.
     */
    private void deleteInvoice(JSONObject invoice) {
        archiveRecord("invoices", invoice);
    }

    /**
     * Receipts are voided through the shared archive flow.
     */
    private void deleteReceipt(JSONObject receipt) {
        archiveRecord("receipts", receipt);
    }

    /**
     * Voids a record from collection after asking for a reason. The wording changes for "leases".
     */
    private void archiveRecord(String collection, JSONObject record) {
        LinearLayout form = form();
        form.addView(text(collection.equals("leases") ? "只處理誤建租約；已有帳務或分享時需先處理關聯。實際搬離請辦退租結算。" : "撤銷錯誤登錄並保留原資料；實際退款請使用預收租金退款。", 14, uiColor(0xff444444)));
        EditText reason = field(form, "作廢／撤銷原因");
        AlertDialog dialog = fullForm(collection.equals("leases") ? "作廢誤建租約" : "撤銷錯誤登錄", form, "核對");
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // VoidRecords.archive builds a new full backup from the current one. It is
                // validated before the confirm dialog appears, and saveSettlement is given both
                // the new and the previous backup.
                JSONObject previous = fullBackup(), next = VoidRecords.archive(previous, collection, record.getString("id"), reason.getText().toString());
                validateBackup(next);
                new AlertDialog.Builder(this).setMessage("確認後退出有效紀錄，原內容、原因及時間保留於撤銷歷史。")
                        .setNegativeButton("返回修改", null).setPositiveButton("確認作廢／撤銷", (a,b) -> {try{if(saveSettlement(next,previous))dialog.dismiss();}catch(Exception e){error(e);}}).show();
            } catch (Exception error) { error(error); }
        }));
        dialog.show();
    }

    /**
     * Draws archived records newest entry first. A null filter turns that filter off.
     */
    private void archivedRecords(String filterLease, String filterUnit) {
        try {
            JSONArray all = data("voidRecords");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject v = all.getJSONObject(i), p = v.getJSONObject("previous");
                String collection = v.getString("kind");
                if (filterLease != null && !filterLease.equals(v.getString("leaseId"))) continue;
                // A unit filter shows only voided leases whose previous unitId matches it, so
                // voided invoices and receipts never appear under it.
                if (filterUnit != null && !(collection.equals("leases") && filterUnit.equals(p.optString("unitId")))) continue;
                // The title falls back to the record's month when it has no date.
                LinearLayout card = card((collection.equals("leases") ? "作廢租約 · " + p.optString("unitCodeSnapshot") + " · " + p.optString("tenant") : "撤銷" + (collection.equals("invoices") ? "帳單" : "收款") + " · " + p.optString("date", p.optString("month"))), "原因：" + v.getString("reason") + "\n時間：" + v.getString("voidedAt"));
                if (collection.equals("leases")) {
                    card.addView(text("原租期 " + p.optString("start") + " ～ " + p.optString("end") + "\n租金 $" + p.optLong("rent") + " · 約定押金 $" + p.optLong("deposit"), 14, uiColor(0xff888888)));
                    // The photo and contract rows appear only when the archived lease kept a
                    // non-empty value for them.
                    if (!p.optString("initialMeterPhoto").isEmpty()) photoAttachmentRow(card, "原起始電表照片", p.optString("initialMeterPhoto"), null);
                    if (!p.optString("contractFile").isEmpty()) { Button pdf = styledButton("查看原 PDF 合約", false, false); pdf.setOnClickListener(x -> viewContract(p)); card.addView(pdf); }
                    Button audit = styledButton("查看相關撤銷紀錄", false, false); audit.setOnClickListener(x -> showArchive(p.optString("id"))); card.addView(audit);
                } else card.addView(text((collection.equals("receipts") ? "原收款 $" + p.getLong("amount") + "\n" + allocationSummary(p, v.optJSONArray("invoices") == null ? data("invoices") : v.getJSONArray("invoices")) : "原帳單 $" + Ledger.total(p) + " · " + p.optString("kind")), 14, uiColor(0xff888888)));
                // Every archived card is marked as voided.
                markVoided(card);
            }
        } catch (Exception error) { error(error); }
    }
}
