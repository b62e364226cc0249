/*
 * Builds a filtered, newest-first ledger of money movements for leases, with per-kind totals and a
 * net figure. query gathers four kinds of events from data: cash receipts, refunds attached
 * to receipts through RentCredits.refunds, deposit receipts and returns, and settlement payments.
 * event flattens each one into a common row, pulling tenant and unit code from the lease and the
 * account name from the accounts list. The rows are then sorted, filtered by month, kind and
 * keyword, and summed. data is only read, never changed.
 */
package com.lorletor.rental;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentHistory {
    private PaymentHistory() {}

    /**
     * A missing key, or a value that is not an array, gives a new empty array, so callers can loop
     * without null checks. The empty array is not put back into data.
     */
    private static JSONArray rows(JSONObject data, String key) {
        JSONArray rows = data.optJSONArray(key);
        return rows == null ? new JSONArray() : rows;
    }

    /**
     * Linear scan that returns the first row whose "id" equals id, or null when none matches. id
     * must not be null.
     */
    private static JSONObject find(JSONArray rows, String id) throws Exception {
        for (int i = 0; i < rows.length(); i++) if (id.equals(rows.getJSONObject(i).optString("id"))) return rows.getJSONObject(i);
        return null;
    }

    /**
     * The event id is prefixed with the kind, so rows from different collections that share an id
     * still differ in the sort tiebreak. A lease that is found always wins over the snapshot
     * arguments, which are empty for receipts and refunds. Without a matching account, the row's
     * own "account" text or a fixed fallback label is used. A missing "date" or "amount" throws.
     */
    private static JSONObject event(JSONObject data, JSONObject row, String leaseId, String kind, String snapshotTenant, String snapshotCode) throws Exception {
        JSONObject lease = find(rows(data, "leases"), leaseId), account = find(rows(data, "accounts"), row.optString("accountId"));
        return new JSONObject().put("id", kind + ":" + row.optString("id")).put("leaseId", leaseId).put("kind", kind).put("date", row.getString("date")).put("amount", row.getLong("amount")).put("tenant", lease != null ? lease.optString("tenant") : snapshotTenant).put("code", lease != null ? lease.optString("unitCodeSnapshot") : snapshotCode).put("account", account == null ? row.optString("account", "尚未對應實際帳戶") : account.optString("name")).put("note", row.optString("note"));
    }

    /**
     * An empty month means all months, "全部" as kind means all kinds, and an empty keyword matches
     * every row because contains("") is true. The totals cover only the rows that pass every
     * filter.
     */
    public static JSONObject query(JSONObject data, String month, String kind, String keyword) throws Exception {
        // Checks the month format up front, so a value such as "2024-13" throws before any work is
        // done.
        if (!month.isEmpty()) YearMonth.parse(month);
        List<JSONObject> events = new ArrayList<>();
        JSONArray receipts = rows(data, "receipts"), deposits = rows(data, "deposits"), settlements = rows(data, "settlements");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject r = receipts.getJSONObject(i);
            // A receipt without a "cash" flag counts as cash.
            if (r.optBoolean("cash", true) && !r.optBoolean("void")) events.add(event(data, r, r.getString("leaseId"), "租金水電", "", ""));
        }
        // Refunds are filtered only by their own void flag and take the lease of the receipt they
        // belong to.
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            JSONArray refunds = RentCredits.refunds(receipt);
            for (int j = 0; j < refunds.length(); j++) {
                JSONObject refund = refunds.getJSONObject(j);
                if (!refund.optBoolean("void")) events.add(event(data, refund, receipt.getString("leaseId"), "預收租金退款", "", ""));
            }
        }
        for (int i = 0; i < deposits.length(); i++) {
            JSONObject d = deposits.getJSONObject(i);
            String value = d.getString("kind");
            if (!d.optBoolean("void") && (value.equals("收到押金") || value.equals("退還押金"))) events.add(event(data, d, d.getString("leaseId"), value, d.optString("tenantSnapshot"), d.optString("unitCodeSnapshot")));
        }
        // Settlement payments have no void check, and a settlement without a "payments" array
        // throws.
        for (int i = 0; i < settlements.length(); i++) {
            JSONObject s = settlements.getJSONObject(i);
            JSONArray payments = s.getJSONArray("payments");
            for (int j = 0; j < payments.length(); j++) events.add(event(data, payments.getJSONObject(j), s.getString("leaseId"), "結算補繳", s.optString("tenantSnapshot"), s.optString("unitCodeSnapshot")));
        }
        // reversed() applies only to the date key, so dates run newest first and ties fall back to
        // ascending id. Dates are compared as strings, which gives the right order for zero-padded
        // yyyy-MM-dd values.
        events.sort(Comparator.comparing((JSONObject e) -> e.optString("date")).reversed().thenComparing(e -> e.optString("id")));
        String filter = keyword.trim().toLowerCase(Locale.ROOT);
        JSONArray selected = new JSONArray();
        long rent = 0, depositIn = 0, depositOut = 0, topups = 0, rentRefund = 0;
        for (JSONObject e : events) {
            String kindValue = e.getString("kind");
            // Both the raw amount and DisplayText.number of it are searchable, so a keyword
            // matches whichever form the user types.
            String searchable = e.getString("date") + " " + e.getString("tenant") + " " + e.getString("code") + " " + e.getString("account") + " " + e.getString("note") + " " + e.getLong("amount") + " " + DisplayText.number(e.getLong("amount"));
            // The "-" suffix makes month "2024-03" match "2024-03-15" and nothing else.
            if ((!month.isEmpty() && !e.getString("date").startsWith(month + "-")) || (!kind.equals("全部") && !kind.equals(kindValue)) || !searchable.toLowerCase(Locale.ROOT).contains(filter)) continue;
            selected.put(e);
            long a = e.getLong("amount");
            switch (kindValue) {
                case "租金水電": rent += a; break;
                case "收到押金": depositIn += a; break;
                case "退還押金": depositOut += a; break;
                case "結算補繳": topups += a; break;
                case "預收租金退款": rentRefund += a; break;
            }
        }
        // Example: rent 10000, deposit received 20000, top-ups 500, deposit refunded 5000 and rent
        // refunded 1000 give a net of 10000 + 20000 + 500 - 5000 - 1000 = 24500.
        return new JSONObject().put("rows", selected).put("rent", rent).put("depositReceived", depositIn).put("depositRefunded", depositOut).put("topups", topups).put("rentRefunded", rentRefund).put("net", rent + depositIn + topups - depositOut - rentRefund);
    }
}
