package com.drarofen.notemade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.drarofen.notemade.ads.AdBannerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The purchase screen and the purchase check at start (billing stand-in filled here only). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

  @After
  public void emptyTheStore() {
    BillingClient.PRODUCTS.clear();
    BillingClient.PURCHASES.clear();
  }

  private static PurchaseItem openPurchaseScreen() {
    NoteTitle list = NoteListSteps.openList();
    NoteListSteps.nav(list, R.id.nav_purchase);
    return AppTestSupport.follow(list, PurchaseItem.class);
  }

  private static boolean shown(PurchaseItem screen, int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private static boolean paid() {
    return Utils.isProductEdition(AppTestSupport.prefs());
  }

  @Test
  public void purchaseScreenUnpaidThenPaid() {
    // The store has not answered with the product yet: the buy button does nothing.
    PurchaseItem screen = openPurchaseScreen();
    assertTrue(shown(screen, R.id.layout_purchase));
    screen.findViewById(R.id.btn_buyAdsOff).performClick();
    assertFalse(paid());

    // Unpaid: the price and the buy button; the store refuses the buy, and the user stays unpaid.
    BillingClient.PRODUCTS.add(new SkuDetails("other_item", "$9.99"));
    BillingClient.PRODUCTS.add(new SkuDetails("product_edition", "$2.49"));
    screen = openPurchaseScreen();
    List<String> texts = AppTestSupport.texts(screen.getWindow().getDecorView());
    assertTrue(texts.toString(), texts.contains("$2.49"));
    assertFalse(texts.toString(), texts.contains("$9.99"));
    assertFalse(shown(screen, R.id.txt_message));
    assertFalse(shown(screen, R.id.lbl_adsOffPurchased));
    screen.findViewById(R.id.btn_buyAdsOff).performClick();
    assertFalse(paid());
    assertTrue(shown(screen, R.id.btn_buyAdsOff));
    assertFalse(shown(screen, R.id.lbl_adsOffPurchased));

    // Paid: the purchased label instead of the price and the button.
    BillingClient.PURCHASES.add(new Purchase("product_edition", Purchase.PurchaseState.PURCHASED, "tok-1", true));
    screen = openPurchaseScreen();
    assertTrue(shown(screen, R.id.lbl_adsOffPurchased));
    assertFalse(shown(screen, R.id.btn_buyAdsOff));
    assertFalse(shown(screen, R.id.lbl_adsOffPrice));
  }

  private static int adsOnTheRecordList(int noteKey) {
    NotePage page = AppTestSupport.openRecordList(noteKey);
    LinearLayout ads = page.findViewById(R.id.layout_ads);
    int n = 0;
    for (int i = 0; i < ads.getChildCount(); i++) {
      if (ads.getChildAt(i) instanceof AdBannerStandIn) n++;
    }
    return n;
  }

  @Test
  public void purchaseCheckAtStartDecidesTheAds() {
    int noteKey = AppSettingsSteps.makeNote("Books",
        new String[][] {{"TEXT", "Title"}, {"TEXT", "Author"}}, false, "10\t0\t");
    AppSettingsSteps.addRecord(noteKey, "Emma", "Austen");
    AppSettingsSteps.addRecord(noteKey, "Ulysses", "Joyce");

    // Unpaid, even with another item bought: the ad stand-in on the record list.
    BillingClient.PURCHASES.add(new Purchase("other_item", Purchase.PurchaseState.PURCHASED, "tok-0", true));
    NoteListSteps.openList();
    assertFalse(paid());
    assertEquals(1, adsOnTheRecordList(noteKey));

    // Paid: the start acknowledges the purchase and stores the edition; no ads any more.
    Purchase bought = new Purchase("product_edition", Purchase.PurchaseState.PURCHASED, "tok-2", false);
    BillingClient.PURCHASES.add(bought);
    NoteListSteps.openList();
    assertTrue(paid());
    assertTrue(bought.isAcknowledged());
    assertEquals(0, adsOnTheRecordList(noteKey));

    // A refund: the next start finds no purchase and the ads come back.
    BillingClient.PURCHASES.clear();
    NoteListSteps.openList();
    assertFalse(paid());
    assertEquals(1, adsOnTheRecordList(noteKey));
  }
}
