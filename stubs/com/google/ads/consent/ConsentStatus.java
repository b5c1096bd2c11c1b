// Stand-in for the Consent SDK (com.google.ads.consent), which is not served.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
