// Part of the stand-in for Google's AdMob SDK: what the interstitial and rewarded stand-ins share.
// show opens a plain full-screen placeholder with a Close button; closing it ends the show. An ad
// shows once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;

public abstract class FullScreenAd {
    private final ResponseInfo responseInfo = new ResponseInfo(getClass().getName());
    private FullScreenContentCallback callback;
    private boolean shown;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    // Opens the placeholder; false when this ad has been shown already
    protected boolean showPlaceholder(Activity activity) {
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown."));
            }
            return false;
        }
        shown = true;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Button close = new Button(activity);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(close, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setOnDismissListener(d -> {
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
        dialog.show();
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        return true;
    }
}
