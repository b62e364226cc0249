/*
 * Validates a lease's rent terms and computes the billing period that covers a given month. That
 * result holds the cycle's first month, its date span clipped to the lease, the due date shifted
 * from firstDue, and the amount, which is prorated per month, multiplied by days, or taken as a
 * fixed total. Terms without termsVersion 1 or more skip the period logic, and callers fall back
 * to the current month and the flat rent.
 */
package com.lorletor.rental;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class RentTerms {
    public static final String[] CYCLES = new String[]{"月繳", "季繳", "半年繳", "年繳", "一次付清"};
    public static final String[] PRICING = new String[]{"按月", "按日", "整段固定總價"};
    public static boolean scheduled(JSONObject terms) { return terms.optInt("termsVersion") >= 1; }
    /**
     * Any cycle not matched here, including "一次付清" and unknown values, counts as one month.
     */
    public static int months(JSONObject terms) { String cycle = terms.optString("cycle", "月繳"); return cycle.equals("季繳") ? 3 : cycle.equals("半年繳") ? 6 : cycle.equals("年繳") ? 12 : 1; }
    public static String pricing(JSONObject terms) { return terms.optString("pricing", "按月"); }

    public static void validate(JSONObject terms) throws JSONException {
        if (!Arrays.asList(CYCLES).contains(terms.getString("cycle")) || !Arrays.asList(PRICING).contains(pricing(terms))) throw new IllegalArgumentException("租金計價或繳款週期無效");
        // Only "按月" pricing may use a recurring cycle. The next check forbids it with "一次付清", so
        // the two kinds never mix.
        if (!pricing(terms).equals("按月") && !terms.getString("cycle").equals("一次付清")) throw new IllegalArgumentException("按日／整段固定總價請使用一次付清");
        if (pricing(terms).equals("按月") && terms.getString("cycle").equals("一次付清")) throw new IllegalArgumentException("一次付清請選按日或整段固定總價");
        // Only versioned terms must carry a parseable firstDue.
        if (scheduled(terms)) LocalDate.parse(terms.getString("firstDue"));
    }

    public static JSONObject period(JSONObject terms, YearMonth month) throws JSONException {
        LocalDate start = LocalDate.parse(terms.getString("start")), end = LocalDate.parse(terms.getString("end"));
        // The month must overlap the lease span, inclusive at both ends.
        if (month.atEndOfMonth().isBefore(start) || month.atDay(1).isAfter(end)) throw new IllegalArgumentException("月份不在租期內");
        // Example: start 2024-02-15 with "季繳" (size 3) and month 2024-06 gives 4 months between,
        // so index 4 / 3 = 1.
        boolean one = terms.optString("cycle").equals("一次付清"); int size = months(terms); long index = one ? 0 : ChronoUnit.MONTHS.between(YearMonth.from(start), month) / size;
        // Continuing the example, first is 2024-05, from is 2024-05-01 and to is 2024-07-31,
        // clipped to the lease end. The first cycle's from is clipped to the start date.
        YearMonth first = one ? YearMonth.from(start) : YearMonth.from(start).plusMonths(index * size); LocalDate from = first.atDay(1).isBefore(start) ? start : first.atDay(1); LocalDate to = one ? end : first.plusMonths(size).atDay(1).minusDays(1); if (to.isAfter(end)) to = end;
        // Daily pricing charges for every lease day inclusive. Monthly pricing sums rent × days
        // covered ÷ days in month at 12 decimals and rounds once at the end. Example: 30000 for
        // 2024-02-15..29 is 30000 × 15 / 29 = 15517.24, giving 15517.
        LocalDate due = LocalDate.parse(terms.optString("firstDue", start.toString())).plusMonths(index * size); long amount = Ledger.money(terms, "rent"); if (pricing(terms).equals("按日")) amount = Math.multiplyExact(amount, ChronoUnit.DAYS.between(start, end) + 1); else if (!pricing(terms).equals("整段固定總價")) { BigDecimal sum = BigDecimal.ZERO; YearMonth cursor = YearMonth.from(from); while (!cursor.isAfter(YearMonth.from(to))) { LocalDate a = cursor.atDay(1).isBefore(from) ? from : cursor.atDay(1), b = cursor.atEndOfMonth().isAfter(to) ? to : cursor.atEndOfMonth(); sum = sum.add(BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(ChronoUnit.DAYS.between(a, b) + 1)).divide(BigDecimal.valueOf(cursor.lengthOfMonth()), 12, RoundingMode.HALF_UP)); cursor = cursor.plusMonths(1); } amount = sum.setScale(0, RoundingMode.HALF_UP).longValueExact(); }
        // Rejects any period amount above 1,000,000,000.
        if (amount < 0 || amount > 1000000000L) throw new IllegalArgumentException("本期租金超出範圍");
        return new JSONObject().put("month", first.toString()).put("from", from.toString()).put("to", to.toString()).put("due", due.toString()).put("amount", amount);
    }
    /**
     * Unversioned leases bill the current month as given.
     */
    public static YearMonth rentMonth(JSONObject lease, YearMonth current) throws JSONException { return scheduled(lease) ? YearMonth.parse(period(lease, current).getString("month")) : current; }
    public static long suggested(JSONObject lease, YearMonth current) throws JSONException { return scheduled(lease) ? period(lease, current).getLong("amount") : lease.getLong("rent"); }
    public static String label(JSONObject terms) { return pricing(terms).equals("按日") ? "每日租金" : pricing(terms).equals("整段固定總價") ? "整段租金" : "月租金"; }
}
