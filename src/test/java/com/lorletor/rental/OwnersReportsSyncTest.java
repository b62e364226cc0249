/*
 * Drives MainActivity under Robolectric through owner setup, the owner monthly report and its CSV
 * and xlsx exports, the management and tenant reports, and Google sync and sharing. seed writes a
 * two-owner catalog straight into the "catalog" preferences before launch, and stored reads those
 * arrays back to check what the app saved. The helpers find views by content description or
 * visible text through Ui and let the main looper idle after each tap. Network calls go either to
 * a SyncEndpointStub or to a ServerSocket that accepts and never answers, so a call can be failed
 * after its screen has closed.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import stubs.SyncEndpointStub;

/** Jobs 18-21 through MainActivity: owners, owner and management reports, tenant report, sync and sharing. */
@RunWith(RobolectricTestRunner.class)
public class OwnersReportsSyncTest {
  /**
   * A missing key reads as "[]", so an array the app never wrote has length 0 instead of throwing.
   */
  private static JSONArray stored(MainActivity a, String key) throws Exception { return new JSONArray(a.getSharedPreferences("catalog", Context.MODE_PRIVATE).getString(key, "[]")); }

  private static void nav(MainActivity a, String tab) {
    // Matches the tab by content description, clicks the first hit and idles so the new screen is
    // built before the next lookup; with no match the test fails naming the tab.
    for (View v : Ui.all(a.getWindow().getDecorView())) if (v.getContentDescription() != null && tab.contentEquals(v.getContentDescription())) { v.performClick(); Ui.idle(); return; }
    throw new AssertionError("no tab " + tab);
  }

  /**
   * Clicks an item by index in the most recent alert dialog, counting from 0 in the dialog's list.
   */
  private static void pick(int item) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); Ui.idle(); }

  /** Picks label from the operations menu of the card whose title shows title. */
  private static void operate(MainActivity a, String title, String label) {
    // Starts at the title view and climbs parents until the subtree holds a more-operations
    // button, so the menu that opens belongs to that card and not to another one.
    View v = Ui.get(Ui.top(a), title);
    while (Ui.find(v, "此筆紀錄的更多操作") == null) v = (View) v.getParent();
    Ui.tap(v, "此筆紀錄的更多操作");
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // The click listener is called directly with the matching item; a missing label fails naming
    // both the label and the card.
    for (int i = 0; i < popup.getMenu().size(); i++) if (popup.getMenu().getItem(i).getTitle().toString().equals(label)) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i)); Ui.idle(); return; }
    throw new AssertionError("no " + label + " for " + title);
  }

  /**
   * Taps back while the top view still has a back button, so it returns all the way to the base
   * screen.
   */
  private static void closePanels(MainActivity a) { while (Ui.find(Ui.top(a), "返回上一頁") != null) Ui.tap(a, "返回上一頁"); }

  private static JSONObject lease(String id, String unitId, String tenant, String code, String email) throws Exception {
    return new JSONObject().put("id", id).put("unitId", unitId).put("tenant", tenant).put("email", email).put("start", "2024-01-01").put("end", "2024-12-31").put("rent", 6000).put("deposit", 12000).put("dueDay", 5)
        .put("water", 200).put("electricRate", 5).put("utilities", "管理者代收水電").put("cycle", "月繳").put("unitCodeSnapshot", code).put("contractFile", "");
  }

  /** Owners 甲 (甲棟, 甲帳戶) and 乙 (乙棟, 乙帳戶), a lease on each, March 2024 bills, receipts, deposits and a shared expense. */
  private static void seed() throws Exception {
    // The first lease carries a tenant Gmail for sharing and the second has none.
    JSONObject l1 = lease("L1", "U1", "王小明", "A1", "wang@gmail.com"), l2 = lease("L2", "U2", "李小華", "B1", "");
    YearMonth march = YearMonth.of(2024, 3);
    // March holds three bills: 6,000 rent and a 450 utilities bill on the first lease, and 8,000
    // rent on the second, 14,450 in all.
    JSONArray invoices = new JSONArray().put(Ledger.invoice(l1, march, false, 6000, 0, 0)).put(Ledger.invoice(l1, march, true, 0, 100, 150)).put(Ledger.invoice(l2, march, false, 8000, 0, 0)), receipts = new JSONArray();
    JSONObject a1 = Bookkeeping.account("甲帳戶", "銀行", "2024-01-01", 1000, "").put("ownerId", "A"), b1 = Bookkeeping.account("乙帳戶", "銀行", "2024-01-01", 0, "").put("ownerId", "B"), cash = Bookkeeping.account("共用現金", "現金", "2024-01-01", 0, "");
    // The two receipts pay the rents in full, 6,000 and 8,000, which leaves only the 450 utilities
    // bill open in the report checks.
    receipts.put(Ledger.receipt("L1", "2024-03-05", "甲帳戶", 6000, "", invoices, receipts).put("accountId", a1.getString("id")));
    receipts.put(Ledger.receipt("L2", "2024-03-06", "乙帳戶", 8000, "", invoices, receipts).put("accountId", b1.getString("id")));
    // The 1,000 repair is split 300 to P1 and 700 to P2 and is paid from the shared cash account,
    // which has no ownerId.
    JSONArray splits = new JSONArray().put(new JSONObject().put("propertyId", "P1").put("amount", 300)).put(new JSONObject().put("propertyId", "P2").put("amount", 700));
    JSONObject catalog = new JSONObject()
        .put("owners", new JSONArray().put(new JSONObject().put("id", "A").put("name", "甲").put("email", "jia@gmail.com")).put(new JSONObject().put("id", "B").put("name", "乙").put("email", "yi@gmail.com")))
        .put("properties", new JSONArray().put(new JSONObject().put("id", "P1").put("name", "甲棟").put("type", "建築物").put("ownerId", "A")).put(new JSONObject().put("id", "P2").put("name", "乙棟").put("type", "建築物").put("ownerId", "B")))
        .put("units", new JSONArray().put(new JSONObject().put("id", "U1").put("propertyId", "P1").put("code", "A1").put("type", "房間").put("enabled", true)).put(new JSONObject().put("id", "U2").put("propertyId", "P2").put("code", "B1").put("type", "房間").put("enabled", true)))
        .put("leases", new JSONArray().put(l1).put(l2)).put("invoices", invoices).put("receipts", receipts).put("accounts", new JSONArray().put(a1).put(b1).put(cash))
        .put("expenses", new JSONArray().put(Bookkeeping.expense("2024-03-10", cash.getString("id"), "修繕", "水管", 1000, splits)))
        .put("deposits", new JSONArray().put(Deposits.movement("L1", a1.getString("id"), "2024-01-02", "收到押金", 12000, "")).put(Deposits.movement("L2", b1.getString("id"), "2024-01-02", "收到押金", 16000, "")));
    // Written with commit before Ui.launch, so the activity finds this catalog when it starts;
    // each top-level key becomes one JSON string entry.
    android.content.SharedPreferences.Editor edit = RuntimeEnvironment.getApplication().getSharedPreferences("catalog", Context.MODE_PRIVATE).edit();
    for (Iterator<String> keys = catalog.keys(); keys.hasNext(); ) { String key = keys.next(); edit.putString(key, catalog.get(key).toString()); }
    edit.commit();
  }

  /** Taps the export, reads the document creator's intent and hands back a document for the app to write. */
  private static byte[] export(MainActivity a, String button, String type, String title) throws Exception {
    Ui.tap(a, button);
    Intent creator = shadowOf(a).getNextStartedActivityForResult().intent;
    // Action, MIME type and suggested title are compared as one string, so a mismatch shows all
    // three at once.
    assertEquals(Intent.ACTION_CREATE_DOCUMENT + " " + type + " " + title, creator.getAction() + " " + creator.getType() + " " + creator.getStringExtra(Intent.EXTRA_TITLE));
    File file = File.createTempFile("report", null);
    // A documents-provider URI whose writes go to the temp file through the shadow resolver's
    // output stream supplier.
    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
    shadowOf(a.getContentResolver()).registerOutputStreamSupplier(uri, () -> { try { return new FileOutputStream(file); } catch (Exception e) { throw new AssertionError(e); } });
    // The toast count is taken before the result is delivered, and waiting for one more toast is
    // how the helper knows the export has ended before it reads the file.
    int toasts = ShadowToast.shownToastCount();
    shadowOf(a).receiveResult(creator, Activity.RESULT_OK, new Intent().setData(uri));
    Ui.waitFor(() -> ShadowToast.shownToastCount() > toasts);
    return Files.readAllBytes(file.toPath());
  }

  /** What the stand-in serves at url: status code and body. */
  private static String fetch(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // A status below 400 reads the normal stream and anything else the error stream, so a 403
    // still returns its body; the result is the code, a space and the UTF-8 body.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) { return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  @Test
  public void ownersOwnPropertiesAndAccountsAndRefuseAnotherOwnersAccount() throws Exception {
    MainActivity a = Ui.launch().get();
    nav(a, "不動產");
    for (String name : new String[]{"甲棟", "乙棟"}) { Ui.tap(a, "新增物件"); Ui.type(a, "不動產名稱", name); Ui.tap(a, "儲存"); }
    nav(a, "記帳"); Ui.tap(a, "帳戶");
    for (int i = 1; i <= 2; i++) { Ui.tap(a, "新增帳戶"); Ui.type(a, "帳戶代稱", i == 1 ? "甲帳戶" : "乙帳戶"); Ui.type(a, "起算日開始前", "0"); Ui.choose(a, "對應不動產", i); Ui.tap(a, "核對"); Ui.tap(a, "確認設定"); }
    nav(a, "不動產"); Ui.tap(a, "房東");
    Ui.tap(a, "新增房東"); Ui.type(a, "房東名稱", "甲"); Ui.type(a, "查看報表用 Gmail", "jia@yahoo.com"); Ui.tap(a, "儲存");
    assertTrue(Ui.screen(a).contains("請填有效 Gmail"));
    // A non-Gmail address is refused with a dialog and no owner is saved.
    assertEquals(0, stored(a, "owners").length());
    // Mixed case is accepted and is stored lower-cased, as the check below shows.
    Ui.tap(a, "知道了"); Ui.type(a, "查看報表用 Gmail", "Jia@Gmail.com"); Ui.tap(a, "儲存");
    Ui.tap(a, "新增房東"); Ui.type(a, "房東名稱", "乙"); Ui.type(a, "查看報表用 Gmail", "yi@gmail.com"); Ui.tap(a, "儲存");
    JSONArray owners = stored(a, "owners");
    assertEquals("jia@gmail.com yi@gmail.com", owners.getJSONObject(0).getString("email") + " " + owners.getJSONObject(1).getString("email"));
    String[] titles = {"不動產：甲棟", "不動產：乙棟", "帳戶：甲帳戶", "帳戶：乙帳戶"};
    // pick alternates items 1 and 2, so the first property and first account go to the first owner
    // and the second of each to the second owner, as the index-by-index check confirms.
    for (int i = 0; i < titles.length; i++) { operate(a, titles[i], "指定房東"); pick(1 + i % 2); }
    for (String key : new String[]{"properties", "accounts"}) for (int i = 0; i < 2; i++) assertEquals(owners.getJSONObject(i).getString("id"), stored(a, key).getJSONObject(i).getString("ownerId"));
    // The property card shows the owner's name on the line right after its title.
    assertTrue(Ui.screen(a).contains("不動產：乙棟\n乙\n"));
    // 甲棟's repair paid from 乙's account is refused before anything is stored.
    nav(a, "記帳"); Ui.tap(a, "收支"); Ui.tap(a, "新增收支"); pick(1);
    Ui.choose(a, "付款來源", 1); Ui.choose(a, "支出類別", 1); Ui.type(a, "項目／備註", "燈具"); Ui.type(a, "總付款金額", "1000"); Ui.type(a, "甲棟", "1000");
    Ui.tap(a, "核對");
    assertTrue(Ui.screen(a).contains("付款／收款帳戶與不動產分屬不同房東，請重新選擇"));
    assertEquals(0, stored(a, "expenses").length());
  }

  /** Starts a call to the endpoint at held, closes the screen while the call waits, then fails it: the closed screen gets no new dialog. */
  private static void failCallAfterClosing(MainActivity a, ServerSocket held, Runnable start) throws Exception {
    start.run();
    // accept returns once the app has connected; the server never writes back, so the call stays
    // blocked on its reply until Ui.closeThenFail acts.
    Socket call = held.accept();
    // The waiting worker is the thread with a SyncProtocol frame on its stack; findFirst().get()
    // fails the test if no such thread exists.
    Ui.closeThenFail(a, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals(SyncProtocol.class.getName()))).findFirst().get(), call);
  }

  /** Exports, the connection test and a share that fail after their screen has closed show no error dialog on it. */
  @Test
  public void reportWorkFailingAfterTheScreenClosedShowsNothingOnIt() throws Exception {
    seed();
    // Each export gets a fresh activity, because Ui.failAfterClosing leaves the previous one
    // closed.
    for (String button : new String[]{"匯出此月份CSV", "匯出Excel報表"}) {
      MainActivity a = Ui.launch().get();
      nav(a, "報表"); Ui.tap(a, "房東的每月總報表"); Ui.type(a, "報表月份", "2024-03");
      Ui.tap(a, button);
      Ui.failAfterClosing(a);
    }
    // Port 0 takes a free loopback port and backlog 1 queues the single call; the same held socket
    // serves both the connection test and the share.
    try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      MainActivity a = Ui.launch().get();
      Ui.tap(a, "設定"); Ui.tap(a, "Google 連線設定與測試");
      Ui.type(a, "Google部署網址", "http://" + held.getInetAddress().getHostAddress() + ":" + held.getLocalPort() + "/exec"); Ui.type(a, "App同步金鑰", "key");
      failCallAfterClosing(a, held, () -> Ui.press(a, "測試連線"));
      // A second activity is launched because the first was closed when its call was failed.
      MainActivity b = Ui.launch().get();
      nav(b, "報表"); Ui.tap(b, "租客"); Ui.tap(b, "A1 · 王小明"); Ui.tap(b, "更新並授權租客查看");
      failCallAfterClosing(b, held, () -> Ui.press(b, "確認更新與分享"));
    }
  }

  @Test
  public void ownerMonthlyReportExportsAndManagementReports() throws Exception {
    seed();
    MainActivity a = Ui.launch().get();
    nav(a, "報表");
    Ui.tap(a, "房東的每月總報表"); Ui.type(a, "報表月份", "2024-03");
    String all = Ui.screen(a);
    // 14,450 is 6,000 + 450 + 8,000 over three bills; receipts of 6,000 and 8,000 cover 14,000,
    // leaving the 450 utilities bill unpaid.
    assertTrue(all, all.contains("每月總覽\n本月已建帳單 $14,450 · 3 筆\n截至月底已抵付 $14,000 · 本月帳單未付 $450"));
    assertTrue(all.contains("乙棟\n本月已建帳單 $8,000 · 1 筆") && all.contains("乙棟 · B1 · 李小華\n本月帳單已清"));
    // Item 1 of the owner picker narrows the report to 甲, as the assertions that follow show.
    Ui.choose(a, "報表房東", 1);
    String one = Ui.screen(a);
    // 6,450 is 甲's rent plus utilities, and 5,700 matches the 6,000 received less 甲棟's 300 share
    // of the repair. The 19,000 balance is the 1,000 opening amount plus the 6,000 receipt and the
    // 12,000 deposit.
    assertTrue(one, one.contains("本月已建帳單 $6,450 · 2 筆") && one.contains("本月淨收款 $5,700") && one.contains("甲帳戶\n月底帳面餘額 $19,000"));
    assertFalse(one.contains("乙棟") || one.contains("李小華"));
    String csv = new String(export(a, "匯出此月份CSV", "text/csv", "rental-owner-2024-03.csv"), StandardCharsets.UTF_8);
    // Every CSV field is quoted and rows end with CRLF.
    assertTrue(csv, csv.contains("\"2024-03\",\"租約\",\"甲棟\",\"A1\",\"\",\"6450\",\"6000\",\"450\",\"6000\",\"0\",\"\",\"12000\",\"\",\"本月帳單未付\"\r\n"));
    assertFalse(csv.contains("乙棟"));
    // The xlsx export is parsed with OwnerWorkbookTest.read, so its cells are compared as
    // read-back values.
    Map<String, Map<String, OwnerWorkbookTest.Cell>> book = OwnerWorkbookTest.read(export(a, "匯出Excel報表", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "rental-owner-2024-03.xlsx"));
    assertEquals("6450 19000 甲棟", book.get("總覽").get("B4").text() + " " + book.get("帳戶").get("B2").text() + " " + book.get("不動產").get("A2").text());
    closePanels(a);
    Ui.tap(a, "管理總覽");
    // Ui.get on each title fails the test if any of the five report entries is missing.
    for (String report : new String[]{"收支與各棟分攤", "押金總覽", "退租結算與待收／待退", "帳戶流水與存摺對帳", "待辦總覽"}) Ui.get(Ui.top(a), report);
    Ui.tap(a, "收支與各棟分攤"); Ui.type(a, "收支月份", "2024-03");
    String split = Ui.screen(a);
    assertTrue(split, split.contains("2024-03 一般收入\n合計 $0") && split.contains("2024-03 已登錄支出\n合計 $1,000"));
    // The 1,000 repair shows split 300 and 700 between the two buildings, then once in full under
    // its category.
    assertTrue(split.contains("甲棟\n分攤支出 $300\n乙棟\n分攤支出 $700\n修繕費用\n$1,000"));
  }

  @Test
  public void tenantReportPickerAndPreview() throws Exception {
    seed();
    MainActivity a = Ui.launch().get();
    nav(a, "報表"); Ui.tap(a, "租客");
    Ui.tap(a, "選擇租約");
    // Each lease is listed as code, tenant and start date.
    assertTrue(Ui.screen(a).contains("A1 · 王小明 · 2024-01-01\nB1 · 李小華 · 2024-01-01\n"));
    pick(0);
    String preview = Ui.screen(a);
    // The agreed and held deposits are both 12,000, the seeded deposit movement for this lease.
    assertTrue(preview, preview.startsWith("租客專屬報表預覽\n租約：A1\n2024-01-01 ～ 2024-12-31\n約定押金 $12,000 · 持有押金 $12,000\n"));
    assertTrue(preview.contains("2024-03 · 租金\n租金 $6,000 · 水費 $0 · 電費 $0\n已抵付 $6,000 · 未繳 $0\n2024-03 · 水電\n租金 $0 · 水費 $200 · 電費 $250\n已抵付 $0 · 未繳 $450"));
    // Nothing from the other lease appears in the preview.
    assertFalse(preview.contains("李小華") || preview.contains("8,000"));
  }

  @Test
  public void syncSettingsMonthSyncSharingAndLinks() throws Exception {
    seed();
    MainActivity a = Ui.launch().get();
    // The stub is started with "key", and the test then finds that key accepted and "wrong"
    // refused; it closes at the end of the try block.
    try (SyncEndpointStub stub = SyncEndpointStub.start(0, "key")) {
      Ui.tap(a, "設定"); Ui.tap(a, "Google 連線設定與測試");
      Ui.type(a, "Google部署網址", stub.url()); Ui.type(a, "App同步金鑰", "wrong"); Ui.press(a, "測試連線");
      // waitFor blocks until the result dialog's 知道了 button shows, since the connection test runs
      // in the background.
      Ui.waitFor(() -> Ui.screen(a).contains("知道了"));
      assertTrue(Ui.screen(a).contains("App同步金鑰錯誤，請確認部署的金鑰"));
      Ui.tap(a, "知道了"); Ui.tap(a, "Google 連線設定與測試"); Ui.type(a, "App同步金鑰", "key"); Ui.press(a, "測試連線");
      Ui.waitFor(() -> Ui.screen(a).contains("知道了"));
      assertTrue(Ui.screen(a).contains("連線成功"));
      // A successful test saves the key as token in the googleSync preferences.
      assertEquals("key", a.getSharedPreferences("googleSync", 0).getString("token", ""));
      Ui.tap(a, "知道了"); closePanels(a);
      // A tenant's report, shared to the lease's Gmail.
      nav(a, "報表"); Ui.tap(a, "租客"); Ui.tap(a, "A1 · 王小明"); Ui.tap(a, "更新並授權租客查看"); Ui.press(a, "確認更新與分享");
      Ui.waitFor(() -> Ui.screen(a).startsWith("報表連結管理"));
      assertTrue(Ui.screen(a).contains("上次確認可查看") && Ui.screen(a).contains("帳號：wang@gmail.com"));
      closePanels(a);
      // The month's report synced, then the settings show that month.
      Ui.tap(a, "房東"); Ui.tap(a, "房東的每月總報表"); Ui.type(a, "報表月份", "2024-03"); Ui.tap(a, "立即同步");
      // Syncing the month lets the stub serve that month's report at /reports/2024-03 and later
      // makes settings show 2024-03 as the last successful month.
      Ui.waitFor(() -> Ui.screen(a).contains("此月份房東報表已更新"));
      Ui.press(a, "關閉");
      assertTrue(fetch(stub.url().replace("/exec", "/reports/2024-03")).startsWith("200 "));
      // The owner's report, shared to the owner's Gmail, its link opened, copied and then revoked.
      Ui.choose(a, "報表房東", 1); Ui.tap(a, "更新並分享此房東報表");
      // The confirmation names the owner's Gmail as the only read-only viewer before anything is
      // sent.
      assertTrue(Ui.screen(a).contains("僅授權 jia@gmail.com 唯讀查看"));
      Ui.press(a, "確認更新與分享");
      Ui.waitFor(() -> Ui.screen(a).startsWith("報表連結管理"));
      assertTrue(Ui.screen(a).contains("上次確認可查看") && Ui.screen(a).contains("帳號：jia@gmail.com"));
      // Index 1 is the owner share, since the tenant share made earlier sits at index 0.
      JSONObject share = stored(a, "reportShares").getJSONObject(1);
      assertEquals("owner A shared", share.getString("audience") + " " + share.getString("subjectId") + " " + share.getString("status"));
      String link = share.getString("url");
      String served = fetch(link + "?viewer=jia@gmail.com");
      // The served report holds only 甲's building.
      assertTrue(served, served.startsWith("200 ") && served.contains("甲棟") && !served.contains("乙棟"));
      Ui.tap(a, "開啟報表連結");
      Intent view = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW + " " + link, view.getAction() + " " + view.getDataString());
      Ui.tap(a, "複製報表連結");
      assertEquals(link, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
      // After revoking, the stored share turns revoked and the same viewer gets 403 from the link.
      Ui.tap(a, "停止 Google 分享"); Ui.press(a, "停止分享");
      Ui.waitFor(() -> Ui.screen(a).contains("上次已確認停止分享"));
      assertEquals("revoked", stored(a, "reportShares").getJSONObject(1).getString("status"));
      assertTrue(fetch(link + "?viewer=jia@gmail.com").startsWith("403 "));
      closePanels(a);
      Ui.tap(a, "設定"); Ui.tap(a, "Google 連線設定與測試");
      assertTrue(Ui.screen(a).contains("最後成功月份：2024-03"));
    }
  }
}
