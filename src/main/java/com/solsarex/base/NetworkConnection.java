package com.solsarex.base;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a GET request and reads the JSON object of the reply.
 */
public class NetworkConnection {

  /**
   * @throws NetworkManager.NetworkManagerException with the server's error when its "ERRORCODE" is
   *         not 0, and without one on any local failure (no connection, I/O error, no JSON object)
   */
  public static JSONObject performConnection(String url) throws NetworkManager.NetworkManagerException {
    JSONObject result;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
        result = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
      } finally {
        connection.disconnect();
      }
    } catch (IOException | JSONException e) {
      throw new NetworkManager.NetworkManagerException();
    }
    
    JSONObject errorCode = result.optJSONObject("ERRORCODE");
    if (errorCode != null && errorCode.optInt("Number") != 0) throw new NetworkManager.NetworkManagerException(errorCode);
    
    return result;
  }
}
