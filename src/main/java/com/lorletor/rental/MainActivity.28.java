/*
 * Runs the backup, restore and meter-photo result flows of the rental bookkeeping screen, each
 * doing its file work on a background thread behind a non-cancelable busy dialog. Export snapshots
 * the JSON, keeps it in memory and in the "workflow" preferences, and asks for a zip destination
 * under request 41. Import picks a document under request 42, unpacks and checks it in a cache
 * staging folder, and replaces data only after the user confirms. Moved files get fresh UUID
 * names, and all KEYS are written to "catalog" preferences in one commit.
 */
package com.lorletor.rental;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private LinearLayout body;
  /**
   * Cleared after a restore, before render, so the screen does not keep selecting records that may
   * no longer exist.
   */
  private String propertyId = "", unitId = "";
  /**
   * exportArchive falls back to the "workflow" preference copy when this field is null, for
   * example after the Activity was recreated while the picker was open.
   */
  private String pendingBackup;
  /**
   * restoreArchive calls getJSONArray for every key before its single commit, so a backup lacking
   * any of them throws and leaves the catalog untouched.
   */
  private static final String[] KEYS = {"properties","units","leases","invoices","receipts","accounts","expenses","transfers","reconciliations","deposits","settlements","meterReadings","expenseCategories","owners","reportShares","voidRecords","incomes"};
  private void photoResult(int requestCode, int resultCode, Intent data) {
    android.content.SharedPreferences p = getSharedPreferences("workflow", MODE_PRIVATE);
    String pendingRaw = p.getString("pendingMeter", null);
    // No pending record means no photo request is in flight, so the result is ignored.
    if (pendingRaw == null) return;
    try {
    org.json.JSONObject pending = new org.json.JSONObject(pendingRaw);
    String fileName = pending.getString("file");
    // Revoked before branching so the grant is dropped whatever the outcome.
    revokeUriPermission(photoUri(fileName), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // A canceled result, or request 44 without a returned URI, deletes the reserved file and the
    // pending record so a later result cannot match it.
    if (resultCode != RESULT_OK || (requestCode == 44 && (data == null || data.getData() == null))) {
      new File(photoDir(), fileName).delete();
      getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingMeter").commit();
      return;
    }
    // With request 43 the file is not copied here; the pending record goes straight to
    // confirmation.
    if (requestCode == 43) {
      confirmMeterPhoto(pending, null);
      return;
    }
    Uri uri = data.getData();
    Toast.makeText(this, "正在讀取照片…", Toast.LENGTH_SHORT).show();
    Thread imageThread = new Thread(() -> {
      try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(new File(photoDir(), fileName))) {
        // openInputStream may return null; treating that as an IOException routes it to the
        // cleanup in the catch block.
        if (in == null) throw new IOException();
        long total = 0;
        byte[] buffer = new byte[8192];
        // The limit is checked before each write, so with 8192-byte chunks a source of 25,000,001
        // bytes throws on the chunk that crosses the limit, and the catch deletes the partial
        // file.
        for (int read; (read = in.read(buffer)) != -1; ) { total += read; if (total > 25000000L) throw new IOException("照片超過25MB"); out.write(buffer, 0, read); }
        // UI work must return to the main thread because this runs on the copy thread.
        runOnUiThread(() -> confirmMeterPhoto(pending, null));
      } catch (Exception e) {
        new File(photoDir(), fileName).delete();
        getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingMeter").commit();
        runOnUiThread(() -> error(new IllegalArgumentException("照片讀取失敗，請選擇25MB以下圖片")));
      }
    });
    imageThread.start();
    } catch (Exception e) { error(e); }
  }
  private void exportBackup() {
    try {
      // Serialized now, so later edits made while the user picks a destination do not reach the
      // archive.
      pendingBackup = fullBackup().toString(2);
      getSharedPreferences("workflow", MODE_PRIVATE).edit().putString("pendingBackup", pendingBackup).commit();
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip");
      intent.putExtra(Intent.EXTRA_TITLE, "rental-full-" + today() + ".zip");
      startActivityForResult(intent, 41);
    } catch (Exception e) { error(e); }
  }
  private void importBackup() {
    new AlertDialog.Builder(this).setMessage("還原會替換全部資料及照片參照，請先匯出完整ZIP備份。舊JSON備份仍可讀取，但不含新版抄表照片；舊版本也可能不含押金或結算。")
      .setNegativeButton("取消", null)
      .setPositiveButton("選擇備份檔案", (dialog, which) -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 42)).show();
  }
  private void clearStaging(File dir) { File[] files = dir.listFiles(); if (files != null) for (File f : files) f.delete(); dir.delete(); }
  private AlertDialog busy(String message) { AlertDialog d = new AlertDialog.Builder(this).setMessage(message).setCancelable(false).create(); d.show(); return d; }
  private void exportArchive(Uri uri) {
    String json = pendingBackup != null ? pendingBackup : getSharedPreferences("workflow", MODE_PRIVATE).getString("pendingBackup", null);
    if (json == null) { error(new IllegalArgumentException("備份快照遺失，請重新匯出")); return; }
    AlertDialog d = busy("正在匯出帳務、合約與照片，請稍候…");
    // Mode "wt" truncates an existing document, so a shorter archive leaves no stale trailing
    // bytes.
    new Thread(() -> { try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
      if (out == null) throw new IOException();
      BackupArchive.write(out, new org.json.JSONObject(json), photoDir());
      // The snapshot is discarded only after a successful write; on failure both copies remain.
      runOnUiThread(() -> { d.dismiss(); pendingBackup = null; getSharedPreferences("workflow", MODE_PRIVATE).edit().remove("pendingBackup").commit(); Toast.makeText(this, "完整ZIP備份已匯出，包含照片、PDF合約與帳務", Toast.LENGTH_LONG).show(); });
    } catch (Exception e) { runOnUiThread(() -> { d.dismiss(); error(new IllegalArgumentException("備份匯出失敗：" + e.getMessage() + "；請刪除未完成檔案並重新匯出")); }); } }).start();
  }
  // Unpacks the archive into a cache staging folder and checks every referenced file before asking to restore.
  private void readArchive(Uri uri) {
    // A random folder name keeps this unpack apart from any other staging folder left in the
    // cache.
    File staging = new File(getCacheDir(), "restore-" + UUID.randomUUID());
    AlertDialog d = busy("正在檢查備份與照片…");
    new Thread(() -> {
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in == null) throw new IOException();
        JSONObject backup = BackupArchive.read(in, staging);
        validateBackup(backup);
        // Each contract PDF and photo referenced by the backup is opened from staging; a missing
        // or invalid file throws, so nothing is restored.
        for (String name : LeaseFiles.files(backup)) validateContractPdf(new File(staging, name));
        // Decoding a preview proves the image is readable; the bitmap is recycled at once to free
        // memory.
        for (String name : MeterReadings.files(backup.getJSONArray("meterReadings"))) photoPreview(new File(staging, name)).recycle();
        for (String name : InitialMeterPhotos.files(backup)) photoPreview(new File(staging, name)).recycle();
        for (String name : ExpensePhotos.files(backup)) photoPreview(new File(staging, name)).recycle();
        runOnUiThread(() -> {
          d.dismiss();
          new AlertDialog.Builder(this)
            .setMessage("已驗證備份、合約與照片。確定替換全部資料？舊v1–v5沒有抄表紀錄／照片；v1–v3沒有押金收付；v1–v4沒有退租結算。請保留目前的完整備份。")
            .setNegativeButton("取消", (dialog, which) -> clearStaging(staging))
            .setOnCancelListener(dialog -> clearStaging(staging))
            .setPositiveButton("確認還原", (dialog, which) -> restoreArchive(backup, staging))
            .show();
        });
      } catch (Exception e) {
        // Staging is removed on any failure, and the catalog has not been written at this point.
        clearStaging(staging);
        runOnUiThread(() -> { d.dismiss(); error(new IllegalArgumentException("備份無效或照片缺少：" + e.getMessage() + "；原資料未替換")); });
      }
    }).start();
  }
  private void restoreArchive(org.json.JSONObject b, File staging) {
    AlertDialog d = busy("正在還原帳務與照片…");
    new Thread(() -> {
      // files collects every file moved into photoDir, so an uncommitted restore can delete them
      // and leave no orphans.
      java.util.List<File> files = new java.util.ArrayList<>(); boolean committed = false;
      try {
        org.json.JSONArray photos = b.getJSONArray("meterReadings");
        for (int i = 0; i < photos.length(); i++) {
          org.json.JSONObject r = photos.getJSONObject(i); String name = r.getString("file");
          // An empty name marks a reading without a photo.
          if (name.isEmpty()) continue;
          String stored = UUID.randomUUID() + ".jpg"; File out = new File(photoDir(), stored);
          // Each staged photo is moved under a new UUID name and the record is rewritten to that
          // name, so restored files never overwrite existing ones.
          if (!new File(staging, name).renameTo(out)) throw new IOException("照片還原失敗");
          files.add(out); r.put("file", stored);
        }
        for (int i = 0; i < VoidRecords.allLeases(b).length(); i++) {
          org.json.JSONObject l = VoidRecords.allLeases(b).getJSONObject(i); String name = l.optString("initialMeterPhoto");
          if (name.isEmpty()) continue; String stored = UUID.randomUUID() + ".jpg"; File out = new File(photoDir(), stored);
          if (!new File(staging, name).renameTo(out)) throw new IOException("起始電表照片還原失敗");
          files.add(out); l.put("initialMeterPhoto", stored);
        }
        // Expense photos are mapped old name to new name, then ExpensePhotos.remap applies the map
        // to the records.
        java.util.Map<String, String> expenseFiles = new java.util.HashMap<>();
        for (String name : ExpensePhotos.files(b)) {
          String stored = "exp-" + UUID.randomUUID() + ".jpg"; File out = new File(photoDir(), stored);
          if (!new File(staging, name).renameTo(out)) throw new IOException("支出照片還原失敗");
          files.add(out); expenseFiles.put(name, stored);
        }
        ExpensePhotos.remap(b, expenseFiles);
        org.json.JSONArray archivedLeases = VoidRecords.allLeases(b);
        for (int i = 0; i < archivedLeases.length(); i++) {
          JSONObject lease = archivedLeases.getJSONObject(i); String name = lease.optString("contractFile"); if (name.isEmpty()) continue;
          String stored = UUID.randomUUID() + ".pdf"; File out = new File(photoDir(), stored); if (!new File(staging, name).renameTo(out)) throw new IOException("PDF合約還原失敗");
          files.add(out); lease.put("contractFile", stored);
        }
        org.json.JSONArray sharedReports = b.getJSONArray("reportShares");
        // Every shared report is reset to unconfirmed after a restore.
        for (int i = 0; i < sharedReports.length(); i++) sharedReports.getJSONObject(i).put("status", "unconfirmed");
        // Validated again because the file names in the backup were just rewritten.
        validateBackup(b);
        android.content.SharedPreferences.Editor e = getSharedPreferences("catalog", MODE_PRIVATE).edit();
        for (String k : KEYS) e.putString(k, b.getJSONArray(k).toString());
        // All keys go in one editor commit; a false result aborts before committed is set.
        if (!e.commit()) throw new IOException("帳務保存失敗");
        committed = true; clearStaging(staging);
        runOnUiThread(() -> { d.dismiss(); propertyId = ""; unitId = ""; render(); body.post(MainActivity.this::refreshPanels); Toast.makeText(this, "資料與照片已還原", Toast.LENGTH_LONG).show(); });
      } catch (Exception e) {
        // Moved files are deleted only when the catalog was not committed; after commit the saved
        // data refers to them.
        if (!committed) for (File f : files) f.delete();
        clearStaging(staging);
        runOnUiThread(() -> { d.dismiss(); error(new IllegalArgumentException("還原失敗：" + e.getMessage())); });
      }
    }).start();
  }
}
