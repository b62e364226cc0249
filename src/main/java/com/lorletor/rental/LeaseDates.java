/*
 * Derives a default lease end and limits how a lease that already has billing may be edited.
 */
package com.lorletor.rental;

import java.time.LocalDate;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class LeaseDates {
    public static String oneYearAfter(String start) {
        // plusYears clamps a 29 February start to 28 February of the next year.
        return LocalDate.parse(start).plusYears(1).toString();
    }

    /** 已有帳務的租約只能延長到期日，其餘條款欄位不可變更。 */
    public static void validateBilledEdit(JSONObject oldLease, JSONObject edited)
            throws JSONException {
        if (oldLease.has("terminatedOn"))
            throw new IllegalArgumentException("已退租租約不能延長，請新增租約");
        if (LocalDate.parse(edited.getString("end")).isBefore(
                LocalDate.parse(oldLease.getString("end"))))
            throw new IllegalArgumentException("已有帳務的租約只能延長到期日，不能縮短");
        // Leases on the newer payment schedule may not change end at all, not even to extend it.
        if (RentTerms.scheduled(oldLease)
                && !oldLease.getString("end").equals(edited.getString("end")))
            throw new IllegalArgumentException("新繳款週期已有帳務，延長請另建續租租約，避免已開立期程與金額不一致");
        // Values are compared as text, so 12000 and "12000" match and a field absent on both sides
        // matches. Adding or dropping a field counts as a change.
        for (String field : new String[] {"start", "rent", "dueDay", "deposit",
                "cycle", "pricing", "termsVersion", "firstDue"})
            if (!Objects.equals(Objects.toString(oldLease.opt(field), null),
                    Objects.toString(edited.opt(field), null)))
                throw new IllegalArgumentException(
                        "已有帳務的起租日、租金、應繳日、押金與繳款週期不能直接修改");
    }
}
