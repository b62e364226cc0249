/*
 * Draws one lease's ledger into a given layout, choosing what to show from the role value: a money
 * summary, attachment details, a deposit and settlement view, or a month-by-month billing list
 * with receipt history. Figures come from the invoices, receipts, settlements and deposits data
 * arrays, combined through the Ledger, RentCredits, Settlements and Deposits helpers. While
 * drawing, the method points the shared body field at the target layout and puts the earlier value
 * back in a finally block. Any exception, including a missing JSON key, goes to error(e).
 */
package com.lorletor.rental;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * The layout the parameterless helpers are called against; drawLeaseLedger reassigns it while
   * drawing and restores the prior value on every exit path.
   */
  private LinearLayout body;

  /**
   * Role 0 gives the summary, 2 the attachments, 3 the deposit and settlement view, and any other
   * value the billing list.
   */
  private void drawLeaseLedger(LinearLayout host, JSONObject lease, int role) {
    // Clearing first keeps a redraw from stacking a second copy of the ledger under the old one.
    host.removeAllViews();
    // The saved value is restored in finally, so early returns and exceptions also leave body as
    // the caller had it.
    LinearLayout previous = body;
    body = host;
    try {
      if (lease == null) {
        card("租約已不存在", "請返回上一頁重新選擇。");
        return;
      }
      JSONArray invoices = data("invoices");
      JSONArray receipts = data("receipts");
      // For each invoice of this lease, due grows by its total minus the amount Ledger.paid
      // attributes to it; a 10000 bill with 4000 paid adds 6000.
      long due = 0;
      long collected = 0;
      long credit = 0;
      for (int i = 0; i < invoices.length(); ++i) {
        JSONObject bill = invoices.getJSONObject(i);
        if (lease.optString("id").equals(bill.getString("leaseId")))
          due += Ledger.total(bill) - Ledger.paid(bill.getString("id"), receipts);
      }
      // Credit counts every receipt of the lease, but collected skips receipts whose cash flag is
      // false; a missing flag counts as cash.
      for (int i = 0; i < receipts.length(); ++i) {
        JSONObject r = receipts.getJSONObject(i);
        if (lease.optString("id").equals(r.getString("leaseId"))) {
          // Only cash receipts count toward the collected total.
          if (r.optBoolean("cash", true)) collected += Ledger.money(r, "amount");
          credit += RentCredits.available(r);
        }
      }
      JSONObject settlement = Settlements.forLease(data("settlements"), lease.getString("id"));
      JSONObject depositSummary = Deposits.summary(lease.getString("id"), data("deposits"));
      // The summary shows the settlement's amount due in place of the invoice balance once a
      // settlement exists.
      if (role == 0) {
        card(
            settlement == null ? "帳單待繳（含未到期）" : "結算待補繳",
            "$" + (settlement != null ? Settlements.due(settlement) : due));
        card("持有押金", "$" + depositSummary.getLong("held"));
        // An open lease offers rent entry; a terminated one offers a settlement payment only while
        // something is still due, and a deposit refund only while a held balance remains.
        if (!lease.has("terminatedOn")) primaryAction("＋ 收到租金", () -> receiptForm(lease));
        else {
          if (settlement != null && Settlements.due(settlement) > 0)
            primaryAction("＋ 收到結算補繳", () -> settlementPaymentForm(lease));
          if (depositSummary.getLong("held") > 0)
            action("退還剩餘押金", () -> depositForm(lease, true));
        }
        card("收款摘要", "租金與水電實收累計 $" + collected + "\n尚未分配 $" + credit + "\n押金與結算補繳另外記錄。");
        action("未分配收款／退款", () -> creditReview(lease));
        card(
            "租約資料",
            lease.optString("tenant")
                + "\n"
                + lease.optString("email")
                + "\n"
                + lease.optString("start")
                + " ～ "
                + lease.optString("end")
                + "\n"
                + RentTerms.label(lease)
                + " $"
                + fmt(lease.optLong("rent"))
                + " · "
                + lease.optString("cycle")
                + "\n約定押金 $"
                + fmt(lease.optLong("deposit"))
                + "\n"
                + lease.optString("utilities")
                + (lease.has("initialMeter") && !lease.isNull("initialMeter")
                    ? "\n起始電度 " + fmt(lease.optLong("initialMeter"))
                    : "\n起始電度尚未設定"));
        // Roles 0, 2 and 3 return here, so only the final branch reaches the month listing below.
        return;
      } else if (role == 2) {
        leaseAttachmentDetails(lease);
        return;
      } else if (role == 3) {
        action("作廢／撤銷歷史", () -> showArchive(lease.optString("id")));
        action("未分配收款／退款", () -> creditReview(lease));
        depositCard(lease);
        if (settlement == null)
          card("退租結算", "退租時分開記錄費用與押金收退，再核對實際退款或補繳。");
        settlementCard(lease);
        return;
      } else {
        if (!lease.has("terminatedOn"))
          primaryAction("＋ 建立當月帳單（租金＋水電）", () -> billingForm(lease));
        action("未分配收款／退款", () -> creditReview(lease));
        action("作廢／撤銷歷史", () -> showArchive(lease.optString("id")));
        action("抄電表／查看照片", () -> meterPanel(lease));
      }
      // Reverse ordering sorts the month keys as strings in descending order, so they are listed
      // from last to first.
      Map<String, List<JSONObject>> byMonth = new TreeMap<>(Collections.reverseOrder());
      for (int i = 0; i < invoices.length(); ++i) {
        JSONObject bill = invoices.getJSONObject(i);
        if (lease.optString("id").equals(bill.getString("leaseId")))
          byMonth.computeIfAbsent(bill.getString("month"), key -> new ArrayList<>()).add(bill);
      }
      for (Map.Entry<String, List<JSONObject>> entry : byMonth.entrySet()) {
        StringBuilder detail = new StringBuilder();
        // These totals start at zero for each month and add up every bill filed under it.
        long rent = 0, water = 0, electricity = 0, paid = 0, invoiceTotal = 0;
        boolean hasRent = false, hasMeter = false;
        for (JSONObject bill : entry.getValue()) {
          if (bill.has("periodStart"))
            detail.append("\n租金涵蓋 ").append(bill.optString("periodStart")).append(" ～ ")
                .append(bill.optString("periodEnd")).append(" · 應繳 ").append(bill.optString("due"));
          rent += bill.getLong("rent");
          water += bill.getLong("water");
          electricity += bill.getLong("electricity");
          paid += Ledger.paid(bill.getString("id"), receipts);
          invoiceTotal += Ledger.total(bill);
          // Any kind other than "租金" counts as a meter bill and must carry previous, current and
          // rate, or getLong throws and the draw ends in error.
          if (bill.getString("kind").equals("租金")) hasRent = true;
          else {
            hasMeter = true;
            detail.append("\n電表 ").append(fmt(bill.getLong("previous"))).append(" → ")
                .append(fmt(bill.getLong("current"))).append(" · 每度 $")
                .append(bill.getLong("rate"));
          }
        }
        // Without a meter bill, the utilities text tells apart a lease where utilities are
        // collected but not yet billed from one where the tenant pays them directly.
        String utility =
            hasMeter
                ? "水費 $" + water + "／電費 $" + electricity
                : lease.optString("utilities").equals("管理者代收水電") ? "水電尚未建立" : "水電自行繳納";
        LinearLayout card =
            card(
                entry.getKey() + " · 當月帳單",
                "應收 $"
                    + invoiceTotal
                    + " · 已付 $"
                    + paid
                    + "\n待繳 $"
                    + (invoiceTotal - paid));
        // The detail container starts hidden; disclosure below is given it together with the card.
        LinearLayout bills = form();
        bills.setVisibility(View.GONE);
        card.addView(bills);
        // While body points at bills, the card and actions that follow are created with it set as
        // the target; it is put back before disclosure is called on the outer card.
        LinearLayout previousHost = body;
        body = bills;
        LinearLayout parent =
            card(
                "帳單內容",
                (hasRent ? "租金 $" + rent : "租金尚未建立")
                    + "\n"
                    + utility
                    + detail
                    + "\n已建立合計 $"
                    + invoiceTotal
                    + " · 已付 $"
                    + paid
                    + "\n尚需繳付 $"
                    + (invoiceTotal - paid));
        for (JSONObject bill : entry.getValue())
          if (bill.has("meterReadingId")) {
            JSONObject reading = find("meterReadings", bill.optString("meterReadingId"));
            // A photo action appears only when the reading exists and names a non-empty file.
            if (reading != null && !reading.optString("file").isEmpty())
              action("查看此帳單的電表照片", () -> viewMeterPhoto(reading.optString("file")));
          }
        // Copying the key into a local gives the lambda an effectively final value.
        String monthKey = entry.getKey();
        action("複製 " + monthKey + " 繳費明細", () -> copyBill(lease, monthKey));
        for (JSONObject bill : entry.getValue())
          if (!lease.has("terminatedOn") && Ledger.paid(bill.getString("id"), receipts) == 0)
            cardAction(parent, "撤銷" + bill.optString("kind"), () -> deleteInvoice(bill));
        body = previousHost;
        disclosure(card, "帳單明細", bills);
      }
      if (byMonth.isEmpty())
        card("尚無帳單", "建立當月租金與水電後，會顯示在這裡。");
      card("收款紀錄", "實際租金與水電收款，以及結算抵付紀錄。");
      // Walking backwards lists the last stored receipt first.
      for (int i = receipts.length() - 1; i >= 0; --i) {
        JSONObject r = receipts.getJSONObject(i);
        if (lease.optString("id").equals(r.getString("leaseId"))) {
          LinearLayout receipt =
              card(
                  r.getString("date")
                      + (r.optBoolean("cash", true) ? " · 實收 $" : " · 結算抵付 $")
                      + r.getLong("amount"),
                  (r.optString("accountId").isEmpty()
                          ? r.getString("account")
                          : accountName(r.optString("accountId")))
                      + "\n已分配 $"
                      + Ledger.allocated(r)
                      + " · 尚未分配 $"
                      + RentCredits.available(r)
                      + "\n"
                      + r.optString("note"));
          receipt.addView(text("已退款 $" + RentCredits.refunded(r), 13, uiColor(Color.DKGRAY)));
          // Receipts on a terminated lease stay fixed, with no revoke action.
          if (!lease.has("terminatedOn")) cardAction(receipt, "撤銷", () -> deleteReceipt(r));
        }
      }
    } catch (Exception e) {
      error(e);
    } finally {
      body = previous;
    }
  }
}
