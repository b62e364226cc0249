/*
 * Gathers the initialMeterPhoto names of all leases from VoidRecords.allLeases in first-seen
 * order, skipping empty ones. A name that fails MeterReadings.photoName, or is used by two leases,
 * throws.
 */
package com.lorletor.rental;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InitialMeterPhotos {
    public static Set<String> files(JSONObject r) throws JSONException {
        Set<String> s = new LinkedHashSet<>(); JSONArray leases = VoidRecords.allLeases(r); if (leases != null) for (int i = 0; i < leases.length(); i++) { String f = leases.getJSONObject(i).optString("initialMeterPhoto"); if (f.isEmpty()) continue; if (!com.lorletor.rental.MeterReadings.photoName(f) || !s.add(f)) throw new IllegalArgumentException("起始電表照片參照無效或重複"); } return s;
    }
}
