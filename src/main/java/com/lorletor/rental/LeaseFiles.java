/*
 * Checks the contract files and opening meter readings that leases carry in the JSON data: names
 * are gathered from every lease, stored files are checked by size and header, and the opening
 * reading is range-checked through Ledger.money.
 */
package com.lorletor.rental;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaseFiles {
  /**
   * Accepts 36 hex digits or hyphens, the length of a UUID string, followed by .pdf; the positions
   * of the hyphens are not checked.
   */
  public static boolean pdfName(String name) {
    return name.matches("[0-9a-fA-F-]{36}\\.pdf");
  }

  public static Set<String> files(JSONObject data) throws JSONException {
    // Insertion-ordered set, so a name shared by two leases appears only once.
    Set<String> result = new LinkedHashSet<>();
    JSONArray leases = VoidRecords.allLeases(data);
    if (leases == null) {
      return result;
    }
    for (int index = 0; index < leases.length(); index++) {
      String name = leases.getJSONObject(index).optString("contractFile");
      // An empty or absent contractFile means the lease has no contract; any other name must pass
      // pdfName.
      if (!name.isEmpty()) {
        if (!pdfName(name)) {
          throw new IllegalArgumentException("合約檔名無效");
        }
        result.add(name);
      }
    }
    return result;
  }

  public static void validatePdf(File file) throws IOException {
    if (!file.isFile() || file.length() < 5 || file.length() > BackupArchive.PHOTO_LIMIT) {
      throw new IOException("PDF合約缺少或超過25MB");
    }
    try (InputStream input = new FileInputStream(file)) {
      byte[] header = new byte[5];
      // A short read of fewer than five bytes is rejected the same way as a wrong header.
      if (input.read(header) != 5
          || !Arrays.equals(header, new byte[] {'%', 'P', 'D', 'F', '-'})) {
        throw new IOException("合約必須是PDF檔案");
      }
    }
  }

  public static String initialReading(JSONObject lease, String month) {
    // Returns the reading only when month equals the lease's start month; a bad month, a bad start
    // date or a non-numeric reading falls into the catch and yields an empty string.
    try {
      if (lease.has("initialMeter") && !lease.isNull("initialMeter")) {
        YearMonth selected = YearMonth.parse(month);
        YearMonth start = YearMonth.from(LocalDate.parse(lease.getString("start")));
        if (selected.equals(start)) {
          return Long.toString(lease.getLong("initialMeter"));
        }
      }
    } catch (Exception ignored) {
      return "";
    }
    return "";
  }

  public static void validate(JSONObject data) throws JSONException {
    // Called only for its name check; the returned set is discarded.
    files(data);
    JSONArray leases = VoidRecords.allLeases(data);
    for (int index = 0; index < leases.length(); index++) {
      JSONObject lease = leases.getJSONObject(index);
      if (lease.has("initialMeter") && !lease.isNull("initialMeter")) {
        Ledger.money(lease, "initialMeter");
      }
    }
  }
}
