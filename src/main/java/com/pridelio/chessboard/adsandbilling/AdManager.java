/*
 * Keeps four interstitial ads in static fields: the first getInstance call creates and loads them
 * in the private constructor, and later calls reload any that are neither loaded nor loading. Each
 * ad also reloads itself when closed. Every request is built by getAdRequest, which reads the
 * static consent flag, so the flag in force when a request is built decides whether it asks for
 * non-personalized ads.
 */
package com.pridelio.chessboard.adsandbilling;

import android.content.Context;
import android.os.Bundle;

import com.pridelio.chessboard.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    /**
     * Static so the static getAdRequest can read it; the constructor sets it from the stored
     * consent status, and the setter can overwrite it later.
     */
    private static boolean nonPersonalizedAdsOnly;

    /**
     * Only requests built after this call use the new value; ads already loaded or loading keep
     * the request they were started with.
     */
    public void setNonPersonalizedAdsOnly(boolean nonPersonalizedAdsOnly) {
        AdManager.nonPersonalizedAdsOnly = nonPersonalizedAdsOnly;
    }

    // All interstitial ads are loaded again after they have been closed.
    private static InterstitialAd playInterstitial;
    private static InterstitialAd loadInterstitial;
    private static InterstitialAd inputInterstitial;
    private static InterstitialAd saveDialogInterstitial;

    private static AdManager singletonInstance;
    /**
     * Get the shared instance of the AdManager.
     * @param context Context
     */
    public static AdManager getInstance(Context context) {
        // The constructor starts loading all four ads, so nothing needs reloading here; the else
        // branch depends on the fields being non-null, which holds only after construction.
        if (null == singletonInstance) {
            singletonInstance = new AdManager(context);

        } else {
            // Reload every interstitial ad that is neither loaded nor loading.
            if (!(playInterstitial.isLoaded() || playInterstitial.isLoading())) {
                playInterstitial.loadAd(getAdRequest());
            }

            if (!(loadInterstitial.isLoaded() || loadInterstitial.isLoading())) {
                loadInterstitial.loadAd(getAdRequest());
            }

            if (!(inputInterstitial.isLoaded() || inputInterstitial.isLoading())) {
                inputInterstitial.loadAd(getAdRequest());
            }

            if (!(saveDialogInterstitial.isLoaded() || saveDialogInterstitial.isLoading())) {
                saveDialogInterstitial.loadAd(getAdRequest());
            }
        }
        return singletonInstance;
    }

    public InterstitialAd getPlayInterstitial() {
        return playInterstitial;
    }
    public InterstitialAd getLoadInterstitial() {
        return loadInterstitial;
    }
    public InterstitialAd getInputInterstitial() {
        return inputInterstitial;
    }
    public InterstitialAd getSaveDialogInterstitial() {
        return saveDialogInterstitial;
    }

    private AdManager(Context context) {
        // Only non-personalized ads are requested if the user consented to those only.
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        // Any status other than NON_PERSONALIZED, including an unknown one, leaves the flag false,
        // so plain requests are built.
        nonPersonalizedAdsOnly = (consentStatus == ConsentStatus.NON_PERSONALIZED);

        inputInterstitial = initializeAd(context, R.string.interstitial_input_AdUnitId);
        playInterstitial = initializeAd(context, R.string.interstitial_play_AdUnitId);
        loadInterstitial = initializeAd(context, R.string.interstitial_load_AdUnitId);
        saveDialogInterstitial = initializeAd(context, R.string.interstitial_saveDialog_AdUnitId);
    }
    /**
     * Initializes an interstitial ad, loads it respecting the consent, and
     * reloads it whenever it is closed.
     * @param context Context
     * @param adId string resource id of the adUnitId
     * @return InterstitialAd
     */
    private InterstitialAd initializeAd(Context context, int adId) {
        final InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(context.getString(adId));
        // The first load starts here; the listener set next reloads the ad after each close, so a
        // shown ad is replaced for the next display.
        ad.loadAd(getAdRequest());
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                ad.loadAd(getAdRequest());
            }
        });
        return ad;
    }

    private static AdRequest getAdRequest() {
        AdRequest adRequest;
        if(!nonPersonalizedAdsOnly) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // With the "npa" extra set to "1" on the AdMob adapter, the request asks for
            // non-personalized ads only.
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return adRequest;
    }
}
