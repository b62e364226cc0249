/*
 * Builds a list of pending-work items for each lease from a JSON data snapshot and a reference
 * date, each item holding leaseId, kind, title and detail. A lease with a settlement yields only
 * settlement-balance and deposit items; a terminated lease without one yields nothing. Other
 * leases get an arrears check over past-due invoices and then, if active in the current month,
 * checks for missing rent or utility invoices and meter readings.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskOverview {
    private TaskOverview() {}

    public static JSONArray build(JSONObject data, LocalDate today) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray leases = rows(data, "leases");
        JSONArray invoices = rows(data, "invoices");
        JSONArray receipts = rows(data, "receipts");
        YearMonth current = YearMonth.from(today);
        for (int position = 0; position < leases.length(); position++) {
            JSONObject lease = leases.getJSONObject(position);
            String leaseId = lease.getString("id");
            // A found settlement decides everything for this lease: the continue below skips the
            // termination, arrears and billing checks.
            JSONObject settlement = Settlements.forLease(rows(data, "settlements"), leaseId);
            if (settlement != null) {
                long unresolved = Settlements.due(settlement);
                long held = Deposits.summary(leaseId, rows(data, "deposits")).getLong("held");
                if (unresolved > 0) add(result, lease, "結算待收", "尚待補繳 $" + unresolved);
                if (held > 0) add(result, lease, "押金待退", "尚待退款 $" + held);
                continue;
            }
            // Terminated leases without a settlement are dropped entirely, with no arrears
            // reported.
            if (lease.has("terminatedOn")) continue;
            long arrears = 0;
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // Only invoices due strictly before today count, so one due today is not yet
                // arrears.
                if (leaseId.equals(invoice.getString("leaseId")) && LocalDate.parse(invoice.getString("due")).isBefore(today)) {
                    // Balances are summed across invoices, so a negative balance on one offsets
                    // another, e.g. 1000 owed and -200 gives 800.
                    arrears += Ledger.total(invoice) - Ledger.paid(invoice.getString("id"), receipts);
                }
            }
            if (arrears > 0) add(result, lease, "逾期待收", "已到期帳單未付 $" + arrears + "（租金與水電）");

            LocalDate start = LocalDate.parse(lease.getString("start"));
            LocalDate end = LocalDate.parse(lease.getString("end"));
            // The lease must have started by today and not ended before the first of the current
            // month.
            if (start.isAfter(today) || end.isBefore(current.atDay(1))) continue;
            // Rent is looked up for the month RentTerms picks, while utilities are always checked
            // against the calendar month.
            YearMonth rentMonth = RentTerms.rentMonth(lease, current);
            boolean hasRent = Ledger.forMonth(invoices, leaseId, rentMonth, "租金") != null;
            boolean hasUtil = Ledger.forMonth(invoices, leaseId, current, "水電") != null;
            boolean manager = "管理者代收水電".equals(lease.optString("utilities"));
            if (RentTerms.scheduled(lease) && !hasRent) {
                JSONObject term = RentTerms.period(lease, current);
                add(result, lease, "本期租金待開單",
                        term.getString("from") + " ～ " + term.getString("to") + " · 應繳 "
                                + term.getString("due") + " · 建議租金 $" + term.getLong("amount"));
            }
            // Scheduled leases skip the rent half of this check because the item above already
            // covers them; the separator appears only when both rent and utilities are missing.
            if ((!hasRent && !RentTerms.scheduled(lease)) || (manager && !hasUtil)) {
                add(result, lease, "未完成開單", current + " 尚缺" + (!hasRent && !RentTerms.scheduled(lease) ? "租金" : "") +
                        (!hasRent && !RentTerms.scheduled(lease) && manager && !hasUtil ? "、" : "") +
                        (manager && !hasUtil ? "水電" : "") + "帳單");
            }
            // A reading is only sought when the manager collects utilities and that month's
            // utility invoice is still missing.
            if (manager && !hasUtil && MeterReadings.latest(rows(data, "meterReadings"), leaseId, current.toString()) == null) {
                add(result, lease, "待抄電表", current + " 尚無有效抄表紀錄，可拍照留存依據");
            }
        }
        return result;
    }

    private static void add(JSONArray result, JSONObject lease, String kind, String detail) throws Exception {
        result.put(new JSONObject().put("leaseId", lease.getString("id"))
                .put("kind", kind).put("title", lease.optString("unitCodeSnapshot") + " · " + lease.optString("tenant"))
                .put("detail", detail));
    }

    private static JSONArray rows(JSONObject data, String key) {
        JSONArray found = data.optJSONArray(key);
        // optJSONArray gives null for an absent or non-array key, so callers always get an array
        // to loop over.
        return found == null ? new JSONArray() : found;
    }
}
