/*
 * Drives CooYoUnityGameActivity under Robolectric as the game would, and checks its effects
 * through Robolectric shadows and other observable state. That state covers the adapter's recorded
 * callbacks, the "setting" preferences, the newest child of the root layout, started intents,
 * dialogs, toasts, log lines under the activity's tag and the clicks HostServer reports. launch is
 * the usual entry: it builds the activity, passes the ad ids and a base64 public key, calls
 * initGame and polls until the server's ad lists arrive. Main-looper work runs only when idle is
 * called, so most actions are followed by it. Purchases are JSON signed with the test keys, so
 * verification can be made to pass or fail.
 */
package com.badlogic.gdx.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.badlogic.gdx.RecordingAdAdapter;
import com.badlogic.gdx.b.AdLoader;
import com.umeng.analytics.ShadowMobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;

import hosts.HostServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** CooYoUnityGameActivity as Unity calls it, with the AdMob, billing and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CooYoUnityGameActivityTest {
    /**
     * The activity's log tag; log() searches only lines under this tag.
     */
    private static final String TAG = "com.badlogic.gdx.activity.CooYoUnityGameActivity";
    /**
     * The package that the store links in the rating test must name.
     */
    private static final String PKG = "com.veldenix.dragon.marble.blast";
    private static KeyPair keys;
    private RecordingAdAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // RSA generation is slow, so one pair is made and kept in the static field across test
        // instances. Its public half goes to initAdmobId, and its private half signs purchases.
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        HostServer.start();
        // Each test starts with the server answering unpaid, so no purchase makes a buyer unless a
        // test switches this.
        HostServer.answerPaid(false);
        // The network country decides whether the consent dialog appears: "de" brings it, "us"
        // does not.
        country("us");
    }

    private static void country(String iso) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso(iso);
    }

    private static void idle() {
        // Robolectric's main looper is paused, so posted work runs only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s, idling each round so work posted back from
        // background threads can run. The final assert fails if the condition never held.
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static CooYoUnityGameActivity create() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(CooYoUnityGameActivity.class).setup().get();
    }

    // Launch, ids and initGame, then the server's ad lists (native is the last one refreshed)
    private CooYoUnityGameActivity launch(String adId) throws Exception {
        CooYoUnityGameActivity a = create();
        adapter = new RecordingAdAdapter();
        // The same id fills all four ad slots; an empty id makes the activity fall back to house
        // ads.
        a.initAdmobId(adId, adId, adId, adId, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        a.initGame(new String[] {"coins", "noads"}, Configuration.ORIENTATION_LANDSCAPE, "1", adapter, "cooyo", "en");
        idle();
        // The native list is refreshed last, so once it holds this entry the other lists are in
        // place too.
        await(() -> Arrays.asList(AdLoader.nativeAdIds).contains("com.housead.arcade"));
        return a;
    }

    private static SharedPreferences prefs(CooYoUnityGameActivity a) {
        return a.getSharedPreferences("setting", 0);
    }

    private static RelativeLayout root(CooYoUnityGameActivity a) {
        // Views added later sit at the end of this layout, which is why top() yields the newest ad
        // view.
        return (RelativeLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View top(CooYoUnityGameActivity a) {
        return root(a).getChildAt(root(a).getChildCount() - 1);
    }

    private static String opened(CooYoUnityGameActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one start.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    private static void awaitClick(String query) throws InterruptedException {
        // Clicks reach the server from a background thread, so the check is polled.
        await(() -> HostServer.clicks().stream().anyMatch(q -> q.contains(query)));
    }

    // The dialog's one image (a house ad)
    private static ImageView image(View v) {
        // Searches depth-first and returns the first ImageView found, or null if there is none.
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) {
            ImageView found = image(((ViewGroup) v).getChildAt(n));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void launchMakesFullScreenSplashKeepsUuidAndHidesSplash() {
        CooYoUnityGameActivity a = create();
        assertTrue(UMConfigure.getInitStatus());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        UnityPlayer player = (UnityPlayer) root(a).getChildAt(0);
        assertTrue(player.getChildAt(0) instanceof ImageView);
        a.hideSplash();
        idle();
        assertEquals(0, player.getChildCount());

        // The uuid is made once and kept; an empty one is made again
        String uuid = prefs(a).getString("uuid", "");
        // 36 characters is the string form of a UUID: 32 hex digits and 4 hyphens.
        assertEquals(36, uuid.length());
        assertEquals(uuid, prefs(create()).getString("uuid", ""));
        // commit writes synchronously, so the next create reads the emptied value and must make a
        // new uuid.
        prefs(a).edit().putString("uuid", "").commit();
        assertEquals(36, prefs(create()).getString("uuid", "").length());
    }

    @Test
    public void launchReadsRateAndBuyerFlags() {
        CooYoUnityGameActivity a = create();
        assertFalse(a.isRate() || a.isBuyer());
        prefs(a).edit().putBoolean("isRate", true).putBoolean("isBuyer", true).commit();
        a = create();
        assertTrue(a.isRate() && a.isBuyer());
    }

    @Test
    public void initGameSetsUpAdsBillingAndReportsInitOver() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        assertEquals(Collections.singletonList("initOver"), adapter.calls);
        // Billing setup fails under Robolectric, yet initOver is still reported exactly once.
        assertTrue(log("Problem setting up in-app billing"));
        assertTrue(a.isHaveHouseFullAd());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void consentAskedInTheEeaOnceAndKept() throws Exception {
        country("de");
        launch("id");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The dialog cannot be dismissed without a choice, and its neutral button is hidden.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        Spanned msg = (Spanned) shadowOf(d).getMessage();
        assertEquals("https://api.studio.example/privacypolicy/cooyoprivacypolicy.html",
                msg.getSpans(0, msg.length(), URLSpan.class)[0].getURL());
        assertTrue(msg.toString().contains("Umeng"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // Declining counts as an answer: a second launch shows no new dialog, so the latest one is
        // still the first.
        launch("id");
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void analyticsReachUmeng() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        assertTrue(UMConfigure.getInitStatus());
        ShadowMobclickAgent.calls.clear();
        a.umengEvent("e1");
        a.umengEvent("e2", "v");
        a.umengEvent("e3", Collections.singletonMap("k", "v"));
        a.startLevel("1");
        a.finishLevel("2");
        a.failLevel("3");
        a.use("bomb", 4, 10);
        a.bonus(20, 2);
        a.bonus("gem", 5, 30, 4);
        a.buyItem("key", 6, 40);
        a.pay(0.99, 100, 5);
        a.pay(1.99, "order", 2, 0.5, 3);
        a.onProfileSignIn("p1");
        a.onProfileSignOff();
        a.setPlayerLevel(7);
        idle();
        // Typed values are recorded as doubles, so use("bomb", 4, 10) gives price=10.0.
        // onProfileSignIn records the stored uuid, not the "p1" it was passed.
        assertEquals(Arrays.asList("onEvent e1", "onEvent e2 v", "onEvent e3 {k=v}",
                "onEvent level_start {level=1}", "onEvent level_finish {level=2}", "onEvent level_fail {level=3}",
                "onEvent use {amount=4, item=bomb, price=10.0}", "onEvent bonus {coin=20.0, source=2}",
                "onEvent bonus {amount=5, item=gem, price=30.0, source=4}",
                "onEvent buy {amount=6, item=key, price=40.0}",
                "onEvent pay {cash=0.99, coin=100.0, source=5}",
                "onEvent pay {amount=2, cash=1.99, item=order, price=0.5, source=3}",
                "onProfileSignIn " + prefs(a).getString("uuid", ""), "onProfileSignOff",
                "onEvent player_level {level=7}"), ShadowMobclickAgent.calls);
    }

    @Test
    public void pauseAndResumeReachUmengAndBanner() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        ShadowMobclickAgent.calls.clear();
        a.onPause();
        a.onResume();
        // On each side, Umeng's call comes before the banner's.
        assertEquals(Arrays.asList("onPause", "AdView.pause", "onResume", "AdView.resume"), ShadowMobclickAgent.calls);
    }

    @Test
    public void houseFullAdLeastShownOpensStoreAndReportsClick() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        // With the other three at 2 shows, puzzle at 0 is the least shown, so it is picked, and
        // its count goes to 1.
        for (String id : new String[] {"bubble", "racing", "arcade"}) prefs(a).edit().putInt("com.housead." + id + "_showTimes_fullad", 2).commit();
        a.showHouseFullAd("level1");
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(1, prefs(a).getInt("com.housead.puzzle_showTimes_fullad", 0));
        image(d.getWindow().getDecorView()).performClick();
        assertEquals("market://details?id=com.housead.puzzle", opened(a));
        // The click report carries the ad id, its type and the position passed to showHouseFullAd.
        awaitClick("ad=com.housead.puzzle&adType=fullAd&pos=level1");
    }

    @Test
    public void fullAdShowsInterstitialAndFallsBackToHouseAd() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        a.loadAd();
        idle();
        assertTrue(a.isFullAdLoaded());
        a.showFullAd("pause");
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(android.R.id.closeButton).performClick();
        idle();
        assertFalse(d.isShowing());

        // Without an AdMob id the house full ad stands in
        a = launch("");
        a.loadAd();
        idle();
        assertTrue(a.isFullAdLoaded());
        a.showFullAd("pause");
        idle();
        assertNotNull(image(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void videoAdReportsTheReward() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        assertFalse(a.isVideoAdLoaded());
        a.loadAd();
        idle();
        assertTrue(a.isVideoAdLoaded());
        a.showVideoAd("shop");
        idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.closeButton).performClick();
        idle();
        // Closing the video reports true for the reward, after the initOver recorded by launch.
        assertEquals(Arrays.asList("initOver", "video true"), adapter.calls);
    }

    @Test
    public void nativeAndBannerShowAndHide() throws Exception {
        // An empty id makes both the native and the banner views house ads.
        CooYoUnityGameActivity a = launch("");
        a.loadAd();
        a.showNativeAdView("menu");
        idle();
        View nativeAd = top(a);
        assertEquals(View.VISIBLE, nativeAd.getVisibility());
        a.hideNativeAdView();
        idle();
        assertEquals(View.GONE, nativeAd.getVisibility());

        // The house banner stands in for AdMob's; update moves it on after 30 s
        a.showBannerAdView("menu");
        idle();
        View banner = top(a);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, bannerShows(a));
        a.update(20);
        idle();
        assertEquals(1, bannerShows(a));
        // 20 s plus 11 s is 31 s, past the 30 s limit, so the banner moves to the next ad and the
        // summed show count goes from 1 to 2.
        a.update(11);
        idle();
        assertEquals(2, bannerShows(a));
        a.hideBannerAdView();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    private static int bannerShows(CooYoUnityGameActivity a) {
        int n = 0;
        // Sums the show counts of the three house ads that can appear as banners.
        for (String id : new String[] {"racing", "puzzle", "arcade"}) n += prefs(a).getInt("com.housead." + id + "_showTimes_bannerad", 0);
        return n;
    }

    @Test
    public void iconAdsPlacedByCornerCountedAndClicked() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        int T = RelativeLayout.TRUE, L = RelativeLayout.ALIGN_PARENT_LEFT, R = RelativeLayout.ALIGN_PARENT_RIGHT,
                TOP = RelativeLayout.ALIGN_PARENT_TOP, BOT = RelativeLayout.ALIGN_PARENT_BOTTOM;
        Runnable[] calls = {() -> a.showIconAdViewInLeft("l", 10, 20), () -> a.showIconAdViewInRight("r", 10, 20),
                () -> a.showIconAdViewInLeftBottom("lb", 10, 20), () -> a.showIconAdViewInRightBottom("rb", 10, 20),
                () -> a.showIconAdViewInBottom("b", 20)};
        // Each placement must set two alignment rules to TRUE. The bottom-centered call takes no x
        // margin, so index 4 expects a left margin of 0.
        int[][] rules = {{L, TOP}, {R, TOP}, {L, BOT}, {R, BOT}, {RelativeLayout.CENTER_HORIZONTAL, BOT}};
        for (int n = 0; n < calls.length; n++) {
            calls[n].run();
            idle();
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) top(a).getLayoutParams();
            assertEquals(T, p.getRules()[rules[n][0]]);
            assertEquals(T, p.getRules()[rules[n][1]]);
            assertEquals(n < 4 ? 10 : 0, p.leftMargin);
            assertEquals(20, p.topMargin);
        }
        SharedPreferences s = prefs(a);
        // Five placements make five shows in total across the icon ads.
        assertEquals(5, s.getInt("com.housead.bubble_showTimes_iconad", 0) + s.getInt("com.housead.racing_showTimes_iconad", 0)
                + s.getInt("com.housead.arcade_showTimes_iconad", 0));
        View icon = top(a);
        // The newest icon is the one placed by showIconAdViewInBottom, so its click reports pos=b.
        icon.performClick();
        String id = opened(a).replace("market://details?id=", "");
        awaitClick("ad=" + id + "&adType=iconAd&pos=b");
        a.hideIconAdView();
        idle();
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void exitGameTogglesTheExitDialog() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        a.exitGame();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // A second call closes the dialog that the first one opened.
        a.exitGame();
        idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void rateMoreGamesAndSystemRateDialogOnlyUntilRated() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        a.openSystemRateDialog();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the store page of the app's own package and marks the user as
        // having rated.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + PKG, opened(a));
        assertTrue(a.isRate());
        a.openSystemRateDialog();
        idle();
        // Once rated, no new dialog appears.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());

        a = launch("id");
        // openRate opens the store page and keeps the flag both in memory and in preferences.
        a.openRate();
        idle();
        assertEquals("market://details?id=" + PKG, opened(a));
        assertTrue(prefs(a).getBoolean("isRate", false) && a.isRate());
        a.openMoreGame();
        idle();
        assertTrue(opened(a).startsWith("https://play.google.com/store/apps/dev?id="));
    }

    @Test
    public void orientationHoldsOnConfigurationChange() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        a.onConfigurationChanged(new Configuration());
        // The landscape orientation passed to initGame is still requested after a configuration
        // change.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    }

    private static boolean log(String part) {
        return ShadowLog.getLogsForTag(TAG).stream().anyMatch(l -> l.msg.contains(part));
    }

    private static Purchase purchase(String sku, KeyPair signer) throws Exception {
        // A minimal purchase: product id, token and purchaseState 0. The signature is SHA1withRSA
        // over the JSON's UTF-8 bytes, base64-encoded, checked against the key given to
        // initAdmobId.
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\",\"purchaseState\":0}";
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(signer.getPrivate());
        sig.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.getEncoder().encodeToString(sig.sign()));
    }

    private static void deliver(CooYoUnityGameActivity a, Purchase p) {
        // Response code 0 is the billing library's OK. This calls the listener directly with the
        // purchase, without a real billing client.
        a.billingHelper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(p));
    }

    @Test
    public void buyItemVerifiedOnlineMakesBuyer() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        a.buyItem("noads");
        // With no billing service under Robolectric, the purchase flow itself logs an error; the
        // purchase is delivered by hand below.
        assertTrue(log("Error purchasing"));
        a.showBannerAdView("menu");
        idle();
        View banner = top(a);
        HostServer.answerPaid(true);
        deliver(a, purchase("noads", keys));
        // Verification and consumption finish on other threads, so the test waits for both to
        // finish.
        await(() -> a.isBuyer() && log("Consumption finished"));
        // Becoming a buyer hides the banner shown earlier and reports the sku to the game.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Arrays.asList("initOver", "paid noads"), adapter.calls);
        assertTrue(prefs(a).getBoolean("isBuyer", false));
        assertEquals("Payment is processed success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseWithBadSignatureOrUnpaidAnswerMakesNoBuyer() throws Exception {
        CooYoUnityGameActivity a = launch("id");
        a.buyItem("noads");
        HostServer.answerPaid(true);
        // A purchase signed by a freshly made key fails verification even though the server would
        // answer paid.
        deliver(a, purchase("noads", KeyPairGenerator.getInstance("RSA").generateKeyPair()));
        assertTrue(log("Signature verification failed"));
        HostServer.answerPaid(false);
        deliver(a, purchase("coins", keys));
        // This purchase is correctly signed and still consumed, but the unpaid answer leaves the
        // user a non-buyer, and no paid callback reaches the game.
        await(() -> log("Consumption finished"));
        assertFalse(a.isBuyer());
        assertEquals(Collections.singletonList("initOver"), adapter.calls);
    }
}
