/*
 * Robolectric tests for BriviBexActivity, the activity that hosts the Unity view. Launch builds a
 * RelativeLayout holding the Unity view with a splash image and a banner slot, reads stored pay
 * and rate flags, and creates a notification channel. InitGame starts the ad SDKs and fetches
 * house-ad config from the local HostServer, and the activity reports back as strings collected by
 * RecordingCallback. Other tests cover interstitial, rewarded and banner ads, analytics events,
 * store and mail intents, and local notifications. The static flags showBannerAd and isDebug are
 * shared across tests, and most checks need the main looper idled first, because the activity
 * posts its work there.
 */
package com.brivibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivibex.library.localnotification.LocalNotificationReceiver;
import com.brivibex.library.utils.FileUtil;
import com.google.android.gms.ads.AdView;
import com.umeng.analytics.ShadowMobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import hosts.HostServer;

@RunWith(RobolectricTestRunner.class)
public class BriviBexActivityTest {
    /**
     * Tag under which the activity logs; logs() counts its messages.
     */
    private static final String TAG = BriviBexActivity.class.getCanonicalName();
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void reset() {
        // Static fields outlive a single test and InitGame sets isDebug to true, so both are reset
        // before every test.
        BriviBexActivity.showBannerAd = false;
        BriviBexActivity.isDebug = false;
    }

    /**
     * setup() runs create, start and resume, so the layout exists on return.
     */
    private static BriviBexActivity launch() {
        return Robolectric.buildActivity(BriviBexActivity.class).setup().get();
    }

    /**
     * Starts the server first so the house-ad fetch InitGame begins finds it. Product id arrays
     * are empty, so billing has nothing to price.
     */
    private BriviBexActivity initGame() {
        HostServer.start();
        BriviBexActivity a = launch();
        a.InitGame(new String[0], new String[0], new String[0], "interstitial", "rewarded", "banner", "", "", "key", "test", callback);
        return a;
    }

    /**
     * Runs every task queued on the main looper, so posted view changes and ad callbacks land
     * before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts this tag's log lines whose message starts with the prefix.
     */
    private static long logs(String start) {
        return ShadowLog.getLogsForTag(TAG).stream().filter(l -> l.msg.startsWith(start)).count();
    }

    /** The layout that holds the Unity view (and the banner) */
    private static ViewGroup layout(BriviBexActivity a) {
        // First child of the content frame. Launch shows it is a RelativeLayout with the Unity
        // view at 0 and the banner holder at 1.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The newest dialog is the showing ad. Clicking the platform close-button id closes it, and
     * idling lets the close callbacks run before the check.
     */
    private static void closeAd() {
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.findViewById(android.R.id.closeButton).performClick();
        idle();
        assertFalse(ad.isShowing());
    }

    @Test
    public void launchPutsSplashOverUnityViewInBannerLayoutAndReadsFlags() {
        // commit() writes synchronously, so both flags are stored before the launched activity
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_file_key", 0).edit()
                .putBoolean("pay_user_key", true).putBoolean("rate_us_key", true).commit();
        BriviBexActivity.showBannerAd = true;
        BriviBexActivity a = launch();
        assertTrue(layout(a) instanceof RelativeLayout);
        ViewGroup unity = (ViewGroup) layout(a).getChildAt(0);
        assertTrue(unity instanceof UnityPlayer);
        // The splash image sits inside the Unity view as its first child.
        assertTrue(unity.getChildAt(0) instanceof ImageView);
        assertTrue(a.IsPayUser());
        assertTrue(a.IsRateUs());
        // The channel is created at launch, with no InitGame needed.
        assertEquals("BriviBex", a.getSystemService(NotificationManager.class).getNotificationChannels().get(0).getName());
    }

    @Test
    public void initGameStartsAdsAndHouseAdsThenHidesSplash() throws Exception {
        BriviBexActivity.showBannerAd = true;
        BriviBexActivity a = initGame();
        idle();
        assertTrue(callback.calls.contains("initOver"));
        assertTrue(BriviBexActivity.isDebug);
        // Exactly one adapter-name log, for the MobileAds adapter.
        assertEquals(1, logs("Adapter name: com.google.android.gms.ads.MobileAds"));
        // With showBannerAd set, the banner holder at index 1 contains an AdView.
        assertTrue(((ViewGroup) layout(a).getChildAt(1)).getChildAt(0) instanceof AdView);
        ViewGroup unity = (ViewGroup) layout(a).getChildAt(0);
        assertEquals(1, unity.getChildCount());
        // The splash survives the first idle and is gone only after 250 ms of looper time, so its
        // removal is delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, unity.getChildCount());
        // The server's config is saved before its images are fetched.
        for (int i = 0; i < 400 && !FileUtil.isFileInternalExists(a, "com.houseads.alpha_full1_red"); i++) {
            Thread.sleep(50);
        }
        assertTrue(FileUtil.isFileInternalExists(a, "com.houseads.alpha_full1_red"));
        // The saved config is kept under the internal file name "AdConfig".
        assertTrue(FileUtil.getFileInternal(a, "AdConfig").contains("com.houseads.alpha"));
    }

    @Test
    public void interstitialWithNoneReadyReloadsThenShowsAndCloses() {
        BriviBexActivity a = initGame();
        // With nothing loaded no dialog opens. After idling there are two AdLoaded logs, one from
        // InitGame and one from the reload that followed.
        a.ShowInterstitial("start");
        assertNull(ShadowDialog.getLatestDialog());
        idle();
        assertEquals(2, logs("InterstitialAd AdLoaded"));
        assertTrue(a.IsInterstitialLoaded());
        a.ShowInterstitial("level1");
        closeAd();
        // The close callback names the ad class that was shown.
        assertTrue(callback.calls.contains("interstitialClosed com.google.android.gms.ads.interstitial.InterstitialAd"));
        // Still loaded after closing, so a new interstitial was loaded once the first closed.
        assertTrue(a.IsInterstitialLoaded());
    }

    @Test
    public void rewardedVideoReportsReward() {
        BriviBexActivity a = initGame();
        idle();
        assertTrue(a.IsRewardedVideoLoaded());
        a.ShowRewardedVideo("shop");
        closeAd();
        // Closing a rewarded ad reports the reward as true.
        assertTrue(callback.calls.contains("rewarded true"));
        idle();
        // A second call while the ad shows fails to show it, and still answers, unrewarded.
        a.ShowRewardedVideo("shop");
        a.ShowRewardedVideo("shop");
        // The last two callbacks are checked, so earlier answers don't matter.
        assertEquals(Arrays.asList("rewarded true", "rewarded false"), callback.calls.subList(callback.calls.size() - 2, callback.calls.size()));
    }

    @Test
    public void bannerShowsAndHides() {
        BriviBexActivity.showBannerAd = true;
        BriviBexActivity a = initGame();
        idle();
        AdView banner = (AdView) ((ViewGroup) layout(a).getChildAt(1)).getChildAt(0);
        // After loading, the banner holds one child view.
        assertEquals(1, banner.getChildCount());
        a.ShowBannerAd("bottom");
        assertEquals(View.VISIBLE, banner.getVisibility());
        // GONE rather than INVISIBLE, so the hidden banner takes no layout space.
        a.HideBannerAd("bottom");
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void analyticsReachUmeng() {
        BriviBexActivity a = launch();
        // The analytics SDK is initialised during launch.
        assertTrue(UMConfigure.getInitStatus());
        // Cleared so only the calls below are compared.
        ShadowMobclickAgent.calls.clear();
        a.UMEvent("e1");
        a.UMEvent("e2", "label");
        a.UMEvent("e3", Collections.singletonMap("k", "v"));
        a.UMStartLevel("1");
        a.UMFinishLevel("2");
        a.UMFailLevel("3");
        a.UMPay(0.99, 100, 1);
        a.UMPay(1.99, "order", 2, 0.5, 3);
        a.UMUse("bomb", 4, 10);
        a.UMBonus(20, 2);
        a.UMBonus("gem", 5, 30, 4);
        a.UMBuyItem("key", 6, 40);
        idle();
        // Level calls become level_start, finish or fail events with a level key. Example:
        // UMPay(0.99, 100, 1) gives pay with cash 0.99, coin 100.0 and source 1, and the maps
        // print in key order.
        assertEquals(Arrays.asList("onEvent e1", "onEvent e2 label", "onEvent e3 {k=v}",
                "onEvent level_start {level=1}", "onEvent level_finish {level=2}", "onEvent level_fail {level=3}",
                "onEvent pay {cash=0.99, coin=100.0, source=1}",
                "onEvent pay {amount=2, cash=1.99, item=order, price=0.5, source=3}",
                "onEvent use {amount=4, item=bomb, price=10.0}", "onEvent bonus {coin=20.0, source=2}",
                "onEvent bonus {amount=5, item=gem, price=30.0, source=4}",
                "onEvent buy {amount=6, item=key, price=40.0}"), ShadowMobclickAgent.calls);
    }

    @Test
    public void rateUsOpensStorePageAndKeepsFlag() {
        BriviBexActivity a = launch();
        // A fresh install has both flags false.
        assertFalse(a.IsRateUs());
        assertFalse(a.IsPayUser());
        a.RateUs();
        // Opens the store page for the package through a market: URI.
        assertEquals("market://details?id=com.veldenix.dragon.marble.blast", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.IsRateUs());
        // The flag is both answered and persisted under rate_us_key.
        assertTrue(a.getSharedPreferences("preference_file_key", 0).getBoolean("rate_us_key", false));
    }

    @Test
    public void joinQQGroupAnswersWhetherAnAppTakesIt() {
        BriviBexActivity a = launch();
        // Makes starting an unresolvable intent fail, so with no matching app JoinQQGroup answers
        // false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(a.JoinQQGroup("abc"));
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.JumpActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mqqopensdkapi");
        // Registers an activity whose VIEW/DEFAULT filter takes the mqqopensdkapi scheme, so the
        // group intent now resolves.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(qq, filter);
        assertTrue(a.JoinQQGroup("abc"));
        // The key is URL-encoded inside the data: "&k=abc" appears as "%26k%3Dabc".
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("%26k%3Dabc"));
    }

    @Test
    public void sendMailOpensChooser() {
        BriviBexActivity a = launch();
        // The mail intent travels inside a chooser as EXTRA_INTENT.
        a.SendMail("help@example.com", "Hi", "Text");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void localNotificationIsScheduledFiredAndCancelled() {
        BriviBexActivity a = launch();
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        NotificationManager notifications = a.getSystemService(NotificationManager.class);
        // Arguments are a 60-second delay, ticker, two flags, text and notification id 7.
        a.CreateLocalNotification(60, "Ticker", true, true, "Come back", 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger is 60 000 ms after elapsedRealtime, so the delay is in seconds on the
        // elapsed-realtime clock.
        assertEquals(60_000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());
        // Delivers the alarm's saved intent straight to the receiver, as firing would.
        new LocalNotificationReceiver().onReceive(a, fired);
        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", n.tickerText);
        // With both flags true the notification is ongoing and shows its time.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_WHEN));
        assertEquals(BriviBexActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        a.CreateLocalNotification(60, "Ticker", false, false, "Later", 8);
        // Cancels both scheduled alarms (ids 7 and 8) and the shown notification.
        a.CancelNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void hideSplashRemovesIt() {
        BriviBexActivity a = launch();
        ViewGroup unity = (ViewGroup) layout(a);
        assertEquals(1, unity.getChildCount());
        a.HideSplash();
        idle();
        assertEquals(0, unity.getChildCount());
        // A second call after the splash is gone must not throw.
        a.HideSplash();
    }
}
