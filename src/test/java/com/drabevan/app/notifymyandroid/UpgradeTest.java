/*
 * Drives the premium upgrade from the list's banner through BillingHelper, which cancels each
 * purchase unless completePurchasesForTest was called. buyPremium opens the list for a free user,
 * clicks the banner, checks the upgrade dialog and product id, and confirms; the two tests then
 * check the canceled path and the verified purchase.
 */
package com.drabevan.app.notifymyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade banner and the purchase flow against the billing stand-in. */
public class UpgradeTest extends AppTestBase {

  private ViewNotifications buyPremium(String user, boolean storeCompletes) {
    storeLogin(user, PASSWORD);
    ViewNotifications list = openList();
    assertEquals(View.VISIBLE, list.bottomImage.getVisibility());
    list.bottomImage.performClick();
    idle();
    AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Upgrade to Premium", shadowOf(upgrade).getTitle().toString());
    assertEquals("premium", list.premiumProductId);
    // Must come before the confirm click, as BillingHelper decides the outcome inside
    // launchPurchaseFlow.
    if (storeCompletes) {
      list.billingHelper.completePurchasesForTest();
    }
    upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    return list;
  }

  @Test
  public void unpaidStoreEndsCanceledAndBringsBannerBack() {
    String user = newAccount();
    ViewNotifications list = buyPremium(user, false);
    assertTrue(server.calls().contains("/privateapi/getProductid {u=" + user + "}"));
    String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    assertTrue(message, message.startsWith("Unable to buy item: "));
    assertTrue(list.bottomImage.isClickable());
    assertEquals(View.VISIBLE, list.bottomImage.getVisibility());
    // Matched by prefix because the stats call carries more parameters after the product.
    assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("/privateapi/statsv_p {e=4, p=premium,")));
    assertEquals(0, list.license);
  }

  @Test
  public void completedPurchaseIsVerifiedAndMakesAccountPremium() throws Exception {
    String user = newAccount();
    ViewNotifications list = buyPremium(user, true);
    // Polls until the license field turns 1 before the server is asked.
    waitFor(() -> list.license == 1);
    assertTrue(server.call("/privateapi/auth", params("user", user, "pwd", PASSWORD)).contains("license=\"1\""));
    assertEquals(View.GONE, list.bottomImage.getVisibility());
    assertEquals("Congratulations, you now have a Premium account.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
