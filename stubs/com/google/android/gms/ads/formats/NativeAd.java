// Stand-in for the Mobile Ads SDK native formats (com.google.android.gms.ads.formats), which is not served: no native ad ever loads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
