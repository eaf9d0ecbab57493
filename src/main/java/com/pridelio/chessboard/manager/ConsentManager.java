/*
 * Asks the Google consent SDK for the user's ad consent status and passes it on to the AdManager
 * as personalized or non-personalized ads. When the status is unknown and the request location is
 * in the EEA or unknown, it shows a consent form. dealWithConsentIssues starts the flow.
 * createConsentForm builds a form whose listener shows it once loaded through getConsent, applies
 * the chosen status on close and opens PurchaseDialogActivity if the ad-free option was picked.
 * The callbacks share consentForm and formBeingOpened, so one form is built and is not loaded
 * again while loading or showing.
 */
package com.pridelio.chessboard.manager;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pridelio.chessboard.activities.PurchaseDialogActivity;
import com.pridelio.chessboard.adsandbilling.AdManager;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    private AppCompatActivity context;
    private AdManager adManager;
    /**
     * True from load() until the form reports that it opened or failed.
     */
    private boolean formBeingOpened;
    private ConsentForm consentForm;

    public ConsentManager(AppCompatActivity context) {
        this.context = context;
        adManager = AdManager.getInstance(context);
    }

    public void dealWithConsentIssues() {

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // UNKNOWN outside the EEA, and failed updates, leave the AdManager setting as it
                // was.
                switch (consentStatus) {
                    case NON_PERSONALIZED:
                        adManager.setNonPersonalizedAdsOnly(true);
                        break;
                    case PERSONALIZED:
                        adManager.setNonPersonalizedAdsOnly(false);
                        break;
                    case UNKNOWN:
                        ConsentInformation consentInformation =
                                ConsentInformation.getInstance(context);

                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {

                            // The form is built once and reused on later calls.
                            if (consentForm == null) {
                                consentForm = createConsentForm();
                            }

                            // Loading is asynchronous, so the flag stops a second call from
                            // loading the form again before it has opened.
                            if (!(consentForm.isShowing() || formBeingOpened)) {
                                consentForm.load();
                                formBeingOpened = true;
                            }
                        }
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });

    }

    public ConsentForm createConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.freeprivacypolicy.com/privacy/view/PRIVACY_POLICY_ID");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        getConsent(consentForm);
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        formBeingOpened = false;
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        switch (consentStatus) {
                            case NON_PERSONALIZED:
                                adManager.setNonPersonalizedAdsOnly(true);
                                break;
                            case PERSONALIZED:
                                adManager.setNonPersonalizedAdsOnly(false);
                                break;
                        }
                        // The ad-free choice opens the purchase screen in addition to any status
                        // applied above.
                        if (userPrefersAdFree) {
                            Intent startPurchaseDialogActivity = new Intent(context, PurchaseDialogActivity.class);
                            context.startActivity(startPurchaseDialogActivity);

                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        formBeingOpened = false;
                        Toast.makeText(context, "FORM NOT OPENED. ERROR: " + errorDescription, Toast.LENGTH_LONG).show();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

    }

    public void getConsent(ConsentForm consentForm) {

        // A form is not shown over an activity that is finishing.
        if (!context.isFinishing()) {
            consentForm.show();
        }
    }
}
