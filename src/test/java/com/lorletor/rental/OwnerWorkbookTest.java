/*
 * Checks that the two spreadsheet writers produce workbooks whose cells read back with the right
 * text, number format and grey font. read writes the bytes to a file and parses every XML part. It
 * then joins shared strings, number formats, cell styles and fonts into a map from sheet name to
 * cell reference to Cell. Each test builds JSON input, writes the workbook to memory and looks up
 * single cells. In the owner test every money field is filled through amounts, so the number found
 * in a column shows which field was written there.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OwnerWorkbookTest {
  /** A read-back cell: its text, number format code ("" for General) and whether its font is grey. */
  record Cell(String text, String format, boolean grey) {}

  /**
   * Parses every XML part (failing on malformed XML) and returns sheet name → cell ref → cell. The
   * zip is read through its central directory (ZipFile), as spreadsheet programs do: fastexcel's
   * streamed entries carry Zip64 data descriptors that ZipInputStream rejects.
   */
  static Map<String, Map<String, Cell>> read(byte[] xlsx) throws Exception {
    Map<String, Document> parts = new HashMap<>();
    DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    // ZipFile needs a file on disk, so the bytes go to a temporary file, and the finally block
    // deletes it whether parsing succeeds or fails.
    File file = File.createTempFile("workbook", ".xlsx");
    Files.write(file.toPath(), xlsx);
    try (ZipFile zip = new ZipFile(file)) {
      for (ZipEntry entry : Collections.list(zip.entries())) {
        // Only .xml and .rels entries are parsed, so any other entry in the package is skipped
        // rather than fed to the XML parser.
        if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".rels"))
          try (InputStream in = zip.getInputStream(entry)) { parts.put(entry.getName(), parser.parse(in)); }
      }
    } finally {
      file.delete();
    }
    List<String> strings = new ArrayList<>();
    // Shared strings keep document order: a cell with t="s" stores an index into this list, so
    // position i must hold the i-th si element.
    NodeList si = parts.get("xl/sharedStrings.xml").getElementsByTagName("si");
    for (int i = 0; i < si.getLength(); i++) strings.add(si.item(i).getTextContent());
    Document styles = parts.get("xl/styles.xml");
    // Ids 0, 3 and 4 are built-in SpreadsheetML formats that styles.xml does not list, and custom
    // numFmt entries are added on top of them. A style pointing at any other unlisted id yields a
    // null format.
    Map<String, String> formats = new HashMap<>(Map.of("0", "", "3", "#,##0", "4", "#,##0.00"));
    NodeList numFmts = styles.getElementsByTagName("numFmt");
    for (int i = 0; i < numFmts.getLength(); i++) {
      Element f = (Element) numFmts.item(i);
      formats.put(f.getAttribute("numFmtId"), f.getAttribute("formatCode"));
    }
    NodeList fonts = styles.getElementsByTagName("font");
    // Only the xf elements inside cellXfs are taken, because a cell's s attribute indexes this
    // list.
    NodeList xfs = ((Element) styles.getElementsByTagName("cellXfs").item(0)).getElementsByTagName("xf");
    Map<String, Map<String, Cell>> book = new HashMap<>();
    NodeList sheets = parts.get("xl/workbook.xml").getElementsByTagName("sheet");
    for (int s = 0; s < sheets.getLength(); s++) {
      Map<String, Cell> cells = new HashMap<>();
      // Sheets are matched to parts by position: the s-th sheet in workbook.xml is read from
      // sheet(s+1).xml, so the writer's parts must be numbered in sheet order.
      NodeList cs = parts.get("xl/worksheets/sheet" + (s + 1) + ".xml").getElementsByTagName("c");
      for (int i = 0; i < cs.getLength(); i++) {
        Element c = (Element) cs.item(i);
        String v = c.getElementsByTagName("v").item(0).getTextContent();
        // A cell with no s attribute uses style 0.
        Element xf = (Element) xfs.item(c.hasAttribute("s") ? Integer.parseInt(c.getAttribute("s")) : 0);
        Element font = (Element) fonts.item(Integer.parseInt(xf.getAttribute("fontId")));
        // Grey means the font's first color has an rgb ending in 808080, whatever its alpha
        // prefix; a font with no color element is not grey.
        NodeList color = font.getElementsByTagName("color");
        // A cell with t="s" and v "2" yields strings.get(2); a numeric cell keeps its raw value
        // text, such as "1234560".
        cells.put(c.getAttribute("r"), new Cell("s".equals(c.getAttribute("t")) ? strings.get(Integer.parseInt(v)) : v,
            formats.get(xf.getAttribute("numFmtId")),
            color.getLength() > 0 && ((Element) color.item(0)).getAttribute("rgb").endsWith("808080")));
      }
      book.put(((Element) sheets.item(s)).getAttribute("name"), cells);
    }
    return book;
  }

  /**
   * Sets the eight money fields to base, base+1 … base+7 in the listed order, so a read-back value
   * shows which field a column holds. With base 20000, net is 20006 and held is 20007.
   */
  private static JSONObject amounts(JSONObject row, long base) throws Exception {
    String[] fields = {"billed", "paid", "remaining", "cash", "topups", "expenses", "net", "held"};
    for (int i = 0; i < fields.length; i++) row.put(fields[i], base + i);
    return row.put("invoiceCount", 2);
  }

  @Test
  public void ownerReportBecomesNumericSheets() throws Exception {
    JSONObject report = new JSONObject().put("month", "2026-07")
        .put("total", amounts(new JSONObject().put("id", "total").put("name", "全部不動產"), 1_234_560))
        .put("properties", new JSONArray().put(amounts(new JSONObject().put("id", "p1").put("name", "中山大樓"), 20_000)))
        .put("tenants", new JSONArray().put(amounts(new JSONObject().put("id", "l1").put("name", "王小明")
            .put("propertyId", "p1").put("code", "3F").put("status", "本月帳單未付"), 15_000)))
        .put("units", new JSONArray().put(new JSONObject().put("propertyId", "p1").put("code", "3F").put("status", "出租中").put("end", "2027-01-31")))
        .put("accounts", new JSONArray().put(new JSONObject().put("name", "台銀").put("withheld", false).put("balance", 88_000))
            .put(new JSONObject().put("name", "現金").put("withheld", true)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OwnerWorkbook.write(out, report);
    Map<String, Map<String, Cell>> book = read(out.toByteArray());
    // Sheet names are compared sorted, so the order in which the sheets are written does not
    // matter here.
    assertEquals(List.of("總覽", "不動產", "租約", "房間", "帳戶").stream().sorted().toList(), book.keySet().stream().sorted().toList());
    Map<String, Cell> sum = book.get("總覽");
    assertEquals("2026-07", sum.get("B2").text());
    // Cell is a record, so one assertEquals compares text, format and greyness together; 1234560
    // is the total's billed value (base plus 0), written as a number with the thousands format.
    assertEquals(new Cell("1234560", "#,##0", false), sum.get("B4"));
    Map<String, Cell> properties = book.get("不動產");
    assertEquals("中山大樓", properties.get("A2").text());
    assertEquals(new Cell("20006", "#,##0", false), properties.get("I2"));
    // The total row comes after the property rows.
    assertEquals("全部不動產", properties.get("A3").text());
    Map<String, Cell> tenants = book.get("租約");
    assertEquals(List.of("中山大樓", "3F", "王小明", "本月帳單未付"), List.of(tenants.get("A2").text(),
        tenants.get("B2").text(), tenants.get("C2").text(), tenants.get("D2").text()));
    // 15007 is base 15000 plus 7, so column K of a tenant row holds held.
    assertEquals(new Cell("15007", "#,##0", false), tenants.get("K2"));
    assertEquals("2027-01-31", book.get("房間").get("D2").text());
    assertEquals(new Cell("88000", "#,##0", false), book.get("帳戶").get("B2"));
    // The account marked withheld is the second account row and is drawn in a grey font.
    assertTrue(book.get("帳戶").get("A3").grey());
  }

  @Test
  public void ledgerWorkbookHasNamedSheetsAndGreyExcludedRows() throws Exception {
    JSONObject data = new JSONObject()
        .put("properties", new JSONArray().put(new JSONObject().put("id", "p1").put("name", "中山大樓")))
        .put("accounts", new JSONArray().put(new JSONObject().put("id", "a1").put("name", "台銀")))
        .put("expenseCategories", new JSONArray().put(new JSONObject().put("id", "c1").put("name", "雜支")))
        .put("incomes", new JSONArray().put(new JSONObject().put("id", "i1").put("income", true).put("date", "2026-07-02")
            .put("category", "停車費").put("amount", 1_500_000).put("description", "車位").put("accountId", "a1")))
        .put("expenses", new JSONArray().put(new JSONObject().put("id", "e1").put("date", "2026-07-03").put("category", "c1")
            .put("amount", 2_000).put("description", "代墊").put("accountId", "a1").put("excludeFromTotals", true)
            .put("splits", new JSONArray().put(new JSONObject().put("propertyId", "p1").put("amount", 2_000)))));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    LedgerReport.workbook(out, LedgerReport.build(data, "2026-07", 0, "", true));
    Map<String, Map<String, Cell>> book = read(out.toByteArray());
    assertEquals(List.of("分攤明細", "收支明細", "總覽"), book.keySet().stream().sorted().toList());
    // The summary's B4 holds the 1,500,000 income as a formatted number.
    assertEquals(new Cell("1500000", "#,##0", false), book.get("總覽").get("B4"));
    Map<String, Cell> items = book.get("收支明細");
    assertEquals("代墊", items.get("C2").text());
    // The expense marked excludeFromTotals is the first item row and its amount is grey, while the
    // income in row 3 keeps a plain font.
    assertEquals(new Cell("2000", "#,##0", true), items.get("D2"));
    assertTrue(items.get("H2").grey());
    assertEquals(new Cell("1500000", "#,##0", false), items.get("D3"));
    assertFalse(items.get("C3").grey());
    assertEquals("中山大樓", book.get("分攤明細").get("D2").text());
  }
}
