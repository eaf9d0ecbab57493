// Stand-in for the Google consent library (not served): the consent choices the form stores.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
