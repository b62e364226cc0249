/*
 * Drives MainActivity under Robolectric through deposits, move-out settlement, meter readings and
 * voiding, tapping and typing by visible text through Ui, then checks both the screen text and the
 * JSON arrays stored in the "catalog" SharedPreferences. seed writes one property, unit, lease and
 * bank account before launch, and single tests add deposits, invoices, receipts or a second lease
 * on top. openLease reaches a lease's page through the report screens; item and menu pick entries
 * from dialog lists and popup menus. Camera and picker replies are simulated by writing JPEG bytes
 * to the app's output Uri or registering a stream for a content Uri.
 */
package com.lorletor.rental;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 8, 9, 10 and 17 driven through MainActivity: deposits, move-out settlement, meter readings, void records. */
@RunWith(RobolectricTestRunner.class)
public class DepositsSettlementMetersTest {
  /**
   * The preferences file the app reads and writes; tests seed it before launch and read stored
   * arrays back from it afterwards.
   */
  private static SharedPreferences catalog() { return RuntimeEnvironment.getApplication().getSharedPreferences("catalog", 0); }

  /**
   * Rent 10000, deposit 20000, water 300, electricRate 5 and initialMeter 100 are the defaults the
   * settlement form reads when no bill overrides them.
   */
  private static JSONObject lease(String id, String unit, String code, String tenant) throws Exception {
    return new JSONObject().put("id", id).put("unitId", unit).put("unitCodeSnapshot", code).put("tenant", tenant).put("email", "wang@gmail.com")
      .put("start", "2024-01-01").put("end", "2024-12-31").put("rent", 10000).put("dueDay", 5).put("cycle", "月繳").put("deposit", 20000)
      .put("utilities", "管理者代收水電").put("electricRate", 5).put("initialMeter", 100).put("water", 300);
  }

  /**
   * A rent bill on lease L1 due on the fifth of the month, with no water or electricity charge.
   */
  private static JSONObject rentBill(String id, String month, long rent) throws Exception {
    return new JSONObject().put("id", id).put("leaseId", "L1").put("month", month).put("kind", "租金").put("due", month + "-05").put("rent", rent).put("water", 0).put("electricity", 0).put("tenantSnapshot", "王小明").put("unitCodeSnapshot", "A1");
  }

  /** A property, unit A1 with lease L1 (as saveLease writes them) and a bank account. */
  private static void seed() throws Exception {
    // commit writes synchronously, so the data is in place before Ui.launch starts the activity.
    catalog().edit()
      .putString("properties", new JSONArray().put(new JSONObject().put("id", "P1").put("name", "甲棟").put("type", "建築物")).toString())
      .putString("units", new JSONArray().put(new JSONObject().put("id", "U1").put("propertyId", "P1").put("code", "A1").put("type", "房間").put("enabled", true)).toString())
      .putString("leases", new JSONArray().put(lease("L1", "U1", "A1", "王小明")).toString())
      .putString("accounts", new JSONArray().put(new JSONObject().put("id", "AC1").put("name", "甲帳戶").put("type", "銀行").put("start", "2024-01-01").put("opening", 0).put("propertyId", "P1")).toString())
      .commit();
  }

  /**
   * A key never written reads as "[]", so a length of 0 also covers arrays the app never stored.
   */
  private static JSONArray stored(String key) throws Exception { return new JSONArray(catalog().getString(key, "[]")); }

  /** Opens a lease's page as the user does: 報表 → 管理總覽 → 押金總覽 → the lease. */
  private static MainActivity openLease(String card) {
    MainActivity a = Ui.launch().get();
    Ui.tap(a, "報表"); Ui.tap(a, "管理總覽"); Ui.tap(a, "押金總覽"); Ui.tap(a, card);
    return a;
  }

  /** Types into the input whose hint holds the text (the labels beside inputs share its words). */
  /** Picks an entry of the list in the dialog on top (AlertDialog items). */
  private static void item(MainActivity a, String text) {
    // Searches every ListView in the top dialog, compares each item's text, clicks the match and
    // idles so its effects run; otherwise it fails with the screen text.
    for (View v : Ui.all(Ui.top(a)))
      if (v instanceof ListView) { ListView l = (ListView) v;
        for (int i = 0; i < l.getAdapter().getCount(); i++) if (String.valueOf(l.getAdapter().getItem(i)).equals(text)) { l.performItemClick(null, i, i); Ui.idle(); return; } }
    throw new AssertionError("no item " + text + " in:\n" + Ui.screen(a));
  }

  /** Opens the first operations button (a record's 更多操作 by default) and picks the entry. */
  private static void menu(MainActivity a, String label) { menu(a, "此筆紀錄的更多操作", label); }
  /**
   * Takes the popup Robolectric shows last, calls its item listener directly for the matching
   * title, then idles.
   */
  private static void menu(MainActivity a, String button, String label) {
    Ui.tap(a, button);
    PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < p.getMenu().size(); i++) if (p.getMenu().getItem(i).getTitle().toString().equals(label)) { shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(i)); Ui.idle(); return; }
    throw new AssertionError("no menu item " + label);
  }

  @Test
  public void depositsReceiveRefundOverviewAndOverRefundRefused() throws Exception {
    seed();
    MainActivity a = openLease("A1 · 王小明");
    // The escaped label names the lease-page tab that holds the deposit buttons tapped next.
    Ui.tap(a, "\u62bc\u91d1\uff0f\u7d50\u7b97");
    Ui.tap(a, "＋ 收到押金");
    Ui.type(a, "收取日期", "2024-01-02"); Ui.type(a, "實際收到押金金額", "20000"); Ui.type(a, "備註", "首期");
    // 核對 shows a preview first; nothing is stored until the confirm button.
    Ui.press(a, "核對"); Ui.press(a, "確認收到押金");
    Ui.tap(a, "退還押金");
    Ui.type(a, "退款日期", "2024-02-01"); Ui.type(a, "實際退款金額", "5000");
    Ui.press(a, "核對"); Ui.press(a, "確認退還押金");
    // 20000 received less 5000 refunded leaves 15000.
    assertTrue(Ui.screen(a), Ui.screen(a).contains("押金餘額 $15,000"));
    JSONArray deposits = stored("deposits");
    assertEquals(2, deposits.length());
    // The refund is its own entry with a positive amount and its own kind, following the deposit
    // received.
    assertEquals(5000, deposits.getJSONObject(1).getLong("amount"));
    assertEquals("退還押金", deposits.getJSONObject(1).getString("kind"));
    // A refund above the 15000 held is refused and nothing is stored.
    Ui.tap(a, "退還押金");
    // 15001 is one more than the 15000 still held.
    Ui.type(a, "退款日期", "2024-02-02"); Ui.type(a, "實際退款金額", "15001");
    Ui.press(a, "核對");
    assertTrue(Ui.screen(a).contains("退款超過該租約當時已收押金"));
    assertEquals(2, stored("deposits").length());
    // Dismisses the error, leaves the form discarding its changes and goes back to the overview.
    Ui.press(a, "知道了"); Ui.press(a, "取消"); Ui.press(a, "放棄變更"); Ui.tap(a, "返回上一頁");
    String overview = Ui.screen(a);
    // The overview shows 20000 received, 5000 refunded, nothing offset and 15000 held.
    assertTrue(overview, overview.contains("押金總覽") && overview.contains("A1 · 王小明") && overview.contains("已收 $20,000") && overview.contains("已退 $5,000 · 抵付 $0 · 持有／待退 $15,000"));
  }

  @Test
  public void moveOutSettlementWithDepositOffsetTopUpOverviewAndCopy() throws Exception {
    seed();
    // The tenant paid only 15000 of the lease's 20000 deposit, and there is an April rent bill of
    // 9000.
    catalog().edit()
      .putString("deposits", new JSONArray().put(new JSONObject().put("id", "D1").put("leaseId", "L1").put("accountId", "AC1").put("date", "2024-01-02").put("kind", "收到押金").put("amount", 15000).put("note", "").put("void", false).put("tenantSnapshot", "王小明").put("unitCodeSnapshot", "A1")).toString())
      .putString("invoices", new JSONArray().put(rentBill("I4", "2024-04", 9000)).toString()).commit();
    MainActivity a = openLease("A1 · 王小明");
    Ui.tap(a, "\u62bc\u91d1\uff0f\u7d50\u7b97");
    Ui.tap(a, "退租／結算費用");
    Ui.type(a, "退租日期", "2024-03-15");
    // With no bill for the final month the form falls back to the lease's rent of 10000 and water
    // of 300.
    assertEquals("10,000", Ui.field(Ui.top(a), "最後一期租金").getText().toString());
    assertEquals("300", Ui.field(Ui.top(a), "最後一期水費").getText().toString());
    Ui.type(a, "上期電表讀數", "100"); Ui.type(a, "最後電表讀數", "200");
    Ui.press(a, "核對");
    // Moving out in March is refused because a bill falls after that date, and no settlement is
    // stored.
    assertTrue(Ui.screen(a), Ui.screen(a).contains("退租日後仍有帳單"));
    assertEquals(0, stored("settlements").length());
    Ui.press(a, "知道了");
    // Moving out in April: the April rent bill is found and locked, the utility bill is planned.
    Ui.type(a, "退租日期", "2024-04-15");
    // With an April move-out the existing 9000 bill fills the rent and the field is locked.
    assertEquals("9,000", Ui.field(Ui.top(a), "最後一期租金").getText().toString());
    assertFalse(Ui.field(Ui.top(a), "最後一期租金").isEnabled());
    Ui.type(a, "上期電表讀數", "100"); Ui.type(a, "最後電表讀數", "200"); Ui.type(a, "向租客收修繕費", "5000");
    Ui.press(a, "核對");
    String preview = Ui.screen(a);
    // 9000 rent + 300 water + (200 − 100) × 5 = 500 electricity + 5000 repair = 14800, all taken
    // from the 15000 deposit, leaving 200 to refund.
    assertTrue(preview, preview.contains("費用合計 $14,800") && preview.contains("押金抵付 $14,800") && preview.contains("應退押金 $200 · 需補繳 $0"));
    Ui.press(a, "返回修改");
    // Raising the repair to 6000 gives 15800, above the 15000 deposit, so 800 is owed.
    Ui.type(a, "向租客收修繕費", "6000");
    Ui.press(a, "核對"); Ui.press(a, "確認退租結算");
    JSONObject s = stored("settlements").getJSONObject(0);
    assertEquals(15800, s.getLong("total"));
    assertEquals(15000, s.getLong("depositUsed"));
    // Confirming also stamps the lease with its end date.
    assertEquals("2024-04-15", stored("leases").getJSONObject(0).getString("terminatedOn"));
    assertTrue(Ui.screen(a).contains("尚需補繳 $800 · 押金尚待退 $0"));
    Ui.tap(a, "＋ 收到結算補繳");
    // A 300 top-up is stored as a payment inside the settlement.
    Ui.type(a, "補繳收款日期", "2024-04-20"); Ui.type(a, "實際收到補繳金額", "300"); Ui.type(a, "備註", "第一筆");
    Ui.press(a, "核對"); Ui.press(a, "確認收款");
    assertEquals(300, stored("settlements").getJSONObject(0).getJSONArray("payments").getJSONObject(0).getLong("amount"));
    Ui.tap(a, "複製退租結算明細");
    String copied = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    // The copied text shows the 800 owed less the 300 paid: 500.
    assertTrue(copied, copied.contains("退租日 2024-04-15") && copied.contains("押金抵付 $15,000") && copied.contains("尚需補繳 $500"));
    Ui.tap(a, "返回上一頁"); Ui.tap(a, "返回");
    // The settlement overview shows the same 500 outstanding for this lease.
    Ui.tap(a, "退租結算與待收／待退");
    assertTrue(Ui.screen(a), Ui.screen(a).contains("尚待補繳 $500 · 押金尚待退 $0") && Ui.screen(a).contains("A1 · 王小明"));
    // The ended lease's contract: a PDF that fails to read after the screen has closed shows nothing on it.
    Ui.tap(a, "A1 · 王小明"); Ui.tap(a, "附件"); Ui.tap(a, "PDF 合約操作");
    Ui.failAfterClosing(a);
  }

  @Test
  public void meterReadingsWithAndWithoutPhotoViewedAndVoided() throws Exception {
    seed();
    MainActivity a = openLease("A1 · 王小明");
    // The escaped label names the lease-page tab that holds the meter button tapped next.
    Ui.tap(a, "\u5e33\u52d9");
    Ui.tap(a, "抄電表／查看照片");
    Ui.tap(a, "＋ 新增抄表紀錄");
    // The first reading, 100 to 150, is saved without a photo.
    Ui.type(a, "用電帳單月份", "2024-02"); Ui.type(a, "實際抄表日期", "2024-02-28"); Ui.type(a, "上期／起始電表讀數", "100"); Ui.type(a, "本期電表讀數", "150");
    Ui.press(a, "只存讀數"); Ui.press(a, "儲存");
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A plain 40 by 30 JPEG made with ImageIO stands for the picture in both photo paths.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    // Camera: the device writes the picture to the EXTRA_OUTPUT Uri (PhotoProvider) and returns OK.
    Ui.tap(a, "＋ 新增抄表紀錄");
    Ui.type(a, "用電帳單月份", "2024-03"); Ui.type(a, "實際抄表日期", "2024-03-31");
    // The previous-reading field is prefilled with 150, the last saved current reading.
    assertEquals("150", Ui.field(Ui.top(a), "上期／起始電表讀數").getText().toString());
    Ui.type(a, "本期電表讀數", "230");
    Ui.press(a, "附上照片"); item(a, "開啟相機拍照");
    // The app asks for the picture to be written to a Uri of its own photos authority.
    Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.lorletor.rental.photos", output.getAuthority());
    a.getContentResolver().openOutputStream(output, "w").write(jpeg.toByteArray()); // unbuffered; closing trips Robolectric on Java 17
    // The reply carries no data; the picture is already at the Uri the app chose.
    shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null); Ui.idle();
    Ui.press(a, "儲存");
    // Picker: the device hands back a content Uri to a picture; the app copies it in.
    Ui.tap(a, "＋ 新增抄表紀錄");
    Ui.type(a, "用電帳單月份", "2024-04"); Ui.type(a, "實際抄表日期", "2024-04-30"); Ui.type(a, "本期電表讀數", "300");
    Ui.press(a, "附上照片"); item(a, "從相簿／檔案選照片");
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    // The picked Uri belongs to another app, so its content is served from a cache file registered
    // with the shadow resolver.
    File mine = new File(a.getCacheDir(), "pick.jpg"); Files.write(mine.toPath(), jpeg.toByteArray());
    Uri picked = Uri.parse("content://com.example.gallery/pick.jpg");
    shadowOf(a.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(mine));
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    // The test waits for the confirm screen instead of pressing save straight away.
    Ui.waitFor(() -> Ui.screen(a).contains("確認抄表與照片"));
    Ui.press(a, "儲存");
    JSONArray readings = stored("meterReadings");
    assertEquals(3, readings.length());
    // The reading without a photo has an empty file name; the camera reading is named after the
    // last segment of the output Uri.
    assertEquals("", readings.getJSONObject(0).getString("file"));
    assertEquals(output.getLastPathSegment(), readings.getJSONObject(1).getString("file"));
    // Both photo readings have files in meter-photos holding exactly the bytes that were supplied.
    for (int i = 1; i < 3; i++) assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(a.getFilesDir(), "meter-photos/" + readings.getJSONObject(i).getString("file")).toPath()));
    String panel = Ui.screen(a);
    // Newest month first: April, then March, then February.
    assertTrue(panel, panel.indexOf("2024-04 · 抄表日") < panel.indexOf("2024-03 · 抄表日") && panel.indexOf("2024-03 · 抄表日") < panel.indexOf("2024-02 · 抄表日"));
    // 230 − 150 = 80 units used.
    assertTrue(panel.contains("電表 150 → 230 · 用量 80 度"));
    Ui.tap(a, "查看電表照片");
    assertTrue(Ui.all(Ui.top(a)).stream().anyMatch(v -> v instanceof PhotoViewerView));
    Ui.tap(a, "返回照片列表");
    // The first operations button belongs to the top entry, April, which is the third reading
    // stored, so it becomes void.
    menu(a, "撤銷"); Ui.press(a, "確認撤銷");
    readings = stored("meterReadings");
    assertTrue(readings.getJSONObject(2).getBoolean("void"));
    // PhotoProvider serves only its own names, in one path segment.
    for (String bad : new String[]{"notes.txt", "sub/" + output.getLastPathSegment()})
      try { a.getContentResolver().openInputStream(Uri.parse("content://com.lorletor.rental.photos/" + bad)); fail(bad); } catch (FileNotFoundException expected) {}
    // A picked photo that fails to read after the screen has closed shows nothing on it.
    Ui.tap(a, "＋ 新增抄表紀錄");
    // The previous reading is typed again here, starting from 300.
    Ui.type(a, "用電帳單月份", "2024-05"); Ui.type(a, "實際抄表日期", "2024-05-31"); Ui.type(a, "上期／起始電表讀數", "300"); Ui.type(a, "本期電表讀數", "400");
    Ui.press(a, "附上照片"); item(a, "從相簿／檔案選照片");
    Ui.failAfterClosing(a);
  }

  @Test
  public void voidingInvoiceReceiptAndLeaseKeepsThemInArchives() throws Exception {
    seed();
    // Adds unit A2 with a second lease, a rent bill on L1 and a 3000 receipt on L1.
    catalog().edit()
      .putString("units", stored("units").put(new JSONObject().put("id", "U2").put("propertyId", "P1").put("code", "A2").put("type", "房間").put("enabled", true)).toString())
      .putString("leases", stored("leases").put(lease("L2", "U2", "A2", "李大華")).toString())
      .putString("invoices", new JSONArray().put(rentBill("I1", "2024-01", 10000)).toString())
      .putString("receipts", new JSONArray().put(new JSONObject().put("id", "R1").put("leaseId", "L1").put("date", "2024-01-10").put("account", "甲帳戶").put("amount", 3000).put("note", "").put("allocations", new JSONArray()).put("accountId", "AC1")).toString())
      .commit();
    MainActivity a = openLease("A1 · 王小明");
    Ui.tap(a, "\u5e33\u52d9");
    Ui.tap(a, "帳單明細"); menu(a, "撤銷租金");
    Ui.type(a, "作廢／撤銷原因", "重複開立"); Ui.press(a, "核對"); Ui.press(a, "確認作廢／撤銷");
    // With the bill gone, the first operations button now belongs to the receipt.
    menu(a, "撤銷");
    Ui.type(a, "作廢／撤銷原因", "誤登錄"); Ui.press(a, "核對"); Ui.press(a, "確認作廢／撤銷");
    // Voided bills and receipts leave their active arrays entirely.
    assertEquals(0, stored("invoices").length());
    assertEquals(0, stored("receipts").length());
    Ui.tap(a, "作廢／撤銷歷史");
    String archive = Ui.screen(a);
    // The void history still lists both records.
    assertTrue(archive, archive.contains("撤銷收款 · 2024-01-10") && archive.contains("撤銷帳單 · 2024-01"));
    Ui.tap(a, "返回"); Ui.tap(a, "返回上一頁");
    Ui.tap(a, "A2 · 李大華");
    menu(a, "租約更多操作", "作廢誤建租約");
    Ui.type(a, "作廢／撤銷原因", "建錯單位"); Ui.press(a, "核對"); Ui.press(a, "確認作廢／撤銷");
    // Only the second lease is voided, so one lease remains.
    assertEquals(1, stored("leases").length());
    JSONArray voids = stored("voidRecords");
    // voidRecords keeps each void in the order done, with the source array's name as kind, the
    // full record under previous, the reason and the owning lease id, which for a lease is its own
    // id.
    assertEquals(3, voids.length());
    String[][] expected = {{"invoices", "I1", "重複開立", "L1"}, {"receipts", "R1", "誤登錄", "L1"}, {"leases", "L2", "建錯單位", "L2"}};
    for (int i = 0; i < 3; i++) {
      JSONObject v = voids.getJSONObject(i);
      assertEquals(expected[i][0], v.getString("kind")); assertEquals(expected[i][1], v.getJSONObject("previous").getString("id"));
      assertEquals(expected[i][2], v.getString("reason")); assertEquals(expected[i][3], v.getString("leaseId"));
    }
    Ui.tap(a, "返回上一頁"); Ui.tap(a, "返回");
    // The voided lease stays reachable under its unit, showing the reason and its original term.
    Ui.tap(a, "不動產"); Ui.tap(a, "甲棟"); Ui.tap(a, "A2");
    Ui.tap(a, "作廢租約 · A2 · 李大華");
    assertTrue(Ui.screen(a), Ui.screen(a).contains("原因：建錯單位") && Ui.screen(a).contains("原租期 2024-01-01 ～ 2024-12-31"));
  }
}
