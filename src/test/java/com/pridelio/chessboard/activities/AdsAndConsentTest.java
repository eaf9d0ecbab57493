/*
 * Checks consent and ad behaviour by building the menu and inspecting the dialogs, ad views and
 * state it leaves behind. The consent answer is read back two ways: from the consent library's
 * stored status, and from a private static flag of the ad manager reached by reflection. Writing
 * the ads-removed preference before the menu is built switches the whole consent and ad path off.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.answerConsent;
import static com.pridelio.chessboard.AppFlow.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pridelio.chessboard.R;
import com.pridelio.chessboard.adsandbilling.AdManager;
import com.pridelio.chessboard.manager.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Consent and ads while ads are on, and none of it once they are removed. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndConsentTest {

    private static boolean nonPersonalizedAdsOnly() {
        // The field is looked up by its name as a string, so renaming it in the ad manager breaks
        // this helper at run time, not at compile time.
        return ReflectionHelpers.getStaticField(AdManager.class, "nonPersonalizedAdsOnly");
    }

    @Test
    public void theMenuAsksWhileConsentIsUnknownAndTheAnswerSetsTheAdRequests() {
        MainActivity menu = menu();
        // Consent starts unknown in a fresh test, so the first menu must show exactly one dialog
        // with these three options in this order; the indices given to answerConsent depend on
        // that order.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertArrayEquals(new CharSequence[]{"Personalized ads", "Non-personalized ads", "Pay for the ad-free version"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        answerConsent(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(menu).getConsentStatus());
        assertTrue(nonPersonalizedAdsOnly());

        // Once the status is stored as non-personalized, a new menu shows no dialog. Resetting the
        // consent information brings the question back, and answering with option 0 clears the
        // flag again.
        ShadowAlertDialog.reset();
        menu();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ConsentInformation.getInstance(menu).reset();
        menu();
        answerConsent(0);
        assertFalse(nonPersonalizedAdsOnly());
    }

    @Test
    public void adFreeOpensThePurchaseDialog() {
        MainActivity menu = menu();
        answerConsent(2);
        assertEquals(PurchaseDialogActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBannerAndTheFourInterstitialsAreRequested() {
        MainActivity menu = menu();
        AdView banner = menu.findViewById(R.id.adView);
        assertEquals(menu.getString(R.string.banner_AdUnitId), banner.getAdUnitId());
        assertTrue(banner.isLoading());
        // An interstitial may have finished loading while the main looper drained, so either
        // loading or loaded counts as requested.
        AdManager ads = AdManager.getInstance(menu);
        for (InterstitialAd ad : new InterstitialAd[]{ads.getInputInterstitial(), ads.getPlayInterstitial(),
                ads.getLoadInterstitial(), ads.getSaveDialogInterstitial()}) {
            assertTrue(ad.isLoading() || ad.isLoaded());
        }
    }

    @Test
    public void withAdsRemovedThereIsNoConsentNoBannerAndNoRemoveAdsButton() {
        // Test code alone sets the paid state here.
        new PreferencesManager(RuntimeEnvironment.getApplication()).setAdsRemoved(true);
        // Because the preference is written before this menu is built, the menu starts in the paid
        // state: no consent dialog, a gone remove-ads button and a banner that is not loading.
        MainActivity menu = menu();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, menu.findViewById(R.id.b_remove_ads).getVisibility());
        assertFalse(((AdView) menu.findViewById(R.id.adView)).isLoading());
    }
}
