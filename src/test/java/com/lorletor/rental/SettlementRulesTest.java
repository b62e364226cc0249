/*
 * Exercises the rule checks for deposit movements, move-out settlements, meter readings, starting
 * meter photos and voided records on plain JSON data, with no UI. Small builders make deposit,
 * lease, bill and reading objects. root assembles one lease with a February bill, a 10,000 deposit
 * and a March reading, and plan runs Settlements.plan on it with fixed figures. Most tests derive
 * new data and check its totals and links. They then change a copy and expect validate to throw
 * IllegalArgumentException, sometimes matching words in its message.
 */
package com.lorletor.rental;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules of Deposits, Settlements, MeterReadings, InitialMeterPhotos and VoidRecords. */
public class SettlementRulesTest {
  /**
   * isVoid rows stay in the array but, as the first test shows, count toward no total.
   */
  private static JSONObject deposit(String id, String lease, String account, String date, String kind, long amount, boolean isVoid) throws Exception {
    return new JSONObject().put("id", id).put("leaseId", lease).put("accountId", account).put("date", date).put("kind", kind).put("amount", amount).put("note", "").put("void", isVoid);
  }

  /**
   * Every lease here is on unit U1 with rent 10,000, deposit 10,000, water 300 and electric rate
   * 5.
   */
  private static JSONObject lease(String id, String start, String end) throws Exception {
    return new JSONObject().put("id", id).put("unitId", "U1").put("unitCodeSnapshot", "A1").put("tenant", "王小明").put("start", start).put("end", end)
      .put("rent", 10000).put("dueDay", 5).put("cycle", "月繳").put("deposit", 10000).put("utilities", "管理者代收水電").put("electricRate", 5).put("water", 300);
  }

  private static JSONObject bill(String id, String lease, String month) throws Exception {
    return new JSONObject().put("id", id).put("leaseId", lease).put("month", month).put("kind", "租金").put("due", month + "-05").put("rent", 10000).put("water", 0).put("electricity", 0);
  }

  /**
   * Readings always belong to lease L1 and unit U1 and are dated the 28th of their month.
   */
  private static JSONObject reading(String id, String month, long previous, long current, String file, boolean isVoid) throws Exception {
    return new JSONObject().put("id", id).put("leaseId", "L1").put("unitId", "U1").put("month", month).put("date", month + "-28").put("previous", previous).put("current", current).put("file", file).put("note", "").put("void", isVoid);
  }

  private static Set<String> set(String... values) { return new HashSet<>(Arrays.asList(values)); }
  /**
   * A deep copy through JSON text, so edits to the copy leave the source as it was.
   */
  private static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }

  @Test
  public void depositsHoldRefundAndCashflowByTheirKinds() throws Exception {
    JSONArray rows = new JSONArray().put(deposit("d1", "L1", "AC1", "2024-01-02", "收到押金", 20000, false)).put(deposit("d2", "L1", "AC1", "2024-02-01", "退還押金", 5000, false))
      .put(deposit("d3", "L1", "", "2024-03-15", "押金抵付費用", 3000, false).put("settlementId", "S1")).put(deposit("d4", "L1", "AC1", "2024-01-05", "收到押金", 9999, true))
      .put(deposit("d5", "L2", "AC2", "2024-01-03", "收到押金", 7000, false));
    JSONObject l1 = Deposits.summary("L1", rows);
    // For L1 the void 9,999 receipt is ignored: 20,000 received less 5,000 refunded and 3,000
    // applied leaves 12,000 held.
    assertEquals("[20000, 5000, 3000, 12000]", Arrays.asList(l1.get("received"), l1.get("refunded"), l1.get("applied"), l1.get("held")).toString());
    // A null lease id sums all leases: 12,000 for L1 plus 7,000 for L2 is 19,000.
    assertEquals(19000, Deposits.summary(null, rows).getLong("held"));
    // From 2024-01-02 to 2024-02-01, AC1 gets +20,000 and −5,000, a net of 15,000; the applied
    // 3,000 has no account and the void row is skipped. Starting a day later drops the receipt and
    // leaves −5,000.
    assertEquals(15000, Deposits.cashflow("AC1", "2024-01-02", "2024-02-01", rows));
    assertEquals(-5000, Deposits.cashflow("AC1", "2024-01-03", "2024-02-01", rows));
    Deposits.validate(rows, set("L1", "L2"), set("AC1", "AC2"));
    // A refund may not run ahead of what was held on its date; a same-day receipt counts first.
    assertThrows(IllegalArgumentException.class, () -> Deposits.validate(new JSONArray().put(deposit("a", "L1", "AC1", "2024-01-01", "退還押金", 5000, false)).put(deposit("b", "L1", "AC1", "2024-01-02", "收到押金", 5000, false)), set("L1"), set("AC1")));
    // The refund is listed before the receipt, but both fall on 2024-01-02 and the 10,000 refund
    // equals the 10,000 received, so it passes.
    Deposits.validate(new JSONArray().put(deposit("a", "L1", "AC1", "2024-01-02", "退還押金", 10000, false)).put(deposit("b", "L1", "AC1", "2024-01-02", "收到押金", 10000, false)), set("L1"), set("AC1"));
    // One unit over what is held, 101 against 100, is enough to be refused.
    assertThrows(IllegalArgumentException.class, () -> Deposits.validate(new JSONArray().put(deposit("a", "L1", "AC1", "2024-01-02", "收到押金", 100, false)).put(deposit("b", "L1", "AC1", "2024-01-03", "退還押金", 101, false)), set("L1"), set("AC1")));
    // An applied movement with no receipt before it is refused.
    assertThrows(IllegalArgumentException.class, () -> Deposits.validate(new JSONArray().put(deposit("a", "L1", "AC1", "2024-01-02", "押金抵付費用", 100, false).put("settlementId", "S1")), set("L1"), set("AC1")));
    // The same row twice, so the same id twice, is refused.
    assertThrows(IllegalArgumentException.class, () -> Deposits.validate(new JSONArray().put(rows.get(0)).put(rows.get(0)), set("L1"), set("AC1")));
    // Leaving L2 out of the known leases makes d5 point at an unknown lease.
    assertThrows(IllegalArgumentException.class, () -> Deposits.validate(rows, set("L1"), set("AC1", "AC2")));
    // movement refuses the applied kind, an empty account and a zero amount; in these tests
    // applied movements come from Settlements.plan instead, as the next test shows.
    assertThrows(IllegalArgumentException.class, () -> Deposits.movement("L1", "AC1", "2024-01-02", "押金抵付費用", 100, ""));
    assertThrows(IllegalArgumentException.class, () -> Deposits.movement("L1", "", "2024-01-02", "收到押金", 100, ""));
    assertThrows(IllegalArgumentException.class, () -> Deposits.movement("L1", "AC1", "2024-01-02", "收到押金", 0, ""));
  }

  private static JSONObject root() throws Exception {
    return new JSONObject().put("leases", new JSONArray().put(lease("L1", "2024-01-01", "2024-12-31")))
      .put("accounts", new JSONArray().put(new JSONObject().put("id", "AC1").put("name", "甲帳戶")))
      .put("invoices", new JSONArray().put(bill("I2", "L1", "2024-02"))).put("receipts", new JSONArray())
      .put("deposits", new JSONArray().put(deposit("d1", "L1", "AC1", "2024-01-02", "收到押金", 10000, false)))
      .put("settlements", new JSONArray()).put("meterReadings", new JSONArray().put(reading("M1", "2024-03", 100, 200, "", false)));
  }

  /**
   * Every call settles L1 with the same figures, and only the data and the move-out date change.
   */
  private static JSONObject plan(JSONObject root, String date) throws Exception { return Settlements.plan(root, "L1", date, 10000, 300, 100, 200, 3000, 0, " 退租 "); }

  @Test
  public void settlementPlanBillsLastMonthAppliesDepositAndRefusesLaterRecords() throws Exception {
    JSONObject root = root(), ns = plan(root, "2024-03-15");
    JSONObject s = ns.getJSONArray("settlements").getJSONObject(0);
    // Feb 10000 + Mar rent 10000 + Mar utilities 300 + (200-100)*5 = 20800 of bills, plus 3000 repairs.
    assertEquals(20800, s.getLong("invoiceDebt"));
    // 23,800 is the 20,800 of bills plus the 3,000 of repairs; all 10,000 held is used, which
    // leaves 13,800 due.
    assertEquals(23800, s.getLong("total"));
    assertEquals(10000, s.getLong("depositUsed"));
    assertEquals(13800, Settlements.due(s));
    // The March utilities bill records M1 as the reading it was billed from.
    assertEquals("M1", Ledger.forMonth(ns.getJSONArray("invoices"), "L1", java.time.YearMonth.of(2024, 3), "水電").getString("meterReadingId"));
    // Index 1 is the new applied movement after the original receipt, with an empty account and
    // the settlement's id.
    JSONObject applied = ns.getJSONArray("deposits").getJSONObject(1);
    assertEquals(Arrays.asList("押金抵付費用", "", s.getString("id")), Arrays.asList(applied.getString("kind"), applied.getString("accountId"), applied.getString("settlementId")));
    JSONObject receipt = ns.getJSONArray("receipts").getJSONObject(0);
    // The receipt made from the deposit is not cash and is allocated first to the February bill
    // I2.
    assertFalse(receipt.getBoolean("cash"));
    assertEquals("I2", receipt.getJSONArray("allocations").getJSONObject(0).getString("invoiceId"));
    assertEquals("2024-03-15", ns.getJSONArray("leases").getJSONObject(0).getString("terminatedOn"));
    assertEquals(0, Deposits.summary("L1", ns.getJSONArray("deposits")).getLong("held"));
    // root still has no settlement, so plan returns new data and leaves its input unchanged.
    assertEquals(0, root.getJSONArray("settlements").length());
    Settlements.validate(ns);
    MeterReadings.validate(ns);
    // A second plan on the settled lease, a date outside the term, a bill after move-out, an
    // unallocated receipt and a deposit dated after move-out are each refused with the message
    // checked.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> plan(ns, "2024-03-15")).getMessage().contains("已結算"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> plan(root(), "2025-01-01")).getMessage().contains("租期內"));
    JSONObject later = root(); later.getJSONArray("invoices").put(bill("I4", "L1", "2024-04"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> plan(later, "2024-03-15")).getMessage().contains("退租日後仍有帳單"));
    JSONObject credit = root(); credit.getJSONArray("receipts").put(new JSONObject().put("id", "R1").put("leaseId", "L1").put("date", "2024-02-10").put("amount", 500).put("allocations", new JSONArray()));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> plan(credit, "2024-03-15")).getMessage().contains("未分配收款"));
    JSONObject lateDeposit = root(); lateDeposit.getJSONArray("deposits").put(deposit("d9", "L1", "AC1", "2024-03-20", "收到押金", 100, false));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> plan(lateDeposit, "2024-03-15")).getMessage().contains("押金紀錄"));
    // Voiding the late deposit lifts the refusal, since void rows are not counted.
    lateDeposit.getJSONArray("deposits").getJSONObject(1).put("void", true);
    plan(lateDeposit, "2024-03-15");
  }

  @Test
  public void settlementPaymentsSplitBillsFromExtrasAndValidateCatchesLaterEdits() throws Exception {
    JSONObject ns = plan(root(), "2024-03-15");
    // Refused here: a payment dated before the 2024-03-15 move-out, 13,801 against the 13,800 due,
    // an unknown account, and data with no settlement for L1.
    assertThrows(IllegalArgumentException.class, () -> Settlements.payment(ns, "L1", "2024-03-14", "AC1", 100, ""));
    assertThrows(IllegalArgumentException.class, () -> Settlements.payment(ns, "L1", "2024-03-20", "AC1", 13801, ""));
    assertThrows(IllegalArgumentException.class, () -> Settlements.payment(ns, "L1", "2024-03-20", "X", 100, ""));
    assertThrows(IllegalArgumentException.class, () -> Settlements.payment(root(), "L1", "2024-03-20", "AC1", 100, ""));
    // 10800 of bills is still open after the deposit: the first 12000 covers it, the rest is extras.
    JSONObject p1 = Settlements.payment(ns, "L1", "2024-03-20", "AC1", 12000, "a");
    JSONObject p2 = Settlements.payment(p1, "L1", "2024-03-20", "AC1", 500, "b");
    JSONObject s = p2.getJSONArray("settlements").getJSONObject(0);
    // Payment one applies 10,800 to bills and 1,200 to extras, payment two applies nothing to
    // bills, and the due drops by 12,500 from 13,800 to 1,300.
    assertEquals(10800, s.getJSONArray("payments").getJSONObject(0).getLong("invoiceApplied"));
    assertEquals(0, s.getJSONArray("payments").getJSONObject(1).getLong("invoiceApplied"));
    assertEquals(1300, Settlements.due(s));
    // The note is trimmed, so " b " matches the earlier "b" payment with the same amount and date
    // and is refused as a duplicate.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> Settlements.payment(p2, "L1", "2024-03-20", "AC1", 500, " b ")).getMessage().contains("已有相同補繳"));
    // Both payments land in AC1 on 2024-03-20: 12,000 + 500 = 12,500.
    assertEquals(12500, Settlements.cashflow("AC1", "2024-03-20", "2024-03-20", p2.getJSONArray("settlements")));
    Settlements.validate(p2);
    // Each copy below changes one thing after settling: the move-out date, a new bill in the
    // settled month, the original deposit voided, a payment's bill share, or the settlement
    // itself, and validate refuses each one.
    JSONObject moved = copy(p2); moved.getJSONArray("leases").getJSONObject(0).put("terminatedOn", "2024-03-16");
    assertThrows(IllegalArgumentException.class, () -> Settlements.validate(moved));
    JSONObject billed = copy(p2); billed.getJSONArray("invoices").put(bill("I5", "L1", "2024-03").put("kind", "其他"));
    assertThrows(IllegalArgumentException.class, () -> Settlements.validate(billed));
    JSONObject unheld = copy(p2); unheld.getJSONArray("deposits").getJSONObject(0).put("void", true);
    assertThrows(IllegalArgumentException.class, () -> Settlements.validate(unheld));
    JSONObject skewed = copy(p2); skewed.getJSONArray("settlements").getJSONObject(0).getJSONArray("payments").getJSONObject(1).put("invoiceApplied", 1);
    assertThrows(IllegalArgumentException.class, () -> Settlements.validate(skewed));
    JSONObject dropped = copy(p2).put("settlements", new JSONArray());
    assertTrue(assertThrows(IllegalArgumentException.class, () -> Settlements.validate(dropped)).getMessage().contains("缺少退租結算"));
  }

  @Test
  public void meterReadingsStayInTermRiseAndMatchTheirBills() throws Exception {
    // A file name that reading accepts, unlike "x.png" below.
    String photo = "0123abcd-0000-0000-0000-00000000abcd.jpg";
    JSONObject lease = lease("L1", "2024-01-15", "2024-06-30");
    // A reading equal to the previous one is allowed and its file passes through; January counts
    // even though the lease starts on the 15th.
    assertEquals(photo, MeterReadings.reading(lease, "2024-01", "2024-01-31", 100, 100, photo, " n ").getString("file"));
    // December 2023 and July 2024 fall outside the term and are refused.
    for (String month : new String[]{"2023-12", "2024-07"}) assertThrows(IllegalArgumentException.class, () -> MeterReadings.reading(lease, month, "2024-01-31", 100, 150, "", ""));
    // After termination on 2024-03-10, March is still allowed but April is refused.
    JSONObject ended = copy(lease).put("terminatedOn", "2024-03-10");
    MeterReadings.reading(ended, "2024-03", "2024-03-10", 100, 150, "", "");
    assertThrows(IllegalArgumentException.class, () -> MeterReadings.reading(ended, "2024-04", "2024-04-10", 100, 150, "", ""));
    // A meter that goes down, 120 to 118, is refused, as is a file name not in the accepted form.
    assertThrows(IllegalArgumentException.class, () -> MeterReadings.reading(lease, "2024-02", "2024-02-28", 120, 118, "", ""));
    assertThrows(IllegalArgumentException.class, () -> MeterReadings.reading(lease, "2024-02", "2024-02-28", 100, 150, "x.png", ""));
    JSONArray readings = new JSONArray().put(reading("r1", "2024-02", 100, 200, "", false)).put(reading("r2", "2024-02", 100, 210, photo, false)).put(reading("r3", "2024-02", 100, 220, "", true));
    // r2 is chosen over r1 for February, and the void r3 is skipped even though its value is
    // higher.
    assertEquals("r2", MeterReadings.latest(readings, "L1", "2024-02").getString("id"));
    // With no January reading or bill there is no previous period for February.
    assertNull(MeterReadings.previousPeriod(readings, new JSONArray(), "L1", "2024-02"));
    JSONObject fromReading = MeterReadings.previousPeriod(readings, new JSONArray(), "L1", "2024-03");
    // For March the previous period comes from February's chosen reading, 210, marked as coming
    // from a reading.
    assertEquals(Arrays.asList(210L, "抄表紀錄"), Arrays.asList(fromReading.getLong("current"), fromReading.getString("source")));
    JSONArray bills = new JSONArray().put(bill("W2", "L1", "2024-02").put("kind", "水電").put("previous", 100).put("current", 205));
    // When a February utilities bill exists, its current 205 is used instead of the reading's 210.
    assertEquals(205, MeterReadings.previousPeriod(readings, bills, "L1", "2024-03").getLong("current"));
    // The same file listed twice comes back once, and a path with ../ is refused.
    assertEquals(set(photo), MeterReadings.files(new JSONArray().put(readings.get(1)).put(readings.get(1))));
    assertThrows(IllegalArgumentException.class, () -> MeterReadings.files(new JSONArray().put(reading("r4", "2024-02", 1, 2, "../a.jpg", false))));
    // The invoice links to r2 and carries its 210, so validate passes; changing it to 205, giving
    // the void r3 the same photo or moving r1 to another unit each fails.
    JSONObject data = new JSONObject().put("leases", new JSONArray().put(lease)).put("meterReadings", readings).put("invoices", new JSONArray().put(copy(bills.getJSONObject(0)).put("current", 210).put("meterReadingId", "r2")));
    MeterReadings.validate(data);
    JSONObject mismatch = copy(data); mismatch.getJSONArray("invoices").getJSONObject(0).put("current", 205);
    assertThrows(IllegalArgumentException.class, () -> MeterReadings.validate(mismatch));
    JSONObject shared = copy(data); shared.getJSONArray("meterReadings").getJSONObject(2).put("file", photo);
    assertThrows(IllegalArgumentException.class, () -> MeterReadings.validate(shared));
    JSONObject moved = copy(data); moved.getJSONArray("meterReadings").getJSONObject(0).put("unitId", "U9");
    assertThrows(IllegalArgumentException.class, () -> MeterReadings.validate(moved));
    // Starting meter photos are gathered from active and voided leases alike, each name once.
    String other = "0123abcd-0000-0000-0000-00000000ffff.jpg";
    JSONObject photos = new JSONObject().put("leases", new JSONArray().put(copy(lease).put("initialMeterPhoto", photo)).put(lease("L3", "2024-01-01", "2024-02-01")))
      .put("voidRecords", new JSONArray().put(new JSONObject().put("kind", "leases").put("previous", lease("L2", "2024-01-01", "2024-02-01").put("initialMeterPhoto", other))));
    // The active lease's photo comes first, then the voided lease's, and L3 has no photo and adds
    // nothing.
    assertEquals(Arrays.asList(photo, other), new java.util.ArrayList<>(InitialMeterPhotos.files(photos)));
    photos.getJSONArray("voidRecords").getJSONObject(0).getJSONObject("previous").put("initialMeterPhoto", photo);
    // The same name on two leases is refused, as is a name not in the accepted form.
    assertThrows(IllegalArgumentException.class, () -> InitialMeterPhotos.files(photos));
    photos.getJSONArray("voidRecords").getJSONObject(0).getJSONObject("previous").put("initialMeterPhoto", "photo.jpg");
    assertThrows(IllegalArgumentException.class, () -> InitialMeterPhotos.files(photos));
  }

  @Test
  public void voidRecordsKeepTheRowAndRefuseWhatStillDependsOnIt() throws Exception {
    JSONObject data = new JSONObject().put("leases", new JSONArray().put(lease("L1", "2024-01-01", "2024-12-31")).put(lease("L2", "2024-01-01", "2024-12-31")))
      .put("invoices", new JSONArray().put(bill("I1", "L1", "2024-01")).put(bill("I2", "L1", "2024-02")))
      .put("receipts", new JSONArray().put(new JSONObject().put("id", "R1").put("leaseId", "L1").put("date", "2024-02-10").put("amount", 1000).put("allocations", new JSONArray().put(new JSONObject().put("invoiceId", "I2").put("amount", 1000))))
        .put(new JSONObject().put("id", "R2").put("leaseId", "L1").put("date", "2024-02-11").put("amount", 500).put("allocations", new JSONArray()).put("refunds", new JSONArray().put(new JSONObject().put("amount", 500)))))
      .put("deposits", new JSONArray()).put("meterReadings", new JSONArray()).put("settlements", new JSONArray())
      .put("reportShares", new JSONArray().put(new JSONObject().put("audience", "tenant").put("subjectId", "L2").put("status", "revoked")));
    // archive returns new data: I1 leaves next while data keeps both invoices, and the void record
    // keeps the old row with its kind, lease and trimmed reason.
    JSONObject next = VoidRecords.archive(data, "invoices", "I1", " 重複開立 ");
    assertEquals(1, next.getJSONArray("invoices").length());
    assertEquals(2, data.getJSONArray("invoices").length());
    JSONObject record = next.getJSONArray("voidRecords").getJSONObject(0);
    assertEquals(Arrays.asList("invoices", "L1", "重複開立", "I1"), Arrays.asList(record.getString("kind"), record.getString("leaseId"), record.getString("reason"), record.getJSONObject("previous").getString("id")));
    VoidRecords.validate(next);
    // A reason of only spaces is refused.
    assertThrows(IllegalArgumentException.class, () -> VoidRecords.archive(data, "invoices", "I1", "  "));
    // Archiving I1 again from next fails with the changed-record message.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> VoidRecords.archive(next, "invoices", "I1", "x")).getMessage().contains("紀錄已變更"));
    // I2 is refused because R1 allocates 1,000 to it, R2 because it carries a refund, and L1
    // because invoices and receipts still point at it.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> VoidRecords.archive(data, "invoices", "I2", "x")).getMessage().contains("已有抵付"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> VoidRecords.archive(data, "receipts", "R2", "x")).getMessage().contains("退款"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> VoidRecords.archive(data, "leases", "L1", "x")).getMessage().contains("關聯紀錄"));
    // Voiding R1 keeps both invoices in its void record.
    JSONObject receiptVoid = VoidRecords.archive(data, "receipts", "R1", "x").getJSONArray("voidRecords").getJSONObject(0);
    assertEquals(2, receiptVoid.getJSONArray("invoices").length());
    JSONObject leaseVoid = VoidRecords.archive(data, "leases", "L2", "建錯");
    // Voiding L2 moves its revoked share out of reportShares into the void record, and allLeases
    // still lists L2 after L1.
    assertEquals(0, leaseVoid.getJSONArray("reportShares").length());
    assertEquals(1, leaseVoid.getJSONArray("voidRecords").getJSONObject(0).getJSONArray("shares").length());
    JSONArray all = VoidRecords.allLeases(leaseVoid);
    assertEquals(Arrays.asList("L1", "L2"), Arrays.asList(all.getJSONObject(0).getString("id"), all.getJSONObject(1).getString("id")));
    // An active share on L2, or a settlement on L1, blocks voiding.
    JSONObject shared = copy(data); shared.getJSONArray("reportShares").getJSONObject(0).put("status", "active");
    assertThrows(IllegalArgumentException.class, () -> VoidRecords.archive(shared, "leases", "L2", "x"));
    JSONObject settled = copy(data); settled.getJSONArray("settlements").put(new JSONObject().put("leaseId", "L1"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> VoidRecords.archive(settled, "invoices", "I1", "x")).getMessage().contains("已結算"));
    // Putting I1 back beside its void record, or pointing the record at another lease, makes
    // validate fail.
    JSONObject restored = copy(next); restored.getJSONArray("invoices").put(bill("I1", "L1", "2024-01"));
    assertThrows(IllegalArgumentException.class, () -> VoidRecords.validate(restored));
    JSONObject relinked = copy(next); relinked.getJSONArray("voidRecords").getJSONObject(0).put("leaseId", "L2");
    assertThrows(IllegalArgumentException.class, () -> VoidRecords.validate(relinked));
  }
}
