/*
 * Derives a unit's rental state on a given date from the units and leases arrays. current() finds
 * an active lease. status() falls back to whether leases start later or have already ended.
 * counts() tallies rented against vacant enabled units, optionally for one property. A lease is
 * tied to a unit by resolving its unitId through units, so a lease whose unit is missing is
 * ignored.
 */
package com.lorletor.rental;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Occupancy {
  private static boolean covers(JSONObject unit, JSONObject candidate) {
    // False when the unitId lookup found nothing.
    return candidate != null && unit.optString("id").equals(candidate.optString("id"));
  }

  private static JSONObject unit(JSONArray units, String unitId) {
    for (int index = 0; index < units.length(); index++) {
      if (unitId.equals(units.optJSONObject(index).optString("id")))
        return units.optJSONObject(index);
    }
    return null;
  }

  public static JSONObject current(JSONArray units, JSONArray leases, JSONObject targetUnit, LocalDate date) {
    for (int index = 0; index < leases.length(); index++) {
      JSONObject lease = leases.optJSONObject(index);
      if (!covers(targetUnit, unit(units, lease.optString("unitId")))) continue;
      LocalDate start = LocalDate.parse(lease.optString("start"));
      // terminatedOn, when present, overrides the planned end; both bounds are inclusive, so the
      // unit is still occupied on the end day itself.
      LocalDate effectiveEnd = LocalDate.parse(lease.optString("terminatedOn", lease.optString("end")));
      if (!date.isBefore(start) && !date.isAfter(effectiveEnd)) return lease;
    }
    return null;
  }

  public static String status(JSONArray units, JSONArray leases, JSONObject targetUnit, LocalDate date) {
    if (!RentalUnits.enabled(targetUnit)) return "停用出租";
    if (current(units, leases, targetUnit, date) != null) return "出租中";
    boolean hasFuture = false;
    boolean hasPast = false;
    for (int index = 0; index < leases.length(); index++) {
      JSONObject lease = leases.optJSONObject(index);
      if (!covers(targetUnit, unit(units, lease.optString("unitId")))) continue;
      if (LocalDate.parse(lease.optString("start")).isAfter(date)) hasFuture = true;
      else hasPast = true;
    }
    // Future wins over past: a unit with one ended lease and another starting later is 待起租.
    if (hasFuture) return "待起租";
    return hasPast ? "租約已到期" : "未建租約";
  }

  public static int[] counts(JSONArray units, JSONArray leases, String propertyId, LocalDate date) {
    int rented = 0;
    int vacant = 0;
    for (int index = 0; index < units.length(); index++) {
      JSONObject targetUnit = units.optJSONObject(index);
      if (!RentalUnits.enabled(targetUnit)) continue;
      if (propertyId != null && !propertyId.equals(targetUnit.optString("propertyId"))) continue;
      if (current(units, leases, targetUnit, date) != null) rented++;
      else vacant++;
    }
    // Index 0 holds the rented count and index 1 the vacant count; disabled units are in neither.
    return new int[]{rented, vacant};
  }
}
