/*
 * Covers billing, receipts, rent credit and payment history on one monthly lease fixture and a
 * quarterly variant of it. Invoices come from Ledger.invoice or monthlyPlan and are passed, with
 * receipts from Ledger.receipt, back into receipt, allocated and validate, so later calls see what
 * earlier ones allocated. RentCredits works on a whole record object and returns a changed copy,
 * leaving its input as it was, which the tests check by reading both. PaymentHistory reads
 * receipts, refunds, deposits and settlement payments and returns filtered rows with totals.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.YearMonth;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules of billing, receipts, rent credit and payment history (Ledger, RentTerms, RentCredits, PaymentHistory). */
public class LedgerRulesTest {
  /**
   * Monthly legacy lease starting mid-month on 2024-03-15 with due day 5, collected utilities,
   * water 200 and electricity 5 per unit.
   */
  private static JSONObject lease() throws Exception {
    return new JSONObject().put("id", "L").put("unitId", "u1").put("unitCodeSnapshot", "A1").put("tenant", "王小明").put("start", "2024-03-15").put("end", "2025-03-14")
        .put("rent", 6000).put("dueDay", 5).put("cycle", "月繳").put("utilities", "管理者代收水電").put("electricRate", 5).put("water", 200);
  }

  /**
   * Quarterly scheduled variant at 30000 a month from 2024-02-15, first due on the start date, so
   * cycles run Feb 15 to Apr 30, May to Jul, Aug to Oct, Nov to Jan, and Feb 1 to 14.
   */
  private static JSONObject quarterly() throws Exception {
    return lease().put("start", "2024-02-15").put("end", "2025-02-14").put("rent", 30000).put("cycle", "季繳").put("pricing", "按月").put("termsVersion", 1).put("firstDue", "2024-02-15");
  }

  private static JSONArray array(Object... rows) { JSONArray out = new JSONArray(); for (Object row : rows) out.put(row); return out; }

  @Test
  public void invoiceChargesReadingsClampsDueDayAndRefusesBadInput() throws Exception {
    // March is the start month and due day 5 would fall before the start, so the due date becomes
    // the start date.
    JSONObject rent = Ledger.invoice(lease(), YearMonth.parse("2024-03"), false, 6000, 0, 0);
    assertEquals("2024-03-15", rent.getString("due"));
    assertEquals(6000, Ledger.total(rent));
    // A utility invoice ignores the rent argument: electricity is (170 − 120) × 5 = 250, total 250
    // + water 200 = 450, and the previous reading is kept.
    JSONObject utility = Ledger.invoice(lease(), YearMonth.parse("2024-04"), true, 9999, 120, 170);
    assertEquals("水電", utility.getString("kind"));
    assertEquals("2024-04-05", utility.getString("due"));
    assertEquals(0, utility.getLong("rent"));
    assertEquals(250, utility.getLong("electricity"));
    assertEquals(450, Ledger.total(utility));
    assertEquals(120, utility.getLong("previous"));
    // Due day 31 in February 2024 is clamped to the 29th.
    assertEquals("2024-02-29", Ledger.invoice(lease().put("start", "2024-01-01").put("dueDay", 31), YearMonth.parse("2024-02"), false, 1, 0, 0).getString("due"));
    // Refused: a reading lower than the previous one, utilities for a tenant-paid lease, a lease
    // with no water amount, months outside the lease, and rent above 1,000,000,000.
    assertThrows(IllegalArgumentException.class, () -> Ledger.invoice(lease(), YearMonth.parse("2024-04"), true, 0, 170, 120));
    assertThrows(IllegalArgumentException.class, () -> Ledger.invoice(lease().put("utilities", "租客自行繳水電"), YearMonth.parse("2024-04"), true, 0, 1, 2));
    assertThrows(IllegalArgumentException.class, () -> Ledger.invoice(lease().put("water", JSONObject.NULL), YearMonth.parse("2024-04"), true, 0, 1, 2));
    assertThrows(IllegalArgumentException.class, () -> Ledger.invoice(lease(), YearMonth.parse("2024-02"), false, 6000, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> Ledger.invoice(lease(), YearMonth.parse("2025-04"), false, 6000, 0, 0));
    assertThrows(IllegalArgumentException.class, () -> Ledger.invoice(lease(), YearMonth.parse("2024-04"), false, 1_000_000_001L, 0, 0));
    JSONArray invoices = array(rent);
    // A second rent invoice for the same lease and month is refused even with a different amount;
    // an invoice of another month and kind goes in.
    assertThrows(IllegalArgumentException.class, () -> Ledger.addUnique(invoices, Ledger.invoice(lease(), YearMonth.parse("2024-03"), false, 5000, 0, 0)));
    Ledger.addUnique(invoices, utility);
    assertEquals(2, invoices.length());
  }

  @Test
  public void monthlyPlanAddsOnlyMissingItemsAndKeysRentToItsCycle() throws Exception {
    YearMonth april = YearMonth.parse("2024-04");
    // With no invoices both rent and utility are added: 6000 + 200 + (360 − 100) × 5 = 7500.
    JSONObject plan = Ledger.monthlyPlan(lease(), april, 6000, 200, 100, 360, new JSONArray(), new JSONArray());
    assertEquals(2, plan.getJSONArray("added").length());
    assertEquals(7500, plan.getLong("total"));
    JSONArray invoices = plan.getJSONArray("added");
    JSONArray payments = array(new JSONObject().put("allocations", array(new JSONObject().put("invoiceId", plan.getJSONObject("rent").getString("id")).put("amount", 2000))));
    // Existing invoices are reused, so the new figures are ignored; paid sums the allocations to
    // them, and remaining is 7500 − 2000.
    JSONObject again = Ledger.monthlyPlan(lease(), april, 9999, 999, 0, 0, invoices, payments);
    assertEquals(0, again.getJSONArray("added").length());
    assertEquals(7500, again.getLong("total"));
    assertEquals(2000, again.getLong("paid"));
    assertEquals(5500, again.getLong("remaining"));
    // A negative fourth amount is refused while utilities are collected, and a month after the
    // lease end is refused.
    assertThrows(IllegalArgumentException.class, () -> Ledger.monthlyPlan(lease(), april, 6000, -1, 0, 10, new JSONArray(), new JSONArray()));
    assertThrows(IllegalArgumentException.class, () -> Ledger.monthlyPlan(lease(), YearMonth.parse("2025-04"), 6000, 0, 0, 10, new JSONArray(), new JSONArray()));
    // For a tenant-paid lease no utility is planned, the negative figure passes, and total is rent
    // only.
    JSONObject self = Ledger.monthlyPlan(lease().put("utilities", "租客自行繳水電"), april, 6000, -1, 0, 0, new JSONArray(), new JSONArray());
    assertTrue(self.isNull("utility"));
    assertEquals(6000, self.getLong("total"));
    YearMonth june = YearMonth.parse("2024-06");
    // June's rent is keyed to the May cycle: due on day 15 from firstDue, period May 1 to Jul 31,
    // 3 × 30000; the utility invoice still uses June.
    JSONObject cycle = Ledger.monthlyPlan(quarterly(), june, RentTerms.suggested(quarterly(), june), 200, 0, 0, new JSONArray(), new JSONArray());
    JSONObject rent = cycle.getJSONObject("rent");
    assertEquals("2024-05", rent.getString("month"));
    assertEquals("2024-05-15", rent.getString("due"));
    assertEquals("2024-05-01", rent.getString("periodStart"));
    assertEquals("2024-07-31", rent.getString("periodEnd"));
    assertEquals(90000, rent.getLong("rent"));
    assertEquals("2024-06", cycle.getJSONObject("utility").getString("month"));
    // In the cycle's later months the rent invoice is found again; only that month's utilities are added.
    JSONObject july = Ledger.monthlyPlan(quarterly(), YearMonth.parse("2024-07"), 1, 200, 0, 0, array(rent), new JSONArray());
    assertEquals(1, july.getJSONArray("added").length());
    assertEquals(rent.getString("id"), july.getJSONObject("rent").getString("id"));
  }

  @Test
  public void rentTermsPeriodsProrateClipAndShiftTheDueDate() throws Exception {
    // The first cycle runs from the start to Apr 30 and is keyed to February: 30000 × 15 / 29 =
    // 15517 for February plus two full months gives 75517, due on firstDue.
    JSONObject first = RentTerms.period(quarterly(), YearMonth.parse("2024-03"));
    assertEquals("2024-02", first.getString("month"));
    assertEquals("2024-02-15", first.getString("from"));
    assertEquals("2024-04-30", first.getString("to"));
    assertEquals("2024-02-15", first.getString("due"));
    assertEquals(75517, first.getLong("amount"));
    // The last cycle is only Feb 1 to 14 2025: 30000 × 14 / 28 = 15000, due on day 15, the day
    // after the lease end.
    JSONObject last = RentTerms.period(quarterly(), YearMonth.parse("2025-02"));
    assertEquals("2025-02-01", last.getString("from"));
    assertEquals("2025-02-14", last.getString("to"));
    assertEquals("2025-02-15", last.getString("due"));
    assertEquals(15000, last.getLong("amount"));
    // January 2025 belongs to the Nov to Jan cycle; the legacy lease keys rent to the month itself
    // and suggests its plain rent.
    assertEquals(YearMonth.parse("2024-11"), RentTerms.rentMonth(quarterly(), YearMonth.parse("2025-01")));
    assertEquals(YearMonth.parse("2025-01"), RentTerms.rentMonth(lease(), YearMonth.parse("2025-01")));
    assertEquals(6000, RentTerms.suggested(lease(), YearMonth.parse("2024-05")));
    // A daily lump-sum stay from Mar 30 to Apr 8: 2 days in March plus 8 in April, 10 × 1000,
    // keyed to the start month.
    JSONObject daily = quarterly().put("pricing", "按日").put("cycle", "一次付清").put("start", "2024-03-30").put("end", "2024-04-08").put("rent", 1000).put("firstDue", "2024-03-30");
    JSONObject stay = RentTerms.period(daily, YearMonth.parse("2024-04"));
    assertEquals("2024-03", stay.getString("month"));
    assertEquals("2024-04-08", stay.getString("to"));
    assertEquals(10000, stay.getLong("amount"));
    // Fixed-total pricing suggests the rent as the whole amount.
    assertEquals(1000, RentTerms.suggested(daily.put("pricing", "整段固定總價"), YearMonth.parse("2024-03")));
    // 1,000,000,000 a day over ten days exceeds the allowed amount and is refused.
    assertThrows(IllegalArgumentException.class, () -> RentTerms.period(daily.put("pricing", "按日").put("rent", 1_000_000_000L), YearMonth.parse("2024-03")));
    assertThrows(IllegalArgumentException.class, () -> RentTerms.period(quarterly(), YearMonth.parse("2024-01")));
    // Daily pricing or the lump-sum cycle set alone breaks the pairing with the other field; the
    // unchanged quarterly terms pass.
    assertThrows(IllegalArgumentException.class, () -> RentTerms.validate(quarterly().put("pricing", "按日")));
    assertThrows(IllegalArgumentException.class, () -> RentTerms.validate(quarterly().put("cycle", "一次付清")));
    RentTerms.validate(quarterly());
  }

  @Test
  public void receiptPaysOldestFirstRentBeforeUtilitiesAndValidateCatchesBadLinks() throws Exception {
    // Charges are rent3 April 6000, utility3 April (360 − 100) × 5 + 200 = 1500, and rent4 May
    // 6000; they are listed out of order, yet receipt still pays April first.
    JSONObject rent3 = Ledger.invoice(lease(), YearMonth.parse("2024-04"), false, 6000, 0, 0), utility3 = Ledger.invoice(lease(), YearMonth.parse("2024-04"), true, 0, 100, 360), rent4 = Ledger.invoice(lease(), YearMonth.parse("2024-05"), false, 6000, 0, 0);
    JSONArray invoices = array(rent4, utility3, rent3), payments = new JSONArray();
    // 8000 pays rent3 6000, then utility3 1500, then 500 of rent4; the account is trimmed.
    JSONObject first = Ledger.receipt("L", "2024-04-10", " 土銀 ", 8000, " 四月 ", invoices, payments);
    JSONArray rows = first.getJSONArray("allocations");
    assertEquals(rent3.getString("id"), rows.getJSONObject(0).getString("invoiceId"));
    assertEquals(utility3.getString("id"), rows.getJSONObject(1).getString("invoiceId"));
    assertEquals(500, rows.getJSONObject(2).getLong("amount"));
    assertEquals("土銀", first.getString("account"));
    payments.put(first);
    // The second receipt sees the first one's allocations through payments: only 5500 of rent4 is
    // left, so 7000 yields one 5500 allocation.
    JSONObject second = Ledger.receipt("L", "2024-05-10", "土銀", 7000, "", invoices, payments);
    assertEquals(1, second.getJSONArray("allocations").length());
    assertEquals(5500, Ledger.allocated(second));
    payments.put(second);
    Set<String> leases = Set.of("L");
    Ledger.validate(invoices, payments, leases);
    // Refused: a zero amount and a blank account.
    assertThrows(IllegalArgumentException.class, () -> Ledger.receipt("L", "2024-05-10", "土銀", 0, "", invoices, payments));
    assertThrows(IllegalArgumentException.class, () -> Ledger.receipt("L", "2024-05-10", " ", 100, "", invoices, payments));
    // validate refuses a receipt whose lease is not in the given set, and a second invoice for the
    // same lease, month and kind under a new id.
    assertThrows(IllegalArgumentException.class, () -> Ledger.validate(invoices, payments, Set.of("X")));
    assertThrows(IllegalArgumentException.class, () -> Ledger.validate(array(rent4, utility3, rent3, new JSONObject(rent3.toString()).put("id", "copy")), payments, leases));
    // Counting second twice puts 500 + 5500 + 5500 against rent4's 6000, so validate and any
    // further receipt are refused.
    JSONArray over = array(new JSONObject(second.toString()).put("id", "p3"));
    over.put(first).put(second);
    assertThrows(IllegalArgumentException.class, () -> Ledger.validate(invoices, over, leases));
    assertThrows(IllegalArgumentException.class, () -> Ledger.receipt("L", "2024-05-10", "土銀", 100, "", invoices, over));
    // An allocation from lease L's receipt to lease M's invoice is refused even though both leases
    // are known.
    JSONObject foreign = Ledger.invoice(lease().put("id", "M"), YearMonth.parse("2024-04"), false, 6000, 0, 0);
    JSONArray cross = array(new JSONObject().put("id", "p4").put("leaseId", "L").put("date", "2024-04-10").put("account", "土銀").put("amount", 100).put("allocations", array(new JSONObject().put("invoiceId", foreign.getString("id")).put("amount", 100))));
    assertThrows(IllegalArgumentException.class, () -> Ledger.validate(array(foreign), cross, Set.of("L", "M")));
    // A utility invoice with its electricity altered to 1, or with a rent period attached, fails
    // validation.
    assertThrows(IllegalArgumentException.class, () -> Ledger.validate(array(new JSONObject(utility3.toString()).put("electricity", 1)), new JSONArray(), leases));
    assertThrows(IllegalArgumentException.class, () -> Ledger.validate(array(new JSONObject(utility3.toString()).put("periodStart", "2024-04-01").put("periodEnd", "2024-04-30")), new JSONArray(), leases));
  }

  private static JSONObject record() throws Exception {
    // Record fixture: receipt r1 of 10000 pays i3 in full, leaving 4000 of credit and i4 unpaid.
    JSONObject rent3 = Ledger.invoice(lease(), YearMonth.parse("2024-04"), false, 6000, 0, 0).put("id", "i3"), rent4 = Ledger.invoice(lease(), YearMonth.parse("2024-05"), false, 6000, 0, 0).put("id", "i4");
    JSONObject receipt = new JSONObject().put("id", "r1").put("leaseId", "L").put("date", "2024-04-10").put("account", "土銀").put("accountId", "a1").put("amount", 10000).put("note", "").put("allocations", array(new JSONObject().put("invoiceId", "i3").put("amount", 6000)));
    return new JSONObject().put("receipts", array(receipt)).put("invoices", array(rent3, rent4)).put("accounts", array(new JSONObject().put("id", "a1").put("name", "土銀")))
        .put("leases", array(lease())).put("units", array(new JSONObject().put("id", "u1").put("propertyId", "p1"))).put("properties", new JSONArray()).put("settlements", new JSONArray());
  }

  private static JSONObject receipt(JSONObject record) throws Exception { return record.getJSONArray("receipts").getJSONObject(0); }

  @Test
  public void rentCreditAllocatesRefundsWithinCreditAndVoidsRefundsOnce() throws Exception {
    JSONObject record = record();
    assertEquals(4000, RentCredits.available(receipt(record)));
    // Refused: more than the 4000 credit, a date before the receipt's, a blank reason, and an
    // unknown account.
    assertThrows(IllegalArgumentException.class, () -> RentCredits.refund(record, "r1", "2024-04-11", "a1", 4001, "多收"));
    assertThrows(IllegalArgumentException.class, () -> RentCredits.refund(record, "r1", "2024-04-09", "a1", 100, "多收"));
    assertThrows(IllegalArgumentException.class, () -> RentCredits.refund(record, "r1", "2024-04-11", "a1", 100, " "));
    assertThrows(IllegalArgumentException.class, () -> RentCredits.refund(record, "r1", "2024-04-11", "zz", 100, "多收"));
    // refund returns a changed copy: record still shows 4000 and the copy 10000 − 6000 − 1500 =
    // 2500.
    JSONObject refunded = RentCredits.refund(record, "r1", "2024-04-10", "a1", 1500, " 多收 ");
    assertEquals(4000, RentCredits.available(receipt(record)));
    assertEquals(2500, RentCredits.available(receipt(refunded)));
    // The same refund again is refused although 2500 remains; once the first is voided it is
    // accepted.
    assertThrows(IllegalArgumentException.class, () -> RentCredits.refund(refunded, "r1", "2024-04-10", "a1", 1500, "多收"));
    // Two credits to i4 merge into one allocation of 1500 while allocationHistory keeps both
    // steps; credit falls to 10000 − 7500 − 1500 = 1000.
    JSONObject allocated = RentCredits.allocate(RentCredits.allocate(refunded, "r1", "i4", 1000), "r1", "i4", 500);
    JSONObject paying = receipt(allocated);
    assertEquals(2, paying.getJSONArray("allocations").length());
    assertEquals(1500, paying.getJSONArray("allocations").getJSONObject(1).getLong("amount"));
    assertEquals(2, paying.getJSONArray("allocationHistory").length());
    assertEquals(1000, RentCredits.available(paying));
    assertThrows(IllegalArgumentException.class, () -> RentCredits.allocate(allocated, "r1", "i4", 1001));
    // i3 is already fully paid, so even 1 is refused.
    assertThrows(IllegalArgumentException.class, () -> RentCredits.allocate(allocated, "r1", "i3", 1));
    String refundId = RentCredits.refunds(paying).getJSONObject(0).getString("id");
    // Voiding the refund restores its 1500, giving 10000 − 6000 − 1500 allocated = 2500, and the
    // reason is stored on the refund.
    JSONObject voided = RentCredits.voidRefund(allocated, "r1", refundId, "登錄錯誤");
    assertEquals(2500, RentCredits.available(receipt(voided)));
    assertEquals("登錄錯誤", RentCredits.refunds(receipt(voided)).getJSONObject(0).getString("voidReason"));
    // A second void and a blank reason are refused.
    assertThrows(IllegalArgumentException.class, () -> RentCredits.voidRefund(voided, "r1", refundId, "再一次"));
    assertThrows(IllegalArgumentException.class, () -> RentCredits.voidRefund(allocated, "r1", refundId, " "));
    RentCredits.refund(voided, "r1", "2024-04-10", "a1", 1500, "多收");
    // A settlement for the lease blocks both refund and allocate.
    JSONObject settled = record().put("settlements", array(new JSONObject().put("leaseId", "L")));
    assertThrows(IllegalArgumentException.class, () -> RentCredits.refund(settled, "r1", "2024-04-11", "a1", 100, "多收"));
    assertThrows(IllegalArgumentException.class, () -> RentCredits.allocate(settled, "r1", "i4", 100));
    JSONObject offset = record();
    // A receipt marked cash false cannot be refunded.
    receipt(offset).put("cash", false);
    assertThrows(IllegalArgumentException.class, () -> RentCredits.refund(offset, "r1", "2024-04-11", "a1", 100, "多收"));
  }

  @Test
  public void paymentHistoryFiltersByMonthKindAndKeywordAndTotalsWhatIsShown() throws Exception {
    // r1 carries an active refund f1 and a voided one f2.
    JSONObject cash = new JSONObject().put("id", "r1").put("leaseId", "L").put("date", "2024-03-15").put("accountId", "a1").put("amount", 6000).put("note", "三月").put("allocations", new JSONArray())
        .put("refunds", array(new JSONObject().put("id", "f1").put("date", "2024-03-28").put("accountId", "a1").put("amount", 1000).put("note", "多收").put("void", false),
            new JSONObject().put("id", "f2").put("date", "2024-03-28").put("accountId", "a1").put("amount", 300).put("note", "錯").put("void", true)));
    // r2 is voided, r3 is marked cash false, and r4 falls in April with a stored account name and
    // no accountId; the deposits include a voided receipt and d4 of another kind; the settlement's
    // lease is not in leases.
    JSONObject data = new JSONObject().put("leases", array(lease())).put("accounts", array(new JSONObject().put("id", "a1").put("name", "土銀")))
        .put("receipts", array(cash, new JSONObject(cash.toString()).put("id", "r2").put("void", true).put("refunds", new JSONArray()), new JSONObject(cash.toString()).put("id", "r3").put("cash", false).put("refunds", new JSONArray()),
            new JSONObject().put("id", "r4").put("leaseId", "L").put("date", "2024-04-02").put("account", "舊帳戶").put("amount", 7000).put("allocations", new JSONArray())))
        .put("deposits", array(Deposits.movement("L", "a1", "2024-03-01", "收到押金", 20000, ""), Deposits.movement("L", "a1", "2024-03-30", "退還押金", 5000, ""),
            Deposits.movement("L", "a1", "2024-03-02", "收到押金", 999, "").put("void", true), new JSONObject().put("id", "d4").put("leaseId", "L").put("date", "2024-03-31").put("kind", "押金抵付費用").put("amount", 100)))
        .put("settlements", array(new JSONObject().put("leaseId", "gone").put("tenantSnapshot", "前租客").put("unitCodeSnapshot", "B2").put("payments", array(new JSONObject().put("id", "s1").put("date", "2024-03-31").put("amount", 500)))));
    // March rows are r1, f1, the two live deposit movements and the settlement payment, newest
    // first; r2, r3, f2, the voided deposit and d4 are left out.
    JSONObject march = PaymentHistory.query(data, "2024-03", "全部", "");
    JSONArray rows = march.getJSONArray("rows");
    assertEquals(5, rows.length());
    // The settlement row takes its tenant from its own snapshot because its lease is absent.
    assertEquals("結算補繳", rows.getJSONObject(0).getString("kind"));
    assertEquals("前租客", rows.getJSONObject(0).getString("tenant"));
    assertEquals("收到押金", rows.getJSONObject(4).getString("kind"));
    assertEquals("土銀", rows.getJSONObject(4).getString("account"));
    assertEquals(6000, march.getLong("rent"));
    assertEquals(1000, march.getLong("rentRefunded"));
    assertEquals(20000, march.getLong("depositReceived"));
    assertEquals(5000, march.getLong("depositRefunded"));
    assertEquals(500, march.getLong("topups"));
    // net is 6000 − 1000 + 20000 − 5000 + 500 = 20500.
    assertEquals(20500, march.getLong("net"));
    JSONObject rent = PaymentHistory.query(data, "", "租金水電", "");
    // Across all months rent counts r1 and r4 only: 6000 + 7000.
    assertEquals(13000, rent.getLong("rent"));
    // r4 shows its stored account text, and code comes from the lease's unit snapshot.
    assertEquals("舊帳戶", rent.getJSONArray("rows").getJSONObject(0).getString("account"));
    assertEquals("A1", rent.getJSONArray("rows").getJSONObject(0).getString("code"));
    // The keyword matches the grouped amount of the 20000 deposit.
    JSONObject found = PaymentHistory.query(data, "", "全部", "20,000");
    assertEquals(1, found.getJSONArray("rows").length());
    assertEquals(20000, found.getLong("net"));
    // The keyword is trimmed and matches f1's note, while f2 is voided.
    assertEquals(1, PaymentHistory.query(data, "", "全部", " 多收 ").getJSONArray("rows").length());
    // Kind and keyword combine, finding the deposit refund by tenant name.
    assertEquals(1, PaymentHistory.query(data, "", "退還押金", "王小明").getJSONArray("rows").length());
    assertEquals(0, PaymentHistory.query(data, "2024-05", "全部", "").getJSONArray("rows").length());
    // An impossible month throws the parser's own exception.
    assertThrows(java.time.format.DateTimeParseException.class, () -> PaymentHistory.query(data, "2024-13", "全部", ""));
  }
}
