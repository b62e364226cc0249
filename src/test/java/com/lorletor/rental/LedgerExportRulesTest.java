/*
 * Checks the ledger export and voice-draft rules against one shared store built by store(): two
 * accounts, three properties, two units with the same code R1, three leases in different states,
 * three expenses, one income and one transfer. LedgerReport.select and build filter and total that
 * store, LedgerPdf writes a built report, and VoiceDrafts turns spoken text into numbers, dates
 * and draft records. It runs under Robolectric with the Pdf shadow declared in LedgerVoiceTest,
 * and the PDF checks read the written bytes as UTF-8 text.
 */
package com.lorletor.rental;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules behind the ledger export (LedgerReport, LedgerPdf) and the voice draft (VoiceDrafts). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = LedgerVoiceTest.Pdf.class)
public class LedgerExportRulesTest {
  /**
   * Fixed today for the voice parser, so relative day words and the chosen lease stay stable.
   */
  private static final LocalDate TODAY = LocalDate.of(2024, 6, 10);

  private static JSONObject store() throws Exception {
    // e1 splits 1500 across p1 and p2, e2 is voided with a reason and date, and e3 is flagged
    // excludeFromTotals.
    JSONArray expenses = new JSONArray()
        .put(Bookkeeping.expense("2024-05-03", "a1", "修繕", "門鎖", 1500, new JSONArray().put(new JSONObject().put("propertyId", "p1").put("amount", 1000)).put(new JSONObject().put("propertyId", "p2").put("amount", 500))).put("id", "e1"))
        .put(Bookkeeping.expense("2024-05-20", "a1", "清潔打掃", "清潔", 800, new JSONArray().put(new JSONObject().put("propertyId", "p1").put("amount", 800))).put("id", "e2").put("void", true).put("voidReason", "重複").put("voidDate", "2024-05-21"))
        .put(Bookkeeping.expense("2024-04-30", "a1", "其他費用", "代墊", 300, new JSONArray().put(new JSONObject().put("propertyId", "p1").put("amount", 300))).put("id", "e3").put("excludeFromTotals", true));
    // p3's name is the leading part of p1's name and both units carry code R1, which the parser
    // tests below rely on.
    return new JSONObject()
        .put("properties", new JSONArray().put(new JSONObject().put("id", "p1").put("name", "信義二館")).put(new JSONObject().put("id", "p2").put("name", "大安")).put(new JSONObject().put("id", "p3").put("name", "信義")))
        .put("expenseCategories", ExpenseCategories.defaults())
        .put("accounts", new JSONArray().put(new JSONObject().put("id", "a1").put("name", "A帳戶")).put(new JSONObject().put("id", "a2").put("name", "共用現金")))
        .put("units", new JSONArray().put(new JSONObject().put("id", "u1").put("propertyId", "p1").put("code", "R1")).put(new JSONObject().put("id", "u2").put("propertyId", "p2").put("code", "R1")))
        .put("leases", new JSONArray()
            .put(new JSONObject().put("id", "old").put("unitId", "u1").put("tenant", "王小明").put("start", "2023-01-01").put("end", "2023-12-31"))
            .put(new JSONObject().put("id", "l1").put("unitId", "u1").put("tenant", "陳大文").put("start", "2024-01-01").put("end", "2024-12-31"))
            .put(new JSONObject().put("id", "l2").put("unitId", "u2").put("tenant", "林美").put("start", "2024-01-01").put("end", "2024-12-31").put("terminatedOn", "2024-03-31")))
        .put("expenses", expenses)
        .put("incomes", new JSONArray().put(Income.create("2024-05-10", "a2", "停車費", "車位", 2000).put("id", "i1")))
        .put("transfers", new JSONArray().put(Bookkeeping.transfer("2024-05-11", "a1", "a2", 700, "提款").put("id", "t1")));
  }

  /**
   * Joins ids in returned order, so each assertion also checks the newest-first ordering.
   */
  private static String ids(List<JSONObject> rows) { StringBuilder s = new StringBuilder(); for (JSONObject r : rows) s.append(r.optString("id")).append(' '); return s.toString().trim(); }

  @Test
  public void selectFiltersByMonthStateTextAndKindNewestFirst() throws Exception {
    JSONObject d = store();
    // May only, every state: newest date first, with e3 left out because it is dated April.
    assertEquals("e2 t1 i1 e1", ids(LedgerReport.select(d, "2024-05", 0, "", false)));
    assertEquals("e2 t1 i1 e1 e3", ids(LedgerReport.select(d, "", 0, "", false)));
    // State 1 drops the voided e2; state 2 keeps only it.
    assertEquals("t1 i1 e1 e3", ids(LedgerReport.select(d, "", 1, "", false)));
    assertEquals("e2", ids(LedgerReport.select(d, "", 2, "", false)));
    // the needle meets names looked up by id, split property names, status words and grouped amounts
    assertEquals("e1", ids(LedgerReport.select(d, "", 0, " 1,500 ", false)));
    // An account name matches both the transfer's destination and the income's account, looked up
    // from a2.
    assertEquals("t1 i1", ids(LedgerReport.select(d, "", 0, "共用現金", false)));
    assertEquals("e1", ids(LedgerReport.select(d, "", 0, "大安 $500", false)));
    assertEquals("e2", ids(LedgerReport.select(d, "", 0, "已撤銷", false)));
    assertEquals("e3", ids(LedgerReport.select(d, "", 0, "不計收支 不列入", false)));
    // The trailing argument picks a kind: 1 income, 2 expense, 3 transfer.
    assertEquals("i1", ids(LedgerReport.select(d, "", 0, "", false, 1)));
    assertEquals("e2 e1 e3", ids(LedgerReport.select(d, "", 0, "", false, 2)));
    assertEquals("t1", ids(LedgerReport.select(d, "", 0, "", false, 3)));
    // the transfer view scans transfers only and ignores the kind
    assertEquals("t1", ids(LedgerReport.select(d, "", 0, "", true, 1)));
  }

  @Test
  public void buildTotalsOnlyCountedRecordsAndNamesTheConditions() throws Exception {
    // Totals skip e2 as voided and e3 as excluded, so expense is e1's 1500 alone; the transfer's
    // 700 is totalled apart from income and expense.
    JSONObject report = LedgerReport.build(store(), "", 0, "", true);
    assertEquals(2000, report.getLong("income"));
    assertEquals(1500, report.getLong("expense"));
    assertEquals(700, report.getLong("transfer"));
    // conditions spells out each filter in a fixed order: kind, month, state, search, then voided
    // handling.
    assertEquals("全部收支（含轉帳） · 全部月份 · 全部紀錄 · 含撤銷", report.getString("conditions"));
    JSONArray items = report.getJSONArray("items");
    assertEquals(5, items.length());
    // Items follow select's newest-first order: e2, t1, i1, e1, e3.
    JSONObject voided = items.getJSONObject(0), transfer = items.getJSONObject(1);
    assertEquals("2024-05-21", voided.getString("voidedAt"));
    assertEquals("清潔打掃", voided.getString("category"));
    assertEquals("轉帳", transfer.getString("kind"));
    assertEquals("A帳戶 → 共用現金", transfer.getString("account"));
    // Split text joins property names with grouped amounts.
    assertEquals("信義二館 $1,000；大安 $500", items.getJSONObject(3).getString("splits"));
    // Month, trimmed search and kind 2 together leave e1 only, and the search appears in
    // conditions.
    JSONObject narrowed = LedgerReport.build(store(), "2024-05", 0, " 門鎖 ", false, 2);
    assertEquals("支出 · 2024-05 · 全部紀錄 · 搜尋：門鎖 · 不含撤銷", narrowed.getString("conditions"));
    assertEquals(1, narrowed.getJSONArray("items").length());
    // The voided-only state with false as the fifth argument gives no items.
    assertEquals(0, LedgerReport.build(store(), "", 2, "", false).getJSONArray("items").length());
    // A Long.MAX_VALUE income added to the 2000 one overflows the sum, which throws
    // ArithmeticException instead of wrapping.
    assertThrows(ArithmeticException.class, () -> { JSONObject d = store(); d.getJSONArray("incomes").put(new JSONObject(d.getJSONArray("incomes").getJSONObject(0).toString()).put("amount", Long.MAX_VALUE)); LedgerReport.build(d, "", 0, "", false); });
  }

  @Test
  public void pdfListsItemsWithTheirStatusAndEmptyReportSaysSo() throws Exception {
    JSONObject report = LedgerReport.build(store(), "", 0, "", true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    LedgerPdf.write(out, report, File.createTempFile("none", "").getParentFile(), false);
    String pdf = out.toString(StandardCharsets.UTF_8);
    // Items are numbered from 1 in report order, each with its status tag, void reason and date,
    // and split line; no photo-attachment heading appears in this output.
    assertTrue(pdf, pdf.contains("一般收入 $2,000　支出 $1,500") && pdf.contains("轉帳（不計收支） $700") && pdf.contains("1. 2024-05-20 · 支出 $800 【已撤銷】") && pdf.contains("撤銷：重複 · 2024-05-21") && pdf.contains("5. 2024-04-30 · 支出 $300 【不計收支】") && pdf.contains("分攤：信義二館 $1,000；大安 $500") && !pdf.contains("照片附件"));
    out.reset();
    LedgerPdf.write(out, LedgerReport.build(store(), "2023-01", 0, "", false), new File("."), true);
    // A month with no records produces the empty-report sentence.
    assertTrue(out.toString(StandardCharsets.UTF_8).contains("沒有符合匯出條件的紀錄。"));
  }

  @Test
  public void integerReadsSpokenNumbersAndRejectsAmbiguousOnes() {
    // Pairs by index: values[i] is what spoken[i] must read as. Zeros inside a number (二千零一), the
    // 〇 digit, mixed units (三百萬四千 = 3,004,000) and plain digits all parse, up to 十億 =
    // 1,000,000,000.
    long[] values = {3000, 10000, 35000, 2001, 15, 340, 105, 1010, 3_004_000, 1_000_000_000, 1200};
    String[] spoken = {"三千", "一萬", "三萬五千", "二千零一", "十五", "三百四十", "一〇五", "一千零十", "三百萬四千", "十億", "1200"};
    for (int i = 0; i < spoken.length; i++) assertEquals(spoken[i], values[i], VoiceDrafts.integer(spoken[i]));
    assertEquals(2200, VoiceDrafts.integer("兩千兩百"));
    // Refused: abbreviations that leave the lower unit unsaid (二千三, 三萬五), digits without a unit
    // between them, a unit after a unit, a bare unit, a digit with a unit, values above
    // 1,000,000,000, and the empty string.
    for (String bad : new String[]{"二千三", "三萬五", "二三百", "十百", "萬", "3百", "二十億", "1000000001", ""}) assertThrows(bad, IllegalArgumentException.class, () -> VoiceDrafts.integer(bad));
  }

  @Test
  public void transactionDateTakesOneDateAndWarnsOtherwise() throws Exception {
    JSONArray w = new JSONArray();
    // Relative day words count back from TODAY and a slash date with a year is taken as is; none
    // of these add a warning.
    assertEquals("2024-06-09", VoiceDrafts.transactionDate("昨天付款", TODAY, w));
    assertEquals("2024-06-08", VoiceDrafts.transactionDate("前天", TODAY, w));
    assertEquals("2023-02-05", VoiceDrafts.transactionDate("2023/2/5", TODAY, w));
    assertEquals(0, w.length());
    // Without a year the current year is used and a warning asks the user to confirm it.
    assertEquals("2024-03-05", VoiceDrafts.transactionDate("三月五號", TODAY, w));
    assertEquals("未說年份，日期先使用今年（2024年），請確認", w.getString(0));
    w = new JSONArray();
    // A relative word plus an explicit date is two dates, giving an empty date and a warning to
    // pick one.
    assertEquals("", VoiceDrafts.transactionDate("今天3月5日", TODAY, w));
    assertEquals("說了多個日期，請指定交易日期", w.optString(0));
    w = new JSONArray();
    // February 30 gives an empty date and an invalid-date warning.
    assertEquals("", VoiceDrafts.transactionDate("2024年2月30日", TODAY, w));
    assertEquals("日期無效，請點日曆補選", w.optString(0));
    assertEquals("", VoiceDrafts.transactionDate("沒有日期", TODAY, new JSONArray()));
  }

  @Test
  public void parseFillsOnlyWhatTheTextSupports() throws Exception {
    JSONObject d = store();
    // Unit code, spoken amount and account name each resolve against the store.
    JSONObject rent = VoiceDrafts.parse("今天收到R1租金一萬二千元，匯入A帳戶", TODAY, d);
    assertEquals("收款", rent.getString("kind"));
    assertEquals(12000, rent.getLong("amount"));
    assertEquals("a1", rent.getString("accountId"));
    assertEquals("l1", rent.getString("leaseId")); // the ended and the terminated lease on R1 are passed over
    // With an explicit 2023 date and the tenant's name, the lease that was active then is chosen.
    assertEquals("old", VoiceDrafts.parse("2023-05-01收到王小明租金5000元", TODAY, d).getString("leaseId"));

    // Per-property amounts that add up to the stated total fill splits in spoken order with no
    // warnings.
    JSONObject split = VoiceDrafts.parse("2024-06-01 信義二館修繕1,000元 大安修繕500元 總共1500元 從A帳戶付款", TODAY, d);
    assertEquals("支出", split.getString("kind"));
    assertEquals("修繕", split.getString("category"));
    assertEquals(1500, split.getLong("amount"));
    assertEquals("[\"p1\",\"p2\"]", split.getJSONArray("propertyIds").toString());
    assertEquals(500, split.getJSONArray("splits").getJSONObject(1).getLong("amount"));
    assertEquals(0, split.getJSONArray("warnings").length());
    // a name inside a longer one that was named is not taken again
    assertEquals("[\"p1\"]", VoiceDrafts.parse("信義二館清潔300元", TODAY, d).getJSONArray("propertyIds").toString());
    assertEquals("[\"p3\"]", VoiceDrafts.parse("信義清潔300元", TODAY, d).getJSONArray("propertyIds").toString());
    // Two properties with one amount and no breakdown leave the split open with a warning.
    assertTrue(VoiceDrafts.parse("信義二館和大安維修3000元", TODAY, d).getJSONArray("warnings").toString().contains("多棟分攤未明確"));

    JSONObject transfer = VoiceDrafts.parse("從A帳戶提款三千元到共用現金", TODAY, d);
    assertEquals("a1", transfer.getString("fromId"));
    assertEquals("a2", transfer.getString("toId"));
    // For a transfer both account ids are filled and the single accountId stays empty.
    assertEquals("", transfer.getString("accountId"));
    // Two source accounts make the source ambiguous, so fromId is left empty.
    assertEquals("", VoiceDrafts.parse("從A帳戶從共用現金提款三千元", TODAY, d).getString("fromId"));

    // Several amounts and both expense and receipt words leave kind empty and amount null.
    JSONObject unclear = VoiceDrafts.parse("修繕100元, 200元, 收到租金", TODAY, d);
    assertEquals("", unclear.getString("kind"));
    assertTrue(unclear.isNull("amount"));
    // Negative and fractional amounts are not taken.
    assertTrue(VoiceDrafts.parse("維修負200元", TODAY, d).isNull("amount"));
    assertTrue(VoiceDrafts.parse("維修3.5元", TODAY, d).isNull("amount"));
    // A deposit refund is flagged blocked instead of being drafted.
    assertTrue(VoiceDrafts.parse("退還押金5000元", TODAY, d).getBoolean("blocked"));
    // With custom categories a name resolves to the active category's id; the inactive entry is
    // passed over.
    d.put("expenseCategories", new JSONArray().put(new JSONObject().put("id", "c9").put("name", "管理費").put("active", true)).put(new JSONObject().put("id", "修繕").put("name", "修繕費用").put("active", false)));
    JSONObject named = VoiceDrafts.parse("管理費600元", TODAY, d);
    assertEquals("支出", named.getString("kind"));
    assertEquals("c9", named.getString("category"));
    // A word matching only the inactive category leaves category empty.
    assertEquals("", VoiceDrafts.parse("維修600元", TODAY, d).getString("category"));
    // Blank text is refused outright.
    assertThrows(IllegalArgumentException.class, () -> VoiceDrafts.parse("  ", TODAY, store()));
  }
}
