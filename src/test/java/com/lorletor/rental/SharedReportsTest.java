/*
 * Builds one backup in the app's save format and checks what the shared reports put in and keep
 * out. The backup has two owners with one property each, plus units, leases, March bills,
 * receipts, accounts, a split expense and deposits. setUp checks that the backup passes the
 * Ledger, Bookkeeping and Owners validators, then rebuilds it before each test, so no test sees
 * another's changes. SharedReports.owner totals are also compared with the all-owners
 * OwnerReport.build figures, so the two report paths must agree on each property's share.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.YearMonth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Two owners with one property each; owner A's "mixed" account also holds owner B's receipt. */
public class SharedReportsTest {
  /**
   * Every bill and each report use March, so an account opened in May falls after the reported
   * month.
   */
  private static final YearMonth MARCH = YearMonth.of(2024, 3);
  /**
   * Rebuilt by setUp before each test.
   */
  private JSONObject backup;

  private static JSONObject lease(String id, String unitId, String tenant, String code, long rent, long deposit) throws Exception {
    return new JSONObject().put("id", id).put("unitId", unitId).put("tenant", tenant).put("email", id + "@example.com")
        .put("start", "2024-01-01").put("end", "2024-12-31").put("rent", rent).put("deposit", deposit).put("dueDay", 5)
        .put("water", 200).put("electricRate", 5).put("utilities", "管理者代收水電").put("cycle", "月繳")
        .put("unitCodeSnapshot", code).put("contractFile", "");
  }

  @Before
  public void setUp() throws Exception {
    // Only L1 gets a contract file name, which is why the tenant report shows hasContract true for
    // L1 and false for L2.
    JSONObject l1 = lease("L1", "U1", "王小明", "A1", 6000, 12000)
        .put("contractFile", "0123456789abcdef0123456789abcdef0123.pdf");
    JSONObject l2 = lease("L2", "U2", "李小華", "B1", 8000, 16000);
    // Two March bills for L1: the false call carries the 6000 rent and the true call the utility
    // figures. The tenant test reads these back as a rent bill paid in full and a bill with 250
    // electricity and 450 remaining.
    JSONObject inv1 = Ledger.invoice(l1, MARCH, false, 6000, 0, 0), inv2 = Ledger.invoice(l1, MARCH, true, 0, 100, 150);
    JSONObject inv3 = Ledger.invoice(l2, MARCH, false, 8000, 0, 0);
    // receipts starts empty and is filled below, so each new receipt can be given the ones already
    // added.
    JSONArray invoices = new JSONArray().put(inv1).put(inv2).put(inv3), receipts = new JSONArray();
    // Owner A's main account opens with 1000, the start of the 19000 balance asserted in the owner
    // test.
    JSONObject a1 = Bookkeeping.account("A帳戶", "銀行", "2024-01-01", 1000, "").put("ownerId", "A");
    // Owned by A but receives L2's receipt below, so it mixes owner B's money into an account of
    // A.
    JSONObject a3 = Bookkeeping.account("混用帳戶", "銀行", "2024-01-01", 0, "").put("ownerId", "A");
    // Opens in May, after the reported March, so the owner report leaves it out.
    JSONObject later = Bookkeeping.account("新帳戶", "銀行", "2024-05-01", 0, "").put("ownerId", "A");
    JSONObject b1 = Bookkeeping.account("B帳戶", "銀行", "2024-01-01", 0, "").put("ownerId", "B");
    // Each receipt is built from the shared invoices and the receipts array it is then added to.
    // Its accountId is then set to the id of the account it names.
    receipts.put(Ledger.receipt("L1", "2024-03-05", "A帳戶", 6000, "", invoices, receipts).put("accountId", a1.getString("id")));
    // 8000 from B's tenant lands in A's mixed account, which is what makes that account withheld
    // in A's report.
    receipts.put(Ledger.receipt("L2", "2024-03-06", "混用帳戶", 8000, "", invoices, receipts).put("accountId", a3.getString("id")));
    // The 1000 expense paid from B's account is split 300 to P1 and 700 to P2, so owner A is
    // charged 300 although the money left B's account.
    JSONArray splits = new JSONArray().put(new JSONObject().put("propertyId", "P1").put("amount", 300))
        .put(new JSONObject().put("propertyId", "P2").put("amount", 700));
    // Properties link to owners, units to properties and leases to units through their ids.
    // Collections the fixture does not use are present as empty arrays.
    backup = new JSONObject().put("format", "rental-catalog").put("version", 15)
        .put("owners", new JSONArray().put(new JSONObject().put("id", "A").put("name", "甲").put("email", "a@gmail.com"))
            .put(new JSONObject().put("id", "B").put("name", "乙").put("email", "b@gmail.com")))
        .put("properties", new JSONArray().put(new JSONObject().put("id", "P1").put("name", "甲棟").put("type", "建築物").put("ownerId", "A"))
            .put(new JSONObject().put("id", "P2").put("name", "乙棟").put("type", "建築物").put("ownerId", "B")))
        .put("units", new JSONArray().put(new JSONObject().put("id", "U1").put("propertyId", "P1").put("code", "A1").put("type", "房間").put("enabled", true))
            .put(new JSONObject().put("id", "U2").put("propertyId", "P2").put("code", "B1").put("type", "房間").put("enabled", true)))
        .put("leases", new JSONArray().put(l1).put(l2)).put("invoices", invoices).put("receipts", receipts)
        .put("accounts", new JSONArray().put(a1).put(a3).put(later).put(b1))
        .put("expenses", new JSONArray().put(Bookkeeping.expense("2024-03-10", b1.getString("id"), "修繕", "水管", 1000, splits)))
        .put("transfers", new JSONArray()).put("reconciliations", new JSONArray()).put("settlements", new JSONArray())
        .put("deposits", new JSONArray().put(Deposits.movement("L1", a1.getString("id"), "2024-01-02", "收到押金", 12000, ""))
            .put(Deposits.movement("L2", b1.getString("id"), "2024-01-02", "收到押金", 16000, "")))
        .put("meterReadings", new JSONArray()).put("incomes", new JSONArray()).put("voidRecords", new JSONArray())
        .put("reportShares", new JSONArray());
    // The fixture passes the app's own save checks.
    Ledger.validate(invoices, receipts, java.util.Set.of("L1", "L2"));
    Bookkeeping.validate(backup);
    Owners.validate(backup);
  }

  @Test
  public void ownerReportHoldsOnlyThatOwnersPropertyUnitsTenantsAndAccounts() throws Exception {
    // Owner A's March report: every total below comes from P1, L1 and A's accounts only.
    JSONObject report = SharedReports.owner(backup, MARCH, "A");
    JSONObject total = report.getJSONObject("total");
    // Bills 6000 rent + 450 utilities, 6000 received, 300 of the shared expense, 12000 deposit.
    assertEquals(6450, total.getLong("billed"));
    assertEquals(6000, total.getLong("paid"));
    assertEquals(450, total.getLong("remaining"));
    assertEquals(6000, total.getLong("cash"));
    assertEquals(300, total.getLong("expenses"));
    assertEquals(12000, total.getLong("held"));
    // Matches cash less expenses, 6000 - 300 = 5700; the 12000 held deposit does not enter it.
    assertEquals(5700, total.getLong("net"));
    assertEquals(1, report.getJSONArray("properties").length());
    assertEquals("P1", report.getJSONArray("properties").getJSONObject(0).getString("id"));
    assertEquals(1, report.getJSONArray("tenants").length());
    // The tenant row keeps its unit code but no name.
    assertEquals("A1", report.getJSONArray("tenants").getJSONObject(0).getString("code"));
    assertEquals("", report.getJSONArray("tenants").getJSONObject(0).getString("name"));
    // The tenant's name must not appear anywhere in the serialized report, not only in the tenant
    // row.
    assertFalse(report.toString().contains("王小明"));
    JSONArray units = report.getJSONArray("units");
    assertEquals(1, units.length());
    assertEquals("A1", units.getJSONObject(0).getString("code"));
    assertEquals("出租中", units.getJSONObject(0).getString("status"));
    assertEquals("2024-12-31", units.getJSONObject(0).getString("end"));
    // A's account: opening 1000 + receipt 6000 + deposit 12000. The account opened in May is left
    // out, and B's account never appears.
    JSONArray accounts = report.getJSONArray("accounts");
    assertEquals(2, accounts.length());
    assertEquals("A帳戶", accounts.getJSONObject(0).getString("name"));
    // This account holds only A's money, so it is not withheld and shows its balance.
    assertFalse(accounts.getJSONObject(0).getBoolean("withheld"));
    assertEquals(19000, accounts.getJSONObject(0).getLong("balance"));
    // The CSV export takes the shared report as it is.
    assertFalse(OwnerReport.csv(report).contains("李小華"));
  }

  @Test
  public void accountHoldingAnotherOwnersReceiptIsWithheld() throws Exception {
    // The report lists A's accounts in backup order without the May one, so index 1 is the mixed
    // account.
    JSONObject account = SharedReports.owner(backup, MARCH, "A").getJSONArray("accounts").getJSONObject(1);
    assertEquals("混用帳戶", account.getString("name"));
    assertTrue(account.getBoolean("withheld"));
    // A withheld account carries no balance key at all, rather than a zero.
    assertFalse(account.has("balance"));
  }

  @Test
  public void allOwnersReportShowsBothAndMatchesEachOwnersShare() throws Exception {
    JSONObject all = OwnerReport.build(backup, MARCH);
    assertEquals(2, all.getJSONArray("properties").length());
    JSONObject b = SharedReports.owner(backup, MARCH, "B").getJSONObject("total");
    // Properties come out in backup order, so index 1 is P2, owner B's only property.
    JSONObject p2 = all.getJSONArray("properties").getJSONObject(1);
    // The field name is the assertion message, so a failure names the mismatched field; remaining
    // is not compared.
    for (String field : new String[]{"billed", "paid", "cash", "expenses", "held", "net"}) {
      assertEquals(field, p2.getLong(field), b.getLong(field));
    }
  }

  @Test
  public void unknownOwnerIsRefused() {
    // C is not among the backup's owners.
    assertThrows(IllegalArgumentException.class, () -> SharedReports.owner(backup, MARCH, "C"));
  }

  @Test
  public void tenantReportHoldsThatLeaseTermsDepositAndBills() throws Exception {
    JSONObject report = SharedReports.tenant(backup, "L1");
    assertEquals("A1", report.getJSONObject("terms").getString("code"));
    assertEquals(12000, report.getJSONObject("terms").getLong("deposit"));
    assertEquals(12000, report.getJSONObject("depositSummary").getLong("held"));
    assertTrue(report.getBoolean("hasContract"));
    JSONArray bills = report.getJSONArray("bills");
    // Both of L1's March bills, with the rent bill first.
    assertEquals(2, bills.length());
    assertEquals("租金", bills.getJSONObject(0).getString("kind"));
    assertEquals(6000, bills.getJSONObject(0).getLong("paid"));
    assertEquals(0, bills.getJSONObject(0).getLong("remaining"));
    assertEquals(250, bills.getJSONObject(1).getLong("electricity"));
    assertEquals(0, bills.getJSONObject(1).getLong("paid"));
    assertEquals(450, bills.getJSONObject(1).getLong("remaining"));
    assertFalse(report.toString().contains("李小華"));
    // L2's contractFile is empty, which counts as no contract.
    assertFalse(SharedReports.tenant(backup, "L2").getBoolean("hasContract"));
  }

  @Test
  public void unknownLeaseIsRefused() {
    // L9 matches no lease in the backup.
    assertThrows(IllegalArgumentException.class, () -> SharedReports.tenant(backup, "L9"));
  }
}
