/*
 * Tests the owner rules in Owners and the month report from OwnerReport. data returns a fresh
 * dataset of two owners, each with a property, unit, lease and account, plus property P3 and
 * account c with no owner; each case edits its own copy. The report is always built for March
 * 2024, and its result is fed to csv.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.YearMonth;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Owners' ownership rules and OwnerReport's month figures and CSV. */
public class OwnerRulesTest {
  private static final YearMonth MARCH = YearMonth.of(2024, 3);

  /**
   * Builds a record from its id and alternating key/value arguments; keys must be Strings at even
   * positions, with an even count.
   */
  private static JSONObject row(String id, Object... fields) throws Exception {
    JSONObject row = new JSONObject().put("id", id);
    for (int i = 0; i < fields.length; i += 2) row.put((String) fields[i], fields[i + 1]);
    return row;
  }

  private static JSONArray rows(JSONObject... items) { JSONArray out = new JSONArray(); for (JSONObject item : items) out.put(item); return out; }

  /** Owners A (property P1, lease L1, account a) and B (property P2, lease L2, account b); account c has no owner. */
  private static JSONObject data() throws Exception {
    return new JSONObject()
        .put("owners", rows(row("A", "name", "甲", "email", "a@gmail.com"), row("B", "name", "乙", "email", "b@gmail.com")))
        .put("properties", rows(row("P1", "name", "甲棟", "ownerId", "A"), row("P2", "name", "乙棟", "ownerId", "B"), row("P3", "name", "空地")))
        .put("units", rows(row("U1", "propertyId", "P1", "code", "A1"), row("U2", "propertyId", "P2", "code", "B1")))
        .put("leases", rows(row("L1", "unitId", "U1", "tenant", "王", "unitCodeSnapshot", "A1", "start", "2024-01-01", "end", "2024-12-31"),
            row("L2", "unitId", "U2", "tenant", "李", "unitCodeSnapshot", "B1", "start", "2024-01-01", "end", "2024-12-31")))
        .put("accounts", rows(row("a", "name", "甲帳戶", "ownerId", "A"), row("b", "name", "乙帳戶", "ownerId", "B"), row("c", "name", "現金")));
  }

  private static void assertRefused(String message, JSONObject data) {
    // Checks the exception type and that its message is exactly the expected text.
    assertEquals(message, assertThrows(IllegalArgumentException.class, () -> Owners.validate(data)).getMessage());
  }

  @Test
  public void emailTakesOnlyAsciiGmailAddresses() {
    assertTrue(Owners.email("a.b+c@gmail.com"));
    assertTrue(Owners.email("X_y@GMail.COM"));
    // Only gmail.com, in any letter case, passes, with an ASCII local part that may hold dots,
    // plus signs and underscores; the listed values, from null to a trailing newline, all fail.
    for (String bad : new String[]{null, "", "@gmail.com", "a@gmail.com.tw", "a@googlemail.com", "a b@gmail.com", "王@gmail.com", "a@yahoo.com", "a@gmail.com\n"}) assertFalse(bad, Owners.email(bad));
  }

  @Test
  public void validateRefusesBadOwnersAndUnknownOwnerReferences() throws Exception {
    Owners.validate(data());
    // A second owner reusing id A gets the same message as a bad name or Gmail.
    JSONObject twice = data(); twice.getJSONArray("owners").put(row("A", "name", "丙", "email", "c@gmail.com"));
    assertRefused("房東名稱、Gmail 或ID無效", twice);
    for (Object[] change : new Object[][]{{"id", ""}, {"name", "  "}, {"email", "a@hotmail.com"}}) {
      JSONObject bad = data(); bad.getJSONArray("owners").getJSONObject(1).put((String) change[0], change[1]);
      assertRefused("房東名稱、Gmail 或ID無效", bad);
    }
    for (String key : new String[]{"properties", "accounts"}) {
      // Pointing the first property or account at a nonexistent owner C gives the missing-owner
      // message.
      JSONObject bad = data(); bad.getJSONArray(key).getJSONObject(0).put("ownerId", "C");
      assertRefused("不動產／帳戶的房東不存在", bad);
    }
    JSONObject unassigned = data(); unassigned.getJSONArray("properties").getJSONObject(0).put("ownerId", "");
    // An empty ownerId counts as no owner and passes.
    Owners.validate(unassigned);
    assertEquals("請先選擇房東", assertThrows(IllegalArgumentException.class, () -> Owners.requireComplete(data(), "")).getMessage());
    // An invalid owner anywhere fails before the chosen owner is looked at.
    assertEquals("房東名稱、Gmail 或ID無效", assertThrows(IllegalArgumentException.class, () -> Owners.requireComplete(twice, "B")).getMessage());
  }

  @Test
  public void paymentAccountRefusesOnlyAnotherOwnersAccount() throws Exception {
    JSONObject data = data();
    // P1 belongs to A and account b to B, so the pair is refused; an ownerless account, an
    // ownerless property or an unknown account id passes.
    assertEquals("付款／收款帳戶與不動產分屬不同房東，請重新選擇",
        assertThrows(IllegalArgumentException.class, () -> Owners.paymentAccount(data, "P1", "b")).getMessage());
    Owners.paymentAccount(data, "P1", "a");
    Owners.paymentAccount(data, "P1", "c");
    Owners.paymentAccount(data, "P3", "b");
    Owners.paymentAccount(data, "P1", "gone");
  }

  @Test
  public void accountSafeFailsOnAnyLiveMovementOfAnotherOwner() throws Exception {
    JSONObject account = data().getJSONArray("accounts").getJSONObject(0);
    // Account a is safe; ownerless account c is not, nor is a copy of a linked to P2, which B
    // owns.
    assertTrue(Owners.accountSafe(data(), account));
    assertFalse(Owners.accountSafe(data(), data().getJSONArray("accounts").getJSONObject(2)));
    assertFalse(Owners.accountSafe(data(), new JSONObject(account.toString()).put("propertyId", "P2")));
    JSONObject split = row("s", "propertyId", "P2", "amount", 100);
    // Each movement touches account a but belongs to another owner or none: B's lease L2, a split
    // to P2 or ownerless P3, B's account or an unknown account.
    Object[][] foreign = {
        {"deposits", row("d", "leaseId", "L2", "accountId", "a", "void", false)},
        {"receipts", row("r", "leaseId", "L2", "accountId", "c", "refunds", rows(row("f", "accountId", "a", "void", false)))},
        {"expenses", row("e", "accountId", "a", "splits", rows(split))},
        {"expenses", row("e", "accountId", "a", "splits", rows(row("s", "propertyId", "P3", "amount", 100)))},
        {"transfers", row("t", "fromId", "b", "toId", "a")},
        {"transfers", row("t", "fromId", "a", "toId", "gone")},
        {"settlements", row("x", "leaseId", "L2", "payments", rows(row("p", "accountId", "a")))}};
    for (Object[] movement : foreign) {
      JSONObject data = data().put((String) movement[0], rows((JSONObject) movement[1]));
      assertFalse(movement[1].toString(), Owners.accountSafe(data, account));
      // Voided, the same movement no longer counts (settlement payments have no void).
      if (!movement[0].equals("settlements")) {
        JSONObject voided = new JSONObject(movement[1].toString()).put("void", true);
        // For a receipt the refund carries account a, so the refund is voided rather than the
        // receipt.
        if (movement[0].equals("receipts")) voided = new JSONObject(movement[1].toString()).put("refunds", rows(row("f", "accountId", "a", "void", true)));
        assertTrue(movement[1].toString(), Owners.accountSafe(data().put((String) movement[0], rows(voided)), account));
      }
    }
    // Movements on A's own lease L1 and a transfer from a to itself keep the account safe.
    assertTrue(Owners.accountSafe(data().put("receipts", rows(row("r", "leaseId", "L1", "accountId", "a"))).put("transfers", rows(row("t", "fromId", "a", "toId", "a"))), account));
  }

  private static JSONObject invoice(String id, String lease, String month, long rent) throws Exception {
    // Water and electricity are zero, so the billed amount equals the rent.
    return row(id, "leaseId", lease, "month", month, "rent", rent, "water", 0L, "electricity", 0L);
  }

  private static JSONObject receipt(String id, String lease, String date, long amount, String invoiceId) throws Exception {
    return row(id, "leaseId", lease, "date", date, "amount", amount, "allocations", rows(row("x", "invoiceId", invoiceId, "amount", amount)));
  }

  @Test
  public void buildCountsTheMonthByBillMonthPaymentDateAndMonthEnd() throws Exception {
    JSONObject data = data();
    data.getJSONArray("leases").put(row("L3", "unitId", "U2", "tenant", "舊", "unitCodeSnapshot", "B1", "start", "2023-01-01", "end", "2023-12-31"));
    data.getJSONArray("leases").put(row("L4", "unitId", "U2", "tenant", "退", "unitCodeSnapshot", "B1", "start", "2023-01-01", "end", "2024-12-31", "terminatedOn", "2024-02-10"));
    // i0 is February's bill, so L1's March bill is i1's 10000 alone; r2 falls after March 31 and
    // r3 is not cash.
    data.put("invoices", rows(invoice("i1", "L1", "2024-03", 10000), invoice("i0", "L1", "2024-02", 9000), invoice("i2", "L2", "2024-03", 5000)))
        .put("receipts", rows(receipt("r0", "L1", "2024-02-28", 4000, "i1").put("refunds", rows(row("f1", "date", "2024-03-02", "amount", 300L), row("f2", "date", "2024-03-03", "amount", 50L, "void", true))),
            receipt("r1", "L1", "2024-03-10", 2000, "i1"), receipt("r2", "L1", "2024-04-01", 4000, "i1"),
            receipt("r3", "L2", "2024-03-05", 5000, "i2").put("cash", false)))
        .put("settlements", rows(row("s", "leaseId", "L1", "payments", rows(row("p1", "date", "2024-03-20", "amount", 700L), row("p2", "date", "2024-04-02", "amount", 99L)))))
        .put("deposits", rows(row("d1", "leaseId", "L1", "date", "2024-01-02", "kind", "收到押金", "amount", 20000L), row("d2", "leaseId", "L1", "date", "2024-03-31", "kind", "退還押金", "amount", 5000L),
            row("d3", "leaseId", "L1", "date", "2024-04-01", "kind", "退還押金", "amount", 1000L), row("d4", "leaseId", "L1", "date", "2024-03-01", "kind", "退還押金", "amount", 7000L, "void", true)))
        .put("expenses", rows(row("e1", "date", "2024-03-09", "splits", rows(row("s1", "propertyId", "P1", "amount", 1200L), row("s2", "propertyId", "P2", "amount", 800L))),
            row("e2", "date", "2024-03-09", "void", true, "splits", rows(row("s3", "propertyId", "P1", "amount", 50000L))),
            row("e3", "date", "2024-03-09", "excludeFromTotals", true, "splits", rows(row("s4", "propertyId", "P1", "amount", 60000L))),
            row("e4", "date", "2024-02-29", "splits", rows(row("s5", "propertyId", "P1", "amount", 70000L)))));
    JSONObject report = OwnerReport.build(data, MARCH);
    // L1 paid 4000 (r0, dated February) + 2000 (r1) = 6000 of 10000; cash is 2000 − 300 (the live
    // March refund) = 1700, top-ups only p1's 700, and deposits held 20000 − 5000 = 15000.
    JSONObject l1 = report.getJSONArray("tenants").getJSONObject(0), p1 = report.getJSONArray("properties").getJSONObject(0);
    // February's bill is not March's; the April receipt does not pay by March 31.
    assertEquals("10000 6000 4000 1 本月帳單未付", l1.getLong("billed") + " " + l1.getLong("paid") + " " + l1.getLong("remaining") + " " + l1.getInt("invoiceCount") + " " + l1.getString("status"));
    // March cash: the 2000 received in March less the live March refund of a February receipt.
    assertEquals("1700 700 15000", l1.getLong("cash") + " " + l1.getLong("topups") + " " + l1.getLong("held"));
    // Only e1's 1200 split counts for P1 (e2 is void, e3 excluded, e4 in February); net = 1700 +
    // 700 − 1200 = 1200.
    assertEquals("1200 1200", p1.getLong("expenses") + " " + p1.getLong("net"));
    JSONObject l2 = report.getJSONArray("tenants").getJSONObject(1);
    assertEquals("L2 0 本月帳單已清", l2.getString("id") + " " + l2.getLong("cash") + " " + l2.getString("status"));
    // L3 ended before March and L4 was terminated in February: neither is listed, with no activity.
    assertEquals(2, report.getJSONArray("tenants").length());
    JSONObject total = report.getJSONObject("total");
    // Billed 10000 + 5000, expenses 1200 + 800, and net 1200 for P1 plus −800 for P2 = 400.
    assertEquals("15000 2000 2 400", total.getLong("billed") + " " + total.getLong("expenses") + " " + total.getInt("invoiceCount") + " " + total.getLong("net"));
    JSONObject quiet = data();
    quiet.getJSONArray("leases").getJSONObject(0).put("start", "2024-05-01");
    assertEquals("本月未建帳單", OwnerReport.build(data(), MARCH).getJSONArray("tenants").getJSONObject(0).getString("status"));
    // With L1 moved to start in May and no activity, only L2 is listed.
    assertEquals(1, OwnerReport.build(quiet, MARCH).getJSONArray("tenants").length());
    JSONObject orphan = data(); orphan.getJSONArray("leases").getJSONObject(1).put("unitId", "U9");
    // A lease whose unit does not exist makes build throw.
    assertEquals("報表租約不動產關聯錯誤", assertThrows(IllegalArgumentException.class, () -> OwnerReport.build(orphan, MARCH)).getMessage());
  }

  @Test
  public void csvQuotesCellsAndDefusesFormulas() throws Exception {
    JSONObject data = data();
    data.getJSONArray("properties").getJSONObject(0).put("name", "=1+1");
    data.getJSONArray("leases").getJSONObject(0).put("tenant", "王 \"小明\", 3F").put("unitCodeSnapshot", " -A1");
    // An unallocated February receipt with a 500 March refund gives March cash of −500 with
    // nothing paid.
    data.put("receipts", rows(receipt("r0", "L1", "2024-02-01", 500, "none").put("allocations", new JSONArray()).put("refunds", rows(row("f", "date", "2024-03-01", "amount", 500L)))));
    String csv = OwnerReport.csv(OwnerReport.build(data, MARCH));
    assertTrue(csv.startsWith("\ufeff\"月份\",\"列別\",\"不動產\""));
    // The -1 limit keeps the empty string after the last CRLF, so 8 parts means seven rows, each
    // ending in CRLF.
    String[] lines = csv.split("\r\n", -1);
    assertEquals(8, lines.length);
    assertEquals("", lines[7]);
    assertEquals("\"2024-03\",\"不動產\",\"'=1+1\",\"\",\"\",\"0\",\"0\",\"0\",\"-500\",\"0\",\"0\",\"0\",\"-500\",\"\"", lines[2]);
    // The cells =1+1 and " -A1" each gain a leading apostrophe, and the tenant's inner quotes are
    // doubled.
    assertEquals("\"2024-03\",\"租約\",\"'=1+1\",\"' -A1\",\"王 \"\"小明\"\", 3F\",\"0\",\"0\",\"0\",\"-500\",\"0\",\"\",\"0\",\"\",\"本月未建帳單\"", lines[5]);
  }
}
