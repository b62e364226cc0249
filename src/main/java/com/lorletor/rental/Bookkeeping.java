/*
 * Builds, checks and totals the rental ledger's accounts, expenses and transfers as JSON objects.
 * The record builders both create new records and act as field checks, and validate reuses them on
 * every stored record. balance starts from an account's opening amount and adds or subtracts each
 * dated movement that touches that account. Each wider balance overload adds one more source of
 * movements. validate walks the whole root document and throws IllegalArgumentException at the
 * first broken reference, duplicate or bad value.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Ledger and bank reconciliation rules. */
public final class Bookkeeping {
    public static final String[] CATEGORIES = {"修繕", "電梯保養", "房貸扣款", "其他費用"};

    /**
     * The remainder goes one unit at a time to the first entries, so the parts always sum to the
     * total. For example, 100 split over 3 gives 34, 33, 33.
     */
    public static long[] equalSplit(long total, int propertyCount) {
    if (total <= 0 || total > 1000000000L) throw new IllegalArgumentException("請填總付款金額（1至1,000,000,000元）");
    if (propertyCount <= 0) throw new IllegalArgumentException("請先建立分攤的不動產");
    long[] out = new long[propertyCount]; long each = total / propertyCount, rest = total % propertyCount;
    for (int i = 0; i < propertyCount; i++) out[i] = each + (i < rest ? 1 : 0);
    return out;
  }
  /**
   * When both records carry an accountId, the ids decide. If either is empty, the free-text
   * "account" fields are compared instead, so two records that lack both fields count as the same
   * account.
   */
  public static boolean sameReceiptAccount(JSONObject a, JSONObject b) {
    String aid = a.optString("accountId"), bid = b.optString("accountId");
    return aid.isEmpty() || bid.isEmpty() ? a.optString("account").equals(b.optString("account")) : aid.equals(bid);
  }

    public static JSONObject account(String name, String type, String start, long opening, String propertyId) throws JSONException {
    // The date is parsed before any other check, so a malformed start date throws a parse
    // exception rather than this message. The type must be one of the two literal strings.
    LocalDate.parse(start); if (name.trim().isEmpty() || !Arrays.asList("銀行","現金").contains(type) || opening < 0 || opening > 1000000000L) throw new IllegalArgumentException("請檢查帳戶名稱、類型、起算日與期初餘額");
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name.trim()).put("type", type).put("start", start).put("opening", opening).put("propertyId", propertyId);
    }
    public static JSONObject expense(String date, String accountId, String category, String description, long total, JSONArray splits) throws JSONException {
    // Parsing the date first fails fast on a malformed date. The category length cap of 100
    // applies to the untrimmed text.
    LocalDate.parse(date); if (accountId.isEmpty() || description.trim().isEmpty() || category.trim().isEmpty() || category.length() > 100 || total <= 0 || total > 1000000000L) throw new IllegalArgumentException("請填付款帳戶、項目與正確金額");
        long sum = 0; Set<String> properties = new HashSet<>();
    // Each property may appear in at most one split. addExact throws ArithmeticException rather
    // than wrapping if the running sum overflows.
    for (int i = 0; i < splits.length(); i++) { JSONObject split = splits.getJSONObject(i); long amount = Ledger.money(split, "amount"); if (amount <= 0 || split.getString("propertyId").isEmpty() || !properties.add(split.getString("propertyId"))) throw new IllegalArgumentException("分攤必須是正金額且不動產不能重複"); sum = Math.addExact(sum, amount); }
    // An empty splits array sums to 0, and the total is always positive, so at least one split is
    // required. For example, a total of 1000 with splits 600 and 300 fails with a sum of 900.
    if (sum != total) throw new IllegalArgumentException("分攤合計 $" + sum + "，必須等於支出 $" + total);
        // The splits are re-parsed from their text form, so the stored record keeps its own copy
        // of the caller's array.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("date", date).put("accountId", accountId).put("category", category).put("description", description.trim()).put("amount", total).put("splits", new JSONArray(splits.toString())).put("void", false);
    }
    public static JSONObject transfer(String date, String from, String to, long amount, String description) throws JSONException {
    LocalDate.parse(date); if (from.isEmpty() || to.isEmpty() || from.equals(to) || amount <= 0 || amount > 1000000000L) throw new IllegalArgumentException("轉出與轉入帳戶需不同，金額需大於0");
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("date", date).put("fromId", from).put("toId", to).put("amount", amount).put("description", description.trim()).put("void", false);
    }
    /**
     * Both ends are inclusive, and dates compare as LocalDate values rather than as strings.
     */
    private static boolean inRange(JSONObject record, String from, String to) throws JSONException { LocalDate d = LocalDate.parse(record.getString("date")); return !d.isBefore(LocalDate.parse(from)) && !d.isAfter(LocalDate.parse(to)); }
    /**
     * Only movements dated from the account's start to the given date count. For example, an
     * opening of 5000, an expense of 1200 and a transfer out of 800 give 3000.
     */
    public static long balance(JSONObject account, String date, JSONArray receipts, JSONArray expenses, JSONArray transfers) throws JSONException {
    LocalDate.parse(date); String start = account.getString("start"), id = account.getString("id"); if (LocalDate.parse(date).isBefore(LocalDate.parse(start))) throw new IllegalArgumentException("對帳日早於帳戶起算日，無法計算餘額"); long value = Ledger.money(account, "opening");
        // A receipt with no "cash" flag is treated as cash and counted.
        for (int i = 0; i < receipts.length(); i++) { JSONObject r = receipts.getJSONObject(i); if (r.optBoolean("cash", true) && id.equals(r.optString("accountId")) && inRange(r, start, date)) value = Math.addExact(value, Ledger.money(r, "amount")); }
    for (int i = 0; i < receipts.length(); i++) {
      JSONArray refunds = RentCredits.refunds(receipts.getJSONObject(i));
      // Refunds hang off each receipt and reduce whichever account they were paid from, which need
      // not be the receipt's own account.
      for (int j = 0; j < refunds.length(); j++) { JSONObject refund = refunds.getJSONObject(j); if (!refund.optBoolean("void") && id.equals(refund.optString("accountId")) && inRange(refund, start, date)) value = Math.subtractExact(value, Ledger.money(refund, "amount")); }
    }
    for (int i = 0; i < expenses.length(); i++) { JSONObject e = expenses.getJSONObject(i); if (!e.optBoolean("void") && id.equals(e.getString("accountId")) && inRange(e, start, date)) value = Math.subtractExact(value, Ledger.money(e, "amount")); }
        // A transfer is checked against both sides, so the same record lowers the source account
        // and raises the target account.
        for (int i = 0; i < transfers.length(); i++) { JSONObject t = transfers.getJSONObject(i); if (t.optBoolean("void") || !inRange(t, start, date)) continue; long amount = Ledger.money(t, "amount"); if (id.equals(t.getString("fromId"))) value = Math.subtractExact(value, amount); if (id.equals(t.getString("toId"))) value = Math.addExact(value, amount); }
        return value;
    }

  public static long balance(JSONObject account, String date, JSONArray receipts, JSONArray expenses, JSONArray transfers, JSONArray deposits) throws JSONException {
    // Adds the deposit movements for the same account and date window on top of the base balance.
    return Math.addExact(balance(account, date, receipts, expenses, transfers), Deposits.cashflow(account.getString("id"), account.getString("start"), date, deposits));
  }

  public static long balance(JSONObject account, String date, JSONArray receipts, JSONArray expenses, JSONArray transfers, JSONArray deposits, JSONArray settlements) throws JSONException {
    // Layers settlement cash movements onto the deposit-inclusive balance, using the same
    // start-to-date window.
    return Math.addExact(balance(account, date, receipts, expenses, transfers, deposits), Settlements.cashflow(account.getString("id"), account.getString("start"), date, settlements));
  }

  public static long balance(JSONObject account, String date, JSONArray receipts, JSONArray expenses, JSONArray transfers, JSONArray deposits, JSONArray settlements, JSONArray otherIncome) throws JSONException {
    // The widest overload also adds other income booked to this account in that window. Every
    // overload keeps overflow checking through addExact.
    return Math.addExact(balance(account, date, receipts, expenses, transfers, deposits, settlements), Income.cashTotal(otherIncome, account.getString("start"), date, account.getString("id")));
  }

  /**
   * A null propertyId sums whole expense amounts. Otherwise only that property's split share
   * counts: an expense of 1000 split 600/400 contributes 400 to the second property.
   */
  public static long expenseTotal(JSONArray expenses, String from, String to, String propertyId) throws JSONException {
    long total = 0;
    for (int i = 0; i < expenses.length(); i++) {
      JSONObject expense = expenses.getJSONObject(i);
      // Voided expenses and those that MovementStats marks as excluded are skipped before the date
      // check.
      if (expense.optBoolean("void") || MovementStats.excluded(expense) || !inRange(expense, from, to)) continue;
      if (propertyId == null) total = Math.addExact(total, Ledger.money(expense, "amount"));
      else {
        JSONArray splits = expense.getJSONArray("splits");
        for (int j = 0; j < splits.length(); j++) if (propertyId.equals(splits.getJSONObject(j).getString("propertyId"))) total = Math.addExact(total, Ledger.money(splits.getJSONObject(j), "amount"));
      }
    }
    return total;
  }

    /**
     * The checks run in a fixed order, and the first failure aborts with an exception, so later
     * sections are only reached when earlier ones pass.
     */
    public static void validate(JSONObject root) throws JSONException {
        RentCredits.validate(root);
    VoidRecords.validate(root);
    Income.validate(root);
        // These five arrays, and "properties", are required; getJSONArray throws JSONException if
        // one is missing.
        JSONArray accounts = root.getJSONArray("accounts"), expenses = root.getJSONArray("expenses"), transfers = root.getJSONArray("transfers"), receipts = root.getJSONArray("receipts"), checks = root.getJSONArray("reconciliations");
    if (root.has("expenseCategories")) ExpenseCategories.validate(root.getJSONArray("expenseCategories"), expenses);
    // activityIds is cleared between expenses, transfers and reconciliations, so an id only has to
    // be unique within its own kind.
    Set<String> accountIds = new HashSet<>(), names = new HashSet<>(), propertyIds = new HashSet<>(), activityIds = new HashSet<>(); JSONArray properties = root.getJSONArray("properties");
        for (int i = 0; i < properties.length(); i++) propertyIds.add(properties.getJSONObject(i).getString("id"));
    int cashAccounts = 0;
        // Account names must be unique after trimming and lower-casing with Locale.ROOT. Calling
        // account() re-checks the fields and throws its result away.
        for (int i = 0; i < accounts.length(); i++) { JSONObject a = accounts.getJSONObject(i); String type = a.getString("type"); if (a.getString("id").isEmpty() || !accountIds.add(a.getString("id")) || !names.add(a.getString("name").trim().toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("帳戶重複"); account(a.getString("name"), type, a.getString("start"), Ledger.money(a, "opening"), a.optString("propertyId")); if (type.equals("現金")) cashAccounts++; if (!a.optString("propertyId").isEmpty() && !propertyIds.contains(a.getString("propertyId"))) throw new IllegalArgumentException("帳戶的不動產不存在"); }
    // At most one account may have the type "現金".
    if (cashAccounts > 1) throw new IllegalArgumentException("共用現金帳戶只能有一個");
    if (root.has("meterReadings")) MeterReadings.validate(root);
    if (root.has("settlements")) Settlements.validate(root);
    if (root.has("deposits")) {
      // "leases" is only required when deposits exist.
      Set<String> leaseIds = new HashSet<>(); JSONArray leases = root.getJSONArray("leases");
      for (int i = 0; i < leases.length(); i++) leaseIds.add(leases.getJSONObject(i).getString("id"));
      Deposits.validate(root.getJSONArray("deposits"), leaseIds, accountIds);
    }
        // A receipt may have an empty accountId, but any non-empty one must name a known account.
        for (int i = 0; i < receipts.length(); i++) { JSONObject r = receipts.getJSONObject(i); if (!r.optString("accountId").isEmpty() && !accountIds.contains(r.getString("accountId"))) throw new IllegalArgumentException("收款帳戶不存在"); }
        // getBoolean forces "void" to exist as a boolean. expense() then re-checks the amount, the
        // splits sum and distinct properties.
        for (int i = 0; i < expenses.length(); i++) { JSONObject e = expenses.getJSONObject(i); if (e.getString("id").isEmpty() || !activityIds.add(e.getString("id")) || !accountIds.contains(e.getString("accountId"))) throw new IllegalArgumentException("支出帳戶或ID無效"); MovementStats.validate(e); ExpenseEdits.validate(e); e.getBoolean("void"); expense(e.getString("date"), e.getString("accountId"), e.getString("category"), e.getString("description"), Ledger.money(e, "amount"), e.getJSONArray("splits"));
            // Each "previous" snapshot in an expense's history must still point at an existing
            // account and properties. It must also point at an existing category id when a
            // category list is present.
            JSONArray history = e.optJSONArray("history"); if (history != null) for (int h = 0; h < history.length(); h++) { JSONObject previous = history.getJSONObject(h).getJSONObject("previous"); if (!accountIds.contains(previous.getString("accountId"))) throw new IllegalArgumentException("修改紀錄的帳戶不存在"); if (root.has("expenseCategories")) { JSONArray categories = root.getJSONArray("expenseCategories"); boolean found = false; for (int c = 0; c < categories.length(); c++) if (categories.getJSONObject(c).getString("id").equals(previous.getString("category"))) found = true; if (!found) throw new IllegalArgumentException("修改紀錄的類別不存在"); } JSONArray split = previous.getJSONArray("splits"); for (int s = 0; s < split.length(); s++) if (!propertyIds.contains(split.getJSONObject(s).getString("propertyId"))) throw new IllegalArgumentException("修改紀錄的不動產不存在"); }
      JSONArray split = e.getJSONArray("splits"); for (int j = 0; j < split.length(); j++) if (!propertyIds.contains(split.getJSONObject(j).getString("propertyId"))) throw new IllegalArgumentException("分攤不動產不存在"); }
    activityIds.clear(); for (int i = 0; i < transfers.length(); i++) { JSONObject t = transfers.getJSONObject(i); if (t.getString("id").isEmpty() || !activityIds.add(t.getString("id")) || !accountIds.contains(t.getString("fromId")) || !accountIds.contains(t.getString("toId"))) throw new IllegalArgumentException("轉帳關聯無效"); t.getBoolean("void"); transfer(t.getString("date"), t.getString("fromId"), t.getString("toId"), Ledger.money(t, "amount"), t.getString("description")); }
    // The "book" snapshot must be stored as an integer type, not a decimal or string, and stay
    // within ±10^15. A reconciliation may not be dated before its account's start.
    activityIds.clear(); for (int i = 0; i < checks.length(); i++) { JSONObject c = checks.getJSONObject(i); if (c.getString("id").isEmpty() || !activityIds.add(c.getString("id")) || !accountIds.contains(c.getString("accountId"))) throw new IllegalArgumentException("對帳紀錄無效"); LocalDate.parse(c.getString("date")); Ledger.money(c, "actual"); Object bookValue = c.get("book"); if (!(bookValue instanceof Integer) && !(bookValue instanceof Long)) throw new IllegalArgumentException("對帳快照格式錯誤"); long book = ((Number) bookValue).longValue(); if (book < -1000000000000000L || book > 1000000000000000L) throw new IllegalArgumentException("對帳快照超出範圍"); for (int a = 0; a < accounts.length(); a++) if (accounts.getJSONObject(a).getString("id").equals(c.getString("accountId")) && LocalDate.parse(c.getString("date")).isBefore(LocalDate.parse(accounts.getJSONObject(a).getString("start")))) throw new IllegalArgumentException("對帳日早於帳戶起算日"); }
    }
}
