/*
 * Exercises the lease-side rules by calling them directly on org.json objects built by small
 * factories. It covers unit occupancy and enabling, lease-end alerts, the task list built from a
 * whole data object, rent terms and cycle periods, edits to billed leases, and attachment and
 * contract-file handling. The unit, lease and bill helpers fill every field the rules read with
 * fixed values, so each test changes only the fields it is about. Most refusals go through
 * refused, which demands an IllegalArgumentException carrying the exact user-facing message, so
 * changing a message text breaks these tests.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The lease and unit rules, called directly (plain JUnit: org.json comes from android-all). */
public class LeaseRulesTest {
  /**
   * Reference today shared by the occupancy, alert and task checks; the other dates in these tests
   * are placed before, on or after it.
   */
  private static final LocalDate DAY = LocalDate.of(2024, 6, 15);

  /**
   * Lets a lambda throw checked exceptions, which Android's org.json JSONException is, so fixture
   * building can happen inside the refused call.
   */
  private interface Call { void run() throws Exception; }

  /**
   * Passes only when the call throws IllegalArgumentException with exactly this message. A call
   * that returns fails, and any other exception type escapes and fails the test, so date-parse
   * failures are checked separately.
   */
  private static void refused(String message, Call call) throws Exception {
    try { call.run(); fail("accepted, expected " + message); } catch (IllegalArgumentException e) { assertEquals(message, e.getMessage()); }
  }

  /**
   * Unit fixture whose code equals its id, so a unit id can stand for its code in the assertions.
   */
  private static JSONObject unit(String id, String property, boolean enabled) throws Exception { return new JSONObject().put("id", id).put("propertyId", property).put("code", id).put("enabled", enabled); }

  /**
   * Lease fixture with fixed money terms (rent 12000, due day 5, no deposit), the monthly cycle
   * and tenant-paid utilities; the unit snapshot and tenant derive from the ids. With no
   * termsVersion it is the legacy form, without scheduled terms.
   */
  private static JSONObject lease(String id, String unit, String start, String end) throws Exception {
    return new JSONObject().put("id", id).put("unitId", unit).put("unitCodeSnapshot", unit).put("tenant", "T" + id).put("start", start).put("end", end).put("rent", 12000).put("dueDay", 5).put("deposit", 0).put("cycle", "月繳").put("utilities", "租客自行繳水電").put("electricRate", 5);
  }

  /**
   * Invoice fixture with electricity fixed at 0, so its total is rent plus water.
   */
  private static JSONObject bill(String id, String lease, String month, String kind, String due, long rent, long water) throws Exception {
    return new JSONObject().put("id", id).put("leaseId", lease).put("month", month).put("kind", kind).put("due", due).put("rent", rent).put("water", water).put("electricity", 0);
  }

  /**
   * Collects ids in array order, so an assertion on the list also checks the order the rule
   * returned.
   */
  private static List<String> ids(JSONArray rows) { List<String> out = new ArrayList<>(); for (int i = 0; i < rows.length(); i++) out.add(rows.optJSONObject(i).optString("id")); return out; }

  @Test
  public void occupancyAndUnitSwitching() throws Exception {
    // u2 is disabled and u3 sits in another property with no lease, giving one unit for each
    // non-lease status.
    JSONObject u1 = unit("u1", "p1", true), u2 = unit("u2", "p1", false), u3 = unit("u3", "p2", true);
    JSONArray units = new JSONArray().put(u1).put(u2).put(u3);
    // L1 ends early by terminatedOn, L2 is a later lease on the same unit, and L3 points at a unit
    // id that does not exist.
    JSONObject ended = lease("L1", "u1", "2024-01-01", "2024-12-31").put("terminatedOn", "2024-06-30");
    JSONArray leases = new JSONArray().put(ended).put(lease("L2", "u1", "2025-01-01", "2025-12-31")).put(lease("L3", "gone", "2024-01-01", "2024-12-31"));
    // terminatedOn replaces the end, and the last day is still occupied.
    assertEquals("L1", Occupancy.current(units, leases, u1, LocalDate.parse("2024-06-30")).getString("id"));
    // The day after termination there is no current lease, even though L1's end is still in
    // December.
    assertNull(Occupancy.current(units, leases, u1, LocalDate.parse("2024-07-01")));
    // The same unit reads as leased on DAY, as waiting for L2 to start once L1 is terminated, and
    // as expired after L2's end, so status looks at both current and future leases.
    assertEquals("出租中", Occupancy.status(units, leases, u1, DAY));
    assertEquals("待起租", Occupancy.status(units, leases, u1, LocalDate.parse("2024-07-01")));
    assertEquals("租約已到期", Occupancy.status(units, leases, u1, LocalDate.parse("2026-01-01")));
    assertEquals("停用出租", Occupancy.status(units, leases, u2, DAY));
    assertEquals("未建租約", Occupancy.status(units, leases, u3, DAY));
    // Disabled units are in neither count; a lease on a unit that is gone is ignored.
    assertArrayEquals(new int[]{1, 1}, Occupancy.counts(units, leases, null, DAY));
    // The pair is occupied then unoccupied enabled units: on DAY u1 is occupied and u3 is not;
    // filtering to p2 keeps only u3; on 2024-07-01 u1 falls vacant, giving {0, 2}.
    assertArrayEquals(new int[]{0, 1}, Occupancy.counts(units, leases, "p2", DAY));
    assertArrayEquals(new int[]{0, 2}, Occupancy.counts(units, leases, null, LocalDate.parse("2024-07-01")));

    // Disabling is refused while a current or future lease exists: on 2024-07-01 L2 is still
    // ahead, and 2025-12-31 is L2's last occupied day.
    refused("尚有目前或未來租約，請先完成退租／處理租約，再停用", () -> RentalUnits.setEnabled(units, leases, "u1", false, LocalDate.parse("2024-07-01")));
    refused("尚有目前或未來租約，請先完成退租／處理租約，再停用", () -> RentalUnits.setEnabled(units, leases, "u1", false, LocalDate.parse("2025-12-31")));
    refused("出租單位不存在", () -> RentalUnits.setEnabled(units, leases, "nope", true, DAY));
    // After every lease has ended the switch succeeds and returns a new array, leaving the passed
    // units as they were.
    JSONArray off = RentalUnits.setEnabled(units, leases, "u1", false, LocalDate.parse("2026-01-01"));
    assertFalse(RentalUnits.enabled(off.getJSONObject(0)));
    assertTrue("the source list is left as it was", RentalUnits.enabled(u1));
    // Re-enabling u2 has no lease condition; it sits at index 1 of the returned copy.
    assertTrue(RentalUnits.enabled(RentalUnits.setEnabled(units, leases, "u2", true, DAY).getJSONObject(1)));
  }

  @Test
  public void alertsAndTasks() throws Exception {
    JSONArray leases = new JSONArray().put(lease("b", "B1", "2023-01-01", "2024-06-25")).put(lease("a", "A1", "2023-01-01", "2024-06-25"))
        .put(lease("past", "C1", "2023-01-01", "2024-06-12")).put(lease("far", "D1", "2023-01-01", "2024-08-15"))
        .put(lease("left", "E1", "2023-01-01", "2024-06-20").put("terminatedOn", "2024-05-01")).put(lease("today", "F1", "2023-01-01", "2024-06-15"));
    // Leases ending within 60 days of DAY, earliest end first with ties by id (a before b). past
    // has already ended and still appears; far ends 61 days out (15 + 31 + 15); left is excluded
    // because it was terminated.
    assertEquals(Arrays.asList("past", "today", "a", "b"), ids(LeaseAlerts.upcoming(leases, DAY, 60)));
    // A window of 0 keeps only leases ending on or before DAY.
    assertEquals(Arrays.asList("past", "today"), ids(LeaseAlerts.upcoming(leases, DAY, 0)));
    refused("提醒天數不得為負數", () -> LeaseAlerts.upcoming(leases, DAY, -1));

    // A scheduled lease with utilities collected: 1000 overdue (800 after a 200 credit on another bill), a bill due today is not yet overdue.
    JSONObject scheduled = lease("S", "S1", "2024-01-01", "2024-12-31").put("termsVersion", 1).put("pricing", "按月").put("firstDue", "2024-01-05").put("utilities", "管理者代收水電").put("water", 200);
    // legacy has no termsVersion but collects utilities; G is terminated without a settlement and
    // X is terminated with one.
    JSONObject legacy = lease("O", "O1", "2024-01-01", "2024-12-31").put("utilities", "管理者代收水電").put("water", 200);
    JSONObject gone = lease("G", "G1", "2024-01-01", "2024-12-31").put("terminatedOn", "2024-03-31");
    JSONObject settled = lease("X", "X1", "2024-01-01", "2024-12-31").put("terminatedOn", "2024-05-31");
    // i1 is overdue; i2 is overpaid by r1 (500 against 300), which leaves 200 of credit; i3 is due
    // on DAY; i4 belongs to the terminated G.
    JSONArray invoices = new JSONArray().put(bill("i1", "S", "2024-05", "租金", "2024-05-05", 1000, 0)).put(bill("i2", "S", "2024-05", "水電", "2024-06-14", 0, 300))
        .put(bill("i3", "S", "2024-06", "水電", "2024-06-15", 0, 500)).put(bill("i4", "G", "2024-03", "租金", "2024-03-05", 9000, 0));
    JSONArray receipts = new JSONArray().put(new JSONObject().put("id", "r1").put("leaseId", "S").put("amount", 500).put("allocations", new JSONArray().put(new JSONObject().put("invoiceId", "i2").put("amount", 500))));
    JSONArray deposits = new JSONArray().put(new JSONObject().put("id", "d1").put("leaseId", "X").put("kind", "收到押金").put("amount", 5000).put("date", "2024-01-01"));
    // X still owes 3000 minus 1000 of deposit used minus 500 paid, 1500, which the settlement task
    // reports; no refund of d1 is recorded, so the deposit task shows 5000.
    JSONArray settlements = new JSONArray().put(new JSONObject().put("leaseId", "X").put("total", 3000).put("depositUsed", 1000).put("payments", new JSONArray().put(new JSONObject().put("amount", 500))));
    JSONObject data = new JSONObject().put("leases", new JSONArray().put(scheduled).put(legacy).put(gone).put(settled)).put("invoices", invoices).put("receipts", receipts).put("deposits", deposits).put("settlements", settlements);
    JSONArray tasks = TaskOverview.build(data, DAY);
    List<String> seen = new ArrayList<>();
    // Each task flattens to leaseId, kind and detail, so the whole expected list, order included,
    // is compared at once.
    for (int i = 0; i < tasks.length(); i++) seen.add(tasks.getJSONObject(i).getString("leaseId") + " " + tasks.getJSONObject(i).getString("kind") + " " + tasks.getJSONObject(i).getString("detail"));
    // S gets only the overdue and unbilled-rent tasks, with June's period and due day from its
    // schedule; O, with no June invoices, gets the missing-billing and meter tasks; G yields
    // nothing.
    assertEquals(Arrays.asList(
        "S 逾期待收 已到期帳單未付 $800（租金與水電）",
        "S 本期租金待開單 2024-06-01 ～ 2024-06-30 · 應繳 2024-06-05 · 建議租金 $12000",
        "O 未完成開單 2024-06 尚缺租金、水電帳單",
        "O 待抄電表 2024-06 尚無有效抄表紀錄，可拍照留存依據",
        "X 結算待收 尚待補繳 $1500",
        "X 押金待退 尚待退款 $5000"), seen);
    // With a meter reading the reading task goes; without a settlement a terminated lease gives nothing, not even its arrears.
    data.put("meterReadings", new JSONArray().put(new JSONObject().put("leaseId", "O").put("month", "2024-06").put("void", false)));
    // The June reading for O removes only the meter task, leaving five.
    assertEquals(5, TaskOverview.build(data, DAY).length());
    // A data object with none of the arrays yields no tasks rather than failing.
    assertEquals(0, TaskOverview.build(new JSONObject(), DAY).length());
  }

  /**
   * Scheduled-terms fixture: a one-year lease from mid-February whose first due date is
   * 2024-02-20, so later due dates such as 2024-05-20 take day 20.
   */
  private static JSONObject terms(String cycle, String pricing, long rent) throws Exception {
    return lease("T", "T1", "2024-02-15", "2025-02-14").put("termsVersion", 1).put("cycle", cycle).put("pricing", pricing).put("rent", rent).put("firstDue", "2024-02-20");
  }

  @Test
  public void rentTermsAndBilledEdits() throws Exception {
    // Cycle and pricing are checked as a pair: the monthly cycle cannot use daily pricing, the
    // lump-sum cycle needs daily or fixed-total pricing, and an unknown cycle is refused.
    refused("按日／整段固定總價請使用一次付清", () -> RentTerms.validate(terms("月繳", "按日", 500)));
    refused("一次付清請選按日或整段固定總價", () -> RentTerms.validate(terms("一次付清", "按月", 500)));
    refused("租金計價或繳款週期無效", () -> RentTerms.validate(terms("週繳", "按月", 500)));
    // A malformed firstDue fails with the date parser's own exception, not
    // IllegalArgumentException, so refused cannot be used here.
    try { RentTerms.validate(terms("月繳", "按月", 500).put("firstDue", "soon")); fail("bad first due accepted"); } catch (java.time.format.DateTimeParseException expected) {}
    RentTerms.validate(lease("old", "U", "2024-01-01", "2024-12-31"));
    // Quarterly from a mid-month start: June falls in the cycle that begins in May; the first cycle is prorated from the start day.
    JSONObject quarter = RentTerms.period(terms("季繳", "按月", 30000), YearMonth.parse("2024-06"));
    // Cycles run Feb 15 to Apr 30 and then May to Jul, so the May cycle holds June: three full
    // months, 3 × 30000 = 90000, due on day 20 of its first month.
    assertEquals("{\"month\":\"2024-05\",\"from\":\"2024-05-01\",\"to\":\"2024-07-31\",\"due\":\"2024-05-20\",\"amount\":90000}", quarter.toString());
    JSONObject first = RentTerms.period(terms("月繳", "按月", 30000), YearMonth.parse("2024-02"));
    assertEquals("2024-02-15", first.getString("from"));
    // 15 of February's 29 days are leased: 30000 × 15 / 29 = 15517.24, returned as 15517.
    assertEquals(15517, first.getLong("amount"));
    // The last month is cut at the end date: 14 of 28 days, 30000 × 14 / 28 = 15000.
    assertEquals(15000, RentTerms.period(terms("月繳", "按月", 30000), YearMonth.parse("2025-02")).getLong("amount"));
    // Daily pricing over the single lump-sum period counts every leased day: 2024-02-15 to
    // 2025-02-14 spans 366 days because of 2024-02-29, whichever month is asked for.
    assertEquals(500L * 366, RentTerms.period(terms("一次付清", "按日", 500), YearMonth.parse("2024-09")).getLong("amount"));
    assertEquals("2025-02-14", RentTerms.period(terms("一次付清", "整段固定總價", 80000), YearMonth.parse("2024-09")).getString("to"));
    // January 2024 precedes the start, so no period exists for it.
    refused("月份不在租期內", () -> RentTerms.period(terms("月繳", "按月", 30000), YearMonth.parse("2024-01")));
    // 1,000,000,000 a day over 366 days exceeds the allowed amount, so the period is refused
    // instead of returned.
    refused("本期租金超出範圍", () -> RentTerms.period(terms("一次付清", "按日", 1_000_000_000L), YearMonth.parse("2024-03")));
    JSONObject legacy = lease("old", "U", "2024-01-01", "2024-12-31");
    // A legacy lease keys rent to the month itself and suggests its plain rent.
    assertEquals(YearMonth.parse("2024-03"), RentTerms.rentMonth(legacy, YearMonth.parse("2024-03")));
    assertEquals(12000, RentTerms.suggested(legacy, YearMonth.parse("2024-03")));
    // July in the quarterly schedule maps back to the May cycle, the month its rent invoice is
    // keyed to.
    assertEquals(YearMonth.parse("2024-05"), RentTerms.rentMonth(terms("季繳", "按月", 30000), YearMonth.parse("2024-07")));

    // Adding a year to a leap day lands on February 28.
    assertEquals("2025-02-28", LeaseDates.oneYearAfter("2024-02-29"));
    // A billed legacy lease may only move its end later; terms stay as they were.
    LeaseDates.validateBilledEdit(legacy, new JSONObject(legacy.toString()).put("end", "2025-06-30").put("tenant", "new name"));
    refused("已有帳務的租約只能延長到期日，不能縮短", () -> LeaseDates.validateBilledEdit(legacy, new JSONObject(legacy.toString()).put("end", "2024-11-30")));
    // Changing rent, or turning a legacy lease into a scheduled one by adding termsVersion, counts
    // as a terms change and is refused.
    refused("已有帳務的起租日、租金、應繳日、押金與繳款週期不能直接修改", () -> LeaseDates.validateBilledEdit(legacy, new JSONObject(legacy.toString()).put("rent", 13000)));
    refused("已有帳務的起租日、租金、應繳日、押金與繳款週期不能直接修改", () -> LeaseDates.validateBilledEdit(legacy, new JSONObject(legacy.toString()).put("termsVersion", 1)));
    // The string "12000" counts as the same rent as the number 12000, so the comparison is by
    // value, not by JSON type.
    LeaseDates.validateBilledEdit(legacy, new JSONObject(legacy.toString()).put("rent", "12000"));
    // Here the old state is terminated and the new one drops terminatedOn, which counts as an
    // extension and is refused.
    refused("已退租租約不能延長，請新增租約", () -> LeaseDates.validateBilledEdit(new JSONObject(legacy.toString()).put("terminatedOn", "2024-06-30"), legacy));
    JSONObject scheduled = terms("月繳", "按月", 30000);
    // A billed scheduled lease may not extend its end at all, unlike the legacy lease above.
    refused("新繳款週期已有帳務，延長請另建續租租約，避免已開立期程與金額不一致", () -> LeaseDates.validateBilledEdit(scheduled, new JSONObject(scheduled.toString()).put("end", "2025-06-30")));
  }

  @Test
  public void attachmentsAndContractFiles() throws Exception {
    // Random UUID names are the form the filename checks accept; old stands for the photo already
    // on the lease.
    String photo = UUID.randomUUID() + ".jpg", pdf = UUID.randomUUID() + ".pdf", old = UUID.randomUUID() + ".jpg";
    JSONObject draft = LeaseAttachments.draft(new JSONObject().put("initialMeterPhoto", old));
    // A path-like name is refused, as is a PDF offered with the last argument false, the photo
    // slot.
    refused("附件檔名無效", () -> LeaseAttachments.select(draft, "../x.jpg", "", false));
    refused("附件檔名無效", () -> LeaseAttachments.select(draft, pdf, "合約.pdf", false));
    LeaseAttachments.select(draft, photo, "", false);
    LeaseAttachments.select(draft, pdf, "合約.pdf", true);
    // Choosing a file already selected in the draft is refused.
    refused("附件已選取", () -> LeaseAttachments.select(draft, photo, "", false));
    JSONObject lease = new JSONObject().put("initialMeterPhoto", old);
    // apply copies the draft's choices onto the lease: the new photo replaces old and the contract
    // keeps its display name.
    LeaseAttachments.apply(draft, lease);
    assertEquals(photo, lease.getString("initialMeterPhoto"));
    assertEquals("合約.pdf", lease.getString("contractName"));
    // On save only files that left their slot are discarded; on cancel every newly chosen one is.
    assertTrue(LeaseAttachments.discard(draft, true).isEmpty());
    // Cancelling returns every file chosen in this draft, in selection order; old was never chosen
    // here and is not among them.
    assertEquals(Arrays.asList(photo, pdf), new ArrayList<>(LeaseAttachments.discard(draft, false)));
    // Removing the contract frees the chosen PDF, so a save now discards it, and applying clears
    // both contract fields from the lease.
    LeaseAttachments.remove(draft, true);
    assertEquals(Arrays.asList(pdf), new ArrayList<>(LeaseAttachments.discard(draft, true)));
    LeaseAttachments.apply(draft, lease);
    assertFalse(lease.has("contractFile") || lease.has("contractName"));
    // A name edited into the draft outside the accepted form is refused on apply and on discard
    // alike.
    refused("附件檔名無效", () -> LeaseAttachments.apply(new JSONObject(draft.toString()).put("photo", "x.png"), lease));
    refused("暫存附件檔名無效", () -> LeaseAttachments.discard(new JSONObject(draft.toString()).put("owned", new JSONArray().put("x.png")), false));

    // Contract names are gathered from active and voided leases, each once.
    String other = UUID.randomUUID() + ".pdf";
    // The same pdf on two leases is listed once and a lease without a contract is skipped; other
    // comes from a voided lease's previous state.
    JSONObject data = new JSONObject().put("leases", new JSONArray().put(new JSONObject().put("contractFile", pdf)).put(new JSONObject().put("contractFile", pdf)).put(new JSONObject()))
        .put("voidRecords", new JSONArray().put(new JSONObject().put("kind", "leases").put("previous", new JSONObject().put("contractFile", other))));
    assertEquals(Arrays.asList(pdf, other), new ArrayList<>(LeaseFiles.files(data)));
    data.getJSONArray("leases").getJSONObject(2).put("contractFile", "contract.pdf");
    // A plain name like contract.pdf fails validation.
    refused("合約檔名無效", () -> LeaseFiles.validate(data));
    data.getJSONArray("leases").getJSONObject(2).remove("contractFile");
    data.getJSONArray("leases").getJSONObject(2).put("initialMeter", 10.5);
    // validate also checks numeric fields: a fractional initialMeter is refused with the
    // integer-amount message.
    refused("金額必須是整數", () -> LeaseFiles.validate(data));
    File file = File.createTempFile("contract", ".pdf");
    // Neither a bare header nor HTML passes; the file is rewritten each round and the failure is
    // an IOException.
    for (String body : new String[]{"%PDF", "<html>hello</html>"}) {
      Files.write(file.toPath(), body.getBytes(StandardCharsets.ISO_8859_1));
      try { LeaseFiles.validatePdf(file); fail(body + " accepted"); } catch (java.io.IOException expected) {}
    }
    Files.write(file.toPath(), "%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
    LeaseFiles.validatePdf(file);
    JSONObject meter = new JSONObject().put("start", "2024-02-15").put("initialMeter", 1200);
    // The initial reading is offered, as text, only for the lease's start month; another month, a
    // non-month string or a null reading give an empty string.
    assertEquals("1200", LeaseFiles.initialReading(meter, "2024-02"));
    assertEquals("", LeaseFiles.initialReading(meter, "2024-03"));
    assertEquals("", LeaseFiles.initialReading(meter, "February"));
    assertEquals("", LeaseFiles.initialReading(meter.put("initialMeter", JSONObject.NULL), "2024-02"));
  }
}
