/*
 * Chooses leases to remind about before they end and orders them for display.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeaseAlerts {
    private LeaseAlerts() {}

    /** Non-terminated leases whose end date is on or before today plus days, sorted by end, unit code and id. */
    public static JSONArray upcoming(JSONArray leases, LocalDate today, int days)
            throws Exception {
        if (days < 0) throw new IllegalArgumentException("提醒天數不得為負數");
        // Only an upper bound applies, so leases already past their end stay listed. With days at
        // 0, the list holds leases ending today or earlier.
        LocalDate cutoff = today.plusDays(days); List<JSONObject> matches=new ArrayList<>();
        // Any terminatedOn key excludes a lease. End strings sort chronologically when they are
        // ISO-formatted.
        for (int i=0;i<leases.length();i++){JSONObject lease=leases.getJSONObject(i);if(!lease.has("terminatedOn")&&!LocalDate.parse(lease.getString("end")).isAfter(cutoff))matches.add(lease);}matches.sort(Comparator.comparing((JSONObject lease)->lease.optString("end")).thenComparing(lease->lease.optString("unitCodeSnapshot")).thenComparing(lease->lease.optString("id")));JSONArray result=new JSONArray();for(JSONObject lease:matches)result.put(lease);return result;
    }
}
