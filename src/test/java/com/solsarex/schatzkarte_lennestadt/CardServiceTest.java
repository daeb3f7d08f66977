/*
 * Base for the screen tests. Before each test it copies cards.txt and partners.json into a fresh
 * temporary folder and starts CardService on them, so tests may rewrite the files without touching
 * the originals; after each test it stops the server. fillLoginForm drives the login form through
 * its widgets and date dialog, and logIn adds the button click.
 */
package com.solsarex.schatzkarte_lennestadt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import cardservice.CardService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the card service stand-in on a free port of 127.0.0.1, on a copy of its data, and points the
 * app at it.
 */
public abstract class CardServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  protected Path data;
  protected HttpServer cardService;

  @Before
  public void startCardService() throws IOException {
    data = folder.getRoot().toPath();
    for (String file : new String[] { "cards.txt", "partners.json" }) {
      Files.copy(Paths.get("stubs/cardservice", file), data.resolve(file));
    }
    // Port 0 picks a free port, and the URL in the property is built from the port actually bound.
    cardService = CardService.start(0, data);
    System.setProperty("cardservice.url", "http://127.0.0.1:" + cardService.getAddress().getPort() + "/");
  }

  @After
  public void stopCardService() {
    cardService.stop(0);
  }

  /**
   * Starts the login screen and fills its form as a user does, the birthday picked in the date
   * dialog; month is 1 to 12.
   */
  protected static LENLoginActivity fillLoginForm(String cardnumber, int year, int month, int day, String plz) {
    LENLoginActivity activity = Robolectric.buildActivity(LENLoginActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.login_cardnumber_edittext)).setText(cardnumber);
    activity.findViewById(R.id.login_choose_date_button).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The picker sits somewhere inside the dialog's layout, so the whole view tree is searched for
    // it.
    ViewGroup picker = (ViewGroup) findPicker(dialog.getWindow().getDecorView());
    int[] values = { day, month, year };
    // The picker's children are its spinners in the order day, month, year, so values follows that
    // order; month stays 1 to 12 because the month spinner counts that way.
    for (int i = 0; i < values.length; i++) ((NumberPicker) picker.getChildAt(i)).setValue(values[i]);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work the OK click queued before the caller goes on.
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) activity.findViewById(R.id.login_plz_edittext)).setText(plz);
    return activity;
  }

  private static View findPicker(View view) {
    if (view instanceof com.tsongkha.spinnerdatepicker.DatePicker) return view;
    // The search is depth-first, and a view that is not a ViewGroup ends the loop at once and
    // gives null.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = findPicker(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Logs in through the login screen and returns it.
   */
  protected static LENLoginActivity logIn(String cardnumber, int year, int month, int day, String plz) {
    LENLoginActivity activity = fillLoginForm(cardnumber, year, month, day, plz);
    activity.findViewById(R.id.login_button).performClick();
    // As above, idling lets the outcome of the login reach the screen and the preferences before
    // the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }
}
