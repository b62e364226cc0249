/*
 * Builds and checks the billing for leases: invoices keyed by lease, month and kind, and receipts
 * whose allocations spread a payment over those invoices. monthlyPlan finds or creates a month's
 * invoices through invoice and reports what is owed, receipt allocates a new payment to the oldest
 * debts first, and validate rechecks the whole data set. Every amount passes through money, so
 * sums stay in whole units between 0 and one billion, and the exact arithmetic throws
 * ArithmeticException on overflow.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Ledger {
  /**
   * Returns the first invoice whose lease id, month text and kind all match, or null; every
   * invoice must hold these three strings or getString throws.
   */
  public static JSONObject forMonth(JSONArray invoices, String leaseId, YearMonth month, String kind)
      throws JSONException {
    for (int index = 0; index < invoices.length(); index++) {
      JSONObject invoice = invoices.getJSONObject(index);
      if (leaseId.equals(invoice.getString("leaseId"))
          && month.toString().equals(invoice.getString("month"))
          && kind.equals(invoice.getString("kind"))) {
        return invoice;
      }
    }
    return null;
  }

  public static JSONObject monthlyPlan(
      JSONObject lease, YearMonth month, long rent, long water, long previousReading,
      long currentReading, JSONArray invoices, JSONArray payments) throws JSONException {
    LocalDate start = LocalDate.parse(lease.getString("start"));
    LocalDate end = LocalDate.parse(lease.getString("end"));
    // Rejects a month lying wholly before the lease start or wholly after its end; a month that
    // only partly overlaps the term passes.
    if (month.atEndOfMonth().isBefore(start) || month.atDay(1).isAfter(end)) {
      throw new IllegalArgumentException("月份不在租期內");
    }

    JSONArray added = new JSONArray();
    // The rent invoice is looked up and created under the month that RentTerms.rentMonth returns,
    // while the utility invoice uses month directly.
    JSONObject rentInvoice = forMonth(invoices, lease.getString("id"), RentTerms.rentMonth(lease, month), "租金");
    JSONObject utilityInvoice = forMonth(invoices, lease.getString("id"), month, "水電");
    if (rentInvoice == null) {
      rentInvoice = invoice(lease, RentTerms.rentMonth(lease, month), false, rent, 0L, 0L);
      // For scheduled leases the due date and covered period come from RentTerms.period, replacing
      // the due date that invoice computed.
      if (RentTerms.scheduled(lease)) {
        JSONObject period = RentTerms.period(lease, month);
        rentInvoice.put("due", period.getString("due"))
            .put("periodStart", period.getString("from"))
            .put("periodEnd", period.getString("to"));
      }
      added.put(rentInvoice);
    }
    if (utilityInvoice == null && lease.getString("utilities").equals("管理者代收水電")) {
      // A negative water amount stands for an unknown fee, which must not be billed as zero.
      if (water < 0) {
        throw new IllegalArgumentException("請填固定月水費，不能將未知水費當作0");
      }
      // The water fee is written into a copy of the lease, so the caller's lease object stays
      // unchanged.
      utilityInvoice = invoice(
          new JSONObject(lease.toString()).put("water", water), month, true, 0L, previousReading,
          currentReading);
      added.put(utilityInvoice);
    }
    // Totals and payments cover the rent invoice plus any utility invoice, whether found or new;
    // for example, totals of 6000 and 1500 with 2000 paid give remaining 5500.
    long total = total(rentInvoice);
    long paid = paid(rentInvoice.getString("id"), payments);
    if (utilityInvoice != null) {
      total = Math.addExact(total, total(utilityInvoice));
      paid = Math.addExact(paid, paid(utilityInvoice.getString("id"), payments));
    }
    // Invoices in added are only returned; none of them is put into invoices here.
    return new JSONObject()
        .put("added", added)
        .put("rent", rentInvoice)
        .put("utility", utilityInvoice == null ? JSONObject.NULL : utilityInvoice)
        .put("total", total)
        .put("paid", paid)
        .put("remaining", Math.subtractExact(total, paid));
  }

  public static long money(JSONObject object, String key) throws JSONException {
    Object value = object.get(key);
    // Only Integer or Long values count, so a decimal such as 100.5 or a numeric string is
    // rejected before the range check of 0 to 1,000,000,000.
    if (!(value instanceof Integer) && !(value instanceof Long)) {
      throw new IllegalArgumentException("金額必須是整數");
    }
    long amount = ((Number) value).longValue();
    if (amount < 0 || amount > 1_000_000_000L) {
      throw new IllegalArgumentException("金額超出範圍");
    }
    return amount;
  }

  public static long total(JSONObject invoice) throws JSONException {
    // Each part is capped by money, so a total is at most 3,000,000,000 and fits a long.
    return Math.addExact(Math.addExact(money(invoice, "rent"), money(invoice, "water")),
        money(invoice, "electricity"));
  }

  /**
   * Sums the allocations to invoiceId across all payments, including several allocations within
   * one payment.
   */
  public static long paid(String invoiceId, JSONArray payments) throws JSONException {
    long result = 0;
    for (int i = 0; i < payments.length(); i++) {
      JSONArray allocations = payments.getJSONObject(i).getJSONArray("allocations");
      for (int index = 0; index < allocations.length(); index++) {
        if (invoiceId.equals(allocations.getJSONObject(index).getString("invoiceId"))) {
          result = Math.addExact(result, money(allocations.getJSONObject(index), "amount"));
        }
      }
    }
    return result;
  }

  public static long allocated(JSONObject payment) throws JSONException {
    long result = 0;
    JSONArray allocations = payment.getJSONArray("allocations");
    for (int index = 0; index < allocations.length(); index++) {
      result = Math.addExact(result, money(allocations.getJSONObject(index), "amount"));
    }
    return result;
  }

  public static JSONObject invoice(
      JSONObject lease, YearMonth month, boolean utilities, long rent,
      long previousReading, long currentReading) throws JSONException {
    LocalDate start = LocalDate.parse(lease.getString("start"));
    LocalDate end = LocalDate.parse(lease.getString("end"));
    if (month.atEndOfMonth().isBefore(start) || month.atDay(1).isAfter(end)) {
      throw new IllegalArgumentException("月份不在租期內");
    }
    long water = 0;
    long electricity = 0;
    if (utilities) {
      if (!"管理者代收水電".equals(lease.getString("utilities"))) {
        throw new IllegalArgumentException("此租約自行繳水電");
      }
      if (lease.isNull("water")) {
        throw new IllegalArgumentException("請先在租約設定月水費");
      }
      water = money(lease, "water");
      // The reading difference times the rate gives electricity: readings 120 then 170 at rate 5
      // give 250. A reading that goes backwards is rejected rather than treated as a meter change.
      if (previousReading < 0 || currentReading < previousReading || currentReading > 1_000_000_000L) {
        throw new IllegalArgumentException("電表讀數不合理；換表請另外處理");
      }
      electricity = Math.multiplyExact(
          currentReading - previousReading, money(lease, "electricRate"));
      if (electricity > 1_000_000_000L) {
        throw new IllegalArgumentException("電費超出範圍");
      }
    }
    if (rent < 0 || rent > 1_000_000_000L) {
      throw new IllegalArgumentException("租金超出範圍");
    }
    JSONObject invoice = new JSONObject();
    invoice.put("id", UUID.randomUUID().toString())
        .put("leaseId", lease.getString("id"))
        .put("month", month.toString())
        .put("kind", utilities ? "水電" : "租金");
    // The due day is clamped to the month's length and moved to the lease start when it falls
    // earlier: dueDay 31 in February 2024 gives 2024-02-29, and dueDay 5 with a start of
    // 2024-03-15 gives 2024-03-15.
    LocalDate due = month.atDay(Math.min(lease.getInt("dueDay"), month.lengthOfMonth()));
    invoice.put("due", (due.isBefore(start) ? start : due).toString())
        .put("rent", utilities ? 0 : rent)
        .put("water", water)
        .put("electricity", electricity);
    invoice.put("tenantSnapshot", lease.getString("tenant"))
        .put("unitCodeSnapshot", lease.getString("unitCodeSnapshot"));
    if (utilities) {
      invoice.put("previous", previousReading).put("current", currentReading)
          .put("rate", money(lease, "electricRate"));
    }
    // Rechecks the stored amounts and their sum; the result is not used.
    total(invoice);
    return invoice;
  }

  /**
   * Uses the same lease, month and kind key as forMonth, so at most one invoice of each kind per
   * lease and month is added through here.
   */
  public static void addUnique(JSONArray invoices, JSONObject invoice) throws JSONException {
    for (int index = 0; index < invoices.length(); index++) {
      JSONObject item = invoices.getJSONObject(index);
      if (item.getString("leaseId").equals(invoice.getString("leaseId"))
          && item.getString("month").equals(invoice.getString("month"))
          && item.getString("kind").equals(invoice.getString("kind"))) {
        throw new IllegalArgumentException(
            invoice.getString("month") + "的" + invoice.getString("kind") + "已建立");
      }
    }
    invoices.put(invoice);
  }

  public static JSONObject receipt(
      String leaseId, String date, String account, long amount, String note, JSONArray invoices,
      JSONArray payments) throws JSONException {
    LocalDate.parse(date);
    if (amount <= 0 || amount > 1_000_000_000L || account.trim().isEmpty()) {
      throw new IllegalArgumentException("請檢查收款金額與帳戶");
    }
    // Collects every invoice of the lease, paid or not; fully paid ones have nothing left and get
    // no allocation.
    List<JSONObject> leaseInvoices = new ArrayList<>();
    for (int i = 0; i < invoices.length(); i++) {
      if (leaseId.equals(invoices.getJSONObject(i).getString("leaseId"))) {
        leaseInvoices.add(invoices.getJSONObject(i));
      }
    }
    // Month text in year-month form sorts chronologically, and within a month rent comes before
    // utilities, so the oldest debts are paid first.
    leaseInvoices.sort(Comparator.comparing((JSONObject item) -> item.optString("month"))
        .thenComparing(item -> item.optString("kind").equals("租金") ? 0 : 1));
    JSONArray allocations = new JSONArray();
    long remaining = amount;
    for (JSONObject invoice : leaseInvoices) {
      // A negative balance means earlier allocations already exceed the invoice total, which the
      // data must never hold.
      long left = total(invoice) - paid(invoice.getString("id"), payments);
      if (left < 0) {
        throw new IllegalArgumentException("帳單分配超額，請檢查資料");
      }
      // For example, 8000 received against 6000 March rent, 1500 March utilities and 6000 April
      // rent allocates 6000, 1500 and 500; money beyond all balances stays unallocated but is
      // still recorded in amount.
      long applied = Math.min(remaining, left);
      if (applied > 0) {
        allocations.put(
            new JSONObject().put("invoiceId", invoice.getString("id")).put("amount", applied));
      }
      remaining -= applied;
    }
    return new JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("leaseId", leaseId)
        .put("date", date)
        .put("account", account.trim())
        .put("amount", amount)
        .put("note", note.trim())
        .put("allocations", allocations);
  }

  public static void validate(JSONArray invoices, JSONArray payments, Set<String> leaseIds)
      throws JSONException {
    // invoiceById is filled in the first loop so the payment loop can resolve allocation targets;
    // its put also detects repeated ids.
    Map<String, JSONObject> invoiceById = new HashMap<>();
    Set<String> uniqueInvoices = new HashSet<>();
    Set<String> uniqueReceipts = new HashSet<>();
    for (int index = 0; index < invoices.length(); index++) {
      JSONObject invoice = invoices.getJSONObject(index);
      String id = invoice.getString("id");
      String leaseId = invoice.getString("leaseId");
      String kind = invoice.getString("kind");
      // Each invoice needs a non-empty unique id, a known lease, one of the two kinds, and a
      // lease, month and kind combination not already seen.
      if (id.isEmpty() || invoiceById.put(id, invoice) != null || !leaseIds.contains(leaseId)
          || !Arrays.asList("租金", "水電").contains(kind)
          || !uniqueInvoices.add(leaseId + "|" + invoice.getString("month") + "|" + kind)) {
        throw new IllegalArgumentException("帳單資料重複或關聯錯誤");
      }
      YearMonth.parse(invoice.getString("month"));
      LocalDate.parse(invoice.getString("due"));
      total(invoice);
      // Period dates are allowed only on rent invoices, must not run backwards, and must start in
      // the invoice month.
      if (invoice.has("periodStart") || invoice.has("periodEnd")) {
        LocalDate from = LocalDate.parse(invoice.getString("periodStart"));
        LocalDate to = LocalDate.parse(invoice.getString("periodEnd"));
        if (!kind.equals("租金") || to.isBefore(from)
            || !YearMonth.from(from).toString().equals(invoice.getString("month"))) {
          throw new IllegalArgumentException("租金涵蓋日期無效");
        }
      }
      // Rent invoices carry no water or electricity; utility invoices carry no rent and an
      // electricity charge exactly equal to the reading difference times the rate.
      if (kind.equals("租金") && (money(invoice, "water") != 0 || money(invoice, "electricity") != 0)) {
        throw new IllegalArgumentException();
      }
      if (kind.equals("水電") && (money(invoice, "rent") != 0
          || money(invoice, "current") < money(invoice, "previous")
          || Math.multiplyExact(money(invoice, "current") - money(invoice, "previous"),
              money(invoice, "rate")) != money(invoice, "electricity"))) {
        throw new IllegalArgumentException();
      }
    }
    for (int index = 0; index < payments.length(); index++) {
      JSONObject payment = payments.getJSONObject(index);
      LocalDate.parse(payment.getString("date"));
      // A payment needs a unique non-empty id, a known lease, a non-blank account, a positive
      // amount, and allocations that do not exceed that amount.
      if (payment.getString("id").isEmpty() || !uniqueReceipts.add(payment.getString("id"))
          || !leaseIds.contains(payment.getString("leaseId"))
          || payment.getString("account").trim().isEmpty()
          || money(payment, "amount") <= 0 || allocated(payment) > money(payment, "amount")) {
        throw new IllegalArgumentException("收款資料無效");
      }
      JSONArray allocations = payment.getJSONArray("allocations");
      Set<String> paidInvoices = new HashSet<>();
      for (int allocationsIndex = 0; allocationsIndex < allocations.length(); allocationsIndex++) {
        JSONObject item = allocations.getJSONObject(allocationsIndex);
        JSONObject invoice = invoiceById.get(item.getString("invoiceId"));
        // Each allocation must name an existing invoice of the same lease, appear at most once per
        // payment, and have a positive amount.
        if (invoice == null || !paidInvoices.add(item.getString("invoiceId"))
            || !invoice.getString("leaseId").equals(payment.getString("leaseId"))
            || money(item, "amount") <= 0) {
          throw new IllegalArgumentException("收款分配無效");
        }
      }
    }
    // Runs after all payments pass, since an invoice can be paid by several receipts and only the
    // sum shows an overpayment.
    for (JSONObject invoice : invoiceById.values()) {
      if (paid(invoice.getString("id"), payments) > total(invoice)) {
        throw new IllegalArgumentException("帳單超收");
      }
    }
  }
}
