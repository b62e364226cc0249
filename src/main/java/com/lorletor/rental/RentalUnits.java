package com.lorletor.rental;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches a unit's enabled flag on a copy of the unit list. Disabling is refused while any lease
 * for the unit is running today or starts later, and enabling is never checked against leases.
 */
public final class RentalUnits {
    /**
     * A unit without the flag counts as enabled.
     */
    public static boolean enabled(JSONObject unit) {
        return unit.optBoolean("enabled", true);
    }

    private static boolean committed(JSONArray leases, String unitId, LocalDate today) {
        for (int index = 0; index < leases.length(); index++) {
            JSONObject lease = leases.optJSONObject(index);
            // Uses terminatedOn when present, otherwise the lease end. A lease ending today still
            // counts as committed.
            String activeUntil = lease.optString("terminatedOn", lease.optString("end"));
            if (unitId.equals(lease.optString("unitId")) && !LocalDate.parse(activeUntil).isBefore(today)) {
                return true;
            }
        }
        return false;
    }

    public static JSONArray setEnabled(JSONArray source, JSONArray leases, String unitId, boolean enabled, LocalDate today) throws JSONException {
        JSONArray units = new JSONArray(source.toString());
        JSONObject target = null;
        for (int index = 0; index < units.length(); index++) {
            // There is no break, so if ids repeat, the last matching unit is the one changed.
            if (unitId.equals(units.getJSONObject(index).optString("id"))) target = units.getJSONObject(index);
        }
        if (target == null) throw new IllegalArgumentException("出租單位不存在");
        if (!enabled && committed(leases, unitId, today)) throw new IllegalArgumentException("尚有目前或未來租約，請先完成退租／處理租約，再停用");
        target.put("enabled", enabled);
        return units;
    }
}
