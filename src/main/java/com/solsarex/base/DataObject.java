package com.solsarex.base;

import java.util.Date;

/**
 * The card data stored on the phone.
 */
public class DataObject {

  public String cardnumber;
  public String plz;
  public String birthday; // format: yyyy-MM-dd
  public String guthaben;
  
  /**
   * When the data was last stored, or null before the first login.
   */
  public Date   date;
}
