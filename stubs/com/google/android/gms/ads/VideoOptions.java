// Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which is not served: no ad server, every load fails with no fill.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {}

    public static final class Builder {
        /**
         * The flag is ignored here; the SDK's builder keeps it for the built options.
         */
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
