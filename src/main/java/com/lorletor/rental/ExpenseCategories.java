/*
 * Keeps the list of expense categories, stored as JSON objects with id, name and active flags. It
 * supplies a built-in default list when a root document has none, looks up display names, and
 * reorders entries. It also checks a category list against the expenses that refer to it, so every
 * expense must name a known category id.
 */
package com.lorletor.rental;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExpenseCategories {
    /**
     * Builds fresh objects on each call. Each id equals its name except 修繕, whose name is 修繕費用,
     * and every entry starts active.
     */
    public static JSONArray defaults() throws JSONException {
        JSONArray out = new JSONArray();
        for (String kind : new String[]{"修繕", "電梯保養", "房貸扣款", "其他費用", "清潔打掃"})
            out.put(new JSONObject().put("id", kind).put("name", kind.equals("修繕") ? "修繕費用" : kind).put("active", true));
        return out;
    }
    public static JSONArray catalog(JSONObject root) throws JSONException {
        JSONArray categories = root.optJSONArray("expenseCategories");
        // When stored, the array is returned itself rather than copied, so edits to it change
        // root.
        return categories == null ? defaults() : categories;
    }
    /**
     * An id with no match comes back unchanged; a match that has no name gives an empty string.
     */
    public static String name(JSONArray categories, String id) {
        for (int index = 0; index < categories.length(); index++) {
            JSONObject category = categories.optJSONObject(index);
            if (category != null && id.equals(category.optString("id"))) return category.optString("name");
        }
        return id;
    }
    public static JSONArray move(JSONArray categories, String id, int toIndex) throws JSONException {
        // If an id occurs twice, the last occurrence is the one moved.
        int from = -1; for (int index=0;index<categories.length();index++) if (id.equals(categories.getJSONObject(index).getString("id"))) from=index;
        if (from < 0 || toIndex < 0 || toIndex >= categories.length()) throw new IllegalArgumentException("類別排序位置無效");
        // Rows are copied before reordering, so the input array is left as it was. Example: with
        // ids a,b,c, move("b",0) removes index 1 and inserts it at 0, giving b,a,c.
        List<JSONObject> ordered = new ArrayList<>(); for (int index=0;index<categories.length();index++) ordered.add(new JSONObject(categories.getJSONObject(index).toString())); ordered.add(toIndex, ordered.remove(from));
        JSONArray result = new JSONArray(); for (JSONObject category : ordered) result.put(category); return result;
    }
    public static void validate(JSONArray categories, JSONArray expenses) throws JSONException {
        Set<String> ids = new HashSet<>(), names = new HashSet<>(); if (categories.length() == 0 || categories.length() > 100) throw new IllegalArgumentException("支出類別需有1至100筆");
        // Names are trimmed and compared in lower case with Locale.ROOT, so "Repair" and " repair
        // " clash. getBoolean rejects an active flag that is missing or not a boolean.
        for (int index = 0; index < categories.length(); index++) { JSONObject category = categories.getJSONObject(index); String name = category.getString("name").trim(); if (category.getString("id").isEmpty() || !ids.add(category.getString("id")) || name.isEmpty() || name.length() > 40 || !names.add(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("類別名稱不可空白、重複或超過40字"); category.getBoolean("active"); }
        // Inactive categories still count here, so deactivating one leaves existing expenses
        // valid, while removing it does not.
        for (int index = 0; index < expenses.length(); index++) if (!ids.contains(expenses.getJSONObject(index).getString("category"))) throw new IllegalArgumentException("支出類別不存在");
    }
}
