/*
 * Builds login requests for the card service as a query string, sends them through
 * NetworkConnection and logs every key of the JSON reply. connect picks the request by
 * ConnectionType, and login appends the app code and the URL-encoded card number, birthday and
 * postal code under the names held by ParameterInput. performConnection logs the result before
 * returning it. Failures surface as NetworkManagerException, whose ErrorCode turns a numeric
 * server code or a local failure into a German message for the user.
 */
package com.solsarex.base;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NetworkManager {

  /**
   * <h1>connect</h1>
   * perform network connection with action {@code type} and parameters {@code parameter} for app {@code app}
   * 
   * @return JSONObject response, or null for an unknown connection type
   */
  public static JSONObject connect(App app, ConnectionType type, Map<ParameterInput, String> parameter) throws NetworkManagerException {
    JSONObject result;
    
    // Login is the only constant declared in ConnectionType, so no current constant reaches the
    // default branch that returns null; callers still check for null.
    switch (type) {
      case Login:
        // A missing map entry arrives here as null and is sent as the text "null", because
        // encodeParameter passes it through String.valueOf.
        result = login(app,         parameter.get(ParameterInput.PAN),
                                    parameter.get(ParameterInput.Birthday),
                                    parameter.get(ParameterInput.PLZ));
        break;
      default:
        result = null;
    }
    
    return result;
  }

  // performs connection to server to try to authenticate login data
  private static JSONObject login(App app, String pan, String birthday, String plz) throws NetworkManagerException {
    // The base address can be overridden with the cardservice.url system property. Parameters are
    // joined with "&" in the fixed order APP, PAN, Birthday, PLZ, and the app code is inserted
    // without encoding, unlike the three user values.
    String request = System.getProperty("cardservice.url", "https://kapp1.cardservice.example/") + "?";
    request += ParameterInput.APP.value   + "=" + app.value     + "&";
    request += ParameterInput.PAN.value   + "=" + encodeParameter(pan)           + "&";
    request += ParameterInput.Birthday.value   + "=" + encodeParameter(birthday)       + "&";
    request += ParameterInput.PLZ.value   + "=" + encodeParameter(plz);
    
    return performConnection(request, ConnectionType.Login);
  }

  /**
   * Percent-encodes in UTF-8, so "12 34" becomes "12+34" and "a&b" becomes "a%26b". The checked
   * UnsupportedEncodingException becomes the no-argument NetworkManagerException, which carries
   * APP_NO_INTERNET_CONNECTION.
   */
  private static String encodeParameter(String value) throws NetworkManagerException {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new NetworkManagerException();
    }
  }
  
  /**
   * Every reply is logged under its connection type before the caller sees it.
   */
  private static JSONObject performConnection(String request, ConnectionType type) throws NetworkManagerException {
    JSONObject result = NetworkConnection.performConnection(request);
    printLogs(result, type);
    return result;
  }
  
  /**
   * Pads the tag to eight characters and each key to the longest key's length so log lines align.
   * With keys "GUTHABEN" (8) and "AKZEPTANZSTELLEN" (16), "GUTHABEN" gets eight trailing spaces,
   * and "Login" gets three. The iterator is fetched a second time because the first loop, which
   * only measures, exhausts it.
   */
  private static void printLogs(JSONObject data, ConnectionType purpose) {
    String tag = purpose.toString();
    while (tag.length() < 8) tag += " ";
    
    int max = 0;
    Iterator<String> i = data.keys();
    while (i.hasNext()) {
      String key = i.next();
      if (key.length() > max) max = key.length();
    }
    
    i = data.keys();
    while (i.hasNext()) {
      String key = i.next();
      String displayedKey = key;
      while (displayedKey.length() < max) displayedKey += " ";
      try {
        // Each line shows a one-letter type code from classToShortString before the value. A
        // failure on one key is printed, and the loop continues with the next key.
        Log.i("CardService-Kundenapp", "# " + tag + " > " + displayedKey + " - [" + classToShortString(data.get(key).getClass()) + "] " + data.getString(key));
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Any class not listed maps to "?".
   */
  private static String classToShortString(Class c) {
    if (c == JSONArray.class) return "A";
    if (c == Boolean.class) return "B";
    if (c == Double.class) return "D";
    if (c == Integer.class) return "I";
    if (c == Long.class) return "L";
    if (c == JSONObject.class) return "O";
    if (c == String.class) return "S";
    return "?";
  }

  public enum ConnectionType {
    Login
  }
  
  public enum ParameterInput {
    // value: parameter name sent to the server
    PAN("PAN"),
    /**
     * The birthday is sent under the wire name held in value, which differs from the constant's
     * own name.
     */
    Birthday("PIN"),
    PLZ("PLZ"),
    APP("APP");
    
    private final String value;

    private ParameterInput(String value) {
      this.value = value;
    }
  }
  
  public enum App {
    HeinsbergCard("HSC"),
    BadHarzburgCard("BHG"),
    GuestrowCard("GUS"),
    SchatzkarteLennestadt("LEN");
    
    private final String value;
    
    private App(String value) {
      this.value = value;
    }
  }
  
  /**
   * The numbers 0 to 3 are read from server replies by fromInt, and 100 is the code the
   * no-argument exception assigns.
   */
  private enum ErrorCode {
    ERR_NONE(0),
    ERR_INVPARA(1),
    ERR_CARD_NOTFOUND(2),
    ERR_INVPASS(3),
    APP_NO_INTERNET_CONNECTION(100);
    
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, ErrorCode> intToTypeMap = new HashMap<Integer, ErrorCode>();
    static {
      for (ErrorCode type : ErrorCode.values()) {
        intToTypeMap.put(type.value, type);
      }
    }

    public final int value;

    private ErrorCode(int i) {
      value = i;
    }

    /**
     * Unknown numbers fall back to ERR_NONE: fromInt(2) gives ERR_CARD_NOTFOUND, while fromInt(7)
     * gives ERR_NONE.
     */
    public static ErrorCode fromInt(int i) {
      ErrorCode type = intToTypeMap.get(i);
      if (type == null) type = ERR_NONE;
      return type;
    }
    
    @Override
    public String toString() {
      // ERR_CARD_NOTFOUND and ERR_INVPASS keep this default text about data not matching. The
      // other three codes fall through to the shorter retry message.
      String s = "Authentifizierung nicht erfolgreich, Daten stimmen nicht mit den hinterlegten Daten \u00fcberein";
      switch (this) {
        case APP_NO_INTERNET_CONNECTION:
        case ERR_NONE:
        case ERR_INVPARA:       s = "Authentifizierung nicht erfolgreich, Bitte versuchen Sie es erneut";      break;
      }
      
      return s;
    }
  }
  
  @SuppressWarnings("serial")
  public static class NetworkManagerException extends Exception {
    
    final ErrorCode errorCode;
    JSONObject json = null;
    
    /**
     * Used for local failures: encoding errors here, and missing or unusable replies in the
     * activities. These show the retry message.
     */
    public NetworkManagerException() {
      errorCode = ErrorCode.APP_NO_INTERNET_CONNECTION;
    }
    
    /**
     * Reads the integer under "Number"; a missing or non-numeric value gives ERR_NONE. The whole
     * object is kept in json.
     */
    public NetworkManagerException(JSONObject errorCodeJSON) {
      ErrorCode code;
      try {
        code = ErrorCode.fromInt(errorCodeJSON.getInt("Number"));
      } catch (JSONException e) {
        code = ErrorCode.ERR_NONE;
      }
      
      errorCode = code;
      json = errorCodeJSON;
    }
    
    /**
     * The user-facing message comes only from the error code, never from the JSON.
     */
    @Override
    public String getMessage() {
      return errorCode.toString();
    }
    
  }
}
