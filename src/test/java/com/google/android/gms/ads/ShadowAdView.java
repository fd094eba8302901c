package com.google.android.gms.ads;

import com.umeng.analytics.ShadowMobclickAgent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Adds the banner's pause and resume to the recorded Umeng calls, in their order. */
@Implements(AdView.class)
public class ShadowAdView extends ShadowViewGroup {
    @Implementation
    protected void pause() {
        ShadowMobclickAgent.calls.add("AdView.pause");
    }

    @Implementation
    protected void resume() {
        ShadowMobclickAgent.calls.add("AdView.resume");
    }
}
