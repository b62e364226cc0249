/*
 * Builds a monthly income statement from one JSON data object and renders it as CSV. build indexes
 * units, leases and properties by id, creates a zeroed row per property and per lease, then folds
 * invoices, receipts, refunds, settlement payments and deposit events into the lease rows. Lease
 * rows are then summed into their property rows, expense splits are added per property, and
 * property rows are summed into a total. csv takes the object build returns and writes a header,
 * the total, each property and each listed lease. All amounts are longs added with overflow
 * checks.
 */
package com.lorletor.rental;

import java.time.YearMonth;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owner-level property/lease income statement for a given month. */
final class OwnerReport {
  /**
   * A missing or non-array key yields a fresh empty array, so every loop over it runs zero times
   * instead of failing.
   */
  private static JSONArray rows(JSONObject source, String key) {
    JSONArray array = source.optJSONArray(key);
    return array == null ? new JSONArray() : array;
  }

  /**
   * Rows are keyed by their "id" in array order; a later row with a duplicate id replaces the
   * earlier value but keeps the earlier position.
   */
  private static Map<String, JSONObject> index(JSONArray array) throws JSONException {
    Map<String, JSONObject> rows = new LinkedHashMap<>();
    for (int index = 0; index < array.length(); index++) {
      JSONObject row = array.getJSONObject(index);
      rows.put(row.getString("id"), row);
    }
    return rows;
  }

  /**
   * Zeroed accumulator shared by property, lease and total rows; every field that add touches must
   * be created here because add reads it with getLong.
   */
  private static JSONObject empty(String id, String name) throws JSONException {
    return new JSONObject().put("id", id).put("name", name)
        .put("billed", 0L).put("paid", 0L).put("remaining", 0L).put("cash", 0L)
        .put("topups", 0L).put("expenses", 0L).put("held", 0L).put("invoiceCount", 0);
  }

  /**
   * Math.addExact throws ArithmeticException on long overflow rather than wrapping silently.
   */
  private static void add(JSONObject row, String field, long value) throws JSONException {
    row.put(field, Math.addExact(row.getLong(field), value));
  }

  /**
   * The property and tenant rows stored in the maps are the same objects placed in the result, so
   * every later step mutates what gets returned.
   */
  static JSONObject build(JSONObject data, YearMonth month) throws JSONException {
    Map<String, JSONObject> units = index(rows(data, "units"));
    Map<String, JSONObject> leases = index(rows(data, "leases"));
    Map<String, JSONObject> properties = index(rows(data, "properties"));
    Map<String, JSONObject> propertyRows = new LinkedHashMap<>();
    Map<String, JSONObject> tenantRows = new LinkedHashMap<>();
    for (JSONObject property : properties.values()) propertyRows.put(
        property.getString("id"), empty(property.getString("id"), property.getString("name")));
    // Dates are ISO yyyy-MM-dd strings, so lexical comparison with the month's last day orders
    // them like dates.
    String monthEnd = month.atEndOfMonth().toString();
    // Holds every receipt dated on or before month end, including earlier months, so invoice
    // payment reflects the position at the end of the month.
    JSONArray receiptsToDate = new JSONArray();
    for (int index = 0; index < rows(data, "receipts").length(); index++) {
      JSONObject receipt = rows(data, "receipts").getJSONObject(index);
      if (receipt.getString("date").compareTo(monthEnd) <= 0) receiptsToDate.put(receipt);
    }
    for (JSONObject lease : leases.values()) {
      JSONObject unit = units.get(lease.getString("unitId"));
      // Every lease must resolve through its unit to a listed property; otherwise the whole report
      // fails before any amount is counted.
      if (unit == null || !propertyRows.containsKey(unit.getString("propertyId"))) {
        throw new IllegalArgumentException("報表租約不動產關聯錯誤");
      }
      // The row's name is the tenant and code is the unit code snapshot stored on the lease.
      JSONObject row = empty(lease.getString("id"), lease.getString("tenant"))
          .put("propertyId", unit.getString("propertyId"))
          .put("code", lease.getString("unitCodeSnapshot"));
      tenantRows.put(lease.getString("id"), row);
    }
    for (int index = 0; index < rows(data, "invoices").length(); index++) {
      JSONObject invoice = rows(data, "invoices").getJSONObject(index);
      // month.toString() gives yyyy-MM, and only invoices whose month field equals it exactly are
      // counted.
      if (!month.toString().equals(invoice.getString("month"))) continue;
      JSONObject row = tenantRows.get(invoice.getString("leaseId"));
      long billed = Ledger.total(invoice);
      long paid = Ledger.paid(invoice.getString("id"), receiptsToDate);
      // Per invoice, remaining grows by billed minus paid; for example billed 10000 with 6000 paid
      // adds 4000.
      add(row, "billed", billed); add(row, "paid", paid); add(row, "remaining", billed - paid);
      row.put("invoiceCount", row.getInt("invoiceCount") + 1);
    }
    for (int index = 0; index < rows(data, "receipts").length(); index++) {
      JSONObject receipt = rows(data, "receipts").getJSONObject(index);
      // A receipt without a cash flag counts as cash, and only receipts dated inside the month
      // count here, unlike receiptsToDate.
      if (receipt.optBoolean("cash", true) && receipt.getString("date").startsWith(month.toString())) {
        add(tenantRows.get(receipt.getString("leaseId")), "cash", receipt.getLong("amount"));
      }
    }
    for (int index = 0; index < rows(data, "receipts").length(); index++) {
      JSONObject receipt = rows(data, "receipts").getJSONObject(index);
      // Refunds are read from every receipt whatever the receipt's date, so a refund made this
      // month against an older receipt still lowers this month's cash.
      JSONArray refunds = RentCredits.refunds(receipt);
      for (int refundIndex = 0; refundIndex < refunds.length(); refundIndex++) {
        JSONObject refund = refunds.getJSONObject(refundIndex);
        // 非作廢的當月退款自實收中扣除。
        if (refund.optBoolean("void")
            || !refund.getString("date").startsWith(month.toString())) continue;
        // The refund is charged to the lease of the receipt it belongs to.
        add(tenantRows.get(receipt.getString("leaseId")), "cash", -refund.getLong("amount"));
      }
    }
    for (int index = 0; index < rows(data, "settlements").length(); index++) {
      JSONObject settlement = rows(data, "settlements").getJSONObject(index);
      JSONArray payments = settlement.getJSONArray("payments");
      for (int paymentIndex = 0; paymentIndex < payments.length(); paymentIndex++) {
        JSONObject payment = payments.getJSONObject(paymentIndex);
        // Settlement payments are counted by each payment's own date, not the settlement's.
        if (payment.getString("date").startsWith(month.toString())) {
          add(tenantRows.get(settlement.getString("leaseId")), "topups", payment.getLong("amount"));
        }
      }
    }
    for (int index = 0; index < rows(data, "deposits").length(); index++) {
      JSONObject event = rows(data, "deposits").getJSONObject(index);
      // Held deposit is cumulative: every non-void event up to month end counts, so receiving
      // 20000 and then an event of another kind for 5000 leaves 15000.
      if (event.optBoolean("void") || event.getString("date").compareTo(monthEnd) > 0) continue;
      add(tenantRows.get(event.getString("leaseId")), "held",
          event.getString("kind").equals("收到押金") ? event.getLong("amount") : -event.getLong("amount"));
    }
    JSONArray tenants = new JSONArray();
    for (JSONObject row : tenantRows.values()) {
      // Expenses are not rolled up here because lease rows never receive them; invoiceCount is
      // summed separately as an int.
      String[] fields = {"billed", "paid", "remaining", "cash", "topups", "held"};
      for (String field : fields) add(propertyRows.get(row.getString("propertyId")), field, row.getLong(field));
      JSONObject property = propertyRows.get(row.getString("propertyId"));
      property.put("invoiceCount", property.getInt("invoiceCount") + row.getInt("invoiceCount"));
      // Status picks, in order, no invoice this month, remaining exactly zero, or otherwise
      // unpaid.
      row.put("status", row.getInt("invoiceCount") == 0 ? "本月未建帳單"
          : row.getLong("remaining") == 0 ? "本月帳單已清" : "本月帳單未付");
      JSONObject lease = leases.get(row.getString("id"));
      // A lease row is listed when its term overlaps the month, using terminatedOn if present and
      // end otherwise, or when it has any invoice, cash, top-up or held deposit; property totals
      // include every lease either way.
      if (lease.getString("start").compareTo(monthEnd) <= 0
          && lease.optString("terminatedOn", lease.getString("end")).compareTo(month.atDay(1).toString()) >= 0
          || row.getInt("invoiceCount") > 0 || row.getLong("cash") != 0L
          || row.getLong("topups") > 0L || row.getLong("held") != 0L) tenants.put(row);
    }
    for (int index = 0; index < rows(data, "expenses").length(); index++) {
      JSONObject expense = rows(data, "expenses").getJSONObject(index);
      // Only non-void expenses dated in the month and not excluded by MovementStats are spread
      // over the properties named in their splits.
      if (!expense.optBoolean("void") && !MovementStats.excluded(expense) && expense.getString("date").startsWith(month.toString())) {
        JSONArray splits = expense.getJSONArray("splits");
        for (int splitIndex = 0; splitIndex < splits.length(); splitIndex++) {
          JSONObject line = splits.getJSONObject(splitIndex);
          add(propertyRows.get(line.getString("propertyId")), "expenses", line.getLong("amount"));
        }
      }
    }
    JSONObject total = empty("total", "全部不動產");
    JSONArray propertyArray = new JSONArray();
    for (JSONObject row : propertyRows.values()) {
      for (String field : new String[]{"billed", "paid", "remaining", "cash", "topups", "expenses", "held"}) {
        add(total, field, row.getLong(field));
      }
      total.put("invoiceCount", total.getInt("invoiceCount") + row.getInt("invoiceCount"));
      // Net omits deposits and unpaid bills; for example cash 30000 plus top-ups 2000 minus
      // expenses 5000 gives 27000.
      row.put("net", row.getLong("cash") + row.getLong("topups") - row.getLong("expenses"));
      propertyArray.put(row);
    }
    total.put("net", total.getLong("cash") + total.getLong("topups") - total.getLong("expenses"));
    return new JSONObject().put("month", month.toString()).put("total", total)
        .put("properties", propertyArray).put("tenants", tenants);
  }

  private static String cell(String value) {
    // A value starting, after any whitespace, with =, +, @ or - gets an apostrophe so spreadsheets
    // read it as text, while a plain integer such as -500 stays numeric.
    if (value.matches("(?s)^\\s*[=+@-].*") && !value.matches("-?\\d+")) value = "'" + value;
    // Embedded quotes are doubled and the whole value is quoted, so commas and line breaks stay
    // inside the cell.
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

  private static void line(StringBuilder csv, String... cells) {
    for (int index = 0; index < cells.length; index++) {
      if (index > 0) csv.append(',');
      csv.append(cell(cells[index]));
    }
    // Rows end with CRLF.
    csv.append("\r\n");
  }

  static String csv(JSONObject report) throws JSONException {
    // The leading U+FEFF byte order mark lets spreadsheet programs detect UTF-8 for the non-ASCII
    // headers.
    StringBuilder csv = new StringBuilder("\ufeff");
    line(csv, "月份", "列別", "不動產", "房號", "租客", "當月已建帳單應收",
        "截至月底已抵付帳單", "當月帳單未付", "當月租金水電實收",
        "當月結算補繳實收", "當月分攤支出", "月底持有押金", "當月淨收款（不含押金轉帳）", "狀態");
    // Filled while property rows are written, so the tenant rows written afterwards can show their
    // property's name.
    Map<String, String> propertyNames = new HashMap<>();
    JSONArray properties = report.getJSONArray("properties");
    JSONObject total = report.getJSONObject("total");
    csvRow(csv, report.getString("month"), "總計", total.getString("name"), "", "", total, "");
    for (int index = 0; index < properties.length(); index++) {
      JSONObject row = properties.getJSONObject(index);
      propertyNames.put(row.getString("id"), row.getString("name"));
      csvRow(csv, report.getString("month"), "不動產", row.getString("name"), "", "", row, "");
    }
    JSONArray tenants = report.getJSONArray("tenants");
    for (int index = 0; index < tenants.length(); index++) {
      JSONObject row = tenants.getJSONObject(index);
      csvRow(csv, report.getString("month"), "租約", propertyNames.get(row.getString("propertyId")),
          row.getString("code"), row.getString("name"), row, row.getString("status"));
    }
    return csv.toString();
  }

  private static void csvRow(StringBuilder csv, String month, String kind, String name,
      String code, String tenant, JSONObject row, String status) throws JSONException {
    // Numbers are written through optString, and lease rows leave expenses and net blank because
    // only property and total rows hold them.
    line(csv, month, kind, name, code, tenant, row.optString("billed"), row.optString("paid"),
        row.optString("remaining"), row.optString("cash"), row.optString("topups"),
        kind.equals("租約") ? "" : row.optString("expenses"), row.optString("held"),
        kind.equals("租約") ? "" : row.optString("net"), status);
  }
}
