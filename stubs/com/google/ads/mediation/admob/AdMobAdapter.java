// Stand-in for the AdMob mediation adapter (com.google.ads.mediation.admob), which is not served: only used
// as the key for network extras in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
