/*
 * Hosts a Unity game in an Android activity and gives it Google Mobile Ads interstitial, rewarded
 * and banner ads, Google Play purchases through BillingConnector, house-ad dialogs, Umeng
 * analytics, local notifications, and store and mail shortcuts. onCreate sets up the splash
 * overlay, the optional banner container, analytics and the saved rate-us and pay-user flags. The
 * ad and billing parts stay idle until Unity calls InitGame, which stores the ids and the
 * callback, then loads ads and connects billing. Results go back to Unity through
 * BriviBexPluginCallback, posted to the UI thread. Each full-screen ad object is kept until it is
 * shown, cleared when it is dismissed or fails to show, and then loaded again.
 */
package com.brivibex.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.brivibex.library.ads.ExitAdDialog;
import com.brivibex.library.ads.FullHouseAdDialog;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.billing.BillingConnector;
import com.brivibex.library.billing.BillingEventListener;
import com.brivibex.library.billing.enums.ProductType;
import com.brivibex.library.billing.enums.SkuProductType;
import com.brivibex.library.billing.models.BillingResponse;
import com.brivibex.library.billing.models.PurchaseInfo;
import com.brivibex.library.localnotification.LocalNotificationFacade;
import com.brivibex.library.utils.BriviBexLog;
import com.brivibex.library.utils.BriviBexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends UnityPlayerActivity so that mUnityPlayer, the Unity view, can carry the splash overlay
 * and be moved into a layout that also holds the banner.
 */
public class BriviBexActivity extends UnityPlayerActivity {
    private final static String TAG = BriviBexActivity.class.getCanonicalName();

    // UI objects
    private ImageView mSplashView = null;
    /**
     * Root layout holding the Unity view and the banner container. It is created in onCreate only
     * when showBannerAd is true, and InitAds adds the banner to it, so the flag must not go from
     * false to true between those two calls.
     */
    private RelativeLayout mNewLayout;
    /**
     * Wrapper around mAdView, so that reSizeAdBannerView can scale and pivot the container rather
     * than the ad view itself.
     */
    private RelativeLayout mAdBannerViewLayout;
    private View adView;
    private AdView mAdView;
    /**
     * Non-null means an interstitial is ready to show. It is set by the load callback and set back
     * to null on dismissal or show failure, which is what lets LoadInterstitialAd request again.
     */
    private InterstitialAd mInterstitialAd;

    // interstitial data
    private String interstitialAdPosition = "";
    /**
     * Stamped when the interstitial appears and sent as showTime in the close event. It is only
     * written while autoUMEvent is true.
     */
    private String showInterstitialAdTime = "";

    // rewarded data
    private RewardedAd mRewardedAd;
    private String rewardedAdPosition = "";
    /**
     * Reset to false before each rewarded show, set by the earned-reward listener, and read when
     * the ad is dismissed to tell Unity whether to grant the reward.
     */
    private boolean getReward = false;
    /**
     * True while a rewarded request is in flight; both load outcomes clear it. mRewardedAd stays
     * null until the load finishes, so without this flag a second call made during that time would
     * send a duplicate request.
     */
    boolean isLoadingRewardAd;
    private String showRewardedAdTime = "";

    /**
     * Built in InitGame. IsFullHouseAdLoaded, ShowFullHouseAd and ShowExitAd use these objects
     * without a null check, so they need InitGame to have run first.
     */
    private HouseAdsController mHouseAdsController;
    private FullHouseAdDialog mFullAdDialog;
    private ExitAdDialog mExitAdDialog;

    /**
     * Replaced in InitGame by fixed-size views of Unity's arrays. Their combined size is the
     * number of prices onProductsFetched waits for before it reports to Unity.
     */
    List<String> mConsumableIds = new ArrayList<>();
    List<String> mNonConsumableIds = new ArrayList<>();
    List<String> mSubscriptionIds = new ArrayList<>();
    /**
     * Maps product id to formatted price. Each id is added at most once and the map is never
     * cleared, so a later fetch cannot change a price that is already stored.
     */
    Map<String, String> mOnlinePrices = new HashMap<>();

    /**
     * Null until InitGame runs InitBillingClient. BuyItem calls it without a check, and onDestroy
     * checks for null before releasing it.
     */
    private BillingConnector mBillingConnector;

    // Setting
    private SharedPreferences mSharedPreferences;
    private BriviBexPluginCallback mBriviBexPluginCallback;
    /**
     * Private preference file name. The two booleans stored under the keys below survive restarts
     * and are read back in onCreate.
     */
    private final String preferenceFileKey = "preference_file_key";
    private final String rateUsKey = "rate_us_key";
    private final String payUserKey = "pay_user_key";

    // Data
    private String mAndroidId = "";
    /**
     * Stays 0 when the package lookup in onCreate fails.
     */
    private int mVersionCode = 0;
    /**
     * Set by InitGame. Being static, these values outlive a single activity instance and are
     * shared with any later one.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY;
    private static String AdMobInterstitialId = "";
    private static String AdMobRewardedId = "";
    private static String AdBannerId = "";

    // flag
    public static boolean autoUMEvent = true;
    private boolean isInitGame = false;
    /**
     * Read in onCreate, before Unity can call InitGame, so it must be set before the activity is
     * created if the banner container is to exist.
     */
    public static boolean showBannerAd = false;
    /**
     * InitGame sets this to true when env contains "test"; this class never sets it back to false.
     */
    public static boolean isDebug = false;
    public static boolean isShowAllHouseAds = false;
    private boolean isPayUser = false;
    private boolean isRateUs = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BriviBexLog.Debug(TAG, "onCreate");
        // Runs before ShowSplash and the reparenting below, which both use the mUnityPlayer view
        // of the base activity.
        super.onCreate(savedInstanceState);
        if (showBannerAd) {
            mNewLayout = new RelativeLayout(this);
            // The fullscreen flags and immersive mode are applied only in banner mode, where the
            // Unity view is placed inside mNewLayout instead of being the content view directly.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            setNoDecorView();
        }

        // The splash is added as a child of the Unity view before that view is moved, so it moves
        // along with it.
        ShowSplash();
        
        if (showBannerAd) {
            // An Android view can have only one parent, and addView throws IllegalStateException
            // on a view that still has one. The Unity view is therefore detached from its current
            // parent first.
            View view = this.mUnityPlayer;
            if (view != null) {
                ViewParent parent = view.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
            mNewLayout.addView(view);
            // mNewLayout becomes the content view, so Unity fills it and the banner container
            // added later in InitAds sits on top at the bottom.
            setContentView(mNewLayout);
        }
        
        // 获取U-Meng渠道号
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        // Analytics start here, before Unity can reach any UMEvent or UMGameAgent wrapper below.
        UMGameAgent.init(this);
        // 选用AUTO页面采集模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        // Both flags default to false on first run. They are set to true later by RateUs and the
        // purchase callbacks.
        mSharedPreferences = getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE);
        isRateUs = mSharedPreferences.getBoolean(rateUsKey, false);
        isPayUser = mSharedPreferences.getBoolean(payUserKey, false);

        // getAndroidInfo
        mAndroidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The id is only stored and logged; nothing else in this class reads it.
        BriviBexLog.Debug("mAndroidId:" + mAndroidId);

        // getVersionCode
        try {
            // On a NameNotFoundException the catch only logs, and mVersionCode keeps 0.
            mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            BriviBexLog.Debug(TAG, e.toString());
        }
        BriviBexLog.Debug("mVersionCode:" + mVersionCode);

        // Set up once per creation, before Unity can call CreateLocalNotification or
        // CancelNotifications.
        LocalNotificationFacade.init(this, "BriviBex");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT) //19
    private void setNoDecorView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.GONE;
            decorView.setSystemUiVisibility(uiOptions);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // In sticky immersive mode the status and navigation bars stay hidden, and a swipe
            // shows them only briefly before they hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onResume() {
        BriviBexLog.Debug(TAG, "onResume");
        super.onResume();
        // The banner is paused and resumed with the activity. mAdView is null when no banner was
        // created, which is the reason for the checks here and in onPause and onDestroy.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        BriviBexLog.Debug(TAG, "onPause");
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        BriviBexLog.Debug(TAG, "onDestroy");
        super.onDestroy();
        // Both members may still be null if the activity is destroyed before InitGame ran.
        if (mBillingConnector != null) {
            mBillingConnector.release();
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    private void InitAds() {
        // InitGame sets isInitGame before calling this method; a call made earlier only logs and
        // returns.
        if (!isInitGame) {
            BriviBexLog.Debug(TAG, "InitAds Please initGame");
            return;
        }
        // init mobile ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                // The initialization result is only logged for each adapter. The load calls issued
                // by LoadAds at the end of this method do not wait for it.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    BriviBexLog.Debug(TAG, String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
            }
        });

        // A banner is built only when an id was given and banner mode was on at onCreate, because
        // it is added to mNewLayout.
        if (!TextUtils.isEmpty(AdBannerId) && showBannerAd) {
            // create banner adView
            mAdView = new AdView(UnityPlayer.currentActivity);
            // The view is built on UnityPlayer.currentActivity. The listener below only logs each
            // banner event.
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(AdBannerId);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    BriviBexLog.Debug(TAG, "Banner onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    BriviBexLog.Debug(TAG, "Banner onAdFailedToLoad: " + adError.getMessage());
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    BriviBexLog.Debug(TAG, "Banner onAdOpened");
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when an ad click opens an overlay that
                    // covers the screen.
                    BriviBexLog.Debug(TAG, "Banner onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    BriviBexLog.Debug(TAG, "Banner onAdClosed");
                }
            });

            mAdBannerViewLayout = new RelativeLayout(UnityPlayer.currentActivity);
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            mAdBannerViewLayout.addView(mAdView, rParams);
            // getBannerAdParams anchors the container to the bottom of mNewLayout, over the Unity
            // view.
            mNewLayout.addView(mAdBannerViewLayout, getBannerAdParams());
            // The banner starts hidden even after it loads; ShowBannerAd and HideBannerAd only
            // switch this visibility.
            mAdView.setVisibility(View.GONE);
            // Scaling runs after the view is attached so the container can be measured with the ad
            // inside it.
            reSizeAdBannerView();
        }

        // Runs whether or not a banner was created. LoadBanner does nothing while mAdView is null.
        LoadAds();
    }

    private void reSizeAdBannerView() {
        // 宽屏不缩放
        int screenWidth = UnityPlayer.currentActivity.getResources().getDisplayMetrics().widthPixels;
        // Screens wider than 500 pixels keep the banner at full size; only narrower ones are
        // shrunk.
        if (screenWidth > 500) return;

        // An UNSPECIFIED spec lets the container report its natural size before layout has run;
        // getMeasuredWidth and getMeasuredHeight would return 0 without this measure call.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mAdBannerViewLayout.measure(spec, spec); //调用measure方法，这样我们才能获取到测量后的高度值

        int height = mAdBannerViewLayout.getMeasuredHeight();
        int width = mAdBannerViewLayout.getMeasuredWidth();

        // The pivot is set at the bottom centre, so scaling keeps the banner on the bottom edge.
        // For example, a container measured at 400x100 pixels pivots at (200, 100) and shrinks to
        // 320x80, still centred and touching the bottom.
        mAdBannerViewLayout.setPivotX(width / 2);
        mAdBannerViewLayout.setPivotY(height);

        mAdBannerViewLayout.setScaleX(0.8f);
        mAdBannerViewLayout.setScaleY(0.8f);
    }

    public RelativeLayout.LayoutParams getBannerAdParams() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom alignment plus centring keeps the banner horizontally centred against the bottom
        // edge of mNewLayout.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); //底部
        lp.addRule(RelativeLayout.CENTER_IN_PARENT); //居中

        final int bottomMargin = 0;
        final int leftMargin = 0;
        final int rightMargin = 0;
        final int topMargin = 0;
        // All four margins are zero, so the banner sits flush with the parent's edges.
        lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        return lp;
    }

    private void InitBillingClient() {
        // The connector takes the id lists at construction, so InitGame must fill mConsumableIds,
        // mNonConsumableIds and mSubscriptionIds before calling this method.
        mBillingConnector = new BillingConnector(this, BASE_64_ENCODED_PUBLIC_KEY)
                .setConsumableIds(mConsumableIds)
                .setNonConsumableIds(mNonConsumableIds)
                .setSubscriptionIds(mSubscriptionIds)
                .autoAcknowledge()
                .autoConsume()
                .connect();

        // Every listener callback that talks to Unity goes through mBriviBexPluginCallback, which
        // InitGame assigns before this method runs.
        mBillingConnector.setBillingEventListener(new BillingEventListener() {
            @Override
            public void onProductsFetched(List<ProductDetails> skuDetails) {
                //去重并获取Price
                String price = "";
                for (ProductDetails productDetails : skuDetails){
                    String productId = productDetails.getProductId();
                    // Products are deduplicated by id, so repeated fetch events do not overwrite
                    // or double-count a price.
                    if (!mOnlinePrices.containsKey(productId)) {
                        // A subscription takes the formatted price of its first offer's first
                        // pricing phase. A one-time product takes the formatted price of its
                        // one-time offer.
                        if (productDetails.getSubscriptionOfferDetails() != null){
                            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                            ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0);
                            price = pricingPhase.getFormattedPrice();
                        }
                        else if(productDetails.getOneTimePurchaseOfferDetails() != null){
                            price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        }
                        // The price is stored even when it is an empty string.
                        mOnlinePrices.put(productId, price);
                        BriviBexLog.Debug(TAG, "Product fetched: " + productId + " price: " + price);
                    }
                }
                // The expected count is the total of the three id lists. For example, with 2
                // consumables, 1 non-consumable and 1 subscription, the count is 4. A fetch that
                // yields 3 prices sends nothing, and a later fetch that adds the fourth triggers
                // the callback.
                int productCount = mConsumableIds.size() + mNonConsumableIds.size() + mSubscriptionIds.size();
                BriviBexLog.Debug(TAG, "onlinePrices: Expected " + productCount + ", Found " + mOnlinePrices.size() + " ProductDetails.");
                if (mOnlinePrices.size() == productCount){
                    // Both arrays are sized to the expected count, which equals the map size at
                    // this point, so no padding nulls appear.
                    String[] skus = mOnlinePrices.keySet().toArray(new String[productCount]);
                    String[] prices = mOnlinePrices.values().toArray(new String[productCount]);
                    //只有这里需要回调onSkuDetailsResponse
                    mBriviBexPluginCallback.onSkuDetailsResponse(skus, prices);
                }
            }

            @Override
            public void onPurchasedProductsFetched(ProductType productType, List<PurchaseInfo> purchaseInfoList) {
                // For example, you can use this event to distinguish if a user is a paying user.
                BriviBexLog.Debug(TAG, "Purchased product fetched: " + productType + " purchases: " + purchaseInfoList.size());
                // These are purchases already owned, reported by the connector rather than by a
                // new purchase flow. Only acknowledged ones are passed to Unity; the others are
                // only logged.
                for (PurchaseInfo purchaseInfo : purchaseInfoList) {
                    String sku = purchaseInfo.getProduct();
                    boolean acknowledged = purchaseInfo.isAcknowledged();
                    Purchase purchase = purchaseInfo.getPurchase();
                    BriviBexLog.Debug(TAG, "Purchased product fetched: " + sku + " isAcknowledged: " + acknowledged);
                    if (acknowledged) {
                        // Posted to the UI thread because mBriviBexPluginCallback is always
                        // invoked there elsewhere in this class.
                        UnityPlayer.currentActivity.runOnUiThread(() -> {
                            if (productType == ProductType.SUBS){
                                // 同步 购买时间,订阅是否在自动续订中
                                long purchaseTime = purchase.getPurchaseTime() / 1000;
                                // Purchase time is divided by 1000 to convert milliseconds to
                                // whole seconds, so 5,500 ms becomes 5. The renewal state and time
                                // reach Unity before the onBuyItemResponse call below.
                                mBriviBexPluginCallback.onSubsItemStateUpdate(sku, purchase.isAutoRenewing(), purchaseTime);
                                BriviBexLog.Debug(TAG, "Fetched PurchaseTime: "+purchase.getPurchaseTime()+" isAutoRenewing: "+purchase.isAutoRenewing());
                            }
                            // 下次启动回调
                            mBriviBexPluginCallback.onBuyItemResponse(true, sku);
                        });
                    }
                }
            }

            @Override
            public void onProductsPurchased(List<PurchaseInfo> purchaseInfoList) {
                // A new purchase is only logged here. Unity is told of success later, from
                // onPurchaseAcknowledged or onPurchaseConsumed.
                for (PurchaseInfo purchaseInfo : purchaseInfoList) {
                    String sku = purchaseInfo.getProduct();
                    BriviBexLog.Debug(TAG, "Product purchased: " + sku);
                }
            }

            @Override
            public void onPurchaseAcknowledged(PurchaseInfo purchaseInfo) {
                //Acknowledge
                String sku = purchaseInfo.getProduct();
                BriviBexLog.Debug(TAG, "Purchase Acknowledged: " + sku);
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    // The pay-user flag is set in memory and in preferences, so IsPayUser keeps
                    // returning true after a restart.
                    isPayUser = true;
                    mSharedPreferences.edit().putBoolean(payUserKey, true).apply();
                    // Only subscriptions send the renewal state and the purchase time in seconds
                    // before the generic success call.
                    if(purchaseInfo.getSkuProductType() == SkuProductType.SUBSCRIPTION){
                        long purchaseTime = purchaseInfo.getPurchaseTime() / 1000;
                        mBriviBexPluginCallback.onSubsItemStateUpdate(sku, purchaseInfo.isAutoRenewing(), purchaseTime);
                        BriviBexLog.Debug(TAG, "Purchase PurchaseTime: "+purchaseInfo.getPurchaseTime()+" isAutoRenewing: "+purchaseInfo.isAutoRenewing());
                    }
                    mBriviBexPluginCallback.onBuyItemResponse(true, sku);
                });
            }

            @Override
            public void onPurchaseConsumed(PurchaseInfo purchaseInfo) {
                //Consume
                String sku = purchaseInfo.getProduct();
                BriviBexLog.Debug(TAG, "Purchase Consumed: " + sku);
                // Unlike the acknowledged path, the flag is written on the callback's thread and
                // only the Unity callback is posted to the UI thread.
                isPayUser = true;
                mSharedPreferences.edit().putBoolean(payUserKey, true).apply();
                UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onBuyItemResponse(true, sku));
            }

            @Override
            public void onBillingError(BillingConnector billingConnector, BillingResponse response) {
                // Handle error
                BriviBexLog.ERROR(TAG, "onBillingError: " + response.getErrorType());
                UnityPlayer.currentActivity.runOnUiThread(() -> {
                    // On failure, the second argument of onBuyItemResponse carries a message
                    // instead of a sku; Unity tells the two apart by the boolean.
                    switch (response.getErrorType()) {
                        case CLIENT_NOT_READY:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "service unavailable on device");
                            break;
                        case PRODUCT_NOT_EXIST:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "the product was not found");
                            break;
                        case USER_CANCELED:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "user canceled");
                            break;
                        case SERVICE_UNAVAILABLE:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "service unavailable");
                            break;
                        case BILLING_UNAVAILABLE:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "billing unavailable");
                            break;
                        case ITEM_UNAVAILABLE:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "requested product is not available for purchase");
                            break;
                        case DEVELOPER_ERROR:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "developer error");
                            break;
                        case ERROR:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "error");
                            break;
                        case ITEM_ALREADY_OWNED:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "The user already owns this item");
                            break;
                        case ITEM_NOT_OWNED:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "item not owned");
                            break;
                        case INVALID_SIGNATURE:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "Invalid signature");
                            break;
                        case PURCHASE_LIST_NULL:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "null purchase list");
                            break;
                        case PURCHASED_ERROR:
                            mBriviBexPluginCallback.onBuyItemResponse(false, "purchase error");
                            break;
                        // An error type not listed above sends nothing to Unity.
                        default:
                            break;
                    }
                });
                // This log runs on the callback thread and may appear before the posted switch has
                // run.
                BriviBexLog.Debug(TAG, "Error type: " + response.getErrorType() + " Response code: " + response.getResponseCode() + " Message: " + response.getDebugMessage());
            }
        });
    }

    /**
     * Each loader has its own guards, so repeated calls only request the full-screen ads that are
     * missing. LoadBanner has no guard and sends a new banner request on every call when a banner
     * exists.
     */
    private void LoadAds() {
        // init interstitial ad
        LoadInterstitialAd();

        // init rewarded ad
        LoadRewardedAd();

        // init banner ad
        LoadBanner();
    }

    public void LoadBanner() {
        // init banner ad
        if (mAdView != null) {
            // Reloads the existing AdView in place; the banner's visibility is left unchanged.
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    public void LoadInterstitialAd() {
        BriviBexLog.Debug(TAG, "LoadInterstitialAd: " + AdMobInterstitialId);
        // Public, so Unity may call it directly. It still needs InitGame to have set isInitGame
        // and the unit id.
        if (!isInitGame) {
            BriviBexLog.Debug(TAG, "Please initGame");
            return;
        }

        // An ad that is already loaded is kept rather than replaced.
        if (mInterstitialAd != null) {
            BriviBexLog.Debug(TAG, "the interstitial ad was ready yet");
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AdMobInterstitialId, adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                    // The adapter name is read once at load time and reused by every callback
                    // below, for both the Unity callback and the analytics events.
                    String mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
                    BriviBexLog.Debug(TAG, "InterstitialAd AdLoaded: " + mediationAdapterClassName);
                    // The mInterstitialAd reference will be null until
                    // an ad is loaded.
                    mInterstitialAd = interstitialAd;
                    // The callbacks are attached right after the ad is stored, before it can be
                    // shown.
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            mInterstitialAd = null;
                            // mInterstitialAd is cleared just above, before the reload at the end
                            // of this callback; otherwise the non-null guard in LoadInterstitialAd
                            // would return early and no new ad would load.
                            BriviBexLog.Debug(TAG, "The InterstitialAd was dismissed.");
                            if (mBriviBexPluginCallback != null) {
                                UnityPlayer.currentActivity.runOnUiThread(
                                        () -> mBriviBexPluginCallback.onInterstitialAdClosed(mediationAdapterClassName));
                            }
                            // The close event reuses the time and position recorded when the ad
                            // was shown and when ShowInterstitial was called.
                            if (autoUMEvent) {
                                Map<String, String> event = new HashMap<>();
                                event.put("showTime", showInterstitialAdTime);
                                event.put("adPosition", interstitialAdPosition);
                                event.put("mediationAdapter", mediationAdapterClassName);
                                UMEvent("MLU_InterstitialAdClosed", event);
                            }
                            // reLoad Interstitial
                            LoadInterstitialAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            mInterstitialAd = null;
                            BriviBexLog.Debug(TAG, "The InterstitialAd failed to show.");
                            if (mBriviBexPluginCallback != null) {
                                UnityPlayer.currentActivity.runOnUiThread(
                                        () -> mBriviBexPluginCallback.onInterstitialAdClosed(mediationAdapterClassName));
                            }
                            // A failed show also tells Unity the interstitial closed, so the game
                            // can resume, and it starts a new load. No analytics event is sent for
                            // this case.
                            LoadInterstitialAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            BriviBexLog.Debug(TAG, "The InterstitialAd was shown.");
                            if (autoUMEvent) {
                                // The time is taken at show so the later close event can report
                                // how long ago the ad appeared.
                                showInterstitialAdTime = BriviBexUtils.GetCurrentTime();
                                Map<String, String> event = new HashMap<>();
                                event.put("adPosition", interstitialAdPosition);
                                event.put("mediationAdapter", mediationAdapterClassName);
                                UMEvent("MLU_InterstitialAdShowed", event);
                            }
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    BriviBexLog.Debug(TAG, loadAdError.getMessage());
                    // No retry is scheduled here. The next ShowInterstitial or LoadAllAds call
                    // starts a new request.
                    mInterstitialAd = null;
                }
            });
    }

    /**
     * Three guards apply in turn: InitGame must have run, no rewarded ad may be loaded, and no
     * request may be in flight.
     */
    private void LoadRewardedAd() {
        BriviBexLog.Debug(TAG, "LoadRewardedAd:"+ AdMobRewardedId);
        if (!isInitGame) {
            BriviBexLog.Debug(TAG, "Please initGame");
            return;
        }

        if (mRewardedAd != null) {
            BriviBexLog.Debug(TAG, "the reward ad was ready yet");
            return;
        }

        if (isLoadingRewardAd) {
            BriviBexLog.Debug(TAG, "the reward ad is loading");
            return;
        }

        // The flag is set before the asynchronous request starts, so a call made before either
        // load callback fires returns at the guard above.
        isLoadingRewardAd = true;

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, AdMobRewardedId,
                adRequest, new RewardedAdLoadCallback() {

                    // override RewardedAdLoadCallback
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                        String mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
                        BriviBexLog.Debug(TAG, "RewardedAd AdLoaded: " + mediationAdapterClassName);
                        // Cleared only after mRewardedAd is stored, so from here on the non-null
                        // guard alone blocks new loads until the ad is used.
                        isLoadingRewardAd = false;

                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            //****************** Override FullScreenContentCallback Methods ******************//
                            @Override
                            public void onAdShowedFullScreenContent() {
                                BriviBexLog.Debug(TAG, "RewardedAd onAdShowedFullScreenContent");
                                if (autoUMEvent) {
                                    // The time is recorded at show and sent later as showTime in
                                    // the close event.
                                    showRewardedAdTime = BriviBexUtils.GetCurrentTime();
                                    Map<String, String> event = new HashMap<String, String>();
                                    event.put("adPosition", rewardedAdPosition);
                                    event.put("mediationAdapter", mediationAdapterClassName);
                                    UMEvent("MLU_ShowRewardedAdShowed", event);
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                BriviBexLog.Debug(TAG, "RewardedAd onAdFailedToShowFullScreenContent");
                                // Unity still gets its answer, unrewarded, and the next ad loads.
                                mRewardedAd = null;
                                // Unity receives false here because no playback took place.
                                if (mBriviBexPluginCallback != null) {
                                    UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onRewardedAdClosed(false, mediationAdapterClassName));
                                }
                                LoadRewardedAd();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Cleared first so that the LoadRewardedAd call at the end of this
                                // callback passes its non-null guard.
                                mRewardedAd = null;
                                BriviBexLog.Debug(TAG, "RewardedAd onAdDismissedFullScreenContent");
                                // Reports whatever getReward holds at dismissal, so a reward
                                // earned during playback gives true and an early close gives
                                // false.
                                if (mBriviBexPluginCallback != null) {
                                    UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onRewardedAdClosed(getReward, mediationAdapterClassName));
                                }
                                // The close event records the reward outcome together with the
                                // show time and the position set in ShowRewardedVideo.
                                if (autoUMEvent) {
                                    Map<String, String> event = new HashMap<String, String>();
                                    event.put("getReward", getReward+"");
                                    event.put("showTime", showRewardedAdTime);
                                    event.put("adPosition", rewardedAdPosition);
                                    event.put("mediationAdapter", mediationAdapterClassName);
                                    UMEvent("MLU_RewardedAdClosed", event);
                                }
                                // reLoad RewardedAd
                                LoadRewardedAd();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        BriviBexLog.Debug(TAG, loadAdError.getMessage());
                        mRewardedAd = null;
                        // Clearing the in-flight flag on failure lets a later LoadAds call try
                        // again.
                        isLoadingRewardAd = false;
                    }
                });
    }

    private void ShowSplash() {
         //创建覆盖unity的iv
        mSplashView = new ImageView(this);

        // The drawable is looked up by the name "splash". If it is missing, the id is 0, and
        // setBackgroundResource(0) leaves the view without a background.
        int id = getResources().getIdentifier("splash", "drawable", getPackageName());
        mSplashView.setBackgroundResource(id);
        mSplashView.setScaleType(ImageView.ScaleType.CENTER);

        Display display = ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // On KitKat and later getRealSize includes the system bar areas, so the image covers the
        // whole screen in immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        BriviBexLog.Debug(TAG, "ShowSplash RealSize:"+size);
        // The image is added to the Unity view with an explicit pixel size, covering the game
        // until HideSplash removes it.
        mUnityPlayer.addView(mSplashView, size.x, size.y);
    }

    public void HideSplash() {
        BriviBexLog.Debug(TAG, "HideSplash");
        // Returns without posting when the splash is already gone; the field is cleared only
        // inside the posted task.
        if(mSplashView == null){
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(() -> {
            mUnityPlayer.removeView(mSplashView);
            mSplashView = null;
        });
    }

    /**
     * Called from Unity; all work runs on the UI thread and the order matters. isInitGame and the
     * ad unit ids must be set before InitAds, because the loaders return early or use the ids. The
     * id lists and mBriviBexPluginCallback must be set before InitBillingClient, because the
     * connector takes the lists at construction and its listener calls the callback. Each id array
     * must be non-null, since Arrays.asList throws on null. Pass an empty array when there are
     * none.
     */
    public void InitGame(String[] consumableIds, String[] nonConsumableIds, String[] subscriptionIds, String interstitialAdId, String rewardedAdId, String bannerAdId, String androidData, String adUnitId, String bASE64PublicKey, String env, BriviBexPluginCallback callback) {
        // The whole body runs on the UI thread, because it creates views and dialogs and starts ad
        // loads.
        runOnUiThread(() -> {

            BriviBexLog.Debug(TAG, "InitGame");
            isInitGame = true;
            // The check is a substring match, so an env such as "test" or "prod-test" turns debug
            // logging on.
            if (!TextUtils.isEmpty(env) && env.contains("test")) {
                isDebug = true;
            }

            // The house-ad controller receives the callback directly from the argument; both
            // dialogs share the same controller.
            mHouseAdsController = new HouseAdsController(UnityPlayer.currentActivity, callback);
            mFullAdDialog = new FullHouseAdDialog(UnityPlayer.currentActivity, mHouseAdsController);
            mExitAdDialog = new ExitAdDialog(UnityPlayer.currentActivity, mHouseAdsController);

            // Arrays.asList returns fixed-size lists backed by Unity's arrays, and a null array
            // throws NullPointerException here.
            mConsumableIds = Arrays.asList(consumableIds);
            mNonConsumableIds = Arrays.asList(nonConsumableIds);
            mSubscriptionIds = Arrays.asList(subscriptionIds);
            BriviBexLog.Debug(TAG, "mConsumableIds:"+mConsumableIds.size());
            BriviBexLog.Debug(TAG, "mNonConsumableIds:"+mNonConsumableIds.size());
            BriviBexLog.Debug(TAG, "mSubscriptionIds:"+mSubscriptionIds.size());
            BASE_64_ENCODED_PUBLIC_KEY = bASE64PublicKey;
            AdMobInterstitialId = interstitialAdId;
            AdMobRewardedId = rewardedAdId;
            AdBannerId = bannerAdId;

            mBriviBexPluginCallback = callback;

            // init ads
            InitAds();

            // Billing starts after ads. Its listener needs mBriviBexPluginCallback, which is
            // assigned above.
            InitBillingClient();
            // Already on the UI thread, so runOnUiThread runs this at once. onInitOver therefore
            // fires before any billing or ad load result arrives.
            UnityPlayer.currentActivity.runOnUiThread(() -> mBriviBexPluginCallback.onInitOver());

            // A Handler made without arguments uses the current thread's looper, here the UI
            // thread, and removes the splash 250 ms after initialization.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HideSplash();
                }
            }, 250);
        });
    }

    public void BuyItem(String sku) {
        BriviBexLog.Debug(TAG, "BuyItem: " + sku);
        // Requires InitGame, since mBillingConnector is null before it runs. The activity is
        // passed because the purchase flow is launched from it.
        UnityPlayer.currentActivity.runOnUiThread(() -> mBillingConnector.purchase(this, sku));
    }

    public boolean IsInterstitialLoaded() {
        // Reports only whether an ad object is held; no load is started here.
        return mInterstitialAd != null;
    }

    public void ShowInterstitial(String inter_name) {
        BriviBexLog.Debug(TAG, "ShowInterstitial:" + inter_name);
        runOnUiThread(() -> {
            if (mInterstitialAd != null) {
                // The position is stored before show so the showed and closed callbacks report the
                // right placement.
                interstitialAdPosition = inter_name;
                mInterstitialAd.show(this);
            } else {
                // When nothing is loaded, a no-fill event is sent and LoadAds retries every ad
                // type.
                if (autoUMEvent) {
                    Map<String, String> event = new HashMap<String, String>();
                    event.put("adPosition", inter_name);
                    event.put("adType", "interstitial");
                    UMEvent("MLU_NoAdsFill", event);
                }
                BriviBexLog.Debug(TAG, "The interstitial ad wasn't ready yet.");
                LoadAds();
            }
        });
    }

    /** Shows the banner ad if one has been created */
    public void ShowBannerAd(String banner_name) {
        BriviBexLog.Debug(TAG, "ShowBannerAd:" + banner_name);
        runOnUiThread(() -> {
            if (mAdView != null) {
                // mAdView stays GONE until this call; nothing is shown if no banner was created in
                // InitAds.
                mAdView.setVisibility(View.VISIBLE);
            } else {
                BriviBexLog.Debug(TAG, "The banner adView ad wasn't ready yet.");
            }
        });
    }

    public void HideBannerAd(String banner_name) {
        BriviBexLog.Debug(TAG, "HideBannerAd:" + banner_name);
        runOnUiThread(() -> {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    public boolean IsFullHouseAdLoaded() {
        // Needs InitGame, which creates mFullAdDialog; before that this call throws
        // NullPointerException.
        return mFullAdDialog.isHaveAd();
    }

    public void ShowFullHouseAd(String ad_pos) {
        BriviBexLog.Debug(TAG, "ShowFullHouseAd:"+ad_pos);
        runOnUiThread(() -> {
            if (mFullAdDialog.isHaveAd()) {
                // The position is set before show so the dialog knows which placement it is
                // displayed for.
                mFullAdDialog.setAdPos(ad_pos);
                mFullAdDialog.show();
            } else {
                if (autoUMEvent) {
                    Map<String, String> event = new HashMap<String, String>();
                    event.put("adPosition", ad_pos);
                    event.put("adType", "fullHouseAd");
                    UMEvent("MLU_NoAdsFill", event);
                }
                BriviBexLog.Debug(TAG, "No Ads");
            }
        });
    }

    /**
     * Whether the rewarded ad has loaded yet
     */
    public boolean IsRewardedVideoLoaded() {
        // True only after a load succeeds and until the ad is dismissed or fails to show.
        return mRewardedAd != null;
    }

    public void ShowRewardedVideo(String inter_name) {
        BriviBexLog.Debug(TAG, "ShowRewardedVideo: " + inter_name);
        runOnUiThread(() -> {
            // With no ad, a reload starts and a no-fill event is logged, but Unity receives no
            // onRewardedAdClosed call for this attempt.
            if (mRewardedAd == null) {
                BriviBexLog.Debug(TAG, "The rewarded ad wasn't ready yet.");
                LoadAds();
                if (autoUMEvent) {
                    Map<String, String> event = new HashMap<String, String>();
                    event.put("adPosition", inter_name);
                    event.put("adType", "rewardedVideo");
                    UMEvent("MLU_NoAdsFill", event);
                }
                return;
            }

            // Cleared before each show so a reward from an earlier ad cannot carry over into this
            // one.
            getReward = false;
            rewardedAdPosition = inter_name;
            mRewardedAd.show(BriviBexActivity.this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    BriviBexLog.Debug(TAG, "The user earned the reward.");
                    // Only records the outcome. Unity learns of it when the ad is dismissed.
                    getReward = true;
                }
            });
        });
    }

    /**
     * 加载全部Ads
     */
    public void LoadAllAds() {
        // Posted to the UI thread because the ad loaders are started from there everywhere else in
        // this class.
        runOnUiThread(() -> LoadAds());
    }

    /**
     * 显示或关闭Exit Ad Window
     */
    public void ShowExitAd() {
        BriviBexLog.Debug(TAG, "ShowExitAd");
        runOnUiThread(() -> {
            // A single call toggles the dialog: it closes the dialog when it is showing and opens
            // it otherwise. Requires InitGame to have created mExitAdDialog.
            if (mExitAdDialog.isShowing()) {
                mExitAdDialog.dismiss();
            } else {
                mExitAdDialog.show();
            }
        });
    }

    public void UMEvent(String eventId) {
        BriviBexLog.Debug(TAG, "UMEvent 1: " + eventId);
        runOnUiThread(() -> MobclickAgent.onEvent(this, eventId));  // 需将eventId在友盟后台 事件分析和转化 自定义事件设置中进行设置
    }

    public void UMEvent(String eventId, String label) {
        BriviBexLog.Debug(TAG, "UMEvent 2: " + eventId);
        runOnUiThread(() -> MobclickAgent.onEvent(this, eventId, label));  // 需要将eventId在友盟后台 事件分析和转化 自定义事件设置中进行设置
    }

    /**
     * The ad callbacks in this class use this overload, with keys such as adPosition, adType,
     * mediationAdapter, showTime and getReward.
     */
    public void UMEvent(String eventId, Map<String, String> map) {
        BriviBexLog.Debug(TAG, "UMEvent 3: " + eventId);
        runOnUiThread(() -> MobclickAgent.onEvent(this, eventId, map)); // 需要将eventId在友盟后台 事件分析和转化 自定义事件设置中进行设置
    }

    public void UMStartLevel(String levelId) {
        BriviBexLog.Debug(TAG, "UMStartLevel: " + levelId);
        // The level calls go straight to UMGameAgent on the UI thread; Unity supplies matching ids
        // for start and finish or fail.
        runOnUiThread(() -> UMGameAgent.startLevel(levelId));
    }

    public void UMFinishLevel(String levelId) {
        BriviBexLog.Debug(TAG, "UMFinishLevel: " + levelId);
        runOnUiThread(() -> UMGameAgent.finishLevel(levelId));
    }

    public void UMFailLevel(String levelId) {
        BriviBexLog.Debug(TAG, "level: " + levelId);
        runOnUiThread(() -> UMGameAgent.failLevel(levelId));
    }

    public void LevelUp(int level, String unit) {    // unit未使用
        BriviBexLog.Debug(TAG, "level: " + level);
        runOnUiThread(() -> {
        });
    }

    public void EarnVirtualCurrency(String paywayName, int earnCount) {
        BriviBexLog.Debug(TAG, "EarnVirtualCurrency: " + earnCount);
        runOnUiThread(() -> {
        });
    }

    public void SpendVirtualCurrency(String itemName, String itemType, int itemCount) {
        BriviBexLog.Debug(TAG, "SpendVirtualCurrency: " + itemCount);
        runOnUiThread(() -> {
        });
    }

    public void FirebaseLogEvent(String param_key, String param_value) {
        BriviBexLog.Debug(TAG, "FirebaseLogEvent: "+param_key);
    }

//新版友盟SDK的接口
    public void UMPay(double cash, double coin, int platform) {    // 每采购一定数量的虚拟币，便调用此方法
        BriviBexLog.Debug(TAG, "level: " + cash);
        // Both UMPay overloads only forward their arguments to UMGameAgent.pay on the UI thread.
        runOnUiThread(() -> UMGameAgent.pay(cash, coin, platform));
    }

    public void UMPay(double cash, String orderId, int product_index, double amont, int platform){
        BriviBexLog.Debug(TAG, "level: " + cash);
        runOnUiThread(() -> UMGameAgent.pay(cash, orderId, product_index, amont, platform));
    }

    public void UMUse(String item, int number, double price) { // 购买道具数量较大或者购买频率较高时，可调用此方法，传入道具的ID号、道具单价、购买数量
        // Forwards the item id, count and unit price unchanged.
        runOnUiThread(() -> UMGameAgent.use(item, number, price));
    }

    /**
     * The bonus argument takes one of the reward codes listed below.
     */
    public void UMBonus(double coin, int bonus) {  // 在系统赠送用户虚拟币的场景下时，调用此方法上报

        /*
        1 (CAL_ALG) 整点奖励
        2 (CAL_ACT_REWARD) 关卡奖励
        3 (CAL_RANDOM_REWARD) 随机奖励
        4 (CAL_REDEEM_COIN) 兑换奖励
        5 (CAL_OTHER) 其他
         */

        runOnUiThread(() -> UMGameAgent.bonus(coin, bonus));
    }

    public void UMBonus(String orderId, int product_index, double amont, int platform) { // 在系统赠送用户道具的场景下时，调用此方法上报

        /*
        1 (CAL_ALG) 整点奖励
        2 (CAL_ACT_REWARD) 关卡奖励
        3 (CAL_RANDOM_REWARD) 随机奖励
        4 (CAL_REDEEM_COIN) 兑换奖励
        5 (CAL_OTHER) 其他
         */
        runOnUiThread(() -> UMGameAgent.bonus(orderId, product_index, amont, platform));
    }

    public void UMBuyItem(String item, int number, double price) {   // 当游戏中给用户购买道具购买成功时，调用此方法上报购买的道具名称，数量和价钱
        // Reports a completed in-game item purchase, separate from the Google Play billing flow
        // above.
        runOnUiThread(() -> UMGameAgent.buy(item, number, price));
    }

    /** Opens the store page of this app and records that the user rated */
    public void RateUs() {
        BriviBexLog.Debug(TAG, "RateUs");
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                // Opens the store listing of the running package through the market scheme.
                Uri uri = Uri.parse("market://details?id=" + UnityPlayer.currentActivity.getPackageName());
                Intent intent_rate_us = new Intent(Intent.ACTION_VIEW, uri);
                intent_rate_us.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnityPlayer.currentActivity.startActivity(intent_rate_us);
                // The flag is set only after startActivity returns. When no app handles the link,
                // startActivity throws, the catch shows a toast, and IsRateUs stays false.
                isRateUs = true;
                mSharedPreferences.edit().putBoolean(rateUsKey, true).apply(); // 记录点击 Star 五星
            } catch (Exception e) {
                Toast.makeText(UnityPlayer.currentActivity, "Market Not Found", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        });
    }

    /** Opens the "More Game" page of the house ads */
    public void MoreGame() {
        BriviBexLog.Debug(TAG, "MoreGame");
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            // Does nothing before InitGame has created the controller.
            if (mHouseAdsController != null) {
                mHouseAdsController.ClickMoreGame();
            }
        });
    }

    /**
     * 加入QQ群，无法打开时返回false
     */
    public boolean JoinQQGroup(String key) {
        Intent intent = new Intent();
        // The key is appended unchanged to a fixed deep link.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D" + key));
        try {
            // Runs on the caller's thread. It returns false when no installed app handles the
            // link, since startActivity then throws.
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens a mail chooser with the given address, subject and text */
    public void SendMail(String address, String subject, String text) {
        Uri uri = Uri.parse("mailto:" + address);
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Nothing catches an exception from startActivity here, unlike RateUs and JoinQQGroup.
        startActivity(Intent.createChooser(intent, "Sending mail..."));
    }

    public void GetFCMRegistrationToken() {
        BriviBexLog.Debug(TAG, "MoreGame");
    }

    public void FCMRegistrationToken() {
        BriviBexLog.Debug(TAG, "get FCMRegistrationToken");
    }

    public void FCMSubscribing(String topic) {
        BriviBexLog.Debug(TAG, "FCMSubscribing to " + topic);
    }

    public void FCMUnSubscribing(String topic) {
        BriviBexLog.Debug(TAG, "FCMUnSubscribing to " + topic);
    }

    public void CreateLocalNotification(int delay, String ticker, boolean ongoing, boolean when, String message, int id) {
        BriviBexLog.Debug(TAG, "CreateLocalNotification message:" + message + " delay:" + delay + " id:" + id);
        // The activity class name is passed as a string along with the delay, texts, flags and id
        // given by Unity.
        LocalNotificationFacade.createLocalNotification(UnityPlayer.currentActivity, "com.brivibex.library.BriviBexActivity", delay, ticker, ongoing, when, message, id);
    }

    public void CancelNotifications() {
        BriviBexLog.Debug(TAG, "CancelNotifications");
        LocalNotificationFacade.cancelNotifications(UnityPlayer.currentActivity);
    }

    public boolean IsPayUser() {
        // Loaded from preferences in onCreate and set to true by the acknowledged and consumed
        // purchase callbacks.
        return isPayUser;
    }

    public boolean IsRateUs() {
        // Loaded from preferences in onCreate and set to true only after RateUs opens the store.
        return isRateUs;
    }
}
