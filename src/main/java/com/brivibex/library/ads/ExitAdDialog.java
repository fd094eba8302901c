/*
 * Shows a full-screen exit prompt with one house ad image and buttons to quit the process, cancel,
 * or open a more-games page. Each show() picks an ad key through HouseAdsController, loads that
 * key's stored bitmap and lowers the ad's weight. Taps on the image or the more button are handed
 * to the controller on the UI thread. Every dismissal reports OnExitAdClosed to the controller's
 * callback.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class ExitAdDialog extends Dialog {
    private static final String TAG = "ExitDialog";

    private Activity mActivity;
    private MaskImageView imageView;
    /**
     * Bitmap on screen now, kept so the previous one can be recycled when show() loads a new one.
     */
    private Bitmap bitmap;
    /**
     * Ad key picked by the last loadAd(). It stays empty until the first show, and clickAd and
     * clickMore treat that as no ad.
     */
    private String mFullAd = "";
    private HouseAdsController mHouseAdsController;

    public ExitAdDialog(Activity activity, HouseAdsController houseAdsController) {
        super(activity);
        mActivity = activity;
        mHouseAdsController = houseAdsController;
    }

    /**
     * The transparent background and match-parent size are set after setContentView, so the layout
     * fills the screen without the default dialog frame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_exit, null);
        setContentView(view);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        imageView = view.findViewById(R.id.brivibex_adImageView);
        imageView.setOnClickListener(v -> clickAd());

        MaskImageView yesBtn = view.findViewById(R.id.brivibex_yesBtn);
        yesBtn.setOnClickListener(v -> clickYes());

        MaskImageView noBtn = view.findViewById(R.id.brivibex_cancelBtn);
        noBtn.setOnClickListener(v -> clickNo());

        MaskImageView moreBtn = view.findViewById(R.id.brivibex_moreBtn);
        moreBtn.setOnClickListener(v -> clickMore());

    }

    private void clickYes() {
        // Ends the process at once with status 0 without going through dismiss(), so
        // OnExitAdClosed is not sent on this path.
        System.exit(0);
    }

    private void clickNo() {
        dismiss();
    }


    private void clickMore() {
        // Gated on an ad key having been loaded, not on the more-games id. ClickMoreGame itself
        // returns while that id is null.
        if (mFullAd!=null&&mFullAd.length()>0){
            BriviBexLog.Debug(TAG, "moreUrl: " + mFullAd);

            mActivity.runOnUiThread(() -> {
                mHouseAdsController.ClickMoreGame();
                MobclickAgent.onEvent(mActivity, "MLU_HouseExitMoreClick", mFullAd);
            });
        }
    }

    /**
     * Closing is posted to the UI thread, so callers on other threads can use it. The callback
     * fires after the window closes, and only when the controller has one.
     */
    @Override
    public void dismiss() {
        mActivity.runOnUiThread(() -> {
            super.dismiss();
            if (mHouseAdsController.mBriviBexPluginCallback != null) {
                mHouseAdsController.mBriviBexPluginCallback.OnExitAdClosed();
            }
        });
    }


    private void clickAd() {
        String splitStr = "_";
        // Ad keys are built as package_fullN_name, so the text before the first underscore is the
        // store package. With no ad picked the key is empty, and the tap opens nothing.
        if (mFullAd.indexOf(splitStr) < 0) {
            return;
        }
        final String packageName = mFullAd.substring(0, mFullAd.indexOf(splitStr));
        BriviBexLog.Debug(TAG, "packageName : " + packageName);

        mActivity.runOnUiThread(() -> {
            mHouseAdsController.ClickAd(packageName);
            // The click event is sent only when automatic analytics events are on, but the store
            // page opens either way.
            if (BriviBexActivity.autoUMEvent) {
                MobclickAgent.onEvent(mActivity, "MLU_HouseExitAdClick", packageName);
            }
        });
    }

    /**
     * Runs after super.show(), so imageView already exists. If no bitmap is stored for the key,
     * the old image and the weight stay as they are. Otherwise the old bitmap is recycled only
     * after the view holds the new one, so the view never draws a recycled bitmap.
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

            // Records this key as the last shown ad and lowers its weight, so the next pick skips
            // it when another candidate exists.
            mHouseAdsController.UpdateAdHouseFullAdWeightSum(mFullAd);

            if (BriviBexActivity.autoUMEvent) {
                Map<String, String> eventValue = new HashMap<>();
                eventValue.put("ad", mFullAd);
                MobclickAgent.onEvent(mActivity, "MLU_HouseFullAdShowed", eventValue);
            }
        } else {
            BriviBexLog.Debug(TAG, "bitmap:" + this.bitmap);
        }
    }

    /**
     * super.show() must come first, because on the first show it runs onCreate, which creates
     * imageView.
     */
    @Override
    public void show() {
        super.show();
        loadAd();
    }
}
