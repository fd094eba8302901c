/*
 * Keeps the weighted set of full-screen house ads, their cached images and a more-games id, and
 * opens store pages for them. The constructor records the orientation once and loads the cached
 * config synchronously. It then fetches the server config on a worker thread, which saves and
 * parses it again. Parsing queues background downloads for any missing images. The dialogs call
 * GetShowHouseFullAd for candidates, call UpdateAdHouseFullAdWeightSum after showing one, and call
 * ClickAd or ClickMoreGame on taps.
 */
package com.brivibex.library.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.BriviBexPluginCallback;
import com.brivibex.library.utils.FileUtil;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HouseAdsController {
    private final String TAG = "HouseAdsController";
    private final String AdConfigUrl = "https://houseads.example/HouseAds/master/AdConfig.json";
    /**
     * Images are fetched from this base plus a folder and the ad key, for example
     * FullAds/pkg_full1_img.jpg.
     */
    private final String baseAdImageUrl = "https://houseads.example/HouseAds/master/";
    /**
     * Name of the internal file that holds the last fetched config; it is read at start, before
     * any network call.
     */
    private final String AdConfigFileName = "AdConfig";

    /**
     * Maps each ad key to its weight. Keys are package_full1_name in portrait and
     * package_full2_name in landscape. Each show lowers a weight, never below 1. The config thread
     * fills it while the UI thread reads it, hence a concurrent map.
     */
    Map<String, Integer> mAllFullHouseAdsWeightSum = new ConcurrentHashMap<String, Integer>();
    /**
     * Fixed at construction, so a later rotation does not change which key set, full1 or full2,
     * the config builds.
     */
    private boolean isPortrait = false;
    /**
     * Developer id picked at random from the config's moreUrl list. It is null until a config with
     * that list is parsed, and each such parse replaces it.
     */
    public String mMoreUrl;

    private Activity mActivity;
    /**
     * Public so the dialogs can report closes through it; they check it for null first.
     */
    public BriviBexPluginCallback mBriviBexPluginCallback;
    /**
     * Key of the most recently shown ad, left out of the candidates when another one is available.
     * It is empty before the first show.
     */
    private String LastShowFullAd = "";


    public HouseAdsController(Activity activity, BriviBexPluginCallback brivibexPluginCallback) {
        mActivity = activity;
        mBriviBexPluginCallback = brivibexPluginCallback;

        int ori = mActivity.getResources().getConfiguration().orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_PORTRAIT) isPortrait = true;
        else
            isPortrait = false;

        // The cached config comes first so ads are usable before the network reply arrives. The
        // server fetch then overwrites the weights of the same keys.
        InitAdConfig();

        GetAdConfigForServer(mActivity);

    }

  

    //初始化广告配置 本地化
    private void InitAdConfig() {
        if (FileUtil.isFileInternalExists(mActivity, AdConfigFileName)) {
            BriviBexLog.Debug(TAG, "InitAdConfig");
            UpdateAdConfig(FileUtil.getFileInternal(mActivity, AdConfigFileName));
        }
    }

    /**
     * Called on the UI thread at start and on the fetch thread later. Entries are merged without
     * clearing the map, so keys missing from a newer config remain. A reparse resets matching keys
     * to their configured weights, undoing earlier decrements. Any parse error ends parsing and is
     * logged, but entries already added are kept.
     */
    public void UpdateAdConfig(String configStr) {
        BriviBexLog.Debug(TAG, "UpdateAdConfig:" + configStr);


        //解析广告配置
        try {
            JSONObject json = new JSONObject(configStr);

            if (json.has("fullAds")) {
                JSONArray fullAdsArray = json.getJSONArray("fullAds");
                for (int i = 0; i < fullAdsArray.length(); i++) {
                    JSONArray adInfoJson = fullAdsArray.getJSONArray(i);
                    // Each entry is [package, image name, weight], and shorter entries are
                    // skipped. For example, ["pkg","img",5] in portrait gives key pkg_full1_img
                    // with weight 5.
                    if (adInfoJson.length() > 2) {
                        String keyStr = "";
                        if (isPortrait) {
                            keyStr = adInfoJson.getString(0) + "_" + "full1" + "_" + adInfoJson.getString(1);
                        } else {
                            keyStr = adInfoJson.getString(0) + "_" + "full2" + "_" + adInfoJson.getString(1);
                        }
                        mAllFullHouseAdsWeightSum.put(keyStr, adInfoJson.getInt(2));

                        // The download runs in the background, so the ad is not a normal candidate
                        // until its image file exists.
                        if (!FileUtil.isFileInternalExists(mActivity, keyStr)) {
                            GetImageForServer(mActivity, "FullAds/", keyStr);
                        }
                    }
                }
            }

            if (json.has("moreUrl")) {
                JSONArray adInfoJson = json.getJSONArray("moreUrl");
                // An empty moreUrl array makes nextInt(0) throw. The catch logs it as malformed
                // JSON after the ads were already parsed.
                mMoreUrl = adInfoJson.getString(new Random().nextInt(adInfoJson.length()));
            }
        } catch (Throwable t) {
            BriviBexLog.Debug(TAG, "Could not parse malformed JSON: " + configStr);
        }
    }


    /**
     * An ad is kept if its image file exists and either its package is not installed or
     * isShowAllHouseAds is set. With two or more kept ads, the last shown one is dropped. With
     * none kept, every configured ad is returned, even installed ones or ones without an image.
     * The result is empty only when no config has loaded. Keys always contain an underscore, since
     * UpdateAdConfig builds them that way.
     */
    public Map<String, Integer> GetShowHouseFullAd() {
        Map<String, Integer> fullHouseAdsMap = new HashMap<String, Integer>();

        for (Map.Entry<String, Integer> entry : mAllFullHouseAdsWeightSum.entrySet()) {
            String packageName = entry.getKey().substring(0, entry.getKey().indexOf("_"));
            if (!BriviBexUtils.CheckAppInstalled(mActivity, packageName) || BriviBexActivity.isShowAllHouseAds) {
                if (FileUtil.isFileInternalExists(mActivity, entry.getKey())) {
                    BriviBexLog.Debug(TAG, "Ad:" + entry.getKey());
                    fullHouseAdsMap.put(entry.getKey(), entry.getValue());
                }
            } else {
                //已经下载这款游戏
                BriviBexLog.Debug(TAG, "Install:" + packageName);

            }

        }

        if (fullHouseAdsMap.size() > 1) {
            BriviBexLog.Debug(TAG, "Remove LastShowAd:" + LastShowFullAd);
            // For example, if a, b and c are kept and a was shown last, b and c remain. remove
            // does nothing when the last ad is not among them.
            fullHouseAdsMap.remove(LastShowFullAd);
        } else {
            if (mAllFullHouseAdsWeightSum.size() > 0 && fullHouseAdsMap.size() < 1) {
                fullHouseAdsMap.putAll(mAllFullHouseAdsWeightSum);
            }
        }
        BriviBexLog.Debug(TAG, "fullHouseAdsMap:" + fullHouseAdsMap.size());
        return fullHouseAdsMap;
    }

    //更新全屏广告权重
    public void UpdateAdHouseFullAdWeightSum(String ad) {
        // The last shown key is stored even if it is unknown. The weight drops by one per show,
        // down to 1: for example, 3 becomes 2, then 1, then stays at 1. The put during iteration
        // works because the map is concurrent.
        BriviBexLog.Debug(TAG, "UpdateAdHouseFullAdWeightSum:" + ad);
        LastShowFullAd = ad;

        for (Map.Entry<String, Integer> entry : mAllFullHouseAdsWeightSum.entrySet()) {
            if (entry.getKey().equals(ad) && entry.getValue() > 1) {
                int SubWeightSum = entry.getValue() - 1;
                mAllFullHouseAdsWeightSum.put(ad, SubWeightSum);
                break;
            }
        }
    }


    /**
     * Each call starts its own thread and client. A failure is only logged and leaves the ad
     * without a file, and the image is requested again on the next parse.
     */
    public void GetImageForServer(Context context, String adType, String adKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient httpClient = new OkHttpClient();
                    String Url = baseAdImageUrl + adType + adKey + ".jpg";
                    BriviBexLog.Debug(TAG, Url);

                    Request request = new Request.Builder().url(Url).build();
                    Response response = httpClient.newCall(request).execute();
                    BriviBexLog.Debug(TAG, "isSuccessful:" + response.isSuccessful());
                    if (response.isSuccessful()) {
                        byte[] imageByte = response.body().bytes();
                        BriviBexLog.Debug(TAG, "imageByte:" + imageByte.length);

                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                        // Saved under the ad key, the same name the dialogs pass to
                        // FileUtil.getBitmapInternal.
                        FileUtil.saveBitmapInternal(context, bitmap, adKey);

                    } else {
                        BriviBexLog.Debug(TAG, "okHttp is request error");
                        response.close();
                    }
                } catch (IOException e) {
                    BriviBexLog.Debug(TAG, "IOException: " + e.getMessage());
                }
            }
        }).start();
    }


    //从服务器获取广告配置
    public void GetAdConfigForServer(Context context) {
        // The body is saved before it is parsed, so even a config that fails to parse replaces the
        // cache that is read at the next start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient httpClient = new OkHttpClient();
                    BriviBexLog.Debug(TAG, AdConfigUrl);
                    Request request = new Request.Builder().url(AdConfigUrl).build();
                    Response response = httpClient.newCall(request).execute();
                    BriviBexLog.Debug(TAG, "isSuccessful:" + response.isSuccessful());
                    if (response.isSuccessful()) {
                        String adConfigStr = response.body().string();
                        FileUtil.saveFileInternal(context, adConfigStr, AdConfigFileName);
                        UpdateAdConfig(adConfigStr);
                    } else {
                        BriviBexLog.Debug(TAG, "okHttp is request error");
                        response.close();
                    }
                } catch (IOException e) {
                    BriviBexLog.Debug(TAG, e.getMessage());
                }
            }
        }).start();
    }


    public void ClickAd(String packageName) {
        try {
            // A market URI for the package's store listing. Errors such as there being no app to
            // handle it are caught and only logged.
            String ad = "market://details?id=" + packageName;
            Uri uri = Uri.parse(ad);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started from UnityPlayer.currentActivity rather than mActivity, with NEW_TASK so the
            // store opens in its own task.
            UnityPlayer.currentActivity.startActivity(intent);
            BriviBexLog.Debug(TAG, "ad: " + packageName);
        } catch (Exception e) {
            BriviBexLog.Debug(TAG, "Exception:" + e);
        }
    }

    public void ClickMoreGame() {
        try {
            // mMoreUrl is a developer id. It is null until a config with moreUrl has loaded, and
            // until then no page opens.
            if (mMoreUrl == null) {
                return;
            }
            String ad = "https://play.google.com/store/apps/dev?id=" + mMoreUrl;
            Uri uri = Uri.parse(ad);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UnityPlayer.currentActivity.startActivity(intent);
            BriviBexLog.Debug(TAG, "more Url: " + mMoreUrl);

            if (BriviBexActivity.autoUMEvent) {
                Map<String, String> eventValue = new HashMap<>();
                eventValue.put("ad", mMoreUrl);
                MobclickAgent.onEvent(mActivity, "MLU_HouseExitMoreClick", eventValue);
            }
        } catch (Exception e) {
            BriviBexLog.Debug(TAG, "Exception:" + e);
        }
    }

}
