/*
 * Talks to the sync endpoint, a script deployment that keeps each synced month's owner report and
 * grants one Gmail read-only access to a report link. send posts {token, action, payload} as JSON
 * and expects {ok: true, result: {...}} or {ok: false, error: message} back; an error answer or
 * an HTTP failure becomes an IOException, with the endpoint's own message when it sent one. endpoint and reportUrl check a stored deployment
 * URL and a report link: an https script.google.com deployment ending in /exec and an https
 * Google Docs or Drive link, or for either an http address on this machine (127.0.0.1 or
 * localhost), where a stand-in endpoint can run.
 */
package com.lorletor.rental;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncProtocol {
  private static final int CONNECT_TIMEOUT = 15_000, READ_TIMEOUT = 60_000;

  private SyncProtocol() {}

  /**
   * Returns the answer's result object. A read timeout surfaces as SocketTimeoutException, which
   * googleSync reports on its own because the endpoint may already have applied the request.
   * Redirects are followed, as a script deployment answers through one.
   */
  public static JSONObject send(String url, String token, String action, JSONObject payload)
      throws IOException, JSONException {
    byte[] body = new JSONObject().put("token", token).put("action", action)
        .put("payload", payload == null ? JSONObject.NULL : payload)
        .toString().getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = (HttpURLConnection) new URL(endpoint(url)).openConnection();
    try {
      connection.setConnectTimeout(CONNECT_TIMEOUT);
      connection.setReadTimeout(READ_TIMEOUT);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      int code = connection.getResponseCode();
      JSONObject answer = parse(code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
      String message = answer == null ? "" : answer.optString("error");
      if (code / 100 != 2 || answer == null || !answer.optBoolean("ok")) {
        throw new IOException(!message.isEmpty() ? message
            : code / 100 != 2 ? "同步服務錯誤（HTTP " + code + "）" : "同步服務回應格式錯誤");
      }
      return answer.getJSONObject("result");
    } finally {
      connection.disconnect();
    }
  }

  /** Returns url unchanged when it is a script deployment's /exec address or a local http one. */
  public static String endpoint(String url) {
    URI uri = uri(url);
    if (local(uri) || google(uri, "script.google.com") && uri.getRawQuery() == null
        && uri.getRawFragment() == null
        && uri.getRawPath().matches("/(a/macros/[A-Za-z0-9.-]+|macros)/s/[A-Za-z0-9_-]+/exec")) {
      return url;
    }
    throw new IllegalArgumentException("部署網址需為 https://script.google.com/macros/s/…/exec");
  }

  /** Returns url unchanged when it is a Google Docs or Drive file or folder link, or local http. */
  public static String reportUrl(String url) {
    URI uri = uri(url);
    if (local(uri) || (google(uri, "docs.google.com") || google(uri, "drive.google.com"))
        && uri.getRawPath().matches(
            "/((spreadsheets|document|presentation|file)/d|drive/folders)/[A-Za-z0-9_-]+(/[A-Za-z0-9_-]*)*")) {
      return url;
    }
    throw new IllegalArgumentException("報表連結無效");
  }

  private static URI uri(String url) {
    try {
      return new URI(url == null ? "" : url);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("網址格式錯誤");
    }
  }

  private static boolean local(URI uri) {
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    return "http".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
        && uri.getRawFragment() == null && (host.equals("127.0.0.1") || host.equals("localhost"));
  }

  private static boolean google(URI uri, String host) {
    return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
        && uri.getPort() == -1 && host.equalsIgnoreCase(uri.getHost());
  }

  private static JSONObject parse(InputStream in) throws IOException {
    if (in == null) return null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream source = in) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = source.read(buffer)) != -1) {
        bytes.write(buffer, 0, n);
      }
    }
    try {
      return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    } catch (JSONException e) {
      return null;
    }
  }
}
