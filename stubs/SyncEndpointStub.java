/*
 * Stand-in for the sync endpoint: the script deployment the app posts to, which keeps each synced
 * month's owner report and grants one Gmail read-only access to a report link. That deployment
 * can't be had here, so this small JDK-only server does the same work in memory on this machine.
 *
 *   java stubs/SyncEndpointStub.java PORT KEY      (PORT 0 picks a free port; prints the /exec URL)
 *   SyncEndpointStub.start(port, key)              (in-process; close() stops it)
 *
 * POST /exec takes {token, action, payload} as JSON and answers {ok: true, result} or
 * {ok: false, error}, always with HTTP 200 as a script deployment does; a token other than KEY is
 * refused. Actions: "check" answers the reports link; "sync" keeps payload (a month's owner
 * report, with "month" as yyyy-MM) in place of that month's earlier one and answers {url, month,
 * syncedAt}; "sharedCheck" answers {available: true}; "sharedSync" keeps payload.data (and
 * payload.contract.base64, a PDF) for the subject {audience, subjectId} and grants payload.email
 * alone access to the subject's link, answering {audience, subjectId, status "shared", url, email,
 * syncedAt}; "sharedRevoke" withdraws that grant and answers status "revoked".
 * GET /reports lists the synced months, GET /reports/MONTH serves one. GET /shared/ID?viewer=GMAIL
 * serves a shared report (and /shared/ID/contract its PDF) to the granted Gmail only, 403 else.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Serves the deployment's actions and pages from one local process. Each POST to /exec is read in
 * full up to BODY_LIMIT, parsed by the nested Json reader, checked against the key with a
 * constant-time compare, and handed to act. Any IllegalArgumentException from those steps becomes
 * the {ok: false, error} answer. The synchronized handlers share one lock on the instance, which
 * guards the months map (sorted by month) and the shares map (keyed by audience/subjectId). Both
 * maps live only in memory, so everything is lost when close() stops the server. Numbers are kept
 * as their source text, so amounts are echoed back exactly as they were sent.
 */
public final class SyncEndpointStub implements AutoCloseable {
  private static final int BODY_LIMIT = 40_000_000;

  /** One subject's share: its link id, the report and contract last synced, and the grant. */
  private static final class Share {
    final String id = UUID.randomUUID().toString().replace("-", "");
    Object data;
    byte[] contract;
    String email;
    String syncedAt;
  }

  private final HttpServer server;
  private final byte[] key;
  private final String base;
  private final Map<String, Map<String, Object>> months = new TreeMap<>();
  private final Map<String, Share> shares = new HashMap<>();

  private SyncEndpointStub(int port, String key) throws IOException {
    this.key = key.getBytes(StandardCharsets.UTF_8);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    server.createContext("/exec", this::exec);
    server.createContext("/reports", this::reports);
    server.createContext("/shared/", this::shared);
    server.start();
  }

  public static SyncEndpointStub start(int port, String key) throws IOException {
    return new SyncEndpointStub(port, key);
  }

  /** The deployment URL to save in the app's sync settings. */
  public String url() {
    return base + "/exec";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: java stubs/SyncEndpointStub.java PORT KEY");
      System.exit(2);
    }
    System.out.println(start(Integer.parseInt(args[0]), args[1]).url());
  }

  private synchronized void exec(HttpExchange exchange) throws IOException {
    Map<String, Object> answer = new LinkedHashMap<>();
    try {
      if (!exchange.getRequestMethod().equals("POST")) throw new IllegalArgumentException("只接受 POST 請求");
      Object request = new Json(new String(body(exchange), StandardCharsets.UTF_8)).document();
      if (!(request instanceof Map)) throw new IllegalArgumentException("請求格式錯誤");
      Map<?, ?> fields = (Map<?, ?>) request;
      Object token = fields.get("token");
      if (!(token instanceof String)
          || !MessageDigest.isEqual(key, ((String) token).getBytes(StandardCharsets.UTF_8))) {
        throw new IllegalArgumentException("App同步金鑰錯誤，請確認部署的金鑰");
      }
      Object payload = fields.get("payload");
      answer.put("ok", true);
      answer.put("result", act(String.valueOf(fields.get("action")),
          payload instanceof Map ? (Map<?, ?>) payload : new HashMap<>()));
    } catch (IllegalArgumentException e) {
      answer.clear();
      answer.put("ok", false);
      answer.put("error", e.getMessage());
    }
    reply(exchange, 200, "application/json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
  }

  private Map<String, Object> act(String action, Map<?, ?> payload) {
    Map<String, Object> result = new LinkedHashMap<>();
    String now = Instant.now().toString();
    switch (action) {
      case "check":
        result.put("url", base + "/reports");
        return result;
      case "sync": {
        String month = text(payload, "month");
        if (!month.matches("\\d{4}-(0[1-9]|1[0-2])")) throw new IllegalArgumentException("報表月份無效");
        Map<String, Object> kept = new LinkedHashMap<>();
        kept.put("month", month);
        kept.put("syncedAt", now);
        kept.put("report", payload);
        months.put(month, kept);
        result.put("url", base + "/reports/" + month);
        result.put("month", month);
        result.put("syncedAt", now);
        return result;
      }
      case "sharedCheck":
        result.put("available", true);
        return result;
      case "sharedSync":
      case "sharedRevoke": {
        String audience = text(payload, "audience"), subjectId = text(payload, "subjectId");
        String email = text(payload, "email").toLowerCase(Locale.ROOT);
        if (!audience.equals("owner") && !audience.equals("tenant")) throw new IllegalArgumentException("分享對象類型無效");
        if (subjectId.isEmpty()) throw new IllegalArgumentException("分享對象缺少ID");
        if (!email.matches("[a-z0-9.!#$%&'*+/=?^_`{|}~-]+@gmail\\.com")) throw new IllegalArgumentException("查看 Gmail 無效");
        Share share = shares.get(audience + "/" + subjectId);
        if (action.equals("sharedSync")) {
          if (!(payload.get("data") instanceof Map)) throw new IllegalArgumentException("缺少報表資料");
          byte[] contract = null;
          if (payload.get("contract") instanceof Map) {
            try {
              contract = Base64.getDecoder().decode(text((Map<?, ?>) payload.get("contract"), "base64"));
            } catch (IllegalArgumentException e) {
              throw new IllegalArgumentException("合約內容無效");
            }
            if (!new String(contract, 0, Math.min(5, contract.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
              throw new IllegalArgumentException("合約不是 PDF");
            }
          }
          if (share == null) shares.put(audience + "/" + subjectId, share = new Share());
          share.data = payload.get("data");
          share.contract = contract;
          share.email = email;
          share.syncedAt = now;
        } else if (share != null) {
          share.email = null;
          share.contract = null;
        }
        result.put("audience", audience);
        result.put("subjectId", subjectId);
        result.put("status", action.equals("sharedSync") ? "shared" : "revoked");
        if (action.equals("sharedSync")) result.put("url", base + "/shared/" + share.id);
        result.put("email", email);
        result.put("syncedAt", now);
        return result;
      }
      default:
        throw new IllegalArgumentException("不支援的動作：" + action);
    }
  }

  private synchronized void reports(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Object page;
    if (path.equals("/reports") || path.equals("/reports/")) {
      List<Object> list = new ArrayList<>();
      for (Map<String, Object> kept : months.values()) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("month", kept.get("month"));
        row.put("syncedAt", kept.get("syncedAt"));
        row.put("url", base + "/reports/" + kept.get("month"));
        list.add(row);
      }
      page = list;
    } else {
      page = months.get(path.substring("/reports/".length()));
    }
    if (page == null) {
      reply(exchange, 404, "text/plain; charset=utf-8", "沒有這個月份的報表".getBytes(StandardCharsets.UTF_8));
    } else {
      reply(exchange, 200, "application/json", Json.write(page).getBytes(StandardCharsets.UTF_8));
    }
  }

  private synchronized void shared(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().substring("/shared/".length()).split("/", -1);
    Share share = null;
    for (Share candidate : shares.values()) if (candidate.id.equals(parts[0])) share = candidate;
    String viewer = "";
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      if (pair.startsWith("viewer=")) viewer = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
    }
    boolean contract = parts.length == 2 && parts[1].equals("contract");
    if (share == null || parts.length > 2 || parts.length == 2 && !contract) {
      reply(exchange, 404, "text/plain; charset=utf-8", "找不到這個報表連結".getBytes(StandardCharsets.UTF_8));
    } else if (share.email == null || !share.email.equalsIgnoreCase(viewer)) {
      reply(exchange, 403, "text/plain; charset=utf-8", "此帳號沒有查看權限".getBytes(StandardCharsets.UTF_8));
    } else if (contract) {
      if (share.contract == null) {
        reply(exchange, 404, "text/plain; charset=utf-8", "此報表沒有合約".getBytes(StandardCharsets.UTF_8));
      } else {
        reply(exchange, 200, "application/pdf", share.contract);
      }
    } else {
      Map<String, Object> page = new LinkedHashMap<>();
      page.put("syncedAt", share.syncedAt);
      page.put("hasContract", share.contract != null);
      page.put("report", share.data);
      reply(exchange, 200, "application/json", Json.write(page).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String text(Map<?, ?> fields, String name) {
    Object value = fields.get(name);
    if (!(value instanceof String)) throw new IllegalArgumentException("請求缺少 " + name);
    return (String) value;
  }

  private static byte[] body(HttpExchange exchange) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = exchange.getRequestBody()) {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        if (out.size() + n > BODY_LIMIT) throw new IllegalArgumentException("請求過大");
        out.write(buffer, 0, n);
      }
    }
    return out.toByteArray();
  }

  private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type",
        type.equals("application/json") ? "application/json; charset=utf-8" : type);
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers their source text. */
  private static final class Json {
    private final String s;
    private int i;

    Json(String s) {
      this.s = s;
    }

    /** A number kept as written, so a report's amounts go back out unchanged. */
    private static final class Raw {
      final String text;

      Raw(String text) {
        this.text = text;
      }
    }

    Object document() {
      Object value = value();
      space();
      if (i != s.length()) throw bad();
      return value;
    }

    private IllegalArgumentException bad() {
      return new IllegalArgumentException("請求不是有效的 JSON");
    }

    private void space() {
      while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
    }

    private boolean take(char c) {
      space();
      if (i < s.length() && s.charAt(i) == c) {
        i++;
        return true;
      }
      return false;
    }

    private Object value() {
      space();
      if (i >= s.length()) throw bad();
      char c = s.charAt(i);
      if (take('{')) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (take('}')) return map;
        do {
          space();
          if (i >= s.length() || s.charAt(i) != '"') throw bad();
          String name = string();
          if (!take(':')) throw bad();
          map.put(name, value());
        } while (take(','));
        if (!take('}')) throw bad();
        return map;
      }
      if (take('[')) {
        List<Object> list = new ArrayList<>();
        if (take(']')) return list;
        do list.add(value()); while (take(','));
        if (!take(']')) throw bad();
        return list;
      }
      if (c == '"') return string();
      for (String word : new String[] {"true", "false", "null"}) {
        if (s.startsWith(word, i)) {
          i += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      String number = s.substring(start, i);
      if (!number.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) throw bad();
      return new Raw(number);
    }

    private String string() {
      StringBuilder out = new StringBuilder();
      i++;
      while (true) {
        if (i >= s.length()) throw bad();
        char c = s.charAt(i++);
        if (c == '"') return out.toString();
        if (c < 0x20) throw bad();
        if (c != '\\') {
          out.append(c);
          continue;
        }
        if (i >= s.length()) throw bad();
        char e = s.charAt(i++);
        int at = "\"\\/bfnrt".indexOf(e);
        if (at >= 0) {
          out.append("\"\\/\b\f\n\r\t".charAt(at));
        } else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9A-Fa-f]{4}")) {
          out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
          i += 4;
        } else {
          throw bad();
        }
      }
    }

    static String write(Object value) {
      StringBuilder out = new StringBuilder();
      write(value, out);
      return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
      if (value instanceof Map) {
        out.append('{');
        String comma = "";
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          out.append(comma);
          write(String.valueOf(entry.getKey()), out);
          out.append(':');
          write(entry.getValue(), out);
          comma = ",";
        }
        out.append('}');
      } else if (value instanceof List) {
        out.append('[');
        String comma = "";
        for (Object item : (List<?>) value) {
          out.append(comma);
          write(item, out);
          comma = ",";
        }
        out.append(']');
      } else if (value instanceof String) {
        out.append('"');
        for (char c : ((String) value).toCharArray()) {
          if (c == '"' || c == '\\') out.append('\\').append(c);
          else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
          else out.append(c);
        }
        out.append('"');
      } else if (value instanceof Raw) {
        out.append(((Raw) value).text);
      } else {
        out.append(value);
      }
    }
  }
}
