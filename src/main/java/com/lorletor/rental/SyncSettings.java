/*
 * Keeps the sync endpoint's deployment URL and key in the "googleSync" preferences, which the
 * backup never reads. save checks the URL with SyncProtocol.endpoint and writes both values with a
 * fresh "connection" id in one commit, so a sync or share that compares "connection" before and
 * after its call can tell the settings changed meanwhile, even back to the same values. load
 * returns {url, token}, or null while nothing has been saved. The values are stored as plain
 * strings in the app's private preferences.
 */
package com.lorletor.rental;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncSettings {
  private SyncSettings() {}

  /** The saved {url, token}, or null when either is missing. */
  public static JSONObject load(Context context) throws JSONException {
    SharedPreferences prefs = context.getSharedPreferences("googleSync", Context.MODE_PRIVATE);
    String url = prefs.getString("url", null);
    String token = prefs.getString("token", null);
    if (url == null || token == null) return null;
    return new JSONObject().put("url", url).put("token", token);
  }

  /**
   * A malformed URL or an empty key throws before anything is written. commit is synchronous, so
   * the new "connection" id is in place when save returns; a failed write throws IOException.
   */
  public static void save(Context context, String url, String token) throws IOException {
    SyncProtocol.endpoint(url);
    if (token == null || token.isEmpty()) throw new IllegalArgumentException("請填寫App同步金鑰");
    if (!context.getSharedPreferences("googleSync", Context.MODE_PRIVATE).edit()
        .putString("url", url)
        .putString("token", token)
        .putString("connection", UUID.randomUUID().toString())
        .commit()) {
      throw new IOException("同步設定保存失敗");
    }
  }
}
