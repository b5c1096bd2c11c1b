// Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which is not served: no ad server, every load fails with no fill.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    // Not used by the app; every request the ad stand-ins were asked to load, so tests can read what was sent.
    public static final List<AdRequest> loaded = new CopyOnWriteArrayList<>();

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    // Not called by the app; lets tests see the extras (e.g. npa=1) sent with a request.
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
