/*
 * Checks how sync settings are stored, which endpoint and report links are accepted, and a full
 * exchange with a local stub endpoint. The tests run under Robolectric so that SyncSettings can
 * use the application's SharedPreferences. The stub tests start SyncEndpointStub on a free port
 * with an expected key and close it through try-with-resources. send takes the stub URL, a key, an
 * action name and an optional JSON payload. It returns a JSON reply or throws IOException carrying
 * the endpoint's message.
 */
package com.lorletor.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SyncEndpointStub;

@RunWith(RobolectricTestRunner.class)
public class SyncProtocolTest {
  /**
   * A script deployment address: https, the script host, a macros path and exec at the end, the
   * shape that endpoint accepts unchanged.
   */
  private static final String DEPLOYMENT = "https://script.google.com/macros/s/AKfycbx_1-a/exec";

  @Test
  public void settingsRoundTripAndEverySaveChangesConnection() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // A fresh application has nothing saved, so load gives null.
    assertNull(SyncSettings.load(context));
    SyncSettings.save(context, DEPLOYMENT, "key");
    // The raw stored value under connection in the googleSync preferences, kept to compare after a
    // second save.
    String connection = context.getSharedPreferences("googleSync", 0).getString("connection", "");
    JSONObject loaded = SyncSettings.load(context);
    assertEquals(DEPLOYMENT + " key", loaded.getString("url") + " " + loaded.getString("token"));
    SyncSettings.save(context, DEPLOYMENT, "key");
    // Saving the same url and key again still changes the stored value, so it differs per save,
    // not only per input.
    assertNotEquals(connection, context.getSharedPreferences("googleSync", 0).getString("connection", ""));
    // save rejects a plain http address on a public host as well, not only endpoint.
    assertThrows(IllegalArgumentException.class, () -> SyncSettings.save(context, "http://example.com/exec", "key"));
  }

  @Test
  public void endpointTakesScriptDeploymentOrLocalHttp() {
    assertEquals(DEPLOYMENT, SyncProtocol.endpoint(DEPLOYMENT));
    // Plain http passes only for a loopback address such as the local stub's.
    assertEquals("http://127.0.0.1:8080/exec", SyncProtocol.endpoint("http://127.0.0.1:8080/exec"));
    assertThrows(IllegalArgumentException.class, () -> SyncProtocol.endpoint(DEPLOYMENT.replace("https", "http")));
    // Rejected: a host that only begins with the script host name, and a deployment path ending in
    // dev instead of exec.
    assertThrows(IllegalArgumentException.class, () -> SyncProtocol.endpoint("https://script.google.com.evil.io/macros/s/a/exec"));
    assertThrows(IllegalArgumentException.class, () -> SyncProtocol.endpoint("https://script.google.com/macros/s/a/dev"));
  }

  @Test
  public void reportUrlTakesDocsLinkOrLocalHttp() {
    // A shared spreadsheet link with a query string; reportUrl returns it unchanged.
    String sheet = "https://docs.google.com/spreadsheets/d/1AbC_d-9/edit?usp=sharing";
    assertEquals(sheet, SyncProtocol.reportUrl(sheet));
    assertEquals("http://localhost:9/shared/ab12", SyncProtocol.reportUrl("http://localhost:9/shared/ab12"));
    assertThrows(IllegalArgumentException.class, () -> SyncProtocol.reportUrl("javascript:alert(1)"));
    // Rejected: a javascript scheme, a link whose text before the at sign imitates the docs host,
    // and text that is not a link.
    assertThrows(IllegalArgumentException.class, () -> SyncProtocol.reportUrl("https://docs.google.com@evil.io/spreadsheets/d/1"));
    assertThrows(IllegalArgumentException.class, () -> SyncProtocol.reportUrl("not a link"));
  }

  @Test
  public void wrongKeyIsRefusedWithTheEndpointsMessage() throws Exception {
    // Port 0 lets the stub take a free port; the stub accepts only the key "right".
    try (SyncEndpointStub stub = SyncEndpointStub.start(0, "right")) {
      IOException refused = assertThrows(IOException.class, () -> SyncProtocol.send(stub.url(), "wrong", "check", null));
      // The exception carries the message the endpoint returned.
      assertEquals("App同步金鑰錯誤，請確認部署的金鑰", refused.getMessage());
    }
  }

  @Test
  public void syncThenShareThenRevoke() throws Exception {
    try (SyncEndpointStub stub = SyncEndpointStub.start(0, "key")) {
      JSONObject synced = SyncProtocol.send(stub.url(), "key", "sync", new JSONObject().put("month", "2024-05"));
      assertEquals("2024-05", synced.getString("month"));
      // Called only as a check: it throws if the url the stub returned is not an accepted report
      // link.
      SyncProtocol.reportUrl(synced.getString("url"));
      JSONObject payload = new JSONObject().put("audience", "tenant").put("subjectId", "L1").put("email", "t@gmail.com");
      // sharedCheck is sent with no payload and only has to succeed.
      SyncProtocol.send(stub.url(), "key", "sharedCheck", null);
      // The payload is copied through its text, so adding data here leaves the payload later sent
      // to sharedRevoke without it.
      JSONObject shared = SyncProtocol.send(stub.url(), "key", "sharedSync",
          new JSONObject(payload.toString()).put("data", new JSONObject().put("rent", 12000)));
      assertEquals("shared t@gmail.com L1", shared.getString("status") + " " + shared.getString("email") + " " + shared.getString("subjectId"));
      // The revoke uses the same audience, subjectId and email that were shared.
      JSONObject revoked = SyncProtocol.send(stub.url(), "key", "sharedRevoke", payload);
      assertEquals("revoked", revoked.getString("status"));
    }
  }
}
