package com.solsarex.schatzkarte_lennestadt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LENLoginActivityTest {

  @Test
  public void launcherShowsWelcomeDialogAndDisabledLoginForm() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    Intent launch = pm.getLaunchIntentForPackage("com.solsarex.schatzkarte_lennestadt");
    assertEquals(LENLoginActivity.class.getName(), launch.getComponent().getClassName());

    LENLoginActivity activity = Robolectric.buildActivity(LENLoginActivity.class, launch).setup().get();
    assertFalse(activity.findViewById(R.id.login_button).isEnabled());

    AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Willkommen auf der Schatzkarten-App!", shadowOf(welcome).getTitle().toString());
    welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent apply = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, apply.getAction());
    assertEquals("http://www.citymarketing.example/card", apply.getDataString());
  }
}
