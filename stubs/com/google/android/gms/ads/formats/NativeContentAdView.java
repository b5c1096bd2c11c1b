// Stand-in for the Mobile Ads SDK native formats (com.google.android.gms.ads.formats), which is not served: no native ad ever loads.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * setNativeAd ignores the ad, so no ad is ever bound to this view. The asset views are only stored
 * so the getters can return them.
 */
public final class NativeContentAdView extends FrameLayout {
    private View headlineView, imageView, bodyView, callToActionView, logoView, advertiserView;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) { headlineView = view; }
    public View getHeadlineView() { return headlineView; }

    public void setImageView(View view) { imageView = view; }
    public View getImageView() { return imageView; }

    public void setBodyView(View view) { bodyView = view; }
    public View getBodyView() { return bodyView; }

    public void setCallToActionView(View view) { callToActionView = view; }
    public View getCallToActionView() { return callToActionView; }

    public void setLogoView(View view) { logoView = view; }
    public View getLogoView() { return logoView; }

    public void setAdvertiserView(View view) { advertiserView = view; }
    public View getAdvertiserView() { return advertiserView; }

    public void setNativeAd(NativeAd ad) {}
}
