/*
 * Login screen where the user enters card number and postal code and picks a birthday; the login
 * button stays disabled until all three are present. A click sends them synchronously through
 * NetworkManager. On a reply with a balance, the credentials, balance and partner list are stored
 * in DataManager and the main activity replaces this one. Users already marked as logged in are
 * forwarded at once; otherwise a welcome or logout dialog is shown.
 */
package com.solsarex.schatzkarte_lennestadt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solsarex.base.DataManager;
import com.solsarex.base.NetworkManager;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LENLoginActivity extends ActionBarActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

  private int             day;
  /**
   * Zero-based, as delivered by the date picker; one is added whenever it is formatted.
   */
  private int             month;
  private int             year;
  private DatePickerDialog datePickerDialog;
  
  private Button          dateButton;
  private Button          loginButton;
  private EditText        cardnumberEditText;
  private EditText        plzEditText;
  
  /**
   * Stays empty until a date is picked, which keeps the login button disabled.
   */
  private String          dateString = ""; // format: yyyy-MM-dd

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    
    // to allow network usage in UI-Thread
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
      // connect is called directly from onClick on the main thread. Lifting the thread policy
      // stops StrictMode from rejecting that network access on newer platform versions.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }
    
    // The rest of the setup is skipped here; the login screen finishes, so it stays out of the
    // back stack.
    if (DataManager.isLoggedIn(this)) {
      Intent intent = new Intent(this, LENMainActivity.class);
      startActivity(intent);
      finish();
    } else {
      
      // set custom actionbar
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.actionbar, null);
      actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
      
      // date picker
      dateButton = (Button) findViewById(R.id.login_choose_date_button);
      // The dialog reports the chosen date through onDateSet on this activity.
      datePickerDialog =  new SpinnerDatePickerDialogBuilder()
                              .context(this)
                              .callback(this)
                              .build();
      datePickerDialog.setTitle("Geburtsdatum ausw\u00e4hlen");
      
      // click on login button
      loginButton = (Button) findViewById(R.id.login_button);
      loginButton.setOnClickListener(this);
      
      // One watcher is shared by both text fields and applies the same three-field check as
      // onDateSet, since the date has no text field of its own.
      TextWatcher watcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void afterTextChanged(Editable s) {
          loginButton.setEnabled(dateString.length() > 0 &&
                  cardnumberEditText.getText().length() > 0 &&
                  plzEditText.getText().length() > 0);
        }
      };
      cardnumberEditText = (EditText) findViewById(R.id.login_cardnumber_edittext);
      cardnumberEditText.addTextChangedListener(watcher);
      plzEditText = (EditText) findViewById(R.id.login_plz_edittext);
      plzEditText.addTextChangedListener(watcher);
      
      // The main activity sets this extra on logout. Otherwise a welcome dialog appears that
      // cannot be cancelled: "Anmelden" only dismisses it, while "Karte beantragen" opens the card
      // application page in a browser.
      if (getIntent().getBooleanExtra("ShowLogoutMessage", false))
        new AlertDialog.Builder(this).setTitle("Sie haben sich erfolgreich abgemeldet").setPositiveButton("OK", null).create().show();
      else {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Willkommen auf der Schatzkarten-App!");
        alert.setMessage("Diese App erm\u00f6glicht es Inhabern der Schatzkarte direkt vom Smartphone aus die Vorteile der Karte zu nutzen ohne sie in der Geldb\u00f6rse mitf\u00fchren zu m\u00fcssen.\n\nSollten Sie noch keine Schatzkarte besitzen, so finden Sie den Antrag unter www.citymarketing.example.");
        alert.setNegativeButton("Karte beantragen", new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            LENLoginActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.citymarketing.example/card")));
          }
        });
        alert.setPositiveButton("Anmelden", null);
        alert.setCancelable(false);
        alert.create().show();
      }
      
    }
    
  }
  
  public void showDatePickerDialog(View v) {
    // Only shows the prepared dialog; the chosen date arrives later in onDateSet.
    datePickerDialog.show();
  }
  
  /**
   * Shows the date as dd.MM.yyyy with day and month padded to two digits: day 5, month index 2 and
   * year 1990 give "05.03.1990".
   */
  public void updateDateButton() {
    String m = String.valueOf(month + 1);
    if (month+1 < 10) m = "0" + m;
    String d = String.valueOf(day);
    if (day < 10) d = "0" + d;
    
    dateButton.setText(d + "." + m + "." + year);
  }

  @Override
  public void onClick(View v) {
    // Reacts only to the login button.
    if (v.getId() == R.id.login_button) {
      String cardnumber = cardnumberEditText.getText().toString();
      String birthday = dateString;
      String plz = plzEditText.getText().toString();
      
      Map<NetworkManager.ParameterInput, String> parameterLogin = new HashMap<NetworkManager.ParameterInput, String>();
      parameterLogin.put(NetworkManager.ParameterInput.PAN, cardnumber);
      parameterLogin.put(NetworkManager.ParameterInput.Birthday, birthday);
      parameterLogin.put(NetworkManager.ParameterInput.PLZ, plz);
      
      try {
        // This network call blocks the main thread, which the thread policy set in onCreate
        // allows.
        JSONObject result = NetworkManager.connect( NetworkManager.App.SchatzkarteLennestadt,
                                                    NetworkManager.ConnectionType.Login,
                                                    parameterLogin);
        
        if (result != null) {
          // A reply without GUTHABEN, its Guthaben field, or AKZEPTANZSTELLEN throws JSONException
          // and ends in the error dialog.
          String guthaben = result.getJSONObject("GUTHABEN").getString("Guthaben");
          JSONArray partner = result.getJSONArray("AKZEPTANZSTELLEN");
          
          if (guthaben != null) {
            // Stores the login flag, the card data and the partner list as a JSON string; the main
            // activity reads the card number, birthday and postal code back to repeat this
            // request.
            DataManager.setLoggedIn(this, true);
            DataManager.setData(this, cardnumber, plz, birthday, guthaben);
            DataManager.storePartner(this, partner.toString());
            
            Intent intent = new Intent(this, LENMainActivity.class);
            // CLEAR_TOP together with finish keeps this screen out of the back stack after a
            // successful login.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            
            return;
          }
        }
        
        // Thrown inside its own try, so a null reply takes the same catch path and shows the retry
        // message of the no-argument exception.
        throw new NetworkManager.NetworkManagerException();
      } catch (NetworkManager.NetworkManagerException e) {
        showErrorAlert(e);
      } catch (JSONException e) {
        // JSON errors are shown as the same local failure, so the user sees the retry text.
        showErrorAlert(new NetworkManager.NetworkManagerException());
      }
    }
  }

  /**
   * Shows a "Fehler" dialog with the message taken from the error code; OK only dismisses it.
   */
  private void showErrorAlert(NetworkManager.NetworkManagerException e) {
    new AlertDialog.Builder(this).setTitle("Fehler")
                                  .setMessage(e.getMessage())
                                  .setPositiveButton("OK", null)
                                  .show();
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    day = dayOfMonth;
    month = monthOfYear;
    this.year = year;
    
    updateDateButton();
    
    String m = String.valueOf(month + 1);
    if (month+1 < 10) m = "0" + m;
    String d = String.valueOf(day);
    if (day < 10) d = "0" + d;
    
    dateString = year+"-"+m+"-"+d;
    // Repeats the watcher's check, because picking a date changes no text field.
    loginButton.setEnabled(dateString.length() > 0 &&
            cardnumberEditText.getText().length() > 0 &&
            plzEditText.getText().length() > 0);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }



}
