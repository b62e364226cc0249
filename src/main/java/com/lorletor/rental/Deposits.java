/*
 * Records and checks per-lease deposit movements of three kinds. "收到押金" adds to the amount held,
 * "退還押金" returns money, and "押金抵付費用" applies the deposit against a settlement without touching any
 * account. summary reports the amount held per lease, cashflow feeds account balances, and
 * validate checks references and that the running held amount never goes negative.
 */
package com.lorletor.rental;

import java.time.LocalDate;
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

public final class Deposits {
  /**
   * Only the receive and refund kinds can be created here. The applied kind is checked separately
   * in validate.
   */
  public static JSONObject movement(String leaseId, String accountId, String date, String kind, long amount, String note) throws JSONException {
    LocalDate.parse(date);
    if (leaseId.isEmpty() || accountId.isEmpty() || !Arrays.asList("收到押金","退還押金").contains(kind) || amount <= 0 || amount > 1000000000L)
      throw new IllegalArgumentException("請檢查租約、帳戶與押金金額");
    return new JSONObject().put("id", UUID.randomUUID().toString()).put("leaseId", leaseId).put("accountId", accountId).put("date", date).put("kind", kind).put("amount", amount).put("note", note.trim()).put("void", false);
  }

  /**
   * A null leaseId totals every lease. Any kind other than the two named ones counts as applied;
   * for example, received 20000, refunded 5000 and applied 3000 gives held 12000.
   */
  public static JSONObject summary(String leaseId, JSONArray deposits) throws JSONException {
    long received = 0, refunded = 0, applied = 0;
    for (int i = 0; i < deposits.length(); i++) {
      JSONObject item = deposits.getJSONObject(i);
      if (item.optBoolean("void") || leaseId != null && !leaseId.equals(item.getString("leaseId"))) continue;
      if (item.getString("kind").equals("收到押金")) received = Math.addExact(received, Ledger.money(item, "amount"));
      else if (item.getString("kind").equals("退還押金")) refunded = Math.addExact(refunded, Ledger.money(item, "amount"));
      else applied = Math.addExact(applied, Ledger.money(item, "amount"));
    }
    return new JSONObject().put("received", received).put("refunded", refunded).put("applied", applied)
      .put("held", Math.subtractExact(Math.subtractExact(received, refunded), applied));
  }

  public static long cashflow(String accountId, String startDate, String toDate, JSONArray deposits) throws JSONException {
    LocalDate from = LocalDate.parse(startDate), to = LocalDate.parse(toDate);
    long value = 0;
    for (int i = 0; i < deposits.length(); i++) {
      JSONObject item = deposits.getJSONObject(i);
      // The date is parsed before the filters, so every item, even a void one or one for another
      // account, needs a valid date.
      LocalDate date = LocalDate.parse(item.getString("date"));
      // Applied deposits move no cash. Refunds subtract, and both date ends are inclusive.
      if (item.getString("kind").equals("押金抵付費用") || item.optBoolean("void") || !accountId.equals(item.getString("accountId")) || date.isBefore(from) || date.isAfter(to)) continue;
      long amount = Ledger.money(item, "amount");
      value = item.getString("kind").equals("收到押金") ? Math.addExact(value, amount) : Math.subtractExact(value, amount);
    }
    return value;
  }

  public static void validate(JSONArray deposits, Set<String> leaseIds, Set<String> accountIds) throws JSONException {
    Set<String> ids = new HashSet<>();
    Map<String, List<JSONObject>> byLease = new HashMap<>();
    for (int i = 0; i < deposits.length(); i++) {
      JSONObject item = deposits.getJSONObject(i);
      // The applied kind is exempt from the account check because its accountId must be empty.
      if (item.getString("id").isEmpty() || !ids.add(item.getString("id")) || !leaseIds.contains(item.getString("leaseId")) ||
        !item.getString("kind").equals("押金抵付費用") && !accountIds.contains(item.getString("accountId"))) throw new IllegalArgumentException("押金租約、帳戶或ID無效");
      item.getBoolean("void");
      if (item.getString("kind").equals("押金抵付費用")) {
        LocalDate.parse(item.getString("date"));
        if (!item.getString("accountId").isEmpty() || item.getString("settlementId").isEmpty() || Ledger.money(item, "amount") <= 0) throw new IllegalArgumentException("押金抵付無效");
      } else movement(item.getString("leaseId"), item.getString("accountId"), item.getString("date"), item.getString("kind"), Ledger.money(item, "amount"), item.getString("note"));
      // Void items are left out of the running held check.
      if (!item.getBoolean("void")) byLease.computeIfAbsent(item.getString("leaseId"), key -> new ArrayList<>()).add(item);
    }
    for (List<JSONObject> list : byLease.values()) {
      // ISO date strings sort chronologically. On the same day a receipt sorts before a refund, so
      // receiving and refunding 10000 on one day leaves 0 and passes.
      list.sort(Comparator.comparing((JSONObject item) -> item.optString("date"))
        .thenComparing(item -> item.optString("kind").equals("收到押金") ? 0 : 1));
      long held = 0;
      for (JSONObject item : list) {
        long amount = Ledger.money(item, "amount");
        held = item.getString("kind").equals("收到押金") ? Math.addExact(held, amount) : Math.subtractExact(held, amount);
        if (held < 0) throw new IllegalArgumentException("退款超過該租約當時已收押金；請先補齊歷史收取紀錄");
      }
    }
  }
}
