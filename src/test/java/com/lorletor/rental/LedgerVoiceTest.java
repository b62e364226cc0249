/*
 * Drives MainActivity under Robolectric through the bookkeeping screen and the voice or typed
 * draft flow. Each test writes a catalog into the "catalog" shared preferences with seed, launches
 * the activity and switches tabs with nav. Exports go through saveAs, which answers the
 * create-document request with a content Uri backed by a temp file. Workbook bytes are read back
 * as text with unzip, while the Pdf shadow makes PdfDocument output the text drawn on each page so
 * assertions can search it.
 */
package com.lorletor.rental;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** Jobs 15 (bookkeeping list, filters, overview, export) and 16 (voice / typed draft) through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = LedgerVoiceTest.Pdf.class)
public class LedgerVoiceTest {
  /** Robolectric has no PdfDocument natives: each page gets a recording canvas, and writeTo writes the text drawn on them. */
  @Implements(PdfDocument.class)
  public static class Pdf {
    /**
     * The framework PdfDocument this shadow belongs to; startPage passes it to the reflector so
     * the framework's own page setup runs.
     */
    @RealObject PdfDocument real;
    /**
     * Canvases of pages in the order they were started, which is the order nativeWriteTo writes
     * them.
     */
    final List<Canvas> pages = new ArrayList<>();
    /**
     * Direct-call view of startPage, so the shadowed startPage runs the framework method instead
     * of calling itself again.
     */
    @ForType(PdfDocument.class) interface Real { @Direct PdfDocument.Page startPage(PdfDocument.PageInfo info); }
    @Implementation protected long nativeCreateDocument() { return 1; }
    /**
     * Makes a raster canvas handle with a zero bitmap pointer, so the framework can build the page
     * Canvas without PDF natives.
     */
    @Implementation protected static long nativeStartPage(long d, int w, int h, int l, int t, int r, int b) { return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L)); }
    @Implementation protected void nativeFinishPage(long d) {}
    @Implementation protected void nativeClose(long d) {}
    @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
      PdfDocument.Page page = Reflector.reflector(Real.class, real).startPage(info);
      // Gives the page canvas's shadow a bitmap the size of the page as its drawing target, so
      // what is drawn on the page can be read from the canvas at write time.
      ReflectionHelpers.setField(Shadow.extract(page.getCanvas()), "targetBitmap", Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
      pages.add(page.getCanvas());
      return page;
    }
    /**
     * Writes "%PDF", then for each page every text string drawn on it, one per line, followed by
     * the canvas description; the tests search this for totals, record lines and the drawn photo's
     * file path.
     */
    @Implementation protected void nativeWriteTo(long d, OutputStream out, byte[] chunk) throws IOException {
      StringBuilder s = new StringBuilder("%PDF\n");
      for (Canvas c : pages) { ShadowCanvas sc = Shadow.extract(c); for (int i = 0; i < sc.getTextHistoryCount(); i++) s.append(sc.getDrawnTextEvent(i).text).append('\n'); s.append(sc.getDescription()).append('\n'); }
      out.write(s.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Clicks the first view whose content description equals the tab name, then waits with Ui.idle;
   * a missing tab throws AssertionError instead of leaving the test on the wrong screen.
   */
  private static void nav(MainActivity a, String tab) {
    for (View v : Ui.all(a.getWindow().getDecorView())) if (v.getContentDescription() != null && tab.contentEquals(v.getContentDescription())) { v.performClick(); Ui.idle(); return; }
    throw new AssertionError("no tab " + tab);
  }

  /**
   * File name of the seventeenth expense's photo; the first test writes a JPEG with this name
   * under meter-photos so the PDF export can draw it.
   */
  static String photo = "exp-" + "0123456789abcdef0123456789abcdef0123" + ".jpg";

  /** Two accounts, one property, 17 March expenses (the first with a photo), an April income and transfer, as their forms save them. */
  private static void seed() throws Exception {
    JSONArray props = new JSONArray().put(new JSONObject().put("id", "p1").put("name", "A棟").put("type", "建築物"));
    JSONArray accs = new JSONArray().put(Bookkeeping.account("A帳戶", "銀行", "2024-01-01", 10000, "p1").put("id", "a1")).put(Bookkeeping.account("共用現金", "現金", "2024-01-01", 0, "").put("id", "a2"));
    JSONArray ex = new JSONArray();
    // Seventeen repair expenses dated 2024-03-01 to 2024-03-17 with amount 100 × i, each split
    // wholly to p1: 100 × (1 + … + 17) = 100 × 153 = 15,300, the expense total the screen shows.
    // Only the last carries the photo.
    for (int i = 1; i <= 17; i++) ex.put(Bookkeeping.expense(String.format("2024-03-%02d", i), "a1", "修繕", "燈具" + i, 100 * i, new JSONArray().put(new JSONObject().put("propertyId", "p1").put("amount", 100 * i))).put("excludeFromTotals", false).put("photos", i == 17 ? new JSONArray().put(photo) : new JSONArray()));
    JSONArray in = new JSONArray().put(Income.create("2024-04-02", "a2", "停車費", "車位租金", 2000));
    // This 500 transfer is listed, but the totals line shows only the 2,000 income and the 15,300
    // of expenses.
    JSONArray tr = new JSONArray().put(Bookkeeping.transfer("2024-04-03", "a1", "a2", 500, "提款"));
    // commit writes synchronously, so the catalog is stored before the activity is launched.
    RuntimeEnvironment.getApplication().getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putString("properties", props.toString()).putString("accounts", accs.toString()).putString("expenses", ex.toString()).putString("incomes", in.toString()).putString("transfers", tr.toString()).commit();
  }

  /** Plays the document creator: takes request 56 and hands back a content Uri to a file made here; returns what the app wrote. */
  private static byte[] saveAs(MainActivity a) throws Exception {
    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(56, started.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
    File out = File.createTempFile("ledger", ".out");
    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + out.getName());
    // Routes the output stream the app opens for this Uri into the temp file, so its bytes can be
    // read back.
    shadowOf(a.getContentResolver()).registerOutputStreamSupplier(uri, () -> { try { return new FileOutputStream(out); } catch (IOException e) { throw new RuntimeException(e); } });
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    // Waiting for either message lets a failed export end the wait, and the next assertion then
    // reports the screen text.
    Ui.waitFor(() -> Ui.screen(a).contains("匯出完成") || Ui.screen(a).contains("匯出失敗"));
    assertTrue(Ui.screen(a), Ui.screen(a).contains("匯出完成"));
    Ui.press(a, "完成");
    return Files.readAllBytes(out.toPath());
  }

  /**
   * ZipFile needs a file, so the bytes go to a temp file first; every entry is appended as UTF-8
   * text and hexadecimal character references are turned back into characters so the Chinese text
   * matches directly.
   */
  private static String unzip(byte[] xlsx) throws IOException {
    File file = File.createTempFile("ledger", ".xlsx"); Files.write(file.toPath(), xlsx);
    StringBuilder s = new StringBuilder();
    try (ZipFile zip = new ZipFile(file)) { for (ZipEntry e : java.util.Collections.list(zip.entries())) try (InputStream in = zip.getInputStream(e)) { s.append(new String(in.readAllBytes(), StandardCharsets.UTF_8)); } }
    return java.util.regex.Pattern.compile("&#x([0-9a-f]+);").matcher(s).replaceAll(m -> new String(Character.toChars(Integer.parseInt(m.group(1), 16))));
  }

  @Test
  public void bookkeepingListFiltersOverviewAndExport() throws Exception {
    seed();
    MainActivity a = Ui.launch().get();
    File photos = new File(a.getFilesDir(), "meter-photos"); photos.mkdirs();
    try (OutputStream o = new FileOutputStream(new File(photos, photo))) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
    nav(a, "記帳");
    String s = Ui.screen(a);
    // Nineteen records exist (17 expenses, 1 income, 1 transfer), newest first; the first page of
    // 15 holds the two April records and March 17 down to March 5, so March 4 is not yet shown.
    assertTrue(s, s.contains("收入 $2,000｜支出 $15,300") && s.contains("車位租金") && s.contains("提款") && s.contains("載入更多（15／19）") && !s.contains("03-04 · 修繕費用"));
    Ui.tap(a, "載入更多");
    s = Ui.screen(a);
    // Loading more lists the remaining four, down to March 1, and the button goes away once all 19
    // are shown.
    assertTrue(s, s.contains("03-01 · 修繕費用") && !s.contains("載入更多"));
    // filters: kind 支出 + search, then reset through ClickListenerLedgerFilterReset
    Ui.tap(a, "搜尋與篩選");
    Ui.choose(a, "收支類型", 2);
    Ui.type(a, "搜尋項目、帳戶或不動產", "燈具1");
    s = Ui.screen(a);
    // The search 燈具1 matches items 1 and 10 to 17 but not 9: 100 × (1 + 10 + … + 17) = 100 × 109 =
    // 10,900, with the income filtered out by kind.
    assertTrue(s, s.contains("目前：支出 · 全部月份 · 全部紀錄 · 搜尋：燈具1") && s.contains("收入 $0｜支出 $10,900") && !s.contains("車位租金") && !s.contains("燈具9"));
    Ui.tap(a, "重設");
    s = Ui.screen(a);
    assertTrue(s, s.contains("收入 $2,000｜支出 $15,300") && s.contains("車位租金") && !s.contains("目前："));
    assertEquals("", Ui.field(Ui.top(a), "搜尋項目、帳戶或不動產").getText().toString());
    assertEquals(0, Ui.spinner(Ui.top(a), "收支類型").getSelectedItemPosition());
    // workbook of the current filter (月份 2024-03, 支出)
    Ui.choose(a, "月份範圍", 1);
    Ui.field(Ui.top(a), "紀錄月份").setText("2024-03"); Ui.idle();
    // Only the month filter is set now, so the April income and transfer drop out, leaving income
    // 0 and all 15,300 of March expenses.
    assertTrue(Ui.screen(a).contains("收入 $0｜支出 $15,300"));
    Ui.tap(a, "匯出");
    Ui.tap(a, "選擇儲存位置");
    String xlsx = unzip(saveAs(a));
    // 燈具1< needs a cell holding exactly 燈具1, which 燈具17 alone would not satisfy.
    assertTrue(xlsx, xlsx.contains("燈具17") && xlsx.contains("燈具1<") && xlsx.contains("2024-03") && !xlsx.contains("車位租金") && !xlsx.contains("提款"));
    // overview over the same filter, PDF of all records with photos
    Ui.tap(a, "全貌");
    s = Ui.screen(a);
    assertTrue(s, s.contains("收支全貌") && s.contains("2024-03 · 全部收支 · 全部紀錄"));
    Ui.tap(a, "匯出收支");
    Ui.choose(a, "匯出範圍", 1);
    // With range option 1 the PDF holds the April income and transfer too, though the month filter
    // is still 2024-03.
    Ui.choose(a, "檔案格式", 1);
    Ui.tap(a, "PDF 附上照片");
    Ui.tap(a, "選擇儲存位置");
    String pdf = new String(saveAs(a), StandardCharsets.UTF_8);
    // Newest first, the March 17 expense with the photo is the third record after the April 3
    // transfer and April 2 income; the photo's file path comes from the canvas description.
    assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("一般收入 $2,000　支出 $15,300") && pdf.contains("車位租金") && pdf.contains("2024-04-03 · 轉帳 $500") && pdf.contains("照片附件 · 第 3 筆 · 第 1 張") && pdf.contains("Bitmap for file:" + new File(photos, photo).getPath()));
    // 轉帳 and 帳戶 views
    Ui.tap(a, "返回");
    Ui.tap(a, "轉帳");
    // The transfer view keeps the March filter while the only transfer is in April, so nothing
    // matches.
    assertTrue(Ui.screen(a).contains("目前：轉帳 · 2024-03 · 全部紀錄") && Ui.screen(a).contains("沒有符合條件的紀錄"));
    Ui.tap(a, "重設");
    s = Ui.screen(a);
    assertTrue(s, s.contains("轉帳紀錄") && s.contains("轉帳 $500") && !s.contains("燈具"));
    Ui.tap(a, "帳戶");
    s = Ui.screen(a);
    assertTrue(s, s.contains("資金帳戶") && s.contains("A帳戶") && s.contains("共用現金"));
    // An export that fails after the screen has closed shows nothing on it.
    Ui.tap(a, "收支"); Ui.tap(a, "匯出"); Ui.tap(a, "選擇儲存位置");
    Ui.failAfterClosing(a);
  }

  @Test
  public void voiceOrTypedDraftFillsExpenseTransferAndReceiptForms() throws Exception {
    seed();
    JSONArray units = new JSONArray().put(new JSONObject().put("id", "u1").put("propertyId", "p1").put("code", "R1401").put("type", "房間").put("enabled", true));
    JSONArray leases = new JSONArray().put(new JSONObject().put("id", "l1").put("unitId", "u1").put("unitCodeSnapshot", "R1401").put("tenant", "陳大文").put("email", "").put("start", "2024-01-01").put("end", "2099-12-31").put("rent", 10000)
        .put("termsVersion", 1).put("pricing", "按月").put("firstDue", "2024-01-05").put("dueDay", 5).put("cycle", "月繳").put("deposit", 20000).put("utilities", "租客自行繳水電").put("electricRate", 5).put("initialMeter", JSONObject.NULL).put("water", JSONObject.NULL));
    // Adds an enabled unit R1401 on p1 and a lease on it running to 2099, so the rent draft can
    // match the spoken unit code to a current lease.
    RuntimeEnvironment.getApplication().getSharedPreferences("catalog", Context.MODE_PRIVATE).edit().putString("units", units.toString()).putString("leases", leases.toString()).commit();
    MainActivity a = Ui.launch().get();
    nav(a, "記帳");
    // empty text is refused
    Ui.tap(a, "語音");
    Ui.press(a, "整理草稿");
    assertTrue(Ui.screen(a), Ui.screen(a).contains("請輸入4000字以內的記帳內容"));
    Ui.press(a, "知道了");
    // typed text → review → expense form
    String said = "2024-05-06 A棟修繕總共三千元，從A帳戶付款";
    Ui.field(Ui.top(a), "語音文字").setText(said);
    Ui.press(a, "整理草稿");
    String s = Ui.screen(a);
    // The written Chinese amount becomes 3,000, and the text is mapped to the repair category and
    // the account named in it.
    assertTrue(s, s.contains("檢查語音記帳草稿") && s.contains("草稿日期：2024-05-06") && s.contains("總金額：$3,000") && s.contains("支出分類：修繕費用") && s.contains("付款帳戶：A帳戶"));
    Ui.press(a, "帶入表單");
    // p1 is the only property, so the whole 3,000 lands in its split field, and the full text
    // becomes the note.
    assertEquals("3,000", Ui.field(Ui.top(a), "A棟").getText().toString());
    assertEquals("2024-05-06", Ui.field(Ui.top(a), "實際付款日期").getText().toString());
    assertEquals(said, Ui.field(Ui.top(a), "項目／備註").getText().toString());
    assertEquals("A帳戶 · 銀行", Ui.spinner(Ui.top(a), "付款來源").getSelectedItem());
    assertEquals("修繕費用", Ui.spinner(Ui.top(a), "支出類別").getSelectedItem());
    Ui.press(a, "取消");
    // the recognizer (request 45) hands back its text → review → transfer form
    Ui.tap(a, "語音");
    Ui.press(a, "🎤 開始說話");
    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
    // The microphone button starts the speech recognizer with request code 45; its first result
    // fills the text field.
    assertEquals(45, started.requestCode);
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
    ArrayList<String> heard = new ArrayList<>(List.of("2024-05-07從A帳戶提款一萬元到共用現金"));
    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
    Ui.idle();
    assertEquals(heard.get(0), Ui.field(Ui.top(a), "語音文字").getText().toString());
    Ui.press(a, "整理草稿");
    s = Ui.screen(a);
    // A withdrawal between two named accounts becomes a transfer draft of 10,000 rather than an
    // expense.
    assertTrue(s, s.contains("轉出：A帳戶") && s.contains("轉入：共用現金") && s.contains("總金額：$10,000"));
    Ui.press(a, "帶入表單");
    assertEquals("10,000", Ui.field(Ui.top(a), "轉帳金額").getText().toString());
    assertEquals("2024-05-07", Ui.field(Ui.top(a), "轉帳／提款日期").getText().toString());
    assertEquals("A帳戶 · 銀行", Ui.spinner(Ui.top(a), "轉出帳戶").getSelectedItem());
    assertEquals("共用現金 · 現金", Ui.spinner(Ui.top(a), "轉入帳戶").getSelectedItem());
    Ui.press(a, "取消");
    // rent → review picks the lease → receipt form
    Ui.tap(a, "語音");
    Ui.field(Ui.top(a), "語音文字").setText("今天收到R1401租金一萬元，匯入A帳戶");
    Ui.press(a, "整理草稿");
    // The unit code R1401 in the text selects that unit's lease in the review before the receipt
    // form opens.
    assertEquals("A棟 · R1401 · 陳大文 · 2024-01-01", Ui.spinner(Ui.top(a), "收租房號／租客").getSelectedItem());
    Ui.press(a, "帶入表單");
    s = Ui.screen(a);
    assertTrue(s, s.contains("收到租金"));
    assertEquals("10,000", Ui.field(Ui.top(a), "實際收到金額").getText().toString());
    // "Today" is expected to resolve to the current date in the Asia/Taipei zone, whatever the
    // machine's default zone.
    assertEquals(LocalDate.now(java.time.ZoneId.of("Asia/Taipei")).toString(), Ui.field(Ui.top(a), "收到租金日期").getText().toString());
    assertEquals("A帳戶 · 銀行", Ui.spinner(Ui.top(a), "收款帳戶").getSelectedItem());
  }
}
