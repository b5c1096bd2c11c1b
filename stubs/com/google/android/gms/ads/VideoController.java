// Stand-in for the Mobile Ads SDK (com.google.android.gms.ads), which is not served: no ad server, every load fails with no fill.
package com.google.android.gms.ads;

public final class VideoController {
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {}

    /**
     * Always false here, unlike the SDK, which reports whether the loaded ad holds video.
     */
    public boolean hasVideoContent() {
        return false;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {}
    }
}
