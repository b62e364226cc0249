/*
 * Creates, looks up and checks meter-reading records, which are JSON objects tied to a lease and
 * unit. reading() holds the rules for a single record. validate() reapplies those rules to every
 * stored reading and then checks that each 水電 invoice citing a meterReadingId matches that
 * reading. previousPeriod() gives a month's opening figure, preferring the prior month's invoice
 * over the latest reading.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeterReadings {
  public static boolean photoName(String value) {
    // Whole-string match of 36 hex digits or hyphens followed by .jpg, the shape of a UUID string;
    // hyphen positions are not checked.
    return value.matches("[0-9a-fA-F-]{36}\\.jpg");
  }
  public static JSONObject reading(JSONObject lease, String month, String date, long previous, long current, String photo, String note) throws JSONException {
    YearMonth ym = YearMonth.parse(month);
    // Parsed only to reject a malformed date.
    LocalDate.parse(date);
    // Any overlap counts: the month's last day must not precede the lease start, nor may its first
    // day follow the effective end, so a lease starting mid-month still admits that month.
    if (ym.atEndOfMonth().isBefore(LocalDate.parse(lease.getString("start")))
        || ym.atDay(1).isAfter(Settlements.effectiveEnd(lease)))
      throw new IllegalArgumentException("抄表月份不在租期內");
    // Zero usage is allowed but a drop is not: previous 120 with current 118 is rejected. An empty
    // photo skips the name check.
    if (previous < 0 || current < previous || current > 1_000_000_000L || (!photo.isEmpty() && !photoName(photo)))
      throw new IllegalArgumentException("電表讀數或照片格式不正確");
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("leaseId", lease.getString("id"))
      .put("unitId", lease.getString("unitId")).put("month", month).put("date", date)
      .put("previous", previous).put("current", current).put("file", photo).put("note", note.trim()).put("void", false);
  }
  public static JSONObject latest(JSONArray readings, String leaseId, String month) throws JSONException {
    JSONObject latest = null;
    for (int i = 0; i < readings.length(); i++) {
      JSONObject reading = readings.getJSONObject(i);
      // There is no break, so the last non-void match in array order wins; the result is null if
      // nothing matches.
      if (!reading.getBoolean("void") && reading.getString("leaseId").equals(leaseId)
          && reading.getString("month").equals(month)) latest = reading;
    }
    return latest;
  }
  public static JSONObject previousPeriod(JSONArray readings, JSONArray invoices, String leaseId,
                                          String month) throws JSONException {
    YearMonth previous = YearMonth.parse(month).minusMonths(1);
    JSONObject meterInvoice = Ledger.forMonth(invoices, leaseId, previous, "水電");
    // An existing prior-month 水電 invoice wins over readings; source records which of the two
    // supplied the figure.
    if (meterInvoice != null) {
      return new JSONObject()
        .put("month", previous.toString())
        .put("current", meterInvoice.getLong("current"))
        .put("source", "水電帳單");
    }
    JSONObject reading = latest(readings, leaseId, previous.toString());
    return reading == null ? null : new JSONObject()
      .put("month", previous.toString())
      .put("current", reading.getLong("current"))
      .put("source", "抄表紀錄");
  }
  public static Set<String> files(JSONArray readings) throws JSONException {
    // Keeps first-seen order, drops duplicates, and includes voided readings.
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (int i = 0; i < readings.length(); i++) {
      String photo = readings.getJSONObject(i).getString("file");
      if (!photo.isEmpty()) {
        if (!photoName(photo)) throw new IllegalArgumentException("照片檔名無效");
        result.add(photo);
      }
    }
    return result;
  }
  public static void validate(JSONObject data) throws JSONException {
    JSONArray readings = data.getJSONArray("meterReadings");
    JSONArray leases = data.getJSONArray("leases");
    Set<String> ids = new HashSet<>();
    Set<String> files = new HashSet<>();
    for (int i = 0; i < readings.length(); i++) {
      JSONObject reading = readings.getJSONObject(i);
      JSONObject lease = null;
      for (int j = 0; j < leases.length(); j++) {
        // No break: if lease ids repeat, the last match is used.
        if (leases.getJSONObject(j).getString("id").equals(reading.getString("leaseId")))
          lease = leases.getJSONObject(j);
      }
      if (lease == null || reading.getString("id").isEmpty() || !ids.add(reading.getString("id"))
          || !reading.getString("unitId").equals(lease.getString("unitId"))) {
        throw new IllegalArgumentException("抄表租約或單位錯誤");
      }
      // The result is unused; getBoolean throws when void is missing or not boolean, so this makes
      // the field required.
      reading.getBoolean("void");
      // Called only for its checks; the built object and its fresh id are discarded.
      reading(lease, reading.getString("month"), reading.getString("date"), Ledger.money(reading, "previous"),
        Ledger.money(reading, "current"), reading.getString("file"), reading.getString("note"));
      // A photo may back only one reading, voided ones included.
      if (!reading.getString("file").isEmpty() && !files.add(reading.getString("file")))
        throw new IllegalArgumentException("照片參照重複");
    }
    JSONArray invoices = data.optJSONArray("invoices");
    if (invoices != null) {
      for (int i = 0; i < invoices.length(); i++) {
        JSONObject invoice = invoices.getJSONObject(i);
        if (!invoice.has("meterReadingId")) continue;
        JSONObject reading = null;
        for (int j = 0; j < readings.length(); j++) {
          if (invoice.getString("meterReadingId").equals(readings.getJSONObject(j).getString("id")))
            reading = readings.getJSONObject(j);
        }
        // The cited reading must exist, and the invoice must be of kind 水電 with the same lease,
        // month, previous and current values.
        if (reading == null || !invoice.getString("kind").equals("水電")
            || !invoice.getString("leaseId").equals(reading.getString("leaseId"))
            || !invoice.getString("month").equals(reading.getString("month"))
            || invoice.getLong("previous") != reading.getLong("previous")
            || invoice.getLong("current") != reading.getLong("current")) {
          throw new IllegalArgumentException("帳單與抄表依據不一致");
        }
      }
    }
  }
}
