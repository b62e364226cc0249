/*
 * Robolectric tests of the home tab, properties and units, and leases, driven through MainActivity
 * with the shared Ui helpers and checked against both the screen text and the JSON arrays in the
 * "catalog" SharedPreferences. Where a step belongs to another feature, such as billing or
 * move-out, the test builds the records with Ledger.invoice, Ledger.receipt or Settlements.plan
 * and commits them straight to the preferences before going back to the UI. Dates are relative to
 * TODAY, so expiry and overdue checks hold on any run date.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 1-3 (home tab, properties and units, leases), each driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomePropertiesLeasesTest {
  /**
   * Leases and bills are built relative to today in this zone, so day counts such as 距到期 20 天 come
   * out the same on any run date.
   */
  private static final LocalDate TODAY = LocalDate.now(ZoneId.of("Asia/Taipei"));

  private static SharedPreferences catalog() { return RuntimeEnvironment.getApplication().getSharedPreferences("catalog", Context.MODE_PRIVATE); }
  private static JSONArray stored(String key) throws Exception { return new JSONArray(catalog().getString(key, "[]")); }
  /**
   * The first row whose field equals the value is returned, or null; optString gives "" for a
   * missing field, so such rows never match a non-empty value.
   */
  private static JSONObject row(String key, String field, String value) throws Exception { JSONArray rows = stored(key); for (int i = 0; i < rows.length(); i++) if (value.equals(rows.getJSONObject(i).optString(field))) return rows.getJSONObject(i); return null; }

  private static void pick(String label) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      // The latest popup's own click listener is called with the matching item, the same path a
      // real tap on that menu item takes.
      if (item.getTitle().toString().equals(label)) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); Ui.idle(); return; }
    }
    throw new AssertionError("no menu item " + label);
  }

  private static void addProperty(MainActivity activity, String name) {
    Ui.tap(activity, "＋ 新增物件");
    Ui.type(activity, "不動產名稱", name);
    Ui.press(activity, "儲存");
  }

  private static void addUnit(MainActivity activity, String code) {
    Ui.tap(activity, "＋ 新增單位");
    Ui.type(activity, "代號", code);
    Ui.press(activity, "儲存");
  }

  /** Fills the open lease editor (new lease: start fills end one year later and the first due date). */
  private static void leaseValues(MainActivity activity, String tenant, String email, LocalDate start, LocalDate end) {
    Ui.type(activity, "租客姓名", tenant);
    Ui.type(activity, "Gmail", email);
    Ui.type(activity, "起租日", start.toString());
    // With no end date given, the editor keeps the end it fills in itself, one year after the
    // start.
    if (end != null) Ui.type(activity, "到期日", end.toString());
    Ui.type(activity, "每月金額", "12000");
    Ui.type(activity, "無押金填", "24000");
  }

  private static void addLease(MainActivity activity, String unit, String tenant, LocalDate start, LocalDate end) {
    // The unit row's text carries two spaces and a chevron after the code.
    Ui.tap(activity, unit + "  ›");
    Ui.tap(activity, "＋ 新增租約");
    leaseValues(activity, tenant, unit + "@gmail.com", start, end);
    Ui.press(activity, "儲存");
    // Going back after saving returns from the unit's lease screen to the property's unit list.
    activity.onBackPressed(); Ui.idle();
  }

  @Test
  public void homeCardsTasksAndAlerts() throws Exception {
    MainActivity activity = Ui.launch().get();
    touch(activity, "不動產");
    addProperty(activity, "A 棟");
    addProperty(activity, "B 棟");
    Ui.tap(activity, "A 棟  ›");
    addUnit(activity, "A1");
    // This lease ends in 20 days, which puts it in the expiry alerts.
    addLease(activity, "A1", "王小明", TODAY.minusMonths(11), TODAY.plusDays(20));
    activity.onBackPressed(); Ui.idle();
    Ui.tap(activity, "B 棟  ›");
    addUnit(activity, "B1");
    // With no end given, this lease runs a year from one month ago, so it stays out of the alerts.
    addLease(activity, "B1", "李大華", TODAY.minusMonths(1), null);
    assertEquals(2, stored("leases").length());
    // Billing is the next job's: bills in the shape Ledger.invoice gives, one past due and unpaid, one this month half paid.
    JSONObject first = row("leases", "tenant", "王小明"), second = row("leases", "tenant", "李大華");
    YearMonth month = YearMonth.from(TODAY);
    // The overdue bill is last month's, for 9000 and due on the 5th; the current bill is this
    // month's, for 12000 and due at month end.
    JSONObject overdue = Ledger.invoice(first, month.minusMonths(1), false, 9000, 0, 0).put("due", month.minusMonths(1).atDay(5).toString());
    JSONObject current = Ledger.invoice(second, month, false, 12000, 0, 0).put("due", month.atEndOfMonth().toString());
    JSONArray invoices = new JSONArray().put(overdue).put(current);
    // A 5000 receipt is allocated to the current bill, leaving 7000 of it unpaid.
    JSONObject receipt = Ledger.receipt(second.getString("id"), TODAY.toString(), "現金", 5000, "", new JSONArray().put(current), new JSONArray());
    catalog().edit().putString("invoices", invoices.toString()).putString("receipts", new JSONArray().put(receipt).toString()).commit();
    touch(activity, "首頁");
    String home = Ui.screen(activity);
    // Only the current bill counts as issued this month ($12,000); the unpaid total is 9000 + 7000
    // = $16,000, and only the $9,000 bill is overdue.
    assertTrue(home, home.contains("本月已開帳單 $12,000") && home.contains("本月實際收款 $5,000") && home.contains("所有帳單未付 $16,000") && home.contains("已逾期 $9,000"));
    assertTrue(home, home.contains("已建立 2 筆不動產、2 個出租單位"));
    Ui.tap(activity, "待辦總覽");
    String tasks = Ui.screen(activity);
    assertTrue(tasks, tasks.contains("逾期待收") && tasks.contains("A1 · 王小明") && tasks.contains("已到期帳單未付 $9,000") && tasks.contains("本期租金待開單"));
    // Every shown dialog is closed so the next tap reaches the home screen, not the task list.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
    Ui.idle();
    Ui.tap(activity, "租約到期提醒");
    String alerts = Ui.screen(activity);
    assertTrue(alerts, alerts.contains("到期事項 1 筆") && alerts.contains("A1 · 王小明") && alerts.contains("距到期 20 天"));
    assertFalse(alerts, alerts.contains("李大華"));
  }

  @Test
  public void propertiesAndUnits() throws Exception {
    MainActivity activity = Ui.launch().get();
    touch(activity, "不動產");
    Ui.press(activity, "＋ 新增物件");
    Ui.press(activity, "儲存");
    // Saving with an empty name keeps the dialog open and sets an error on the name field.
    assertEquals("請填名稱", Ui.field(Ui.top(activity), "不動產名稱").getError().toString());
    Ui.press(activity, "取消");
    addProperty(activity, "A 棟");
    addProperty(activity, "B 棟");
    assertEquals(2, stored("properties").length());
    Ui.tap(activity, "A 棟  ›");
    addUnit(activity, "R10");
    addUnit(activity, "R2");
    addUnit(activity, "R1");
    Ui.press(activity, "＋ 新增單位");
    // "r2" clashes with the existing R2, so code duplicates are compared without regard to case
    // within one property.
    Ui.type(activity, "代號", "r2");
    Ui.press(activity, "儲存");
    assertEquals("同一不動產內代號不能重複", Ui.field(Ui.top(activity), "代號").getError().toString());
    Ui.press(activity, "取消");
    Ui.press(activity, "放棄變更");
    // The refused duplicate is not stored, so three units remain.
    assertEquals(3, stored("units").length());
    // The same code under the other property is allowed.
    activity.onBackPressed(); Ui.idle();
    Ui.tap(activity, "B 棟  ›");
    addUnit(activity, "R1");
    assertEquals(4, stored("units").length());
    activity.onBackPressed(); Ui.idle();
    // Three units under A and one under B, none leased, give four vacant units.
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("出租中 0\n未出租 4"));
    Ui.tap(activity, "A 棟  ›");
    Ui.tap(activity, "此筆紀錄的更多操作");
    pick("修改不動產名稱");
    Ui.type(activity, "不動產名稱", "A 棟大樓");
    Ui.press(activity, "儲存");
    assertEquals("A 棟大樓", row("properties", "name", "A 棟大樓").getString("name"));
    assertTrue(Ui.screen(activity).contains("A 棟大樓"));
    // Disable R2: it leaves the vacancy count, and comes back when enabled again.
    Ui.tap(activity, "R2  ›");
    Ui.tap(activity, "此筆紀錄的更多操作");
    pick("停用出租（保留歷史）");
    Ui.press(activity, "確認");
    assertFalse(row("units", "code", "R2").getBoolean("enabled"));
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("停用出租"));
    activity.onBackPressed(); Ui.idle();
    // Disabling R2 drops it from the vacancy count: 2 on A's screen and 3 across all properties.
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("出租中 0\n未出租 2"));
    activity.onBackPressed(); Ui.idle();
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("出租中 0\n未出租 3"));
    Ui.tap(activity, "A 棟大樓  ›");
    Ui.tap(activity, "R2  ›");
    Ui.tap(activity, "此筆紀錄的更多操作");
    pick("啟用出租");
    Ui.press(activity, "確認");
    assertTrue(row("units", "code", "R2").getBoolean("enabled"));
    activity.onBackPressed(); Ui.idle();
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("出租中 0\n未出租 3"));
    // Codes sort naturally (R1, R2, R10), reversed on request; the search keeps matching codes only.
    String units = Ui.screen(activity);
    // Codes sort naturally by number, so R1 < R2 < R10 rather than in plain string order.
    assertTrue(units, units.indexOf("R1  ›") < units.indexOf("R2  ›") && units.indexOf("R2  ›") < units.indexOf("R10  ›"));
    Ui.press(activity, "搜尋與篩選  ⌄");
    Ui.choose(activity, "排序", 1);
    units = Ui.screen(activity);
    // Sort position 1 reverses the order.
    assertTrue(units, units.indexOf("R10  ›") < units.indexOf("R2  ›") && units.indexOf("R2  ›") < units.indexOf("R1  ›"));
    Ui.type(activity, "搜尋代號", "r1");
    units = Ui.screen(activity);
    // The search "r1" matches R1 and R10 regardless of case, leaving 2 units.
    assertTrue(units, units.contains("R10  ›") && units.contains("R1  ›") && !units.contains("R2  ›") && units.contains("2 個單位"));
  }

  /**
   * The test waits for the "pendingLeaseAttachment" key in these preferences to disappear before
   * checking that an attachment was imported.
   */
  private static SharedPreferences workflow() { return RuntimeEnvironment.getApplication().getSharedPreferences("workflow", Context.MODE_PRIVATE); }

  /**
   * Stored lease attachments are read from here; mkdirs ensures the directory exists before any
   * file is checked.
   */
  private static File photoDir() { File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meter-photos"); dir.mkdirs(); return dir; }

  /** Taps the clickable view described by the text (icon buttons carry only a description). */
  private static void touch(MainActivity activity, String description) {
    // Only an exact, shown, clickable description match is tapped; String.valueOf turns a missing
    // description into "null", which no normal label equals.
    for (View view : Ui.all(Ui.top(activity))) if (description.equals(String.valueOf(view.getContentDescription())) && view.isClickable() && view.isShown()) { view.performClick(); Ui.idle(); return; }
    throw new AssertionError("no control " + description + " in:\n" + Ui.screen(activity));
  }

  /**
   * Returns null when the field carries no error.
   */
  private static String error(MainActivity activity, String hint) { CharSequence error = Ui.field(Ui.top(activity), hint).getError(); return error == null ? null : error.toString(); }

  @Test
  @Config(shadows = {BackupAppearanceTest.ShadowPdfRenderer.class})
  public void leasesWithAttachmentsEditRestoreVoidAndNextTenant() throws Exception {
    // The seed is one property, p1, with two enabled rooms, u1 (A1) and u2 (A2).
    catalog().edit().putString("properties", new JSONArray().put(new JSONObject().put("id", "p1").put("name", "A 棟").put("type", "建築物")).toString())
        .putString("units", new JSONArray().put(new JSONObject().put("id", "u1").put("propertyId", "p1").put("code", "A1").put("type", "房間").put("enabled", true))
            .put(new JSONObject().put("id", "u2").put("propertyId", "p1").put("code", "A2").put("type", "房間").put("enabled", true)).toString()).commit();
    ActivityController<MainActivity> controller = Ui.launch();
    MainActivity activity = controller.get();
    touch(activity, "不動產");
    Ui.tap(activity, "A 棟  ›");
    Ui.tap(activity, "A1  ›");
    Ui.tap(activity, "＋ 新增租約");
    // The start is the first day of the month two months back, so the default one-year end lies
    // ten months ahead.
    LocalDate start = TODAY.minusMonths(2).withDayOfMonth(1);
    // A blank-space name is refused first; after the name is fixed, the non-Gmail address is
    // refused next.
    leaseValues(activity, " ", "wang@yahoo.com", start, null);
    Ui.press(activity, "儲存");
    assertEquals("請填姓名", error(activity, "租客姓名"));
    Ui.type(activity, "租客姓名", "王小明");
    Ui.press(activity, "儲存");
    assertEquals("請填有效 Gmail", error(activity, "Gmail"));
    Ui.type(activity, "Gmail", "wang@gmail.com");
    assertEquals(start.plusYears(1).toString(), Ui.field(Ui.top(activity), "到期日").getText().toString());
    // Starting meter photo by camera: the camera writes into the Uri the app handed it.
    touch(activity, "新增起始電表照片");
    // Item 0 of the photo-source dialog is the camera.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.lorletor.rental.photos", output.getAuthority());
    java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(jpeg.toByteArray()); }
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    Ui.waitFor(() -> !workflow().contains("pendingLeaseAttachment"));
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("點縮圖查看原圖"));
    // Contract PDF by the document picker: a content Uri to a PDF made here.
    touch(activity, "新增 PDF 合約");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");
    // The bytes are encoded as ISO-8859-1 so each character of this minimal PDF becomes exactly
    // one byte.
    shadowOf(activity.getContentResolver()).registerInputStream(document, new java.io.ByteArrayInputStream("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n".getBytes(StandardCharsets.ISO_8859_1)));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    Ui.waitFor(() -> !workflow().contains("pendingLeaseAttachment"));
    String editor = Ui.screen(activity);
    // The contract is listed under the name 租賃合約.pdf, not the picked document's name.
    assertTrue(editor, editor.contains("點縮圖查看原圖") && editor.contains("租賃合約.pdf"));
    // The activity is recreated with the editor open: the editor comes back with its values and attachments.
    Ui.type(activity, "租客姓名", "王小明先生");
    // Recreating the activity with the editor open must bring back the typed name, the Gmail
    // address and both attachments.
    controller.recreate(); Ui.idle();
    activity = controller.get();
    assertEquals("王小明先生", Ui.field(Ui.top(activity), "租客姓名").getText().toString());
    assertEquals("wang@gmail.com", Ui.field(Ui.top(activity), "Gmail").getText().toString());
    editor = Ui.screen(activity);
    assertTrue(editor, editor.contains("A1 · 新增租約") && editor.contains("點縮圖查看原圖") && editor.contains("租賃合約.pdf"));
    Ui.press(activity, "儲存");
    JSONObject lease = row("leases", "tenant", "王小明先生");
    assertNotNull(lease);
    assertEquals("u1", lease.getString("unitId"));
    assertEquals("租賃合約.pdf", lease.getString("contractName"));
    // Both attachments are copied into the app's meter-photos directory under the names stored on
    // the lease.
    assertTrue(new File(photoDir(), lease.getString("initialMeterPhoto")).isFile() && new File(photoDir(), lease.getString("contractFile")).isFile());
    // A second lease overlapping on the same unit is refused.
    Ui.tap(activity, "＋ 新增租約");
    // A start six months after the existing start falls inside that lease's year, so the overlap
    // error appears on the end-date field.
    leaseValues(activity, "陳美玲", "chen@gmail.com", start.plusMonths(6), null);
    Ui.press(activity, "儲存");
    assertEquals("租期與既有租約重疊", error(activity, "到期日"));
    Ui.press(activity, "取消");
    Ui.press(activity, "放棄變更");
    assertEquals(1, stored("leases").length());
    // Edit keeps the id; the ledger's attachments tab shows the contract.
    Ui.tap(activity, start + " ～ ");
    Ui.tap(activity, "附件");
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("PDF 合約") && Ui.screen(activity).contains("租賃合約.pdf"));
    touch(activity, "\u79df\u7d04\u66f4\u591a\u64cd\u4f5c");
    pick("\u4fee\u6539\u79df\u7d04");
    Ui.type(activity, "租客姓名", "王曉明");
    Ui.press(activity, "儲存");
    assertEquals(1, stored("leases").length());
    // The edited lease keeps its id, and no second lease row is added.
    assertEquals(lease.getString("id"), row("leases", "tenant", "王曉明").getString("id"));
    // With a bill, the end date may not move earlier and the rent is locked.
    lease = row("leases", "tenant", "王曉明");
    // A bill for the start month marks the lease as billed.
    catalog().edit().putString("invoices", new JSONArray().put(Ledger.invoice(lease, YearMonth.from(start), false, 12000, 0, 0)).toString()).commit();
    touch(activity, "\u79df\u7d04\u66f4\u591a\u64cd\u4f5c");
    pick("\u4fee\u6539\u79df\u7d04");
    assertFalse(Ui.field(Ui.top(activity), "每月金額").isEnabled());
    // Moving the end to start + 10 months would shorten the one-year term, so saving is refused
    // with a dialog and the stored end stays unchanged.
    Ui.type(activity, "到期日", start.plusMonths(10).toString());
    Ui.press(activity, "儲存");
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("已有帳務的租約只能延長到期日，不能縮短"));
    assertEquals(lease.getString("end"), row("leases", "tenant", "王曉明").getString("end"));
    for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
    Ui.idle();
    // A mistaken lease on A2 is voided: it leaves the active leases and is kept in the void history.
    activity.onBackPressed(); Ui.idle();
    Ui.tap(activity, "A2  ›");
    Ui.tap(activity, "＋ 新增租約");
    leaseValues(activity, "誤建", "wrong@gmail.com", TODAY, null);
    Ui.press(activity, "儲存");
    assertEquals(2, stored("leases").length());
    Ui.tap(activity, TODAY + " ～ ");
    touch(activity, "\u79df\u7d04\u66f4\u591a\u64cd\u4f5c");
    pick("\u4f5c\u5ee2\u8aa4\u5efa\u79df\u7d04");
    Ui.type(activity, "作廢／撤銷原因", "建錯單位");
    Ui.press(activity, "核對");
    Ui.press(activity, "確認作廢／撤銷");
    // The voided lease is removed from the leases array, and the reason is kept in voidRecords.
    assertNull(row("leases", "tenant", "誤建"));
    assertEquals("建錯單位", stored("voidRecords").getJSONObject(0).getString("reason"));
    for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
    Ui.idle();
    // Move-out is the settlement job's: its plan, stored as the app stores it, ends the lease today.
    JSONObject root = new JSONObject();
    // These arrays are what Settlements.plan reads; meterReadings is passed in but not written
    // back afterwards.
    for (String key : new String[]{"leases", "invoices", "receipts", "deposits", "settlements", "meterReadings"}) root.put(key, stored(key));
    JSONObject next = Settlements.plan(root, lease.getString("id"), TODAY.toString(), 6000, 200, 0, 0, 0, 0, "搬離");
    SharedPreferences.Editor moved = catalog().edit();
    for (String key : new String[]{"leases", "invoices", "receipts", "deposits", "settlements"}) moved.putString(key, next.getJSONArray(key).toString());
    moved.commit();
    activity.onBackPressed(); Ui.idle();
    Ui.tap(activity, "A1  ›");
    Ui.tap(activity, "＋ 新增租約");
    leaseValues(activity, "陳美玲", "chen@gmail.com", TODAY, null);
    Ui.press(activity, "儲存");
    // The old lease now ends today, so a new lease starting today still overlaps; starting the
    // next day is accepted.
    assertEquals("租期與既有租約重疊", error(activity, "到期日"));
    Ui.type(activity, "起租日", TODAY.plusDays(1).toString());
    Ui.press(activity, "儲存");
    assertEquals("u1", row("leases", "tenant", "陳美玲").getString("unitId"));
    // The unit screen shows the earlier lease's move-out date.
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("已退租：" + TODAY));
  }
}
