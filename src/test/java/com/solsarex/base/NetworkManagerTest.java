/*
 * Checks NetworkManager.connect against a local HTTP server whose reply each test sets. For a good
 * reply it checks the encoded login query and the log output. It also checks the user message for
 * each error number and for a reply that is not JSON.
 */
package com.solsarex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

  private static final String AGAIN = "Authentifizierung nicht erfolgreich, Bitte versuchen Sie es erneut";
  private static final String MISMATCH = "Authentifizierung nicht erfolgreich, Daten stimmen nicht mit den hinterlegten Daten \u00fcberein";

  private HttpServer server;
  private String query;
  private String reply;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free loopback port, which is read back below to build the URL.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The handler records the raw query and answers 200 with the current reply, so every test sets
    // reply before logging in.
    server.createContext("/", exchange -> {
      query = exchange.getRequestURI().getRawQuery();
      byte[] body = reply.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // connect is expected to send to this URL, and the query assertion passes only if the request
    // reaches this server.
    System.setProperty("cardservice.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private static JSONObject login(String pan, String birthday, String plz) throws NetworkManager.NetworkManagerException {
    Map<NetworkManager.ParameterInput, String> parameter = new EnumMap<>(NetworkManager.ParameterInput.class);
    parameter.put(NetworkManager.ParameterInput.PAN, pan);
    parameter.put(NetworkManager.ParameterInput.Birthday, birthday);
    parameter.put(NetworkManager.ParameterInput.PLZ, plz);
    return NetworkManager.connect(NetworkManager.App.SchatzkarteLennestadt, NetworkManager.ConnectionType.Login, parameter);
  }

  @Test
  public void connectSendsEncodedRequestAndLogsEachKey() throws Exception {
    reply = "{\"ERRORCODE\":{\"Number\":0},\"GUTHABEN\":{\"Guthaben\":\"5\"},\"AKZEPTANZSTELLEN\":[]}";
    JSONObject result = login("47 11&0", "1980-05-17", "57368");

    // Under form encoding the space in "47 11&0" becomes "+" and the ampersand becomes "%26",
    // which keeps it inside the PAN value; the birthday goes out as PIN.
    assertEquals("APP=LEN&PAN=47+11%260&PIN=1980-05-17&PLZ=57368", query);
    assertEquals("5", result.getJSONObject("GUTHABEN").getString("Guthaben"));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CardService-Kundenapp");
    assertEquals(3, logs.size());
    assertTrue(logs.get(0).msg.startsWith("# Login    > "));
    assertTrue(logs.stream().anyMatch(log -> log.msg.contains("AKZEPTANZSTELLEN - [A] []")));
  }

  @Test
  public void errorNumbersAndLocalFailuresMapToUserMessages() {
    // Number 1 and the unknown 42 read as "try again", while 2 and 3 read as a data mismatch. A
    // reply that is not JSON makes NetworkConnection throw without an error object, which also
    // reads as "try again".
    String[][] cases = {
      { "{\"ERRORCODE\":{\"Number\":1}}", AGAIN },
      { "{\"ERRORCODE\":{\"Number\":2}}", MISMATCH },
      { "{\"ERRORCODE\":{\"Number\":3}}", MISMATCH },
      { "{\"ERRORCODE\":{\"Number\":42}}", AGAIN },
      { "not json", AGAIN },
    };
    for (String[] c : cases) {
      reply = c[0];
      try {
        login("4711000001", "1980-05-17", "57368");
        fail(c[0]);
      } catch (NetworkManager.NetworkManagerException e) {
        // The reply serves as the failure message, so it names the case that broke.
        assertEquals(c[0], c[1], e.getMessage());
      }
    }
  }
}
