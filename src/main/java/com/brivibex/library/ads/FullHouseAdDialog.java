/*
 * Shows a full-screen house interstitial with an ad image that opens the ad's store page, plus a
 * close button. show() picks an ad key through HouseAdsController, loads its stored bitmap and
 * lowers its weight. When analytics events are on, it also records the show time. Closing reports
 * the shown key and that time, and every dismissal sends onInterstitialAdClosed to the
 * controller's callback. isHaveAd lets a caller check beforehand that a key can be picked.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.brivibex.library.R;
import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.utils.FileUtil;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.util.HashMap;
import java.util.Map;

public class FullHouseAdDialog extends Dialog {
    private static final String TAG = "FullHouseAdDialog";

    private Activity mActivity;
    private MaskImageView imageView;
    private Bitmap bitmap;
    private String mFullAd = "";
    private String adPos = "";
    private boolean openLog = true;
    /**
     * Set when an ad is shown with analytics on and sent as showTime in the close event. Otherwise
     * it stays empty.
     */
    private String houseFullAdTime = "";


    private HouseAdsController mHouseAdsController;


    public FullHouseAdDialog(Activity activity, HouseAdsController houseAdsController) {
        super(activity);
        mActivity = activity;
        mHouseAdsController = houseAdsController;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_full, null);
        setContentView(view);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imageView = view.findViewById(R.id.brivibex_adImageView);
        imageView.setOnClickListener(v -> clickAd());

        MaskImageView btClose = view.findViewById(R.id.brivibex_closeBtn);
        btClose.setOnClickListener(v -> clickClose());
    }

    /**
     * Dismissal is posted to the UI thread. The callback then fires with the fixed placement id
     * "FullHosuse", and only if a callback exists.
     */
    @Override
    public void dismiss() {
        mActivity.runOnUiThread(() -> {
            super.dismiss();
            if (mHouseAdsController.mBriviBexPluginCallback != null) {
                mHouseAdsController.mBriviBexPluginCallback.onInterstitialAdClosed("FullHosuse");
            }
        });
    }

    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    private void clickClose() {
        // The close event carries the time recorded by loadAd and the shown key. dismiss() runs
        // whether analytics are on or not.
        if (BriviBexActivity.autoUMEvent) {
            Map<String, String> eventValue = new HashMap<>();
            eventValue.put("showTime", houseFullAdTime);
            eventValue.put("ad", mFullAd);
            MobclickAgent.onEvent(mActivity, "MLU_HouseFullAdClosed", eventValue);
        }
        dismiss();
    }

    private void clickAd() {
        String splitStr = "_";
        // The store package is the text before the first underscore of the key. For example,
        // pkg_full1_img gives pkg.
        final String packageName = mFullAd.substring(0, mFullAd.indexOf(splitStr));
        BriviBexLog.Debug(TAG, "packageName: " + packageName);

        mActivity.runOnUiThread(() -> {
            mHouseAdsController.ClickAd(packageName);
            if (BriviBexActivity.autoUMEvent) {
                MobclickAgent.onEvent(mActivity, "MLU_HouseFullAdClick", packageName);
            }
        });
    }

    /**
     * GetShowHouseFullAd builds a fresh map on each call. The key picked here is not kept, and
     * loadAd() calls the picker again rather than reusing this result.
     */
    public boolean isHaveAd() {
        if (mHouseAdsController.GetShowHouseFullAd().size() > 0 && !TextUtils.isEmpty(BriviBexUtils.GetHouseAd(mHouseAdsController.GetShowHouseFullAd()))) {
            return true;
        }
        return false;
    }


    /**
     * If no bitmap is stored for the picked key, the old image and the weight are left alone.
     * Otherwise the new bitmap is set, then the old one is recycled, then the weight is lowered.
     */
    private void loadAd() {
        mFullAd = BriviBexUtils.GetHouseAd(mHouseAdsController.GetShowHouseFullAd());
        BriviBexLog.Debug(TAG, "loadAd:" + mFullAd);

        Bitmap bitmap = FileUtil.getBitmapInternal(mActivity, mFullAd);
        if (bitmap != null) {
            // Tags the bitmap as 160 dpi so it is scaled by screen density like a default-density
            // resource.
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            imageView.setImageBitmap(bitmap);
            if (this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }
            this.bitmap = bitmap;

            mHouseAdsController.UpdateAdHouseFullAdWeightSum(mFullAd);

            if (BriviBexActivity.autoUMEvent) {
                // The show time is captured only with analytics on, which is also the only case in
                // which clickClose reads it.
                houseFullAdTime = BriviBexUtils.GetCurrentTime();
                Map<String, String> eventValue = new HashMap<>();
                eventValue.put("ad", mFullAd);
                MobclickAgent.onEvent(mActivity, "MLU_HouseFullAdShowed", eventValue);
            }
        } else {
            BriviBexLog.Debug(TAG, "bitmap:" + this.bitmap);
        }
    }

    /**
     * super.show() runs onCreate on the first show, so imageView exists before loadAd() uses it.
     */
    @Override
    public void show() {
        super.show();
        loadAd();

    }


}
