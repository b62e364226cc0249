/*
 * Robolectric tests for full backup export and restore and for the appearance switch. seed writes
 * one record of each kind into the "catalog" preferences and one file of each kind into
 * meter-photos; the tests then drive MainActivity with taps through Ui and answer its document
 * pickers with content Uris backed by temp files. They check the zip's entries, the restored
 * records and the restored file bytes. The "catalog" and "workflow" preferences and the photo
 * folder are shared between phases, and wipe resets them to imitate a fresh install.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ScrollView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow is installed for every test here, so any code that opens the contract PDF gets a page
 * count without a native engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupAppearanceTest.ShadowPdfRenderer.class)
public class BackupAppearanceTest {
  /** The host has no PDF engine (pdfium): pages are counted from the file's page objects. */
  @Implements(PdfRenderer.class)
  public static class ShadowPdfRenderer {
    /**
     * Counted once, when the renderer is constructed; getPageCount only returns it.
     */
    private int pages;
    @Implementation protected void __constructor__(ParcelFileDescriptor descriptor) throws Exception {
      // Takes the RandomAccessFile out of the descriptor's shadow by reflection and reads every
      // byte from offset 0.
      RandomAccessFile file = ReflectionHelpers.getField(Shadow.extract(descriptor), "file"); byte[] bytes = new byte[(int) file.length()]; file.seek(0); file.readFully(bytes);
      // ISO-8859-1 maps each byte to one char. The pattern needs a character other than "s" after
      // "/Page", so a "/Type/Pages" tree node is not counted. Split with -1 keeps trailing pieces,
      // so the count is pieces minus one. For pdf(), only "/Type/Page/Parent" matches, which gives
      // 2 pieces and a count of 1.
      pages = new String(bytes, "ISO-8859-1").split("/Type\\s*/Page[^s]", -1).length - 1;
    }
    @Implementation protected int getPageCount() { return pages; }
    @Implementation protected void close() {}
  }

  /**
   * Generated once per class load, so every test in a run uses the same names. The zip check later
   * expects the "exp-" file under "expenses/" and the others under "photos/" or "contracts/".
   */
  static final String METER = UUID.randomUUID() + ".jpg", START = UUID.randomUUID() + ".jpg", EXPENSE = "exp-" + UUID.randomUUID() + ".jpg", PDF = UUID.randomUUID() + ".pdf";

  /**
   * The application's private preferences, which is the same store the activity reads.
   */
  static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE); }
  /**
   * Creates the folder when it is missing, so listFiles in wipe never sees a missing directory.
   * All four seeded files live here.
   */
  static File photoDir() { File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meter-photos"); d.mkdirs(); return d; }

  /**
   * Only the top-left pixel differs between calls, which is enough for the red, green and blue
   * files to have different bytes. The restore assertions compare against a fresh call, so they
   * rely on the same input encoding to the same bytes.
   */
  static byte[] jpeg(int rgb) throws Exception {
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB); image.setRGB(0, 0, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "jpg", out); return out.toByteArray();
  }

  /**
   * A single page object, so the shadow reports one page for this file.
   */
  static byte[] pdf() {
    String body = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n";
    return (body + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes();
  }

  /** A catalog in the shape the app's save paths write, naming one file of each kind. */
  static JSONObject catalog() throws Exception {
    // The lease names START as its initial meter photo and PDF as its contract. The meter reading
    // names METER and the expense names EXPENSE, so every seeded file is referenced by a record.
    JSONObject lease = new JSONObject().put("id", "l1").put("unitId", "u1").put("unitCodeSnapshot", "R1").put("tenant", "王小明").put("email", "wang@gmail.com").put("start", "2024-01-01").put("end", "2024-12-31").put("rent", 10000)
        .put("initialMeterPhoto", START).put("contractFile", PDF).put("dueDay", 5).put("cycle", "月繳").put("deposit", 20000).put("utilities", "管理者代收水電").put("electricRate", 5).put("initialMeter", 100).put("water", 300);
    // Records chain p1 → u1 → l1 → i1 and m1; expense e1 is paid from a1 and split wholly to p1.
    return new JSONObject()
        .put("properties", new JSONArray().put(new JSONObject().put("id", "p1").put("name", "A棟").put("type", "建築物")))
        .put("units", new JSONArray().put(new JSONObject().put("id", "u1").put("propertyId", "p1").put("code", "R1").put("type", "房間").put("enabled", true)))
        .put("leases", new JSONArray().put(lease))
        .put("invoices", new JSONArray().put(new JSONObject().put("id", "i1").put("leaseId", "l1").put("month", "2024-02").put("kind", "租金").put("due", "2024-02-05").put("rent", 10000).put("water", 0).put("electricity", 0).put("tenantSnapshot", "王小明").put("unitCodeSnapshot", "R1")))
        .put("meterReadings", new JSONArray().put(new JSONObject().put("id", "m1").put("leaseId", "l1").put("unitId", "u1").put("month", "2024-02").put("date", "2024-02-28").put("previous", 100).put("current", 150).put("file", METER).put("note", "").put("void", false)))
        .put("accounts", new JSONArray().put(new JSONObject().put("id", "a1").put("name", "台銀").put("type", "銀行").put("start", "2024-01-01").put("opening", 0).put("propertyId", "")))
        .put("expenses", new JSONArray().put(new JSONObject().put("id", "e1").put("date", "2024-02-10").put("accountId", "a1").put("category", "修繕").put("description", "換燈").put("amount", 500)
            .put("splits", new JSONArray().put(new JSONObject().put("propertyId", "p1").put("amount", 500))).put("void", false).put("photos", new JSONArray().put(EXPENSE))));
  }

  /** The catalog as fullBackup() writes it: format, version and every collection. */
  static JSONObject full() throws Exception {
    // Adds the fields a full backup has beyond the catalog: format, version and the default
    // expense categories.
    JSONObject backup = catalog().put("format", "rental-catalog").put("version", 15).put("expenseCategories", ExpenseCategories.defaults());
    for (String key : new String[]{"receipts", "transfers", "reconciliations", "deposits", "settlements", "owners", "reportShares", "voidRecords", "incomes"}) backup.put(key, new JSONArray());
    return backup;
  }

  /**
   * Only array-valued keys are stored, each as its JSON text under the same key. format and
   * version are skipped because optJSONArray returns null for them.
   */
  static void seed(JSONObject catalog) throws Exception {
    SharedPreferences.Editor editor = prefs("catalog").edit();
    for (String key : catalog.keySet()) if (catalog.optJSONArray(key) != null) editor.putString(key, catalog.getJSONArray(key).toString());
    // commit is synchronous, so an activity launched right after sees the records.
    editor.commit();
    Files.write(new File(photoDir(), METER).toPath(), jpeg(0xff0000)); Files.write(new File(photoDir(), START).toPath(), jpeg(0x00ff00));
    Files.write(new File(photoDir(), EXPENSE).toPath(), jpeg(0x0000ff)); Files.write(new File(photoDir(), PDF).toPath(), pdf());
  }

  static void wipe() {
    // The "appearance" preferences are left alone; only records, workflow state and files are
    // cleared.
    prefs("catalog").edit().clear().commit(); prefs("workflow").edit().clear().commit();
    for (File f : photoDir().listFiles()) f.delete();
  }

  /** The document provider's content Uri for a file: what it reads and writes is that file. */
  static Uri document(File file) {
    // The Uri's last segment is the file's name. Each open supplies a new stream on that file, so
    // what the app writes can be read back through the same Uri or from the file directly.
    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
    ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    resolver.registerOutputStreamSupplier(uri, () -> { try { return new FileOutputStream(file); } catch (Exception e) { throw new AssertionError(e); } });
    resolver.registerInputStreamSupplier(uri, () -> { try { return new FileInputStream(file); } catch (Exception e) { throw new AssertionError(e); } });
    return uri;
  }

  /** Starts 從檔案還原資料 and hands the picked document back. */
  static void pickRestore(MainActivity activity, File zip) {
    Ui.tap(activity, "設定"); Ui.tap(activity, "從檔案還原資料"); Ui.tap(activity, "選擇備份檔案");
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // Request code 42 is the restore picker; export uses 41.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction()); assertEquals(42, picker.requestCode);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document(zip)));
    // Waits for either the confirmation prompt or the refusal text, so both the accepted and the
    // refused paths return here.
    Ui.waitFor(() -> Ui.screen(activity).contains("確認還原") || Ui.screen(activity).contains("原資料未替換"));
  }

  @Test
  public void fullBackupExportsAndRestoresOnFreshInstall() throws Exception {
    seed(catalog());
    ActivityController<MainActivity> controller = Ui.launch(); MainActivity activity = controller.get();
    Ui.tap(activity, "設定"); Ui.tap(activity, "匯出完整備份");
    ShadowActivity.IntentForResult creator = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, creator.intent.getAction()); assertEquals(41, creator.requestCode);
    File zip = File.createTempFile("rental-full", ".zip");
    shadowOf(activity).receiveResult(creator.intent, Activity.RESULT_OK, new Intent().setData(document(zip)));
    // The "pendingBackup" key is cleared once the export is done, so waiting on it avoids reading
    // a half-written zip.
    Ui.waitFor(() -> !prefs("workflow").contains("pendingBackup"));
    Set<String> entries = new HashSet<>();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) { for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName()); }
    // Exactly these five entries: the catalog plus each file under the folder for its kind.
    assertEquals(Set.of("catalog.json", "photos/" + METER, "photos/" + START, "expenses/" + EXPENSE, "contracts/" + PDF), entries);
    controller.pause().stop().destroy();

    // Wiping and relaunching imitates a fresh install before the restore.
    wipe();
    activity = Ui.launch().get();
    pickRestore(activity, zip);
    Ui.tap(activity, "確認還原");
    Ui.waitFor(() -> "資料與照片已還原".equals(ShadowToast.getTextOfLatestToast()));
    JSONObject lease = new JSONArray(prefs("catalog").getString("leases", "")).getJSONObject(0);
    JSONObject reading = new JSONArray(prefs("catalog").getString("meterReadings", "")).getJSONObject(0);
    String expense = new JSONArray(prefs("catalog").getString("expenses", "")).getJSONObject(0).getJSONArray("photos").getString(0);
    assertEquals("王小明", lease.getString("tenant")); assertEquals("i1", new JSONArray(prefs("catalog").getString("invoices", "")).getJSONObject(0).getString("id"));
    // File names are read from the restored records, so these checks hold even if restore gives
    // the files new names.
    assertArrayEquals(jpeg(0xff0000), Files.readAllBytes(new File(photoDir(), reading.getString("file")).toPath()));
    assertArrayEquals(jpeg(0x00ff00), Files.readAllBytes(new File(photoDir(), lease.getString("initialMeterPhoto")).toPath()));
    assertArrayEquals(jpeg(0x0000ff), Files.readAllBytes(new File(photoDir(), expense).toPath()));
    assertArrayEquals(pdf(), Files.readAllBytes(new File(photoDir(), lease.getString("contractFile")).toPath()));
    // Four files, meaning nothing beyond the archive's contents was extracted.
    assertEquals(4, photoDir().list().length);
    // A backup export, and a backup read, that fail after their screen has closed show nothing on it.
    activity = Ui.launch().get();
    Ui.tap(activity, "設定"); Ui.tap(activity, "匯出完整備份");
    Ui.failAfterClosing(activity);
    activity = Ui.launch().get();
    Ui.tap(activity, "設定"); Ui.tap(activity, "從檔案還原資料"); Ui.tap(activity, "選擇備份檔案");
    Ui.failAfterClosing(activity);
  }

  @Test
  public void restoreRefusesZipBreakingTheRules() throws Exception {
    JSONObject bad = full();
    // The lease ends on 2024-12-31, so moving the invoice to 2025-02 puts its month outside the
    // lease, which restore must reject.
    bad.getJSONArray("invoices").getJSONObject(0).put("month", "2025-02").put("due", "2025-02-05");
    seed(bad);
    File zip = File.createTempFile("bad", ".zip");
    // The archive is built while the seeded files still exist, so it carries all four files before
    // wipe removes them.
    try (FileOutputStream out = new FileOutputStream(zip)) { BackupArchive.write(out, bad, photoDir()); }
    wipe();
    // Stands in for existing data that a refused restore has to leave untouched.
    prefs("catalog").edit().putString("properties", "[{\"id\":\"keep\",\"name\":\"原有\",\"type\":\"土地\"}]").commit();
    MainActivity activity = Ui.launch().get();
    pickRestore(activity, zip);
    assertTrue(Ui.screen(activity), Ui.screen(activity).contains("帳單月份超出租期"));
    assertEquals("[{\"id\":\"keep\",\"name\":\"原有\",\"type\":\"土地\"}]", prefs("catalog").getString("properties", ""));
    // No leases key and an empty photo folder show that neither records nor files were applied.
    assertFalse(prefs("catalog").contains("leases")); assertEquals(0, photoDir().list().length);
  }

  /** The view whose own text or content description is exactly the given label (tabs, sections). */
  static void press(View root, String label) {
    // isShown skips views in hidden tabs or sections that carry the same label.
    for (View view : Ui.all(root)) if (view.isShown() && (label.equals(view.getContentDescription()) || view instanceof TextView && label.contentEquals(((TextView) view).getText()))) {
      while (!view.isClickable()) view = (View) view.getParent();
      view.performClick(); Ui.idle(); return;
    }
    throw new AssertionError("no " + label);
  }

  /**
   * Index 0 is the warm style and 1 the dark technology style, as the theme assertions below
   * confirm.
   */
  static void pickStyle(MainActivity activity, int which) {
    Ui.tap(activity, "設定"); Ui.tap(activity, "介面風格");
    ListView list = (ListView) Ui.all(Ui.top(activity)).stream().filter(v -> v instanceof ListView).findFirst().get();
    list.performItemClick(list.getChildAt(which), which, which); Ui.tap(activity, "套用風格");
  }

  @Test
  public void appearanceSwitchKeepsScreenAndSurvivesRestart() throws Exception {
    JSONObject records = catalog(); JSONArray receipts = new JSONArray(); String month = LocalDate.now().toString().substring(0, 8);
    // Days come out as 1 + i % 28, which is 2 to 26 for i from 1 to 25, so all 25 receipts fall in
    // the current month.
    for (int i = 1; i <= 25; i++) receipts.put(new JSONObject().put("id", "r" + i).put("leaseId", "l1").put("date", month + String.format("%02d", 1 + i % 28)).put("account", "現金").put("amount", 1000 + i).put("note", "").put("allocations", new JSONArray()));
    // The lease end is moved a year past today, so this month's receipts fall within the lease.
    records.put("receipts", receipts).getJSONArray("leases").getJSONObject(0).put("end", LocalDate.now().plusYears(1).toString());
    seed(records);
    ActivityController<MainActivity> controller = Ui.launch(); MainActivity warm = controller.get();
    View page = warm.getWindow().getDecorView();
    press(page, "收租"); press(page = warm.getWindow().getDecorView(), "收款紀錄"); page = warm.getWindow().getDecorView();
    press(page, "搜尋與篩選，已收合"); Ui.spinner(page, "收款類型").setSelection(1); Ui.idle(); Ui.type(warm, "搜尋租客／單位／帳戶／備註", "王小明");
    ScrollView scroll = (ScrollView) Ui.all(warm.getWindow().getDecorView()).stream().filter(v -> v instanceof ScrollView).findFirst().get();
    // Scroll, filter, spinner and search text are set before the switch so that each can be
    // checked afterwards.
    scroll.scrollTo(0, 400); Ui.idle(); assertEquals(400, scroll.getScrollY());
    pickStyle(warm, 1);
    MainActivity tech = controller.get();
    // controller.get() now returns a different instance, which shows the activity was recreated
    // with the new theme.
    assertNotEquals(warm, tech); assertEquals(R.style.TechAppTheme, (long) shadowOf(tech).callGetThemeResId());
    assertTrue(Ui.screen(tech), Ui.screen(tech).contains("介面風格 · 科技深色"));
    page = tech.getWindow().getDecorView();
    TextView title = (TextView) Ui.get(page, "暖色帳本 / 收租");
    // The title uses the dark-style text colour, so the recreated views were inflated under the
    // new theme.
    assertEquals(AppAppearance.color(true, AppAppearance.Role.TEXT), title.getCurrentTextColor());
    assertEquals("王小明", ((TextView) Ui.get(page, "搜尋租客／單位／帳戶／備註")).getText().toString());
    assertEquals(1, Ui.spinner(page, "收款類型").getSelectedItemPosition());
    // The count of 25 shows that the restored filter and search still match every seeded receipt.
    assertTrue(Ui.texts(page).contains("符合查詢 25 筆"));
    ScrollView kept = (ScrollView) Ui.all(page).stream().filter(v -> v instanceof ScrollView).findFirst().get();
    assertEquals(400, kept.getScrollY());
    controller.pause().stop().destroy();
    for (android.app.Dialog window : ShadowDialog.getShownDialogs()) window.dismiss(); // a restart closes every window

    controller = Ui.launch(); MainActivity restarted = controller.get();
    // The style survives a full restart, so it is read from the stored "appearance" preference
    // rather than kept in memory.
    assertEquals(R.style.TechAppTheme, (long) shadowOf(restarted).callGetThemeResId());
    pickStyle(restarted, 0);
    assertEquals(R.style.WarmAppTheme, (long) shadowOf(controller.get()).callGetThemeResId());
    // Switching back stores "warm" under "style".
    assertEquals("warm", prefs("appearance").getString("style", ""));
  }
}
