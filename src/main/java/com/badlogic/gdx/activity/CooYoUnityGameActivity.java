/*
 * Hosts the Unity player inside a full-screen Android activity and gives the game the entry points
 * it calls for ads, in-app billing, Umeng analytics, rating prompts and GDPR consent. onCreate
 * restores the rated flag, buyer flag and user id from shared preferences and lays a splash image
 * over the player. The game must then call initAdmobId and initGame; initGame posts initAdAndIAP
 * to the UI thread, which starts the consent check, creates the ad managers and starts billing
 * setup. Most public methods only post their work to the UI thread. Billing runs from setup to an
 * inventory query, then to server verification on a background thread, and then to consumption; a
 * verified purchase sets the buyer flag, which stops full-screen and native ads from loading.
 */
package com.badlogic.gdx.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.badlogic.gdx.AdAdapter;
import com.badlogic.gdx.ExitDialog;
import com.badlogic.gdx.admanager.BannerAdManager;
import com.badlogic.gdx.admanager.FullScreenAdManager;
import com.badlogic.gdx.admanager.IconAdManager;
import com.badlogic.gdx.admanager.NativeAdManager;
import com.badlogic.gdx.admanager.VideoAdManager;
import com.badlogic.gdx.ads.AdConfig;
import com.badlogic.gdx.billing.BillingHelper;
import com.badlogic.gdx.billing.BillingReceiver;
import com.badlogic.gdx.billing.BillingResult;
import com.badlogic.gdx.billing.Inventory;
import com.badlogic.gdx.billing.Purchase;
import com.badlogic.gdx.util.DisplayUtil;
import com.badlogic.gdx.util.PlatformUtil;
import com.badlogic.gdx.util.UuidUtil;
import com.badlogic.gdx.gdpr.ConsentInfo;
import com.badlogic.gdx.gdpr.GDPRSetup;
import com.badlogic.gdx.gdpr.GdprConfig;
import com.badlogic.gdx.gdpr.GdprManager;
import com.badlogic.gdx.gdpr.consent.ConsentRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;

public class CooYoUnityGameActivity extends UnityPlayerActivity implements GdprManager.ConsentListener {
	/**
	 * rated and buyer mirror the "isRate" and "isBuyer" preference keys; userUuid mirrors "uuid"
	 * and is sent as the analytics profile id on sign-in.
	 */
	private SharedPreferences prefs;
    private boolean rated = false;
    private boolean buyer = false;
    private String userUuid = "";

    private FullScreenAdManager fullAdManager;
	
	private VideoAdManager videoAdManager;
	private NativeAdManager nativeAdManager;
	private BannerAdManager bannerAdManager;
	private ExitDialog exitDialog;

	private IconAdManager iconAdManager;

	private RelativeLayout rootLayout;
	protected AdAdapter adAdapter = null;

	public String siteCode = "";
	public String privacyLanguage = "";
	protected String prefsName = "setting";
	public BillingHelper billingHelper;
	/**
	 * Holds two empty ids until initGame replaces the array; the inventory check and
	 * onSkuPurchased match purchases against every entry.
	 */
	protected String[] productIds = {"",""};
	/**
	 * These static ids are written by initAdmobId and read when initAdAndIAP creates the managers
	 * and billing helper, so they must be set before initGame.
	 */
	public static String fullAdId = "";
    public static String videoAdId = "";
    public static String bannerAdId = "";
    public static String nativeAdId = "";
    public static String billingPublicKey = "";
	private BillingReceiver billingReceiver;
	private GDPRSetup gdprSetup;
	private static String logTag = "com.badlogic.gdx.activity.CooYoUnityGameActivity";
	/**
	 * onConfigurationChanged locks landscape only when this equals ORIENTATION_LANDSCAPE; any
	 * other value locks portrait.
	 */
	protected int orientation = Configuration.ORIENTATION_PORTRAIT;
	protected String channel = "";
	private ImageView splashView = null;
	
	public void initAdmobId(String fullAdId, String videoAdId, String nativeAdId, String bannerAdId,String billingPublicKey) {
		this.bannerAdId = bannerAdId;
		this.fullAdId = fullAdId;
		this.nativeAdId = nativeAdId;
		this.videoAdId = videoAdId;

		this.billingPublicKey = billingPublicKey;
	}
	/**
	 * The config is stored before the runnable is posted, so initAdAndIAP sees it. Until that
	 * runnable runs, the manager and dialog fields are null, and methods such as update or
	 * exitGame would dereference null.
	 */
	public void initGame(String[] productIds, int orientation, String channel, AdAdapter adAdapter,String siteCode,String privacyLanguage) {
		this.productIds = productIds;
		this.orientation = orientation;
		this.channel = channel;
		this.adAdapter = adAdapter;
		this.siteCode = siteCode;
		this.privacyLanguage = privacyLanguage;

		runOnUiThread(()->postInitAdAndIap());
	}

	private void postInitAdAndIap(){
		initAdAndIAP();
	}

    /**
     * Returns early once the splash has been removed, so repeated calls do nothing; the removal
     * itself is posted to the UI thread through UnityPlayer.currentActivity.
     */
    public void hideSplash() {
        try {
            if (splashView==null)
                return;

            //将任务排入UI线程
            UnityPlayer.currentActivity.runOnUiThread(()-> removeSplashView());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeSplashView(){
        System.out.println("hideSplash");
        mUnityPlayer.removeView(splashView);
        // Clearing the field is what turns later hideSplash calls into no-ops.
        splashView = null;
    }

	public void exitGame(){
		runOnUiThread(()->toggleExitDialog());
	}

	/**
	 * Each call flips the exit dialog between shown and dismissed, so one back-button handler can
	 * both open and close it.
	 */
	private void toggleExitDialog(){
		if (exitDialog.isShowing())
			exitDialog.dismiss();
		else
		    exitDialog.show();
	}

	/**
	 * Passes the elapsed time to the banner manager, which exists only after initAdAndIAP has run.
	 */
	public void update(float deltaTime){
		bannerAdManager.update(deltaTime);
	}

	/**
	 * Consent status updates trigger nothing here; only onConsentNeedsToBeRequested shows UI.
	 */
	@Override
	public void onConsentInfoUpdate(ConsentInfo consentInfo, boolean shouldRequestConsent) {
	}

	@Override
	public void onConsentNeedsToBeRequested(ConsentRequest consentRequest) {
		// Uses the gdprSetup built in initAdAndIAP, so this callback relies on that setup already
		// existing when the consent check reports a request.
		GdprManager.getInstance().showDialog(this, gdprSetup, consentRequest.getLocation());
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content view exists, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        
        // umeng game sdk init
        UMGameAgent.init(this);
        UMGameAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_GAME);

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        rated = prefs.getBoolean("isRate", false);
        buyer = prefs.getBoolean("isBuyer", false);

        // A missing key and an empty stored value both lead to a fresh id being generated and
        // saved, so later runs reuse the same id.
        if (!prefs.contains("uuid"))
        {
			userUuid = UuidUtil.newUuid();
            prefs.edit().putString("uuid", userUuid).apply();
        }
        else
        {
        	userUuid = prefs.getString("uuid", "");
        	if ( userUuid.length() == 0 )
        	{
    			userUuid = UuidUtil.newUuid();
                prefs.edit().putString("uuid", userUuid).apply();
        	}
        }

		rootLayout = new RelativeLayout(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		applySystemUiFlags();

		try{
			splashView = new ImageView(this);
			// getIdentifier returns 0 when no drawable named splash exists. The view is then added
			// without a background, and any exception in this block is swallowed, so the splash is
			// optional.
			int splashId = getResources().getIdentifier("splash","drawable",getPackageName());
			splashView.setBackgroundResource(splashId);
			splashView.setScaleType(ImageView.ScaleType.FIT_XY);
			Point size = DisplayUtil.getScreenSize(this);

			mUnityPlayer.addView(splashView,size.x,size.y);
            System.out.println("WWWSize:"+size.x+","+size.y);
		}
		catch(Exception e)
		{
		}

		((ViewGroup) mUnityPlayer.getParent()).removeView(mUnityPlayer);
		// The player was removed from its previous parent just above; a view can have only one
		// parent, so addView would throw without that step.
		rootLayout.addView(mUnityPlayer);
		setContentView(rootLayout);
    }

	/**
	 * Below KitKat the call passes View.GONE as the flags. From KitKat on, sticky immersive mode
	 * hides the status and navigation bars, and they come back only briefly after a swipe.
	 */
	private void applySystemUiFlags(){
		//隐藏虚拟键
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			View view = this.getWindow().getDecorView();
			view.setSystemUiVisibility(View.GONE);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}
	/**
	 * Order matters: consent checking and AdConfig start before the managers exist, the managers
	 * exist before billing begins, and adAdapter.initOver is called last. adAdapter is used
	 * without a null check, so initGame must supply one.
	 */
	public void initAdAndIAP(){

		final String INT_PREFIX = "GDPRDemo";
		GdprManager.getInstance().init(this);
		GdprManager.getInstance().setLogger(new GdprManager.GdprLogger() {
			@Override
			public void debug(String tag, String message) {
				// Each log tag is wrapped as the fixed prefix followed by the bracketed library
				// tag, which keeps all consent logs under one searchable prefix.
				Log.d(String.format("%s [%s]", INT_PREFIX, tag), message);
			}

			@Override
			public void error(String tag, String message, Throwable throwable) {
				Log.e(String.format("%s [%s]", INT_PREFIX, tag), message, throwable);
			}
		});

		// The policy page address is built from siteCode, and only privacyLanguage is offered.
		// Refusing consent is not allowed, a choice is forced, and the location check runs with
		// the two timeouts given here.
		gdprSetup = new GDPRSetup(GdprConfig.PRIMARY_NETWORK, GdprConfig.SECONDARY_NETWORK, GdprConfig.TERTIARY_NETWORK)
				.withPrivacyPolicy("https://api.studio.example/privacypolicy/" + siteCode + "privacypolicy.html")
				.withAllowNoConsent(false)
				.withLanguages(new String[] {privacyLanguage})
				.withForceSelection(true)
				.withCheckRequestLocation(true, true)
				.withCheckRequestLocationTimeouts(5,5);
		GdprManager.getInstance().checkConsent(this, gdprSetup);

		// 初始化广告服务
		AdConfig.init(this, PlatformUtil.getPlatform(this), PlatformUtil.getVersionName(this), buyer, orientation, prefs,channel);
		AdConfig.setupAdapters();
		AdConfig.startServices();

		iconAdManager = new IconAdManager(this,rootLayout);
		fullAdManager = new FullScreenAdManager(this, fullAdId,adAdapter);
		videoAdManager = new VideoAdManager(this, videoAdId,adAdapter);
        nativeAdManager = new NativeAdManager(this, nativeAdId, rootLayout,adAdapter);
		bannerAdManager = new BannerAdManager(this, bannerAdId, rootLayout, adAdapter);

		exitDialog = new ExitDialog(this);
		exitDialog.setAdAdapter(adAdapter);

		// The icon, native and banner views start hidden and appear only when the game asks for
		// them through the show methods below.
		iconAdManager.hide();
		nativeAdManager.hide();
		bannerAdManager.hide();

		// 初始化iap管理器
		String base64EncodedPublicKey = billingPublicKey;
		// Billing setup failures are logged and absorbed, so ads and initOver still come up when
		// billing is unavailable.
		try
		{
			Log.d(logTag, "Creating IAB helper.");
			billingHelper = new BillingHelper(this, base64EncodedPublicKey);
			billingHelper.enableDebugLogging(true);
			Log.d(logTag, "Starting setup.");
			billingHelper.startSetup((result)-> onBillingSetupFinished(result));
		}
		catch(Exception e)
		{
			Log.e(logTag, "IabHelper Init error ", e);
		}

		adAdapter.initOver();
	}

	/**
	 * On failure it logs and returns without registering the receiver or querying, so no purchase
	 * processing happens this session.
	 */
	private void onBillingSetupFinished(BillingResult result){
		Log.d(logTag, "Setup finished.");

		if (!result.isSuccess())
		{
			// Oh noes, there was a problem.
			logError("Problem setting up in-app billing: " + result);
			return;
		}

		// onDestroy nulls billingHelper, so a setup result that arrives after destruction stops
		// here.
		if (billingHelper == null) return;

		// Every PURCHASES_UPDATED broadcast triggers a fresh inventory query, which re-runs the
		// verification path for owned products.
		billingReceiver = new BillingReceiver(()->queryInventoryNow());
		IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(billingReceiver, filter);

		// IAB is fully set up. Now, let's get an inventory of stuff we own.
		Log.d(logTag, "Setup successful. Querying inventory.");

		try {
			// The query throws when another async billing operation is still running; that case is
			// only logged.
			billingHelper.queryInventoryAsync(inventoryListener);
		} catch (Exception e) {
			logError("Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * Called by the receiver; it shares the single inventoryListener with the setup path.
	 */
	private void queryInventoryNow()
	{
		try {
			billingHelper.queryInventoryAsync(inventoryListener);
		} catch (Exception e) {
			logError("Error querying inventory. Another async operation in progress.");
		}
	}

	/**
	 * This and the other Umeng overloads below post the call to the UI thread, so the game may
	 * call them from its own thread.
	 */
	public void umengEvent(String event) {
		runOnUiThread(()-> umengEventSimple(event));
	}
	private void umengEventSimple(String event) {
		MobclickAgent.onEvent(this, event);
	}

	public void umengEvent(String event, String param) {
		runOnUiThread(()-> umengEventWithValue(event,param));
	}
	private void umengEventWithValue(String event, String param) {
		MobclickAgent.onEvent(this, event, param);
	}

	public void umengEvent(String event, Map<String,String> param) {
		runOnUiThread(()-> umengEventWithMap(event,param));
	}
	private void umengEventWithMap(String event, Map<String,String> param) {
		MobclickAgent.onEvent(this, event, param);
	}
	
	/**
	 * Level start, finish and failure are passed to the game analytics agent unchanged.
	 */
	public void startLevel(String l) {
		runOnUiThread(()-> startLevelUm(l));
	}
	private static void startLevelUm(String l) {
		UMGameAgent.startLevel(l);
	}
	public void finishLevel(String l) {
		runOnUiThread(()-> finishLevelUm(l));
	}
	private static void finishLevelUm(String l) {
		UMGameAgent.finishLevel(l);
	}
	public void failLevel(String l) {
		runOnUiThread(()-> failLevelUm(l));
	}
	private static void failLevelUm(String l) {
		UMGameAgent.failLevel(l);
	}
	/**
	 * Item use, bonus, purchase and payment events are forwarded with the caller's counts, prices
	 * and source codes untouched.
	 */
	public void use(String item, int amount, double price) {
		runOnUiThread(()-> useItemUm(item,amount,price));
	}
	private static void useItemUm(String item, int amount, double price) {
		UMGameAgent.use(item,amount,price);
	}
	public void bonus(double coin, int source) {
		runOnUiThread(()-> bonusUm(coin,source));
	}
	private static void bonusUm(double coin, int source) {
		UMGameAgent.bonus(coin,source);
	}
	
	public void bonus(String item, int count, double price, int source) {
		runOnUiThread(()-> bonusItemUm(item,count,price,source));
	}
	private static void bonusItemUm(String item, int count, double price, int source) {
		UMGameAgent.bonus(item,count,price,source);
	}
	public void buyItem(String item, int count, double price) {
		runOnUiThread(()-> buyItemUm(item,count,price));
	}
	private static void buyItemUm(String item, int count, double price) {
		UMGameAgent.buy(item,count,price);
	}
	
	public void pay(double money, double coin,int source) {
		runOnUiThread(()-> payUm(money,coin,source));
	}
	private static void payUm(double money, double coin, int source) {
		UMGameAgent.pay(money,coin,source);
	}
	public void pay(double money, String item, int amount, double price, int source) {
		runOnUiThread(()-> payWithCurrencyUm(money,item,amount,price,source));
	}
	private static void payWithCurrencyUm(double money, String item, int amount, double price, int source) {
		UMGameAgent.pay(money,item,amount,price,source);
	}

	// umeng sign in off
	public void onProfileSignIn(String provider)
	{
		// this provider not used
		runOnUiThread(()-> sendProfileSignIn());
	}
	/**
	 * The provider argument of onProfileSignIn is ignored; the persisted userUuid is always the id
	 * reported.
	 */
	private void sendProfileSignIn()
	{
		UMGameAgent.onProfileSignIn(userUuid);	
	}
	public void onProfileSignOff()
	{
		runOnUiThread(()-> MobclickAgent.onProfileSignOff());
	}

	public void setPlayerLevel(int level) {
		runOnUiThread(()-> setPlayerLevelUm(level));
	}
	private static void setPlayerLevelUm(int level) {
		UMGameAgent.setPlayerLevel(level);
	}
	
	public boolean isHaveHouseFullAd() {
		return fullAdManager.isHouseAdLoaded();
	}

    public void showHouseFullAd(String scene) {
		fullAdManager.showHouseAd(scene);
	}

	/**
	 * Reports ready when either the network ad or the house ad is loaded; showFullAd leaves the
	 * choice of which to show to the manager.
	 */
	public boolean isFullAdLoaded()
	{
		return fullAdManager.isLoaded()||fullAdManager.isHouseAdLoaded();
	}
	public void showFullAd(String scene) {
		fullAdManager.show(scene);
	}

	public boolean isVideoAdLoaded() {
		return videoAdManager.isLoaded();
	}

	public void showVideoAd(String scene) {
		videoAdManager.show();
	}

	public void loadAd(){
		runOnUiThread(()-> loadAdsNow());
	}

	/**
	 * Each ad loads only if it is not already loaded, so repeated calls do not restart a pending
	 * ad. Full-screen and native ads are skipped for buyers, while video loads either way.
	 */
	private void loadAdsNow(){
		if ( !fullAdManager.isLoaded() && !buyer )
		{
			fullAdManager.load();
		}

		if ( !videoAdManager.isLoaded() )
		{
			videoAdManager.load();
		}

		if ( !nativeAdManager.isLoaded() && !buyer )
		{
			nativeAdManager.load();
		}
	}

	/**
	 * The flag is written with commit, synchronously, before the store opens, so
	 * openSystemRateDialog will not prompt again even if the app is killed right after.
	 */
	public void openRate() {
        SharedPreferences.Editor editor = prefs.edit();
        rated = true;
        editor.putBoolean("isRate", true);
        editor.commit();
		StoreHelper.openStore(getPackageName());
	}

	public void openMoreGame() {
		StoreHelper.openMoreGames();
	}

	/**
	 * Once rated is true this returns without showing anything. Cancel leaves the flag false, so
	 * the prompt can appear again on a later call.
	 */
	public void openSystemRateDialog() {
		if(rated) return;

		runOnUiThread(()-> showRateDialogNow());
	}

	private void showRateDialogNow(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("Rate Me", (di, which) -> onRateClicked(di, which));
		builder.setNeutralButton("Cancel", (di, which) -> ignoreDialogClick(di, which));
		Dialog dialog = builder.create();
		// Any exception from show is swallowed, so the dialog simply does not appear, for example
		// if the activity is already finishing.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	private void onRateClicked(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = prefs.edit();
		rated = true;
		editor.putBoolean("isRate", true);
		editor.commit();
		StoreHelper.openStore(getPackageName());
	}

	public boolean isBuyer() {
		return buyer;
	}

	public boolean isRate() {
		return rated;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

		// Re-asserts the orientation chosen in initGame after every configuration change.
		if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	// iap process
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While billingHelper is null, results are dropped without reaching super. Otherwise super
        // receives only the results the helper does not claim.
        if(billingHelper == null) return;

        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
           Log.d(logTag, "onActivityResult handled by IABUtil.");
        }
    }

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Exceptions from starting an activity, such as no handler for the intent, are swallowed
		// so the purchase flow cannot crash the game.
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
		}
	}

	void logError(String msg) {
        Log.e(logTag, "**** Penguin Run: " + msg);
    }
	
	/**
	 * Starts a purchase with request code 10001. The result comes back through onActivityResult
	 * into purchaseListener, and an exception, such as a null helper before setup, is swallowed.
	 */
	public void buyItem(String str) {
        try {
			billingHelper.launchPurchaseFlow(CooYoUnityGameActivity.this,
                                                 str,
												 10001,
                                                 purchaseListener);
        } catch (Exception e) {
        }
    }

	/**
	 * For each configured product that is owned with state 0, this starts online verification. A
	 * purchase left unconsumed, for example after a network error, is still owned at the next
	 * query and is retried there.
	 */
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(logTag, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            }

            for(int i=0;i<productIds.length;i++)
            {
            	Purchase purchase = inventory.getPurchase(productIds[i]);
            	if ( purchase == null ) continue;

            	if ( purchase.getPurchaseState() == 0 )
            	{
            		verifyPurchaseOnline(purchase);
            	}
            }

            Log.d(logTag, "Initial inventory query finished; enabling main UI.");
        }
    };

	/**
	 * verifyPurchaseOnline returns true as soon as its thread starts, so this flow only logs. The
	 * buyer flag and consumption are applied later by that thread.
	 */
	public BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;

			if (result.isFailure()) {
				logError("Error purchasing: " + result);
				return;
			}

			if (!verifyPurchaseOnline(purchase)) {
				logError("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(logTag, "Purchase successful.");
		}
	};

	/**
	 * Runs on the UI thread. It persists the buyer flag, reports the SKU to the adapter, toasts,
	 * and hides the banner and native ads; from then on loadAdsNow skips full-screen and native
	 * ads.
	 */
	private void onPurchaseVerified(Purchase purchase)
	{
		System.out.println("PurchaseSuccess");

		buyer = true;
		prefs.edit().putBoolean("isBuyer", true).apply();

		if ( adAdapter != null )
		{
			adAdapter.paySuccssCallBack(purchase.getSku());
		}

		showMsgToast("Payment is processed success!");

		bannerAdManager.hide();
		nativeAdManager.hide();
	}

	/**
	 * Called on the verification thread for any non-empty server reply, not only the expected one.
	 * Each matching product id posts one consume, so a duplicated id would consume twice.
	 */
	private void onSkuPurchased(Purchase purchase)
	{
		for(int i=0;i<productIds.length;i++)
		{
			if ( purchase.getSku().equals(productIds[i]) )
			{
				Log.d(logTag, "Purchase success " + productIds[i]);

				runOnUiThread(()->consumePurchase(purchase));
			}
		}
	}

	/**
	 * Runs on the UI thread; a failure to start consumption is only printed, and the purchase
	 * stays owned for the next inventory query.
	 */
	private void consumePurchase(Purchase purchase)
	{
		try
		{
			billingHelper.consumeAsync(purchase, consumeListener);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// Callback for when a consumption is finished
	public BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
		// Only logs the result; the purchase was already applied in onPurchaseVerified before
		// consumption started.
		@Override
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			Log.d(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) return;

			if (result.isSuccess()) {
				Log.d(logTag, "Consumption successful. Provisioning.");
			}
			else {
				Log.d(logTag, "Error while consuming: " + result);
			}

			Log.d(logTag, "End consumption flow.");
		}
	};

	/**
	 * Sends siteCode, SKU, token and platform in a query string. The fetch runs on a new thread
	 * because Android forbids network access on the main thread.
	 */
	boolean verifyPurchaseOnline(Purchase purchase) {
		String sku = purchase.getSku();
		String token = purchase.getToken();
		String plat = PlatformUtil.getPlatform(this);

		final String url = "https://api.studio.example/checkiap.jsp?dev="+siteCode+"&sku="+sku+"&token="+token+"&plat="+plat;
		new Thread() {
			@Override
			public void run() {
				String key = StoreHelper.fetchText(url);
				// An empty reply means the fetch failed; the purchase is neither applied nor
				// consumed, so the next inventory query retries it.
				if(key.length() == 0 || key.equals("")) {
					showMsgToast("Network error,the payment will be processed by next time when you open this game!");

				} else {
					// Only this one expected reply marks the user as buyer; any other non-empty
					// reply still leads to consumption through onSkuPurchased.
					if(key.equals("loveyou")) {
						runOnUiThread(()->notifyPurchaseVerified(purchase));
					}

					onSkuPurchased(purchase);
				}
			}

			private void notifyPurchaseVerified(Purchase purchase){
				onPurchaseVerified(purchase);
			}
		}.start();

		return true;
	}

	private void showToastNow( String msg )
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts to the UI thread, so the verification thread and other background callers can use it.
	 */
	public void showMsgToast(final String msg) {
		runOnUiThread(()->showToastNow(msg));
	}

	@Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The Umeng pause comes first, so it still runs when the managers are null before
     * initialization and the catch skips the rest.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try{

        	UMGameAgent.onPause(this);
    		fullAdManager.onPause();
    		bannerAdManager.onPause();
			nativeAdManager.onPause();
			videoAdManager.onPause();

        }catch(Exception e){}
    }

    @Override
    protected synchronized void onResume() {
        super.onResume();
		try{

    		UMGameAgent.onResume(this);
        	fullAdManager.onResume();
        	bannerAdManager.onResume();
			nativeAdManager.onResume();
			videoAdManager.onResume();

        }catch(Exception e){}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing and then nulling the helper makes any pending billing callbacks return at
        // their null checks.
        if ( billingHelper != null )
		{
			try
			{
				billingHelper.dispose();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		}
        billingHelper = null;

        try{

    		fullAdManager.onDestroy();
    		bannerAdManager.onDestroy();
			nativeAdManager.onDestroy();
			videoAdManager.onDestroy();

        }catch(Exception e){}

        // Kill current process
        System.exit(0);
    }

	/**
	 * The url argument is not used; the native manager shows its own loaded ad.
	 */
	public void showNativeAdView(String url) {
		runOnUiThread(()-> showNativeAdNow());
	}

	private void showNativeAdNow(){
		nativeAdManager.show();
	}

	public void hideNativeAdView() {
		runOnUiThread(()->hideNativeAdOnUi());
	}

	private void hideNativeAdOnUi(){
		nativeAdManager.hide();
	}

	/**
	 * The url is passed to the banner manager on the UI thread.
	 */
	public void showBannerAdView(String url) {
		runOnUiThread(()-> showBannerNow(url));
	}

	private void showBannerNow(String url) {
		bannerAdManager.show(url);
	}

	public void hideBannerAdView() {
		runOnUiThread(()->hideBannerNow());
	}

	private void hideBannerNow(){
		bannerAdManager.hide();
	}

	/**
	 * The icon placement methods pass the url and the border offsets to the matching IconAdManager
	 * position; the bottom variant takes only a vertical border.
	 */
	public void showIconAdViewInLeft(String url, int xBorder, int yBorder) {
		runOnUiThread(()-> showIconLeftNow(url,xBorder,yBorder));
	}

	private void showIconLeftNow(String url,int xBorder, int yBorder){
		iconAdManager.showLeft(url, xBorder, yBorder);
	}

	public void showIconAdViewInRight(String url, int xBorder, int yBorder) {
		runOnUiThread(()->showIconRightNow(url,xBorder,yBorder));
	}

	private void showIconRightNow(String url, int xBorder, int yBorder ){
		iconAdManager.showRight(url, xBorder, yBorder);
	}


	public void showIconAdViewInLeftBottom(String url, int xBorder, int yBorder) {
		runOnUiThread(() -> showIconLeftBottomNow(url, xBorder, yBorder));
	}

	private void showIconLeftBottomNow(String url, int xBorder, int yBorder) {
		iconAdManager.showLeftBottom(url, xBorder, yBorder);
	}

	public void showIconAdViewInRightBottom(String url, int xBorder, int yBorder) {
		runOnUiThread(() -> showIconRightBottomNow(url, xBorder, yBorder));
	}

	private void showIconRightBottomNow(String url, int xBorder, int yBorder) {
		iconAdManager.showRightBottom(url, xBorder, yBorder);
	}

	public void showIconAdViewInBottom(String url, int yBorder) {
		runOnUiThread(()->showIconBottomNow(url,yBorder));
	}

	private void showIconBottomNow(String url, int yBorder) {
		iconAdManager.showBottom(url, yBorder);
	}

	public void hideIconAdView() {
		runOnUiThread(() -> hideIconNow());
	}

	private void hideIconNow() {
		iconAdManager.hide();
	}

    /**
     * The achievement and leaderboard methods are empty. The client reports itself disabled, and
     * value queries return 0.
     */
    public void showAchievementDialog() {
    }

    public void showLeaderBoardDialog() {
    }

    public void initAchievementAPIClient()
    {
    }

    public boolean isAchievementAPIClientEnable()
    {
        return false;
    }

	public void achievementSetValue(String pId, int val, int total){
	}

	public void achievementUnlock(String pId){
	}

    public int achievementGetValue(String pId) {
        return 0;
    }

    public void leaderboardSubmit(String pId, int val){
	}

	/**
	 * Cancel needs no action, because AlertDialog dismisses itself after any button click.
	 */
	private static void ignoreDialogClick(DialogInterface dialog, int which) {

	}
}
