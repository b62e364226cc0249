/*
 * Writes .xlsx workbooks with fastexcel (pure Java, zip-based; no StAX or AWT, so it runs on
 * Android). A table is a list of Object[] rows whose first row is the bold, frozen header; each
 * table becomes one worksheet with given name and column widths. Numbers stay numeric with a
 * thousands-separator format; a row passed through muted keeps its values but is shown grey.
 * write lays out the owner monthly report (OwnerReport.build, or SharedReports.owner with its
 * units and accounts) as such tables.
 */
package com.lorletor.rental;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dhatim.fastexcel.StyleSetter;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Spreadsheet export of the owner report and of any three named tables. */
final class OwnerWorkbook {
  private OwnerWorkbook() {}

  /** A cell of a muted row; unwrapped on writing. */
  private static final class Grey {
    final Object value;
    Grey(Object value) { this.value = value; }
  }

  private static final String[] AMOUNTS = {"本月已建帳單應收", "截至月底已抵付", "本月帳單未付",
      "本月租金水電實收", "本月結算補繳實收", "本月分攤支出", "本月淨收款（不含押金及轉帳）", "月底持有押金"};
  private static final String[] FIELDS = {"billed", "paid", "remaining", "cash", "topups", "expenses", "net", "held"};

  /** The same row with every cell marked to be shown grey. */
  static Object[] muted(Object[] row) {
    Object[] grey = new Object[row.length];
    for (int i = 0; i < row.length; i++) grey[i] = row[i] instanceof Grey ? row[i] : new Grey(row[i]);
    return grey;
  }

  static void writeTables(OutputStream out, List<Object[]> sheet1, List<Object[]> sheet2,
      List<Object[]> sheet3, String[] names, double[][] widths) throws IOException {
    List<List<Object[]>> tables = new ArrayList<>();
    tables.add(sheet1); tables.add(sheet2); tables.add(sheet3);
    tables(out, tables, names, widths);
  }

  /** Sheets 總覽, 不動產, 租約, and 房間, 帳戶 when the report carries units and accounts. */
  static void write(OutputStream out, JSONObject report) throws IOException, JSONException {
    JSONObject total = report.getJSONObject("total");
    String month = report.getString("month");
    List<Object[]> sum = new ArrayList<>(), properties = new ArrayList<>(), tenants = new ArrayList<>();
    sum.add(new Object[]{"房東月報 " + month, "金額"});
    sum.add(new Object[]{"報表月份", month});
    sum.add(new Object[]{"帳單筆數", total.getInt("invoiceCount")});
    for (int i = 0; i < FIELDS.length; i++) sum.add(new Object[]{AMOUNTS[i], total.getLong(FIELDS[i])});
    sum.add(new Object[]{"報表口徑", "帳單應收按帳單月份；抵付截至月底；實收按收到日期；押金不列收入，轉帳不列支出。淨收款不是銀行餘額或會計損益。"});
    Object[] head = new Object[FIELDS.length + 2];
    head[0] = "不動產"; head[1] = "帳單筆數";
    System.arraycopy(AMOUNTS, 0, head, 2, FIELDS.length);
    properties.add(head);
    Map<String, String> names = new HashMap<>();
    JSONArray rows = report.getJSONArray("properties");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      names.put(row.getString("id"), row.getString("name"));
      properties.add(amounts(row, row.getString("name")));
    }
    properties.add(amounts(total, total.getString("name")));
    tenants.add(new Object[]{"不動產", "房號", "租客", "狀態", "帳單筆數", AMOUNTS[0], AMOUNTS[1], AMOUNTS[2], AMOUNTS[3], AMOUNTS[4], AMOUNTS[7]});
    rows = report.getJSONArray("tenants");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject t = rows.getJSONObject(i);
      String property = names.getOrDefault(t.getString("propertyId"), t.getString("propertyId"));
      tenants.add(new Object[]{property, t.getString("code"), t.getString("name"), t.getString("status"), t.getInt("invoiceCount"),
          t.getLong("billed"), t.getLong("paid"), t.getLong("remaining"), t.getLong("cash"), t.getLong("topups"), t.getLong("held")});
    }
    List<List<Object[]>> tables = new ArrayList<>();
    tables.add(sum); tables.add(properties); tables.add(tenants);
    List<String> sheetNames = new ArrayList<>(List.of("總覽", "不動產", "租約"));
    List<double[]> widths = new ArrayList<>(List.of(new double[]{34, 60},
        new double[]{24, 10, 18, 18, 18, 18, 18, 18, 26, 18}, new double[]{24, 10, 16, 16, 10, 18, 18, 18, 18, 18, 18}));
    JSONArray units = report.optJSONArray("units"), accounts = report.optJSONArray("accounts");
    if (units != null) {
      List<Object[]> table = new ArrayList<>();
      table.add(new Object[]{"不動產", "房號", "月底狀態", "租期至"});
      for (int i = 0; i < units.length(); i++) {
        JSONObject u = units.getJSONObject(i);
        table.add(new Object[]{names.getOrDefault(u.getString("propertyId"), u.getString("propertyId")),
            u.getString("code"), u.getString("status"), u.optString("end")});
      }
      tables.add(table); sheetNames.add("房間"); widths.add(new double[]{24, 10, 16, 14});
    }
    if (accounts != null) {
      List<Object[]> table = new ArrayList<>();
      table.add(new Object[]{"帳戶", "月底帳面餘額"});
      for (int i = 0; i < accounts.length(); i++) {
        JSONObject a = accounts.getJSONObject(i);
        table.add(a.optBoolean("withheld") ? muted(new Object[]{a.getString("name"), "帳戶含尚未核對歸屬的交易，暫不公開餘額"})
            : new Object[]{a.getString("name"), a.getLong("balance")});
      }
      tables.add(table); sheetNames.add("帳戶"); widths.add(new double[]{28, 40});
    }
    tables(out, tables, sheetNames.toArray(new String[0]), widths.toArray(new double[0][]));
  }

  private static Object[] amounts(JSONObject row, String name) throws JSONException {
    Object[] cells = new Object[FIELDS.length + 2];
    cells[0] = name; cells[1] = row.getInt("invoiceCount");
    for (int i = 0; i < FIELDS.length; i++) cells[i + 2] = row.getLong(FIELDS[i]);
    return cells;
  }

  /** One worksheet per table; null cells stay empty. The caller closes out. */
  private static void tables(OutputStream out, List<List<Object[]>> tables, String[] names, double[][] widths) throws IOException {
    Workbook book = new Workbook(out, "RentalLedger", "1.0");
    for (int s = 0; s < tables.size(); s++) {
      Worksheet sheet = book.newWorksheet(names[s]);
      for (int c = 0; c < widths[s].length; c++) sheet.width(c, widths[s][c]);
      List<Object[]> rows = tables.get(s);
      for (int r = 0; r < rows.size(); r++) {
        Object[] row = rows.get(r);
        for (int c = 0; c < row.length; c++) {
          boolean grey = row[c] instanceof Grey;
          Object value = grey ? ((Grey) row[c]).value : row[c];
          if (value == null) continue;
          if (value instanceof Number) sheet.value(r, c, (Number) value);
          else if (value instanceof Boolean) sheet.value(r, c, (Boolean) value);
          else sheet.value(r, c, value.toString());
          if (!grey && r > 0 && !(value instanceof Number)) continue;
          StyleSetter style = sheet.style(r, c);
          if (value instanceof Number) style.format(value instanceof Double || value instanceof Float
              || value instanceof BigDecimal ? "#,##0.00" : "#,##0");
          if (grey) style.fontColor("FF808080");
          if (r == 0) style.bold();
          style.set();
        }
      }
      if (rows.size() > 1) sheet.freezePane(0, 1);
      sheet.finish();
    }
    book.finish();
  }
}
