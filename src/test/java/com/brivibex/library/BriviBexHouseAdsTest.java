/*
 * Runs BriviBexActivity's house ads in Robolectric against the config and images that HostServer
 * serves on the local host. It covers the full-screen ad dialog, the exit dialog, the more-games
 * link and HouseAdsController's weighted choice of ad. Each test starts the server, sets the
 * static flags and builds a fresh activity, then waits in await until the loading is done before
 * it acts. await alternates short sleeps with runs of the main looper, because the loading runs on
 * background threads and Robolectric's main looper runs its queued tasks only when idled. The
 * dialog tests identify the shown ad by one pixel of its image, then check the intent each button
 * starts and the callback line each close records.
 */
package com.brivibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brivibex.library.ads.ExitAdDialog;
import com.brivibex.library.ads.HouseAdsController;
import com.brivibex.library.utils.BriviBexUtils;
import com.brivibex.library.utils.FileUtil;

import hosts.HostServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** House full ad, exit ad and more games, with the server stand-in's config. */
@RunWith(RobolectricTestRunner.class)
public class BriviBexHouseAdsTest {
    // The server's config: weights 3, 2, 1; Robolectric's screen is portrait, hence full1.
    private static final String A = "com.houseads.alpha_full1_red", B = "com.houseads.beta_full1_green",
            C = "com.houseads.gamma_full1_blue", DEV = "https://play.google.com/store/apps/dev?id=1234567890";
    /**
     * JUnit makes one test-class object per test, so each test gets a fresh recorder; the close
     * tests look for their line in its calls.
     */
    private final RecordingCallback callback = new RecordingCallback();
    private BriviBexActivity activity;

    @Before
    public void setUp() {
        // start returns at once after its first run, so calling it before every test opens the
        // port only once per class loader.
        HostServer.start();
        // These static flags outlive the activity and the test, so each test sets them before the
        // activity is built; a test that fails before it puts isShowAllHouseAds back leaves no
        // trace in the next one.
        BriviBexActivity.showBannerAd = false;
        BriviBexActivity.isShowAllHouseAds = false;
        // setup() takes the activity through create, start, resume and visible, so dialogs can be
        // shown on it.
        activity = Robolectric.buildActivity(BriviBexActivity.class).setup().get();
    }

    private void initGame() throws InterruptedException {
        String[] none = {};
        // Empty id arrays and empty strings fill every argument but the callback; these tests read
        // only the house-ad config from the server.
        activity.InitGame(none, none, none, "", "", "", "", "", "", "", callback);
        // Runs what InitGame queued on the main looper before the polling starts.
        idle();
        // Images first: once they are saved the config thread has filled the weights, so reading
        // them does not race it.
        await(() -> imagesSaved() && activity.IsFullHouseAdLoaded());
    }

    private boolean imagesSaved() {
        // The images are stored with their config key as the internal file name; all three must
        // exist, since shownAd may match any of them.
        return FileUtil.isFileInternalExists(activity, A) && FileUtil.isFileInternalExists(activity, B)
                && FileUtil.isFileInternalExists(activity, C);
    }

    private static void idle() {
        // Robolectric's main looper runs queued tasks only when told to; idle runs those that are
        // due now, including work that a click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the background downloads, running the main looper meanwhile. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, which is about 10 seconds; the condition is checked first,
        // so one that already holds costs no sleep.
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
            Thread.sleep(50);
            idle();
        }
        // Fails the test on timeout instead of letting it go on against half-loaded state.
        assertTrue(done.getAsBoolean());
    }

    private String nextStarted() {
        // getNextStartedActivity returns and removes the next intent the activity started, so two
        // calls in a row see two different starts. Its data string is the URL opened; with nothing
        // started it returns null and this line throws.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private static void click(Dialog dialog, int id) {
        // The idle afterwards lets any work the click posted run before the asserts.
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The package of the served image that the dialog shows. */
    private static String shownAd(Dialog dialog) {
        ImageView image = dialog.findViewById(R.id.brivibex_adImageView);
        // Pixel (5, 5) of the shown bitmap is compared with the same pixel of each served image
        // file, so the three files are told apart by that one pixel.
        int pixel = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
        for (String key : new String[] {A, B, C}) {
            String file = "stubs/server/data/houseads.example/HouseAds/master/FullAds/" + key + ".jpg";
            if (BitmapFactory.decodeFile(file).getPixel(5, 5) == pixel) {
                // The key up to its first underscore is the app's package: for A, indexOf('_') is
                // 18 and the result is "com.houseads.alpha", which the store URL must carry.
                return key.substring(0, key.indexOf('_'));
            }
        }
        // With no file matching, the store-URL assert that follows fails.
        return "none";
    }

    @Test
    public void fullHouseAdShowsOpensStoreAndCloses() throws Exception {
        initGame();
        // "level_end" is only the name passed in; the close line checked below carries the
        // placement id that the close reports instead.
        activity.ShowFullHouseAd("level_end");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = shownAd(dialog);

        click(dialog, R.id.brivibex_adImageView);
        // Tapping the image opens the Play Store page of the ad on screen.
        assertEquals("market://details?id=" + shown, nextStarted());

        click(dialog, R.id.brivibex_closeBtn);
        assertFalse(dialog.isShowing());
        // The close button both hides the dialog and reports the close to the game through
        // onInterstitialAdClosed.
        assertTrue(callback.calls.contains("interstitialClosed FullHosuse"));
    }

    @Test
    public void exitAdMoreOpensDeveloperPageAndNoCloses() throws Exception {
        initGame();
        activity.ShowExitAd();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = shownAd(dialog);

        // The more button is clicked before the image, and nextStarted removes each intent it
        // reads, so each assert sees only its own click.
        click(dialog, R.id.brivibex_moreBtn);
        assertEquals(DEV, nextStarted());
        click(dialog, R.id.brivibex_adImageView);
        assertEquals("market://details?id=" + shown, nextStarted());

        click(dialog, R.id.brivibex_cancelBtn);
        assertFalse(dialog.isShowing());
        // Cancel reports OnExitAdClosed, which the recorder writes as "exitClosed".
        assertTrue(callback.calls.contains("exitClosed"));
    }

    @Test
    public void exitAdTapWithNoAdPickedOpensNothing() throws Exception {
        HouseAdsController controller = loadedController();
        // Every weight 0: no ad is picked.
        controller.UpdateAdConfig("{\"fullAds\": [[\"com.houseads.alpha\", \"red\", 0], [\"com.houseads.beta\", \"green\", 0], [\"com.houseads.gamma\", \"blue\", 0]]}");
        // Built directly rather than through ShowExitAd, so the dialog reads this controller's
        // zero weights.
        ExitAdDialog dialog = new ExitAdDialog(activity, controller);
        dialog.show();
        // Drops anything started while loading, so the null check sees only what the tap starts.
        shadowOf(activity).clearNextStartedActivities();
        click(dialog, R.id.brivibex_adImageView);
        // Null means the tap opened no store page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moreGameOpensDeveloperPageFromConfig() throws Exception {
        initGame();
        activity.MoreGame();
        idle();
        // The config's moreUrl holds only the developer id, as the last test shows, and MoreGame
        // must open the full developer-page URL with that id.
        assertEquals(DEV, nextStarted());
    }

    /** A controller of its own, loaded from the server as InitGame's is. */
    private HouseAdsController loadedController() throws InterruptedException {
        HouseAdsController controller = new HouseAdsController(activity, callback);
        // A non-null mMoreUrl shows that the config has been read, and the saved images show that
        // the downloads are done.
        await(() -> imagesSaved() && controller.mMoreUrl != null);
        return controller;
    }

    private static Map<String, Integer> weights(Object... keysAndWeights) {
        // Keys and weights alternate: weights(A, 3, B, 2) gives {A=3, B=2}. An odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String or a weight that is not
        // an Integer throws ClassCastException.
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < keysAndWeights.length; i += 2) {
            map.put((String) keysAndWeights[i], (Integer) keysAndWeights[i + 1]);
        }
        return map;
    }

    @Test
    public void weightedPickInProportionToWeight() throws Exception {
        Map<String, Integer> ads = loadedController().GetShowHouseFullAd();
        // The config as loaded: no app is installed and nothing has been shown yet, so all three
        // keys keep their full weights.
        assertEquals(weights(A, 3, B, 2, C, 1), ads);
        Map<String, Integer> counts = weights(A, 0, B, 0, C, 0);
        // Every count starts at 0, so merge adds one per draw; a drawn key other than A, B or C
        // would appear as a fourth entry.
        for (int i = 0; i < 6000; i++) {
            counts.merge(BriviBexUtils.GetHouseAd(ads), 1, Integer::sum);
        }
        // Expected 3000, 2000 and 1000; 300 is about eight standard deviations.
        assertEquals(3000, counts.get(A), 300);
        assertEquals(2000, counts.get(B), 300);
        assertEquals(1000, counts.get(C), 300);
        // An empty map gives the empty string, not null.
        assertEquals("", BriviBexUtils.GetHouseAd(new HashMap<>()));
    }

    @Test
    public void showsLowerWeightToOneAndSkipTheLastShown() throws Exception {
        HouseAdsController controller = loadedController();
        // Showing A drops it from the next choice and lowers its weight from 3 to 2.
        controller.UpdateAdHouseFullAdWeightSum(A);
        assertEquals(weights(B, 2, C, 1), controller.GetShowHouseFullAd());
        // Showing B brings A back at 2 and lowers B from 2 to 1.
        controller.UpdateAdHouseFullAdWeightSum(B);
        assertEquals(weights(A, 2, C, 1), controller.GetShowHouseFullAd());
        // A shown twice more goes from 2 to 1, then stays at 1, the floor; C, shown last, is
        // skipped, which leaves A at 1 and B at 1.
        controller.UpdateAdHouseFullAdWeightSum(A);
        controller.UpdateAdHouseFullAdWeightSum(A);
        controller.UpdateAdHouseFullAdWeightSum(C);
        assertEquals(weights(A, 1, B, 1), controller.GetShowHouseFullAd());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the controller sees the app
        // as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void installedAppsAreSkippedAndAllComeBackWhenNoneIsLeft() throws Exception {
        HouseAdsController controller = loadedController();
        install("com.houseads.beta");
        install("com.houseads.gamma");
        // One candidate left: it is offered even right after it was shown.
        controller.UpdateAdHouseFullAdWeightSum(A);
        // A's weight is 2 because it was shown once.
        assertEquals(weights(A, 2), controller.GetShowHouseFullAd());
        // With isShowAllHouseAds on, installed apps are offered again, but A, the last shown, is
        // still skipped: B at 2 and C at 1.
        BriviBexActivity.isShowAllHouseAds = true;
        assertEquals(weights(B, 2, C, 1), controller.GetShowHouseFullAd());
        BriviBexActivity.isShowAllHouseAds = false;
        // With all three installed none is left, so all three come back; A is still at 2 from its
        // one show and is not skipped, though it was shown last.
        install("com.houseads.alpha");
        assertEquals(weights(A, 2, B, 2, C, 1), controller.GetShowHouseFullAd());
    }

    @Test
    public void malformedConfigLeavesThePreviousState() throws Exception {
        HouseAdsController controller = loadedController();
        // Cut-off JSON, then a moreUrl of the wrong type; the asserts after them check that
        // neither call changed the weights or the URL read from the server.
        controller.UpdateAdConfig("{\"fullAds\": [[\"com.houseads.delta\"");
        controller.UpdateAdConfig("{\"moreUrl\": []}");
        assertEquals(weights(A, 3, B, 2, C, 1), controller.GetShowHouseFullAd());
        assertEquals("1234567890", controller.mMoreUrl);
    }
}
