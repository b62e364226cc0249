/*
 * Reads and checks a movement's excludeFromTotals flag; an absent flag means the movement is
 * included.
 */
package com.lorletor.rental;

import org.json.JSONException;
import org.json.JSONObject;

final class MovementStats {
  static boolean excluded(JSONObject movement) {
    return movement.optBoolean("excludeFromTotals", false);
  }

  static void validate(JSONObject movement) throws JSONException {
    // Only a real Boolean passes; strings or numbers are rejected even where optBoolean could read
    // them.
    if (movement.has("excludeFromTotals") && !(movement.get("excludeFromTotals") instanceof Boolean))
      throw new IllegalArgumentException("不列入收支統計設定必須為勾選值");
  }

  static String label(JSONObject movement) {
    return excluded(movement) ? "不計收支" : "計入收支";
  }
}
