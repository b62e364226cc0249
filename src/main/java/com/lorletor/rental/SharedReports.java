/*
 * Builds the read-only reports shared with one owner or one tenant from the full backup object.
 * owner narrows the backup to that owner's properties and hands it to OwnerReport.build, then adds
 * the units' state and the owner's account balances at month end, with every tenant's name left
 * empty so the owner's report is de-identified; tenant covers one lease's terms, deposit and bills.
 * Neither carries another owner's or tenant's records.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SharedReports {
  /** Lease fields a tenant may see, copied when present; unitCodeSnapshot goes out as "code". */
  private static final String[] TERMS = {"tenant", "start", "end", "terminatedOn", "rent", "deposit",
      "dueDay", "cycle", "pricing", "utilities", "water", "electricRate"};

  /** Rows whose field is one of ids; the kept rows' own ids are added to kept when it is given. */
  private static JSONArray keep(JSONArray rows, String field, Set<String> ids, Set<String> kept)
      throws JSONException {
    JSONArray out = new JSONArray();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i);
      if (!ids.contains(row.optString(field))) continue;
      out.put(row);
      if (kept != null) kept.add(row.getString("id"));
    }
    return out;
  }

  /**
   * OwnerReport.build over this owner's properties, units, leases and their movements, with
   * expenses cut to their splits on those properties and each tenant row's name empty; plus units
   * (propertyId, code, status at month end, end while leased) and the owner's accounts (name,
   * withheld, month-end balance unless withheld). Accounts opened after the month are left out.
   */
  static JSONObject owner(JSONObject backup, YearMonth month, String ownerId) throws JSONException {
    Owners.requireComplete(backup, ownerId);
    Set<String> properties = new HashSet<>(), units = new HashSet<>(), leases = new HashSet<>();
    JSONObject own = new JSONObject()
        .put("properties", keep(Owners.rows(backup, "properties"), "ownerId", Set.of(ownerId), properties));
    own.put("units", keep(Owners.rows(backup, "units"), "propertyId", properties, units));
    own.put("leases", keep(Owners.rows(backup, "leases"), "unitId", units, leases));
    for (String key : new String[]{"invoices", "receipts", "deposits", "settlements"}) {
      own.put(key, keep(Owners.rows(backup, key), "leaseId", leases, null));
    }
    JSONArray expenses = new JSONArray(), source = Owners.rows(backup, "expenses");
    for (int i = 0; i < source.length(); i++) {
      JSONObject expense = new JSONObject(source.getJSONObject(i).toString());
      JSONArray splits = keep(expense.getJSONArray("splits"), "propertyId", properties, null);
      if (splits.length() > 0) expenses.put(expense.put("splits", splits));
    }
    JSONObject report = OwnerReport.build(own.put("expenses", expenses), month);
    JSONArray tenants = report.getJSONArray("tenants");
    for (int i = 0; i < tenants.length(); i++) tenants.getJSONObject(i).put("name", "");

    LocalDate end = month.atEndOfMonth();
    JSONArray unitRows = new JSONArray(), ownUnits = own.getJSONArray("units"), ownLeases = own.getJSONArray("leases");
    for (int i = 0; i < ownUnits.length(); i++) {
      JSONObject unit = ownUnits.getJSONObject(i), lease = Occupancy.current(ownUnits, ownLeases, unit, end);
      JSONObject row = new JSONObject().put("propertyId", unit.getString("propertyId"))
          .put("code", unit.getString("code")).put("status", Occupancy.status(ownUnits, ownLeases, unit, end));
      if (lease != null) row.put("end", Settlements.effectiveEnd(lease).toString());
      unitRows.put(row);
    }
    JSONArray accountRows = new JSONArray(), accounts = Owners.rows(backup, "accounts");
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.getJSONObject(i);
      if (!ownerId.equals(account.optString("ownerId"))
          || LocalDate.parse(account.getString("start")).isAfter(end)) continue;
      // An account holding any movement not tied to this owner shows no balance at all.
      boolean withheld = !Owners.accountSafe(backup, account);
      JSONObject row = new JSONObject().put("name", account.getString("name")).put("withheld", withheld);
      if (!withheld) row.put("balance", Bookkeeping.balance(account, end.toString(),
          Owners.rows(backup, "receipts"), Owners.rows(backup, "expenses"), Owners.rows(backup, "transfers"),
          Owners.rows(backup, "deposits"), Owners.rows(backup, "settlements"), Owners.rows(backup, "incomes")));
      accountRows.put(row);
    }
    return report.put("units", unitRows).put("accounts", accountRows);
  }

  /**
   * One lease: terms (code plus TERMS), depositSummary (Deposits.summary), bills oldest first with
   * rent before utilities (month, kind, due, rent, water, electricity, paid, remaining) and
   * hasContract.
   */
  static JSONObject tenant(JSONObject backup, String leaseId) throws JSONException {
    JSONObject lease = Owners.find(Owners.rows(backup, "leases"), leaseId);
    if (lease == null) throw new IllegalArgumentException("租約不存在");
    JSONObject terms = new JSONObject().put("code", lease.getString("unitCodeSnapshot"));
    for (String key : TERMS) if (lease.has(key)) terms.put(key, lease.get(key));
    List<JSONObject> invoices = new ArrayList<>();
    JSONArray own = keep(Owners.rows(backup, "invoices"), "leaseId", Set.of(leaseId), null);
    for (int i = 0; i < own.length(); i++) invoices.add(own.getJSONObject(i));
    invoices.sort(Comparator.comparing((JSONObject item) -> item.optString("month"))
        .thenComparing(item -> item.optString("kind").equals("租金") ? 0 : 1));
    JSONArray bills = new JSONArray(), receipts = Owners.rows(backup, "receipts");
    for (JSONObject invoice : invoices) {
      long total = Ledger.total(invoice), paid = Ledger.paid(invoice.getString("id"), receipts);
      bills.put(new JSONObject().put("month", invoice.getString("month")).put("kind", invoice.getString("kind"))
          .put("due", invoice.optString("due")).put("rent", invoice.getLong("rent"))
          .put("water", invoice.getLong("water")).put("electricity", invoice.getLong("electricity"))
          .put("paid", paid).put("remaining", total - paid));
    }
    return new JSONObject().put("terms", terms)
        .put("depositSummary", Deposits.summary(leaseId, Owners.rows(backup, "deposits")))
        .put("bills", bills).put("hasContract", !lease.optString("contractFile").isEmpty());
  }
}
