/*
 * Checks the main screen after a real login through the login screen. It covers the card tab with
 * balance, update time and QR code, the partner tab fed from DataManager, the refresh and logout
 * menu items, recreation, and the return to login when signed out. The card service rereads its
 * files for each request, so a test can change cards.txt between steps.
 */
package com.solsarex.schatzkarte_lennestadt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solsarex.base.DataManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LENMainActivityTest extends CardServiceTest {

  /**
   * Logs in with the third card of the stand-in's data and opens the main screen as the login does.
   */
  private static ActivityController<LENMainActivity> openMainScreen() {
    // The login screen starts the main screen with this intent, and building the activity from it
    // repeats that start.
    Intent main = shadowOf(logIn("4711000003", 1992, 3, 5, "57399")).getNextStartedActivity();
    return Robolectric.buildActivity(LENMainActivity.class, main).setup();
  }

  private static String text(LENMainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void cardTabShowsBalanceTimeAndQrCode() throws Exception {
    LENMainActivity activity = openMainScreen().get();

    assertEquals(activity.cardTab, activity.actionBar.getSelectedTab());
    // "%,d" groups digits by the default locale, for example "12,345" under English, so the
    // expectation follows whatever locale runs the test.
    assertEquals("Guthaben: " + String.format("%,d", 12345) + " Punkte", text(activity, R.id.card_guthaben_text));
    // The second line is "Stand: " followed by the time of the last store as two-digit day, month
    // and year, two spaces, then hours and minutes.
    assertTrue(text(activity, R.id.card_cardnumber_text).matches("4711000003\nStand: \\d\\d\\.\\d\\d\\.\\d\\d  \\d\\d:\\d\\d"));

    Bitmap qr = ((BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.card_qr_code)).getDrawable()).getBitmap();
    int[] pixels = new int[qr.getWidth() * qr.getHeight()];
    qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
    RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
    // Decodes the shown QR bitmap with ZXing, and the result must be the card number.
    assertEquals("4711000003", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
  }

  private static ListAdapter partnerList(LENMainActivity activity) {
    activity.actionBar.selectTab(activity.partnerTab);
    // Idling commits the tab switch's fragment transaction, so the "Partner" fragment can be
    // found.
    shadowOf(Looper.getMainLooper()).idle();
    return ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("Partner")).getListAdapter();
  }

  @Test
  public void partnerTabListsStoredPartners() {
    ListAdapter partners = partnerList(openMainScreen().get());

    assertEquals(3, partners.getCount());
    // SimpleAdapter items are the row maps that LENPartnersFragment built, and index 2 is the
    // third of the three partners.
    Map<?, ?> row = (Map<?, ?>) partners.getItem(2);
    assertEquals("Sport Altenhundem", row.get("Name"));
    assertEquals("Bahnhofstra\u00dfe 40, 57368 Lennestadt", row.get("Adresse"));
  }

  @Test
  public void refreshRedrawsSelectedTabAndKeepsDataOnFailure() throws Exception {
    LENMainActivity activity = openMainScreen().get();
    // Writes one line in the cards.txt format with balance 77, which the next request reads
    // because the service rereads its files.
    Files.write(data.resolve("cards.txt"), "LEN;4711000003;1992-03-05;57399;77\n".getBytes(StandardCharsets.UTF_8));
    shadowOf(activity).clickMenuItem(R.id.action_refresh);
    assertEquals("Guthaben: 77 Punkte", text(activity, R.id.card_guthaben_text));

    cardService.stop(0);
    shadowOf(activity).clickMenuItem(R.id.action_refresh);
    // A failed refresh shows a shorter message than the login screen does, and it leaves the
    // stored balance on screen.
    assertEquals("Authentifizierung nicht erfolgreich.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals("Guthaben: 77 Punkte", text(activity, R.id.card_guthaben_text));

    ListAdapter before = partnerList(activity);
    DataManager.storePartner(activity, "[{\"Name\": \"Neu\", \"Adresse\": \"Hier\"}]");
    // Refresh with the partner tab selected reloads the list from DataManager even though the
    // request fails. reload sets a new adapter, so before keeps its three rows while after shows
    // the one stored here.
    shadowOf(activity).clickMenuItem(R.id.action_refresh);
    ListAdapter after = partnerList(activity);
    assertEquals(3, before.getCount());
    assertEquals("Neu", ((Map<?, ?>) after.getItem(0)).get("Name"));
  }

  @Test
  public void recreatedMainScreenShowsOneFragment() {
    ActivityController<LENMainActivity> controller = openMainScreen();
    partnerList(controller.get());
    LENMainActivity activity = controller.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();

    List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
    // Recreation must not add fragments: there is one per tab, with the partner fragment detached
    // and the other attached.
    assertEquals(2, fragments.size());
    for (Fragment fragment : fragments) assertEquals(fragment.getTag().equals("Partner"), fragment.isDetached());
  }

  @Test
  public void logoutClearsLoginAndShowsMessage() {
    LENMainActivity activity = openMainScreen().get();
    shadowOf(activity).clickMenuItem(R.id.action_logout);

    assertFalse(DataManager.isLoggedIn(activity));
    assertTrue(activity.isFinishing());
    Intent login = shadowOf(activity).getNextStartedActivity();
    assertEquals(LENLoginActivity.class.getName(), login.getComponent().getClassName());
    // Building the login screen from the logout intent shows the logged-out message as a dialog
    // title.
    Robolectric.buildActivity(LENLoginActivity.class, login).setup();
    AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Sie haben sich erfolgreich abgemeldet", shadowOf(message).getTitle().toString());
  }

  @Test
  public void signedOutMainScreenGoesToLogin() {
    // create alone is enough here, because without a stored login the main screen finishes and
    // starts the login screen during creation.
    LENMainActivity activity = Robolectric.buildActivity(LENMainActivity.class).create().get();

    assertTrue(activity.isFinishing());
    assertEquals(LENLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
