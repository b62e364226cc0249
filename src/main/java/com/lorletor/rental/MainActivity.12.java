/*
 * Records rent receipts against a lease and manages the unallocated credit of existing receipts by
 * allocating it to open invoices, recording refunds of it, or voiding wrongly entered refunds.
 * Every form works in two steps. First, a full-screen dialog's positive button is rebound once the
 * dialog is shown, so a click checks the input and builds a result without closing the form.
 * Second, a confirm dialog saves that result. New receipts are appended to the receipts table and
 * saved with saveChecked. Allocation, refund and void instead build a preview of a whole backup
 * and pass it, with the backup it came from, to saveSettlement. The shared body field is pointed
 * at a panel's own layout while that panel is drawn, and is always restored afterwards.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Current drawing target for the card helpers. showArchive and creditReview swap in their own
     * layout and put the previous one back in a finally block, so an exception while drawing
     * cannot leave it pointing at a panel.
     */
    private LinearLayout body;

    /**
     * Draft, when non-null, prefills the form from an earlier entry. Its date, amount, note and
     * account override the defaults set below.
     */
    private void receiptForm(JSONObject lease, JSONObject draft) {
        // Leases with a terminatedOn key never reach the normal receipt form; they go to the
        // settlement payment form instead.
        if (lease.has("terminatedOn")) {
            settlementPaymentForm(lease);
            return;
        }
        List<JSONObject> accounts = accountRows();
        if (accounts.isEmpty()) {
            error(new IllegalArgumentException("請先到記帳建立實際收款帳戶"));
            return;
        }
        // Runs before the spinner is built from accounts, so any change it makes to the list shows
        // up in the choices and in the positions used to read the selection later.
        addDraftAccountPlaceholder(accounts, draft);
        LinearLayout box = form();
        EditText date = dateField(box, "收到租金日期", false);
        date.setText(today().toString());
        JSONObject unit = find("units", lease.optString("unitId"));
        JSONObject property = unit == null ? null : find("properties", unit.optString("propertyId"));
        Spinner account = accountChoice(box, accounts, "核對存摺的實際收款帳戶");
        // Without a draft, the first account whose propertyId matches the lease's property is
        // preselected. For example, with accounts [A on p1, B on p2] and property p2, selection
        // becomes 1. A draft's own account is applied later instead.
        if (draft == null && property != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).optString("propertyId").equals(property.optString("id"))) {
                    account.setSelection(i);
                    break;
                }
            }
        }
        EditText amount = number(box, "實際收到金額（含一起繳的水電費）");
        EditText raw = field(box, "備註／交易辨識，建議填存摺摘要");
        if (draft != null) {
            date.setText(draft.optString("date"));
            setDraftAmount(amount, draft);
            raw.setText(draft.optString("raw"));
            selectDraftAccount(account, accounts, draft.optString("accountId"));
        }
        box.addView(text("依最早月份分配，當月租金先於水電。請先算好水電並建立當月完整帳單；有舊欠款時會先抵付。請核對下個畫面的分配清單。押金另行管理。",
                14, uiColor(0xff444444)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog dialog = fullForm("收到租金", scroll, "核對");
        // The click listener is replaced after show so that pressing the button does not close the
        // dialog. Any thrown error is reported while the form stays open for correction.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
            try {
                // Runs before the receipt is built. If it throws, nothing is built or saved and
                // the form stays open.
                if (property != null)
                    Owners.paymentAccount(fullBackup(), property.optString("id"),
                            selectedDraftAccount(accounts, account).getString("id"));
                JSONArray invoices = data("invoices"), receipts = data("receipts");
                // The receipt is only a preview at this point: nothing is stored until the second
                // dialog is confirmed. The selected account's id is attached after Ledger.receipt
                // returns.
                JSONObject receipt = Ledger.receipt(lease.getString("id"), dateValue(date),
                        selectedDraftAccount(accounts, account).getString("name"), amount(amount, false), raw.getText().toString(), invoices,
                        receipts)
                        .put("accountId", selectedDraftAccount(accounts, account).getString("id"));
                // Rejects a receipt matching an existing one on lease, date, account and amount.
                // Two 12000 receipts for the same lease, day and account are refused, while 12000
                // and 11500 are both allowed.
                for (int i = 0; i < receipts.length(); i++) {
                    JSONObject old = receipts.getJSONObject(i);
                    if (old.getString("leaseId").equals(receipt.getString("leaseId"))
                            && old.getString("date").equals(receipt.getString("date"))
                            && Bookkeeping.sameReceiptAccount(old, receipt)
                            && old.getLong("amount") == receipt.getLong("amount"))
                        throw new IllegalArgumentException("同租約、日期、帳戶與金額已有收款，請先核對避免重複。");
                }
                // The summary is computed against the invoices read at click time, so it shows
                // what Ledger.receipt allocated from that state.
                new AlertDialog.Builder(this)
                        .setMessage(display("實際收款 $" + receipt.getLong("amount") + "\n"
                                + allocationSummary(receipt, invoices)))
                        .setNegativeButton("返回修改", null).setPositiveButton("確認入帳", (d, w) -> {
                            try {
                                // Receipts are re-read at confirm time because they may have
                                // changed since the preview. If a record with this receipt's id is
                                // already present, the click is treated as a repeat and ignored.
                                JSONArray latest = data("receipts");
                                for (int i = 0; i < latest.length(); i++) {
                                    JSONObject old = latest.getJSONObject(i);
                                    if (old.getString("id").equals(receipt.getString("id")))
                                        return;
                                    // Same duplicate rule as the first check, applied again to the
                                    // freshly read list.
                                    if (old.getString("leaseId").equals(receipt.getString("leaseId"))
                                            && old.getString("date").equals(receipt.getString("date"))
                                            && Bookkeeping.sameReceiptAccount(old, receipt)
                                            && old.getLong("amount") == receipt.getLong("amount"))
                                        throw new IllegalArgumentException("此筆收款已有相同紀錄，未重複入帳。");
                                }
                                // Validation uses the current invoices, the new list and every
                                // lease id, and runs before the save, so a throw here skips
                                // saveChecked entirely.
                                latest.put(receipt);
                                Set<String> ids = new HashSet<>();
                                JSONArray leases = data("leases");
                                for (int i = 0; i < leases.length(); i++)
                                    ids.add(leases.getJSONObject(i).getString("id"));
                                Ledger.validate(data("invoices"), latest, ids);
                                // The form is dismissed and the screen re-rendered only when the
                                // save reports success; otherwise the form remains for another
                                // try.
                                if (saveChecked("receipts", latest)) {
                                    dialog.dismiss();
                                    render();
                                    Toast.makeText(this, "收款已登錄", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                error(e);
                            }
                        }).show();
            } catch (Exception e) {
                error(e);
            }
        }));
        dialog.show();
    }

    /**
     * Draws the archived records of one table into a fresh layout by temporarily making it the
     * drawing target, then shows that layout as a panel.
     */
    private void showArchive(String tableName) {
        LinearLayout box = form();
        LinearLayout previous = body;
        body = box;
        try {
            archivedRecords(tableName, null);
        } finally {
            body = previous;
        }
        showPanel("作廢／撤銷歷史", box);
    }

    /**
     * Builds the credit review inside a Runnable that clears and redraws the box. The same
     * Runnable is handed to showPanel, so the panel can be rebuilt after allocations, refunds or
     * voids change the data.
     */
    private void creditReview(JSONObject leaseRow) {
        LinearLayout box = form();
        Runnable refresh = () -> {
            box.removeAllViews();
            LinearLayout oldBody = body;
            body = box;
            try {
                card("未分配收款／退款", "以下是已登錄收款，請勿重複新增收入。抵付只改分配；退款依實際付款日期及帳戶扣款，押金另外處理。");
                JSONArray receipts = data("receipts");
                // Counts this lease's receipts that take part in rent credit. It is used only to
                // show the empty-state card.
                int cash = 0;
                for (int i = 0; i < receipts.length(); i++) {
                    JSONObject receipt = receipts.getJSONObject(i);
                    // Skips receipts of other leases and receipts whose cash flag is explicitly
                    // false. A missing flag counts as cash because optBoolean defaults to true
                    // here.
                    if (!leaseRow.optString("id").equals(receipt.optString("leaseId"))
                            || !receipt.optBoolean("cash", true))
                        continue;
                    cash++;
                    long credit = RentCredits.available(receipt);
                    LinearLayout block = card(
                            receipt.getString("date") + " · 原收款 $" + receipt.getLong("amount"),
                            accountName(receipt.optString("accountId")) + "\n已抵付 $"
                                    + Ledger.allocated(receipt)
                                    + " · 已退款 $" + RentCredits.refunded(receipt)
                                    + "\n未分配餘額 $" + credit);
                    LinearLayout detail = form();
                    detail.addView(
                            text(allocationSummary(receipt, data("invoices")), 14, uiColor(0xff444444)));
                    detail.setVisibility(View.GONE);
                    block.addView(detail);
                    disclosure(block, "抵付去向", detail);
                    // Allocation and refund are offered only while unallocated credit remains and
                    // the lease is not settled.
                    if (credit > 0 && !settled(leaseRow.optString("id"))) {
                        recordAction(block, "抵付帳單", () -> allocateReceiptForm(receipt));
                        recordAction(block, "預收租金退款", () -> rentRefundForm(receipt));
                    }
                    JSONArray refunds = RentCredits.refunds(receipt);
                    for (int j = 0; j < refunds.length(); j++) {
                        JSONObject refund = refunds.getJSONObject(j);
                        LinearLayout refundBlock = card(refund.getString("date") + " · 預收租金退款 $"
                                + refund.getLong("amount"), accountName(refund.getString("accountId"))
                                + "\n" + refund.getString("note")
                                + (refund.optBoolean("void") ? "\n撤銷：" + refund.optString("voidReason")
                                + " · " + refund.optString("voidedAt") : ""));
                        // Voided refunds stay listed, marked and with their reason. Only
                        // non-voided refunds on an unsettled lease get the void action.
                        if (refund.optBoolean("void"))
                            markVoided(refundBlock);
                        else if (!settled(leaseRow.optString("id")))
                            recordAction(refundBlock, "撤銷錯誤退款登錄",
                                    () -> voidRentRefund(receipt, refund));
                    }
                }
                // No cash receipt for this lease matched the filter above.
                if (cash == 0)
                    card("沒有租金水電收款", "若是押金，請到押金明細核對。");
            } catch (Exception e) {
                error(e);
            } finally {
                body = oldBody;
            }
        };
        refresh.run();
        showPanel("未分配收款／退款", box, refresh);
    }

    /**
     * Lets the user move part of a receipt's unallocated credit onto one open invoice of the same
     * lease, without recording new income.
     */
    private void allocateReceiptForm(JSONObject receipt) {
        try {
            List<JSONObject> rows = new java.util.ArrayList<>();
            JSONArray invoices = data("invoices"), receipts = data("receipts");
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // An invoice is open when its total exceeds what the receipts have paid on it. For
                // example, a total of 15000 with 12000 paid is listed as owing 3000.
                if (receipt.getString("leaseId").equals(invoice.getString("leaseId"))
                        && Ledger.total(invoice) > Ledger.paid(invoice.getString("id"), receipts))
                    rows.add(invoice);
            }
            if (rows.isEmpty())
                throw new IllegalArgumentException("沒有可抵付帳單；請先建立正確帳單，或核對是否需要退款。");
            // Labels are built in the same order as rows, so the spinner position indexes straight
            // back into rows.
            String[] labels = new String[rows.size()];
            for (int i = 0; i < labels.length; i++) {
                JSONObject invoice = rows.get(i);
                labels[i] = invoice.getString("month") + " · " + invoice.getString("kind")
                        + " · 尚欠 $"
                        + fmt(Ledger.total(invoice) - Ledger.paid(invoice.getString("id"), receipts));
            }
            LinearLayout box = form();
            box.addView(text("原收款 " + receipt.getString("date") + " · 未分配 $"
                    + RentCredits.available(receipt) + "；只抵付所選帳單，不新增收入。", 14,
                    uiColor(0xff444444)));
            Spinner invoice = choice(box, "抵付帳單", labels);
            EditText amount = number(box, "本次抵付金額");
            AlertDialog dialog = fullForm("分配既有收款", box, "核對");
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                try {
                    // The backup snapshot is taken at click time. The preview is built from it and
                    // checked with validateBackup before the confirm dialog appears, so invalid
                    // input never reaches the save.
                    JSONObject before = fullBackup();
                    JSONObject preview = RentCredits.allocate(before, receipt.getString("id"),
                            rows.get(invoice.getSelectedItemPosition()).getString("id"), amount(amount, false));
                    validateBackup(preview);
                    new AlertDialog.Builder(this).setMessage("抵付 " + invoice.getSelectedItem() + "\n金額 $"
                            + fmt(amount(amount, false)) + "\n僅改分配，不新增金流。").setNegativeButton("返回修改", null)
                            .setPositiveButton("確認分配", (d, w) -> {
                                try {
                                    // Both the preview and the snapshot it came from go to
                                    // saveSettlement. The form closes only when that call returns
                                    // true.
                                    if (saveSettlement(preview, before))
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    error(e);
                                }
                            }).show();
                } catch (Exception e) {
                    error(e);
                }
            }));
            dialog.show();
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Records a refund already paid out of a receipt's unallocated credit. The refund is built
     * into a previewed backup exactly like an allocation.
     */
    private void rentRefundForm(JSONObject receipt) {
        try {
            List<JSONObject> accounts = accountRows();
            if (accounts.isEmpty())
                throw new IllegalArgumentException("請先建立實際退款帳戶");
            LinearLayout box = form();
            box.addView(text("原收款 " + receipt.getString("date") + " · 未分配 $"
                    + RentCredits.available(receipt) + "\n實際退款後再確認登錄；此筆不是支出，也不是押金退款。",
                    14, uiColor(0xff444444)));
            EditText date = dateField(box, "實際退款日期", false);
            date.setText(today().toString());
            Spinner account = accountChoice(box, accounts, "實際付款帳戶");
            // Preselects the account the receipt was paid into. There is no break, so if several
            // rows share that id, the last one wins.
            for (int i = 0; i < accounts.size(); i++)
                if (accounts.get(i).optString("id").equals(receipt.optString("accountId")))
                    account.setSelection(i);
            EditText amount = number(box, "本次退款金額");
            EditText note = field(box, "退款原因／交易辨識");
            // Defaults the amount to the whole available credit. For example, 3000 unallocated
            // prefills 3000.
            amount.setText(String.valueOf(RentCredits.available(receipt)));
            AlertDialog dialog = fullForm("預收租金退款", box, "核對");
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                try {
                    JSONObject before = fullBackup();
                    JSONObject preview = RentCredits.refund(before, receipt.getString("id"), dateValue(date),
                            accounts.get(account.getSelectedItemPosition()).getString("id"), amount(amount, false),
                            note.getText().toString());
                    validateBackup(preview);
                    new AlertDialog.Builder(this).setMessage("實際退款 $"
                            + fmt(amount(amount, false)) + "\n日期：" + dateValue(date) + "\n付款帳戶："
                            + accounts.get(account.getSelectedItemPosition()).optString("name") + "\n原因："
                            + note.getText() + "\n確認僅登錄已發生的退款。").setNegativeButton("返回修改", null)
                            .setPositiveButton("確認已退款", (d, w) -> {
                                try {
                                    if (saveSettlement(preview, before))
                                        dialog.dismiss();
                                } catch (Exception e) {
                                    error(e);
                                }
                            }).show();
                } catch (Exception e) {
                    error(e);
                }
            }));
            dialog.show();
        } catch (Exception e) {
            error(e);
        }
    }

    /**
     * Marks one refund as void with a reason instead of deleting it, using the same preview,
     * validate and confirm sequence as the other credit forms.
     */
    private void voidRentRefund(JSONObject receipt, JSONObject refund) {
        LinearLayout box = form();
        box.addView(text("僅撤銷錯誤登錄；已實際退款請勿用撤銷當作收回款項。", 14,
                uiColor(0xff444444)));
        EditText reason = field(box, "撤銷原因");
        AlertDialog dialog = fullForm("撤銷退款登錄", box, "核對");
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(click -> {
                    try {
                        JSONObject before = fullBackup();
                        // The refund is located by receipt id and refund id inside the fresh
                        // snapshot, not through the objects passed in, so the preview reflects the
                        // stored data at click time.
                        JSONObject preview = RentCredits.voidRefund(before, receipt.getString("id"),
                                refund.getString("id"), reason.getText().toString());
                        validateBackup(preview);
                        new AlertDialog.Builder(this).setMessage("確認撤銷這筆錯誤退款登錄並保留痕跡？")
                                .setNegativeButton("返回修改", null).setPositiveButton("確認撤銷", (d, w) -> {
                                    try {
                                        if (saveSettlement(preview, before))
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        error(e);
                                    }
                                }).show();
                    } catch (Exception e) {
                        error(e);
                    }
                }));
        dialog.show();
    }

}
