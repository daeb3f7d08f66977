package com.solsarex.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Keeps the login flag, the card data and the partner list in the app's SharedPreferences.
 */
public class DataManager {

  private static final String LOGGED_IN  = "LoggedIn";
  private static final String CARDNUMBER = "Cardnumber";
  private static final String PLZ        = "PLZ";
  private static final String BIRTHDAY   = "Birthday";
  private static final String GUTHABEN   = "Guthaben";
  private static final String DATE       = "Date";
  private static final String PARTNER    = "Partner";
  
  private static SharedPreferences preferences(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }
  
  public static boolean isLoggedIn(Context context) {
    return preferences(context).getBoolean(LOGGED_IN, false);
  }
  
  public static void setLoggedIn(Context context, boolean loggedIn) {
    preferences(context).edit().putBoolean(LOGGED_IN, loggedIn).commit();
  }
  
  /**
   * Stores the card data together with the current time as the date of the update.
   */
  public static void setData(Context context, String cardnumber, String plz, String birthday, String guthaben) {
    preferences(context).edit().putString(CARDNUMBER, cardnumber)
                               .putString(PLZ, plz)
                               .putString(BIRTHDAY, birthday)
                               .putString(GUTHABEN, guthaben)
                               .putLong(DATE, new Date().getTime())
                               .commit();
  }
  
  public static DataObject getData(Context context) {
    SharedPreferences preferences = preferences(context);
    DataObject data = new DataObject();
    data.cardnumber = preferences.getString(CARDNUMBER, null);
    data.plz        = preferences.getString(PLZ, null);
    data.birthday   = preferences.getString(BIRTHDAY, null);
    data.guthaben   = preferences.getString(GUTHABEN, null);
    if (preferences.contains(DATE)) data.date = new Date(preferences.getLong(DATE, 0));
    return data;
  }
  
  /**
   * @param json the partner list (AKZEPTANZSTELLEN) as a JSON array
   */
  public static void storePartner(Context context, String json) {
    preferences(context).edit().putString(PARTNER, json).commit();
  }
  
  /**
   * @return the stored partner list as a JSON array, "[]" before the first login
   */
  public static String loadPartner(Context context) {
    return preferences(context).getString(PARTNER, "[]");
  }
}
