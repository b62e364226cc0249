/*
 * Replaces one expense row with an edited version and keeps a history of the earlier versions; it
 * also checks that a stored history is consistent. replace works on a deep copy of the list and
 * returns that copy, leaving the caller's array untouched.
 */
package com.lorletor.rental;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExpenseEdits {
    public static JSONArray replace(JSONArray expenses, JSONObject original, JSONObject input, String editedAt) throws JSONException {
        // editedAt must parse as an ISO-8601 instant before anything else is done.
        Instant.parse(editedAt); JSONArray result = new JSONArray(expenses.toString()); int index = -1;
        for (int i=0;i<result.length();i++) if (original.getString("id").equals(result.getJSONObject(i).getString("id"))) index=i;
        // Both sides are compared as serialized text. Any change to the stored row since original
        // was read therefore rejects the edit.
        if (index < 0 || !result.getJSONObject(index).toString().equals(original.toString())) throw new IllegalArgumentException("這筆紀錄已變動，請重新開啟修改");
        if (original.getBoolean("void")) throw new IllegalArgumentException("已撤銷紀錄不能修改");
        // The id is forced to the original's and void is reset to false, whatever input holds.
        JSONObject edited = new JSONObject(input.toString()); edited.put("id", original.getString("id")).put("void", false);
        JSONArray history = original.has("history") ? new JSONArray(original.getJSONArray("history").toString()) : new JSONArray();
        // Checking before appending keeps history at no more than 1000 entries.
        if (history.length() >= 1000) throw new IllegalArgumentException("修改紀錄已達上限");
        // Each snapshot drops its own history, so entries never nest.
        JSONObject previous = new JSONObject(original.toString()); previous.remove("history");
        history.put(new JSONObject().put("changedAt", editedAt).put("previous", previous));
        edited.put("history", history).put("editedAt", editedAt); result.put(index, edited); return result;
    }

    public static void validate(JSONObject x) throws JSONException {
        // A row that was never edited must not carry editedAt.
        if (!x.has("history")) { if (x.has("editedAt")) throw new IllegalArgumentException("修改紀錄不完整"); return; }
        JSONArray history=x.getJSONArray("history"); if(history.length()==0||history.length()>1000) throw new IllegalArgumentException("修改紀錄無效");
        // Each previous version must share the row's id, be unvoided, hold no history, and pass
        // the same field rules a new expense does. Only the last changedAt is compared with
        // editedAt.
        String previousTime=""; for(int i=0;i<history.length();i++){ JSONObject h=history.getJSONObject(i); JSONObject p=h.getJSONObject("previous"); Instant.parse(h.getString("changedAt")); if(!x.getString("id").equals(p.getString("id"))||p.has("history")||p.getBoolean("void"))throw new IllegalArgumentException("修改前版本無效"); MovementStats.validate(p); Bookkeeping.expense(p.getString("date"),p.getString("accountId"),p.getString("category"),p.getString("description"),Ledger.money(p,"amount"),p.getJSONArray("splits")); previousTime=h.getString("changedAt"); }
        if(!previousTime.equals(x.getString("editedAt"))) throw new IllegalArgumentException("修改時間不一致");
    }
}
