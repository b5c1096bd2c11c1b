// Stand-in for the Consent SDK (com.google.ads.consent), which is not served: the form "loads" at once and,
// when shown, opens and closes straight away leaving the status UNKNOWN. Callbacks run on the main looper.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final ConsentFormListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean showing;

    private ConsentForm(ConsentFormListener listener) {
        this.listener = listener != null ? listener : new ConsentFormListener() {};
    }

    public void load() {
        handler.post(listener::onConsentFormLoaded);
    }

    public void show() {
        showing = true;
        handler.post(listener::onConsentFormOpened);
        handler.post(() -> {
            showing = false;
            listener.onConsentFormClosed(ConsentStatus.UNKNOWN, false);
        });
    }

    public boolean isShowing() {
        return showing;
    }

    public static class Builder {
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyPolicyUrl) {}

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(listener);
        }
    }
}
