/*
 * Drives billing, the rent list, unallocated credit and payment history through MainActivity,
 * seeding the "catalog" preferences directly before each launch. seed() and put() overwrite whole
 * JSON arrays in that store, and stored() reads them back, so each assertion sees exactly what the
 * screens saved. nav(), operate(), see() and openLedger() locate views by text or content
 * description, and every tap is followed by idling so dialogs and lists are current. Receipts
 * created through the receipt() helper allocate against the invoices stored at that moment, so the
 * order of put and receipt calls sets each test's starting balances.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 4-7 (billing, rent, unallocated credit, payment history), each driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BillingRentTest {
  /**
   * The date comes from a fixed zone, so MONTH does not depend on the host's default zone.
   */
  private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Asia/Taipei"));
  private static final YearMonth MONTH = YearMonth.from(TODAY);

  private static SharedPreferences catalog() { return RuntimeEnvironment.getApplication().getSharedPreferences("catalog", Context.MODE_PRIVATE); }
  /**
   * A missing key reads as an empty array, so tests can check counts before anything has been
   * saved.
   */
  private static JSONArray stored(String key) throws Exception { return new JSONArray(catalog().getString(key, "[]")); }
  /**
   * Each call replaces the whole array under key, and commit makes the write synchronous before
   * the activity launches.
   */
  private static void put(String key, Object... rows) { JSONArray array = new JSONArray(); for (Object row : rows) array.put(row); catalog().edit().putString(key, array.toString()).commit(); }

  /** A lease in the shape saveLease writes (new lease: terms version 1, monthly, managed utilities). */
  private static JSONObject lease(String id, String code, String tenant) throws Exception {
    // The lease starts on the first day two months before the current month and ends one day short
    // of a year later, so the current month is always inside its term.
    LocalDate start = MONTH.minusMonths(2).atDay(1);
    return new JSONObject().put("id", id).put("unitId", "u-" + id).put("unitCodeSnapshot", code).put("tenant", tenant).put("email", "t@gmail.com")
        .put("start", start.toString()).put("end", start.plusYears(1).minusDays(1).toString()).put("rent", 12000).put("termsVersion", 1).put("pricing", "按月")
        .put("firstDue", start.toString()).put("dueDay", 1).put("cycle", "月繳").put("deposit", 24000).put("utilities", "管理者代收水電")
        .put("electricRate", 5).put("initialMeter", 100).put("water", 200);
  }

  /** Property, units, the given leases and one bank account. */
  private static void seed(JSONObject... leases) throws Exception {
    put("properties", new JSONObject().put("id", "p1").put("name", "A棟").put("type", "建築物"));
    JSONArray units = new JSONArray();
    // Each lease gets its own enabled unit whose id and code are taken from the lease's unitId and
    // unitCodeSnapshot.
    for (JSONObject lease : leases) units.put(new JSONObject().put("id", lease.getString("unitId")).put("propertyId", "p1").put("code", lease.getString("unitCodeSnapshot")).put("type", "房間").put("enabled", true));
    catalog().edit().putString("units", units.toString()).commit();
    put("leases", (Object[]) leases);
    // The single account opens three months back with a zero balance, before any seeded receipt
    // date.
    put("accounts", Bookkeeping.account("土銀", "銀行", MONTH.minusMonths(3).atDay(1).toString(), 0, "p1"));
  }

  private static JSONObject rentInvoice(JSONObject lease, YearMonth month) throws Exception { return Ledger.invoice(lease, month, false, 12000, 0, 0); }

  /** The bottom navigation tab (matched by its content description only). */
  private static void nav(MainActivity activity, String name) {
    // Only clickable views with a matching content description count, and the loop stops at the
    // first one after idling.
    for (View view : Ui.all(activity.getWindow().getDecorView())) if (name.equals(String.valueOf(view.getContentDescription())) && view.isClickable()) { view.performClick(); Ui.idle(); return; }
    throw new AssertionError("no tab " + name);
  }

  /** Opens the ⋮ menu of the record card showing cardText and picks label. */
  private static void operate(MainActivity activity, String cardText, String label) {
    View view = Ui.get(Ui.top(activity), cardText);
    View more = null;
    // Walks up from the card's text through its ancestors until one contains the card's
    // more-actions button.
    while (more == null && view.getParent() instanceof View) {
      view = (View) view.getParent();
      for (View child : Ui.all(view)) if ("此筆紀錄的更多操作".equals(String.valueOf(child.getContentDescription()))) { more = child; break; }
    }
    more.performClick(); Ui.idle();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      // The item's listener is called through the Robolectric shadow instead of tapping, then the
      // looper is idled.
      if (item.getTitle().toString().equals(label)) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); Ui.idle(); return; }
    }
    throw new AssertionError("no menu item " + label);
  }

  /**
   * The full screen text serves as the failure message, so a failing check shows what was actually
   * visible.
   */
  private static void see(MainActivity activity, String text) { String screen = Ui.screen(activity); assertTrue(screen, screen.contains(text)); }

  private static MainActivity openLedger(String tenant, String tab) {
    MainActivity activity = Ui.launch().get();
    nav(activity, "收租");
    Ui.tap(activity, tenant);
    Ui.tap(activity, tab);
    return activity;
  }

  @Test
  public void billingCreatesMonthOnceCopiesAndVoids() throws Exception {
    seed(lease("L1", "A1", "王小明"));
    MainActivity activity = openLedger("王小明", "帳務");
    Ui.tap(activity, "建立當月帳單");
    // The form asks for the previous reading to be typed in, and a reading of 90 below the
    // previous 100 is refused before anything is stored.
    see(activity, "上期讀數請自行填寫");
    Ui.type(activity, "上期／起始電表讀數", "100");
    Ui.type(activity, "本期電表讀數", "90");
    Ui.press(activity, "核對");
    see(activity, "電表讀數不合理");
    Ui.press(activity, "知道了");
    assertEquals(0, stored("invoices").length());
    Ui.type(activity, "本期電表讀數", "150");
    // 150 − 100 = 50 units × rate 5 = 250 of electricity; with 12,000 rent and 200 water the total
    // is 12,450.
    see(activity, "合計 $12,450");
    Ui.press(activity, "核對");
    see(activity, "電費 $250");
    Ui.press(activity, "確認建立");
    JSONArray invoices = stored("invoices");
    // Rent and utilities are stored as two separate invoices for the month.
    assertEquals(2, invoices.length());
    assertEquals(12000, Ledger.forMonth(invoices, "L1", MONTH, "租金").getLong("rent"));
    assertEquals(250, Ledger.forMonth(invoices, "L1", MONTH, "水電").getLong("electricity"));
    // Opened again for the same month: the fields are locked and nothing is added twice.
    Ui.tap(activity, "建立當月帳單");
    Ui.press(activity, "核對");
    // A second attempt for the same month finds both invoices and adds nothing, which the count
    // afterwards confirms.
    see(activity, "此月份已完整建立");
    Ui.press(activity, "返回");
    Ui.press(activity, "取消");
    assertEquals(2, stored("invoices").length());
    Ui.tap(activity, "帳單明細");
    Ui.tap(activity, "複製 " + MONTH + " 繳費明細");
    String clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    // The copied statement must include the unit and tenant, the rent, the meter range and the
    // 12,450 still due.
    assertTrue(clip, clip.contains("A1 · 王小明") && clip.contains("租金：$12,000") && clip.contains("電表：100 → 150") && clip.contains("尚需繳付：$12,450"));
    operate(activity, "帳單內容", "撤銷水電");
    Ui.type(activity, "作廢／撤銷原因", "讀數抄錯");
    Ui.press(activity, "核對");
    Ui.press(activity, "確認作廢／撤銷");
    // Voiding the utilities bill removes that invoice and records the void under kind "invoices",
    // leaving only the 12,000 rent receivable.
    assertEquals(1, stored("invoices").length());
    assertEquals("invoices", stored("voidRecords").getJSONObject(0).getString("kind"));
    see(activity, "應收 $12,000 · 已付 $0");
  }

  @Test
  public void rentListFiltersAndReceiptPaysBill() throws Exception {
    JSONObject paying = lease("L1", "A1", "王小明"), fresh = lease("L2", "B2", "陳大文");
    seed(paying, fresh);
    // Only L1 has a bill this month, so L2 shows as not yet billed.
    put("invoices", rentInvoice(paying, MONTH));
    MainActivity activity = Ui.launch().get();
    nav(activity, "收租");
    see(activity, "待繳 $12,000");
    see(activity, "未開單");
    Ui.tap(activity, "搜尋與篩選");
    // Filter option 1 keeps the tenant with an unpaid bill and hides the unbilled one.
    Ui.choose(activity, "狀態篩選", 1);
    see(activity, "王小明");
    assertFalse(Ui.screen(activity).contains("陳大文"));
    Ui.choose(activity, "狀態篩選", 0);
    Ui.type(activity, "搜尋姓名", "陳");
    see(activity, "陳大文");
    assertFalse(Ui.screen(activity).contains("王小明"));
    // Clearing the search brings both tenants back before the payment is entered.
    Ui.type(activity, "搜尋姓名", "");
    Ui.tap(activity, "王小明");
    Ui.tap(activity, "收到租金");
    Ui.type(activity, "實際收到金額", "12000");
    Ui.press(activity, "核對");
    see(activity, MONTH + " 租金 $12,000");
    Ui.press(activity, "確認入帳");
    JSONObject receipt = stored("receipts").getJSONObject(0);
    assertEquals(12000, receipt.getLong("amount"));
    assertEquals(1, receipt.getJSONArray("allocations").length());
    // The full 12,000 is allocated to the single open invoice, so the amount still due drops to
    // zero.
    see(activity, "帳單待繳（含未到期）\n$0");
    Ui.tap(activity, "帳務");
    see(activity, "應收 $12,000 · 已付 $12,000");
    Ui.tap(activity, "返回上一頁");
    see(activity, "帳單繳清");
  }

  /** A receipt in the shape receiptForm stores. */
  private static JSONObject receipt(String leaseId, LocalDate date, long amount, String note) throws Exception {
    // Allocations are computed from the invoices and receipts stored when this is called, then the
    // first account's id is attached.
    JSONObject receipt = Ledger.receipt(leaseId, date.toString(), "土銀", amount, note, stored("invoices"), stored("receipts")).put("accountId", stored("accounts").getJSONObject(0).getString("id"));
    JSONArray receipts = stored("receipts").put(receipt);
    catalog().edit().putString("receipts", receipts.toString()).commit();
    return receipt;
  }

  @Test
  public void overpaymentCreditIsAllocatedRefundedAndRefundVoided() throws Exception {
    JSONObject lease = lease("L1", "A1", "王小明");
    seed(lease);
    // Only last month's bill exists when the 15,000 receipt is made, so 12,000 is allocated and
    // 3,000 remains unallocated.
    put("invoices", rentInvoice(lease, MONTH.minusMonths(1)));
    receipt("L1", TODAY, 15000, "轉帳");
    // This month's bill is added afterwards, keeping last month's, so it can be paid from the
    // unallocated credit.
    put("invoices", stored("invoices").get(0), rentInvoice(lease, MONTH));
    MainActivity activity = openLedger("王小明", "概況");
    see(activity, "尚未分配 $3,000");
    Ui.tap(activity, "未分配收款／退款");
    operate(activity, "原收款 $15,000", "抵付帳單");
    Ui.type(activity, "本次抵付金額", "2000");
    Ui.press(activity, "核對");
    Ui.press(activity, "確認分配");
    // 12,000 + 2,000 = 14,000 allocated, leaving 1,000.
    assertEquals(14000, Ledger.allocated(stored("receipts").getJSONObject(0)));
    see(activity, "未分配餘額 $1,000");
    operate(activity, "原收款 $15,000", "預收租金退款");
    Ui.type(activity, "本次退款金額", "1500");
    Ui.type(activity, "退款原因", "多收退回");
    Ui.press(activity, "核對");
    // A refund of 1,500 exceeds the 1,000 left and is refused with a note that only the
    // unallocated balance can be refunded.
    see(activity, "未分配餘額內的金額");
    Ui.press(activity, "知道了");
    Ui.type(activity, "本次退款金額", "400");
    Ui.press(activity, "核對");
    Ui.press(activity, "確認已退款");
    // 1,000 − 400 = 600 remains after the refund.
    assertEquals(600, RentCredits.available(stored("receipts").getJSONObject(0)));
    operate(activity, "預收租金退款 $400", "撤銷錯誤退款登錄");
    Ui.type(activity, "撤銷原因", "登錄錯誤");
    Ui.press(activity, "核對");
    Ui.press(activity, "確認撤銷");
    JSONObject refund = RentCredits.refunds(stored("receipts").getJSONObject(0)).getJSONObject(0);
    // A voided refund stays in the list with void set to true, and the full 1,000 becomes
    // available again.
    assertTrue(refund.getBoolean("void"));
    assertEquals(1000, RentCredits.available(stored("receipts").getJSONObject(0)));
    see(activity, "已撤銷");
  }

  @Test
  public void paymentHistoryTotalsFiltersAndDetail() throws Exception {
    JSONObject lease = lease("L1", "A1", "王小明");
    seed(lease);
    put("invoices", rentInvoice(lease, MONTH.minusMonths(1)), rentInvoice(lease, MONTH));
    receipt("L1", MONTH.minusMonths(1).atDay(5), 12000, "上月");
    JSONObject current = receipt("L1", TODAY, 13000, "本月");
    JSONArray receipts = stored("receipts");
    // A 1,000 refund is attached to this month's 13,000 receipt and stored back.
    receipts.getJSONObject(1).put("refunds", new JSONArray().put(new JSONObject().put("id", "r1").put("date", TODAY.toString()).put("accountId", current.getString("accountId")).put("amount", 1000).put("note", "多收退回").put("void", false)));
    catalog().edit().putString("receipts", receipts.toString()).commit();
    put("deposits", Deposits.movement("L1", current.getString("accountId"), TODAY.toString(), "收到押金", 24000, "押金"));
    MainActivity activity = Ui.launch().get();
    nav(activity, "收租");
    Ui.tap(activity, "收款紀錄");
    // The default range covers this month: 13,000 + 24,000 deposit − 1,000 refund = 36,000 over
    // three rows.
    see(activity, "符合查詢 3 筆 · 淨流入 $36,000");
    see(activity, "−$1,000");
    Ui.tap(activity, "搜尋與篩選");
    Ui.choose(activity, "月份範圍", 1);
    // Range option 1 adds last month's 12,000, giving four rows and 48,000.
    see(activity, "符合查詢 4 筆 · 淨流入 $48,000");
    Ui.choose(activity, "收款類型", 2);
    // Type option 2 leaves only the 24,000 deposit.
    see(activity, "符合查詢 1 筆 · 淨流入 $24,000");
    Ui.choose(activity, "收款類型", 0);
    Ui.type(activity, "搜尋租客", "上月");
    // The search also matches receipt notes, so "上月" finds last month's 12,000 receipt.
    see(activity, "符合查詢 1 筆 · 淨流入 $12,000");
    Ui.tap(activity, MONTH.minusMonths(1).atDay(5) + " · 租金水電");
    see(activity, "租客：王小明");
    see(activity, "備註：上月");
  }
}
