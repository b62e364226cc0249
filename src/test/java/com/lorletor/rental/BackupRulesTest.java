/*
 * Checks the backup rules end to end: writing a ZIP, reading a ZIP or plain JSON backup, mapping
 * appearance settings, and restoring a JSON backup through the running screen. The archive tests
 * use throwaway temp directories and in-memory ZIPs built by zip(), so no case touches stored app
 * data. BackupArchive is expected to name each rejected input with a fixed message, and the tests
 * compare those messages exactly or by prefix. The restore test instead reads the "catalog"
 * preferences afterwards to see whether data was actually replaced.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {
  /**
   * Random names are created once per class load and shared by every test, so file names never
   * collide with leftovers in reused temp folders.
   */
  static final String PHOTO = UUID.randomUUID() + ".jpg", PDF = UUID.randomUUID() + ".pdf";

  static File dir() throws IOException { return Files.createTempDirectory("backup").toFile(); }

  /**
   * Builds the smallest catalog that references one meter photo and one lease contract; an empty
   * string for either name leaves that reference blank.
   */
  static JSONObject names(String photo, String pdf) throws JSONException {
    return new JSONObject().put("meterReadings", new JSONArray().put(new JSONObject().put("file", photo)))
        .put("leases", new JSONArray().put(new JSONObject().put("id", "l1").put("contractFile", pdf)));
  }

  /** A ZIP holding the given entries; an entry's text is its content. */
  static ByteArrayInputStream zip(String... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Arguments alternate name, content, name, content; an odd count would read past the array
    // end.
    try (ZipOutputStream out = new ZipOutputStream(bytes)) { for (int i = 0; i < entries.length; i += 2) { out.putNextEntry(new ZipEntry(entries[i])); out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8)); out.closeEntry(); } }
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  @Test
  public void writeChecksEveryFileBeforeWritingAnything() throws Exception {
    File photos = dir(); Files.write(new File(photos, PHOTO).toPath(), new byte[]{1});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Only the photo exists here and the contract file is absent, yet the write must still fail
    // with the photo-size message prefix.
    assertTrue(assertThrows(IOException.class, () -> BackupArchive.write(out, names(PHOTO, PDF), photos)).getMessage().startsWith("照片缺少或過大"));
    Files.write(new File(photos, PDF).toPath(), "<html>".getBytes());
    // An existing contract whose bytes do not start like a PDF is refused with its own message.
    assertEquals("合約必須是PDF檔案", assertThrows(IOException.class, () -> BackupArchive.write(out, names(PHOTO, PDF), photos)).getMessage());
    Files.write(new File(photos, PDF).toPath(), "%PDF-1.4".getBytes());
    // Growing the photo to one byte over PHOTO_LIMIT must fail even though the contract is now
    // valid.
    try (RandomAccessFile big = new RandomAccessFile(new File(photos, PHOTO), "rw")) { big.setLength(BackupArchive.PHOTO_LIMIT + 1); }
    assertTrue(assertThrows(IOException.class, () -> BackupArchive.write(out, names(PHOTO, PDF), photos)).getMessage().startsWith("照片缺少或過大"));
    // After three failed writes the stream is still empty, which shows that every attachment is
    // checked before any byte is written.
    assertEquals(0, out.size());
    // A catalog without a meterReadings array is expected to fail as a JSONException rather than
    // an IOException.
    assertThrows(JSONException.class, () -> BackupArchive.write(out, new JSONObject().put("leases", new JSONArray()), photos));
    // A photo of exactly PHOTO_LIMIT bytes is accepted, so the limit is inclusive.
    try (RandomAccessFile exact = new RandomAccessFile(new File(photos, PHOTO), "rw")) { exact.setLength(BackupArchive.PHOTO_LIMIT); }
    BackupArchive.write(out, names(PHOTO, PDF), photos);
    assertTrue(out.size() > 0);
  }

  @Test
  public void readRefusesArchivesThatDoNotMatchTheirCatalog() throws Exception {
    // The empty contract name leaves the photo as the only file the catalog references.
    String catalog = names(PHOTO, "").toString(), extra = UUID.randomUUID() + ".jpg";
    // A second photo that the catalog never names makes the archive invalid.
    assertEquals("備份有未關聯照片", assertThrows(IOException.class, () -> BackupArchive.read(zip("catalog.json", catalog, "photos/" + PHOTO, "x", "photos/" + extra, "y"), dir())).getMessage());
    assertEquals("備份缺少照片", assertThrows(IOException.class, () -> BackupArchive.read(zip("catalog.json", catalog), dir())).getMessage());
    // An entry that climbs out of photos/ with ".." counts as unsupported rather than as a photo.
    assertEquals("備份含不支援項目", assertThrows(IOException.class, () -> BackupArchive.read(zip("catalog.json", catalog, "photos/../" + PHOTO, "x"), dir())).getMessage());
    // A photo name filed under contracts/ is also unsupported.
    assertEquals("備份含不支援項目", assertThrows(IOException.class, () -> BackupArchive.read(zip("catalog.json", catalog, "contracts/" + PHOTO, "x"), dir())).getMessage());
    // A bare "photos/" directory entry is treated as a duplicate or invalid item.
    assertEquals("備份項目重複或無效", assertThrows(IOException.class, () -> BackupArchive.read(zip("catalog.json", catalog, "photos/", "", "photos/" + PHOTO, "x"), dir())).getMessage());
    // Without catalog.json the archive is refused even though its photo is well formed.
    assertEquals("缺少帳務資料", assertThrows(IOException.class, () -> BackupArchive.read(zip("photos/" + PHOTO, "x"), dir())).getMessage());
    assertEquals("合約必須是PDF檔案", assertThrows(IOException.class, () -> BackupArchive.read(zip("catalog.json", names("", PDF).toString(), "contracts/" + PDF, "<html>"), dir())).getMessage());
    ByteArrayOutputStream big = new ByteArrayOutputStream();
    // ZipOutputStream closes the open entry when the stream is closed, so the oversized entry of
    // PHOTO_LIMIT + 1 zero bytes is complete.
    try (ZipOutputStream out = new ZipOutputStream(big)) { out.putNextEntry(new ZipEntry("catalog.json")); out.write(catalog.getBytes()); out.putNextEntry(new ZipEntry("photos/" + PHOTO)); out.write(new byte[(int) BackupArchive.PHOTO_LIMIT + 1]); }
    assertEquals("備份或照片超出大小限制", assertThrows(IOException.class, () -> BackupArchive.read(new ByteArrayInputStream(big.toByteArray()), dir())).getMessage());
    File photos = dir();
    // A valid archive returns the catalog object and writes each photo into the given folder under
    // its catalog name.
    assertEquals(PHOTO, BackupArchive.read(zip("catalog.json", catalog, "photos/" + PHOTO, "x"), photos).getJSONArray("meterReadings").getJSONObject(0).getString("file"));
    assertEquals("x", new String(Files.readAllBytes(new File(photos, PHOTO).toPath())));
  }

  @Test
  public void readTakesPlainJsonOnlyWithoutAttachments() throws Exception {
    // A plain JSON backup at version 5 is accepted even though it names a photo.
    JSONObject old = names(PHOTO, "").put("version", 5);
    assertEquals(5, BackupArchive.read(new ByteArrayInputStream(old.toString().getBytes()), dir()).getInt("version"));
    // put mutates old in place, so the same object is resent as version 6 and now must arrive as a
    // ZIP.
    assertEquals("含照片備份請使用完整ZIP", assertThrows(IOException.class, () -> BackupArchive.read(new ByteArrayInputStream(old.put("version", 6).toString().getBytes()), dir())).getMessage());
    // A catalog with no version that names a contract is refused as plain JSON as well.
    assertEquals("含照片備份請使用完整ZIP", assertThrows(IOException.class, () -> BackupArchive.read(new ByteArrayInputStream(names("", PDF).toString().getBytes()), dir())).getMessage());
  }

  @Test
  public void appearanceNormalizesChoiceAndMapsWarmColorsToTech() {
    // Normalising is case sensitive: only the exact "tech" survives, and null or any other value
    // becomes "warm".
    assertEquals("warm", AppAppearance.normalize(null)); assertEquals("warm", AppAppearance.normalize("TECH")); assertEquals("tech", AppAppearance.normalize("tech"));
    // An unknown key such as "dark" gets the warm label.
    assertEquals("科技深色", AppAppearance.label("tech")); assertEquals("暖色經典", AppAppearance.label("dark"));
    // Every role must have a different color in each theme.
    for (AppAppearance.Role role : AppAppearance.Role.values()) assertTrue(role.name(), AppAppearance.color(false, role) != AppAppearance.color(true, role));
    // In the tech theme radii are capped at 8 (12 becomes 8, 4 stays 4); the warm theme leaves
    // them as given.
    assertEquals(8, AppAppearance.radius(true, 12)); assertEquals(4, AppAppearance.radius(true, 4)); assertEquals(12, AppAppearance.radius(false, 12));
    assertEquals(0x40704d32, AppAppearance.legacyColor(false, 0x40704d32));
    // A translucent legacy color keeps its 0x40 alpha byte and takes the RGB of the tech accent.
    assertEquals(0x40000000 | AppAppearance.color(true, AppAppearance.Role.ACCENT) & 0xffffff, AppAppearance.legacyColor(true, 0x40704d32));
    assertEquals(AppAppearance.color(true, AppAppearance.Role.PRIMARY), AppAppearance.legacyColor(true, 0xff704d32));
    // The warm background color maps to the tech background.
    assertEquals(AppAppearance.color(true, AppAppearance.Role.BACKGROUND), AppAppearance.legacyColor(true, AppAppearance.color(false, AppAppearance.Role.BACKGROUND)));
    assertEquals(-10259573, AppAppearance.legacyColor(true, -6447462));
    // A color with no mapping passes through unchanged.
    assertEquals(0xff123456, AppAppearance.legacyColor(true, 0xff123456));
  }

  /** Restores a plain JSON backup (no attachments) through 從檔案還原資料 and returns what the screen says. */
  static String restore(MainActivity activity, JSONObject backup) throws Exception {
    // The backup is written as UTF-8 to a fresh temp JSON file and then picked through the restore
    // flow.
    File file = File.createTempFile("backup", ".json"); Files.write(file.toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
    BackupAppearanceTest.pickRestore(activity, file);
    // The screen text is captured before dismissing, then either the confirm button or the error
    // dialog's button is tapped, so the activity is ready for the next restore.
    String screen = Ui.screen(activity); Ui.tap(activity, screen.contains("確認還原") ? "確認還原" : "知道了"); return screen;
  }

  @Test
  public void restoreChecksRulesAndUpgradesOldVersions() throws Exception {
    JSONObject base = BackupAppearanceTest.full();
    // Attachment references are stripped so the backup qualifies as plain JSON without a ZIP.
    base.getJSONArray("leases").getJSONObject(0).remove("initialMeterPhoto"); base.getJSONArray("leases").getJSONObject(0).remove("contractFile");
    base.getJSONArray("meterReadings").getJSONObject(0).put("file", ""); base.getJSONArray("expenses").getJSONObject(0).remove("photos");
    // Empty properties act as a marker that shows whether a restore has replaced stored data.
    BackupAppearanceTest.prefs("catalog").edit().putString("properties", "[]").commit();
    MainActivity activity = Ui.launch().get();
    // The second lease copies every field of the first except id, start and end, so its dates
    // overlap the original.
    JSONObject overlap = new JSONObject(base.toString()); overlap.getJSONArray("leases").put(new JSONObject(overlap.getJSONArray("leases").getJSONObject(0).toString()).put("id", "l2").put("start", "2024-12-01").put("end", "2025-05-31"));
    assertTrue(restore(activity, overlap).contains("備份租約重疊"));
    // A share aimed at an owner id that does not exist makes the backup invalid.
    JSONObject share = new JSONObject(base.toString()); share.getJSONArray("reportShares").put(new JSONObject().put("audience", "owner").put("subjectId", "nobody").put("status", "revoked"));
    assertTrue(restore(activity, share).contains("分享紀錄無效"));
    // A version 16 backup is refused with a message that the original data was kept, and the next
    // line confirms the marker is untouched.
    assertTrue(restore(activity, new JSONObject(base.toString()).put("version", 16)).contains("原資料未替換"));
    assertEquals("[]", BackupAppearanceTest.prefs("catalog").getString("properties", ""));
    JSONObject old = new JSONObject(base.toString()).put("version", 11);
    // A version 11 backup lacks these four collections, so the restore must fill them in when it
    // upgrades.
    for (String key : new String[]{"owners", "reportShares", "voidRecords", "incomes"}) old.remove(key);
    assertTrue(restore(activity, old).contains("確認還原"));
    Ui.waitFor(() -> "資料與照片已還原".equals(ShadowToast.getTextOfLatestToast()));
    // The upgrade leaves owners as an empty array and brings back property p1 in place of the
    // marker.
    assertEquals("[]", BackupAppearanceTest.prefs("catalog").getString("owners", "")); assertEquals("p1", new JSONArray(BackupAppearanceTest.prefs("catalog").getString("properties", "")).getJSONObject(0).getString("id"));
  }
}
