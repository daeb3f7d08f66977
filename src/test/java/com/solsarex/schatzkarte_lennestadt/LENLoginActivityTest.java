/*
 * Drives the login screen against the local card service. Its copied data holds card 4711000003
 * with birthday 1992-03-05, postcode 57399 and balance 12345. The tests check the launcher entry
 * and welcome dialog, when the login button is enabled, what a good login stores and opens, that
 * refused or unreachable logins store nothing, and that a signed-in start skips the form.
 */
package com.solsarex.schatzkarte_lennestadt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.solsarex.base.DataManager;
import com.solsarex.base.DataObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LENLoginActivityTest extends CardServiceTest {

  @Test
  public void launcherShowsWelcomeDialogAndDisabledLoginForm() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    Intent launch = pm.getLaunchIntentForPackage("com.solsarex.schatzkarte_lennestadt");
    // The package's launch intent must point at the login screen.
    assertEquals(LENLoginActivity.class.getName(), launch.getComponent().getClassName());

    LENLoginActivity activity = Robolectric.buildActivity(LENLoginActivity.class, launch).setup().get();
    // With an empty form the login button starts disabled.
    assertFalse(activity.findViewById(R.id.login_button).isEnabled());

    AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Willkommen auf der Schatzkarten-App!", shadowOf(welcome).getTitle().toString());
    // The welcome dialog's negative button opens a web page through ACTION_VIEW.
    welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent apply = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, apply.getAction());
    assertEquals("http://www.citymarketing.example/card", apply.getDataString());
  }

  @Test
  public void loginButtonEnablesOnlyWithAllThreeFields() {
    LENLoginActivity activity = fillLoginForm("4711000003", 1992, 3, 5, "");
    Button login = (Button) activity.findViewById(R.id.login_button);
    // The month 3 passed in is the spinner value; the button shows the date as dd.MM.yyyy, while
    // the stored birthday uses yyyy-MM-dd.
    assertEquals("05.03.1992", ((Button) activity.findViewById(R.id.login_choose_date_button)).getText().toString());
    assertFalse(login.isEnabled());

    ((EditText) activity.findViewById(R.id.login_plz_edittext)).setText("57399");
    // All three fields filled enables the button, and clearing any one of them disables it again.
    assertTrue(login.isEnabled());
    ((EditText) activity.findViewById(R.id.login_cardnumber_edittext)).setText("");
    assertFalse(login.isEnabled());
  }

  @Test
  public void loginStoresCardAndOpensMainScreen() throws Exception {
    LENLoginActivity activity = logIn("4711000003", 1992, 3, 5, "57399");

    assertTrue(DataManager.isLoggedIn(activity));
    DataObject data = DataManager.getData(activity);
    assertEquals("4711000003", data.cardnumber);
    assertEquals("1992-03-05", data.birthday);
    assertEquals("57399", data.plz);
    // The balance is the fifth field of the card's line in cards.txt, and the first partner is the
    // first entry of partners.json.
    assertEquals("12345", data.guthaben);
    assertNotNull(data.date);
    assertEquals("Buchhandlung am Markt", new JSONArray(DataManager.loadPartner(activity)).getJSONObject(0).getString("Name"));
    assertEquals(LENMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void refusedOrUnreachableLoginShowsErrorAndStoresNothing() {
    // Day 6 instead of 5 means the card is found but its birthday differs, so the service replies
    // with error 3, which shows as the data-mismatch message.
    assertLoginFails(logIn("4711000003", 1992, 3, 6, "57399"),
                     "Authentifizierung nicht erfolgreich, Daten stimmen nicht mit den hinterlegten Daten \u00fcberein");

    // With the server stopped the connection fails locally, which gives the "try again" message.
    cardService.stop(0);
    assertLoginFails(logIn("4711000003", 1992, 3, 5, "57399"), "Authentifizierung nicht erfolgreich, Bitte versuchen Sie es erneut");
  }

  private static void assertLoginFails(LENLoginActivity activity, String message) {
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Fehler", shadowOf(alert).getTitle().toString());
    assertEquals(message, shadowOf(alert).getMessage().toString());
    assertFalse(DataManager.isLoggedIn(activity));
    // getData returns null for a card number that was never stored.
    assertEquals(null, DataManager.getData(activity).cardnumber);
    assertFalse(activity.isFinishing());
  }

  @Test
  public void startWhileSignedInOpensMainScreen() {
    // The first login leaves LoggedIn set, so a fresh login screen forwards to the main screen and
    // finishes.
    logIn("4711000003", 1992, 3, 5, "57399");

    LENLoginActivity again = Robolectric.buildActivity(LENLoginActivity.class).setup().get();
    assertEquals(LENMainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    assertTrue(again.isFinishing());
  }
}
