/*
 * Plays the game engine's role for two game activities under Robolectric: each test starts
 * HostServer, builds the activity, initialises it with a callback proxy that prints every call,
 * then shows each kind of ad and closes the dialog it opens. Ad readiness is polled by waitFor,
 * which idles the main looper between sleeps so work posted from background threads can land. The
 * helpers run posted main-looper work before reading dialogs, alarms or views. Each test ends by
 * draining and printing the intents the activity started.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.AdAdapter;
import com.badlogic.gdx.activity.CooYoUnityGameActivity;
import com.brivibex.library.BriviBexActivity;
import com.brivibex.library.BriviBexPluginCallback;

import hosts.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Unity's part, played here: starts each activity, calls its public methods on the UI thread as
 * the game does, and prints what comes back. Run with `mvn -B -q -Pstart test` (README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void briviBexActivity() {
        // Started before the activity is built, so it is up when setup() runs the activity's
        // lifecycle.
        HostServer.start();
        // A static field, so it stays set for any later activity in the same JVM.
        BriviBexActivity.showBannerAd = true;
        // setup() drives the activity through create, start and resume, as a launch would.
        BriviBexActivity a = Robolectric.buildActivity(BriviBexActivity.class).setup().get();
        a.InitGame(new String[] {"coins_100"}, new String[] {"no_ads"}, new String[0],
                "inter-unit", "reward-unit", "banner-unit", "", "", "NO-KEY", "test",
                printer(BriviBexPluginCallback.class));
        // The last served image first: by then the config thread has filled the house-ad weights.
        waitFor("house ads", () -> new File(a.getFilesDir(), "com.houseads.gamma_full1_blue").exists()
                && a.IsFullHouseAdLoaded());
        a.ShowBannerAd("bottom");
        say("interstitial loaded: " + a.IsInterstitialLoaded());
        a.ShowInterstitial("level_end");
        closeDialog();
        a.ShowRewardedVideo("extra_life");
        closeDialog();
        a.ShowFullHouseAd("menu");
        closeDialog();
        a.BuyItem("coins_100");
        a.UMEvent("example_event", new HashMap<>());
        a.CreateLocalNotification(60, "ticker", false, true, "Come back!", 7);
        // Runs any work posted to the main looper before the alarm is looked up.
        idle();
        // getNextScheduledAlarm is null when no alarm was set, so this prints false in that case.
        say("notification alarm set: "
                + (shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null));
        // Lists every intent the activity started during the test, such as store pages opened by
        // taps or by buyItem.
        printStarted(a);
    }

    @Test
    public void cooYoUnityGameActivity() {
        HostServer.start();
        CooYoUnityGameActivity a = Robolectric.buildActivity(CooYoUnityGameActivity.class).setup().get();
        a.initAdmobId("full-unit", "video-unit", "native-unit", "banner-unit", "NO-KEY");
        a.initGame(new String[] {"coins_100"}, 1, "example", printer(AdAdapter.class), "site", "en");
        idle();
        a.loadAd();
        waitFor("full ad", a::isFullAdLoaded);
        a.showFullAd("level_end");
        closeDialog();
        waitFor("video ad", a::isVideoAdLoaded);
        a.showVideoAd("extra_life");
        closeDialog();
        a.showBannerAdView("bottom");
        a.showIconAdViewInLeft("menu", 10, 10);
        a.showNativeAdView("");
        a.buyItem("coins_100");
        a.exitGame();
        idle();
        // The latest dialog is the most recent one shown, here expected to come from exitGame.
        say("exit dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        // The content view's first child is the game's root layout; each of its direct children is
        // printed with whether it is on screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            say("view on screen: " + v.getClass().getSimpleName() + (v.isShown() ? " shown" : " hidden"));
        }
        printStarted(a);
    }

    /** The game's callback object: prints every call it gets. */
    private static <T> T printer(Class<T> type) {
        // Every call on the proxy prints and returns null, which fits the void methods of
        // AdAdapter.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            // args is null for a method with no parameters; deepToString also prints nested
            // arrays.
            say("callback " + m.getName() + (args == null ? "" : Arrays.deepToString(args)));
            return null;
        }));
    }

    /** Prints the dialog on screen, then closes it as the player would. */
    private static void closeDialog() {
        // Idles first so a dialog shown through posted work is on screen before it is read, and
        // again after dismissal so work posted by the close runs before the next step.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        say("dialog shown: " + d.getClass().getName() + " showing=" + d.isShowing());
        d.dismiss();
        idle();
    }

    private static void printStarted(Activity a) {
        // Each call removes one recorded intent and returns null once none are left, so the loop
        // empties the list.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            say("intent started: " + i);
        }
    }

    private static void waitFor(String what, BooleanSupplier ready) {
        // At most 100 rounds of 100 ms, about 10 seconds; each round idles first so results posted
        // to the main looper by background threads are applied.
        for (int i = 0; i < 100 && !ready.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // On interruption it returns without printing the ready line.
                return;
            }
        }
        // Prints the final check, so a timeout shows as false.
        say(what + " ready: " + ready.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String line) {
        // The prefix marks lines printed by the test rather than by the activity.
        System.out.println("[unity] " + line);
    }
}
