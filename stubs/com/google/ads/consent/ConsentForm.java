// Stand-in for the Google consent library (not served): a plain dialog that offers the options the
// builder enabled, stores the choice and reports it to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    /** Option texts and the status each one stores; the ad-free option stores none (null). */
    private final Map<String, ConsentStatus> options;
    private AlertDialog dialog;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        options = builder.options;
    }

    /**
     * Only posts onConsentFormLoaded to the main thread, where the real form first loads its page
     * into a WebView.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(listener::onConsentFormLoaded);
    }

    public void show() {
        String[] texts = options.keySet().toArray(new String[0]);
        dialog = new AlertDialog.Builder(context)
                .setTitle("Ads and your data, see " + privacyUrl)
                .setCancelable(false)
                .setItems(texts, (d, which) -> choose(options.get(texts[which])))
                .show();
        listener.onConsentFormOpened();
    }

    private void choose(ConsentStatus status) {
        boolean adFree = status == null;
        ConsentStatus stored = adFree ? ConsentStatus.UNKNOWN : status;
        ConsentInformation.getInstance(context).setConsentStatus(stored);
        listener.onConsentFormClosed(stored, adFree);
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private final Map<String, ConsentStatus> options = new LinkedHashMap<>();

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            options.put("Personalized ads", ConsentStatus.PERSONALIZED);
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            options.put("Non-personalized ads", ConsentStatus.NON_PERSONALIZED);
            return this;
        }

        public Builder withAdFreeOption() {
            options.put("Pay for the ad-free version", null);
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
