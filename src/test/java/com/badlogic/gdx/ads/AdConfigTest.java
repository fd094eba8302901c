/*
 * Robolectric tests for the house-ad engine driven through AdConfig, with shared preferences and a
 * real Activity set up before each test. setupAdapters fills AdLoader's per-type id lists from
 * bundled or stored data and copies bundled images into the image cache. startServices then
 * fetches config from the local HostServer, writes per-ad version keys into preferences, and
 * downloads images whose version rose. AdChooser reads those lists and show counts to pick the
 * next ad, and it reports clicks back to the server. Calls must go init, then setupAdapters, then
 * startServices or chooser calls.
 */
package com.badlogic.gdx.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.badlogic.gdx.b.AdCandidate;
import com.badlogic.gdx.b.AdChooser;
import com.badlogic.gdx.b.AdImageLoader;
import com.badlogic.gdx.b.AdLoader;
import com.badlogic.gdx.b.AdType;

import hosts.HostServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** House-ad engine (com.badlogic.gdx.b) through AdConfig, as CooYoUnityGameActivity calls it. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * Ad ids that are also package names. The bundled lists use only B, R and P, and the server's
     * lists add A.
     */
    private static final String B = "com.housead.bubble", R = "com.housead.racing",
            P = "com.housead.puzzle", A = "com.housead.arcade";
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("game", 0);
        // Runs before every test; each test then calls setupAdapters itself, because the loader
        // and chooser read the lists it builds.
        AdConfig.init(activity, "android", "1.0", false, 1, prefs, "google");
    }

    /**
     * Reads the file at the path AdImageLoader computes, so assertions check what the engine
     * actually wrote to disk.
     */
    private byte[] cached(String id, AdType type) throws Exception {
        return Files.readAllBytes(Paths.get(AdImageLoader.getImagePath(id, type)));
    }

    /**
     * Bundled copy under assets/adimages with the same file name, used as the expected content
     * wherever no download replaced it.
     */
    private byte[] asset(String id, AdType type) throws Exception {
        try (InputStream in = activity.getAssets().open("adimages/" + AdImageLoader.getImageName(id, type))) {
            return in.readAllBytes();
        }
    }

    /**
     * The copy HostServer serves, read from the stub data tree relative to the working directory.
     */
    private static byte[] served(String id, AdType type) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/data/api1.adhost.example/adpics", AdImageLoader.getImageName(id, type)));
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts once more so a timeout fails
     * instead of passing silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Candidates' index values in the order the chooser returns them, so ordering checks read like
     * [1, 0].
     */
    private static List<Integer> iconOrder() {
        List<Integer> order = new ArrayList<>();
        for (AdCandidate c : AdChooser.getIconAdCandidates()) order.add(c.index);
        return order;
    }

    @Test
    public void bundledListsThenServerRefresh() throws Exception {
        // Started before any engine call so the later startServices fetch finds a server.
        HostServer.start();
        AdConfig.setupAdapters();
        assertArrayEquals(new String[] {B, R}, AdLoader.iconAdIds);
        assertArrayEquals(new String[] {B, P}, AdLoader.fullAdIds);
        assertArrayEquals(new String[] {R, P}, AdLoader.bannerAdIds);
        assertArrayEquals(new String[] {B, R}, AdLoader.nativeAdIds);
        // Right after setupAdapters, each listed ad's cached image is a byte copy of its bundled
        // asset.
        assertArrayEquals(asset(R, AdType.iconAd), cached(R, AdType.iconAd));
        assertArrayEquals(asset(P, AdType.fullAd), cached(P, AdType.fullAd));
        assertArrayEquals(asset(P, AdType.bannerAd), cached(P, AdType.bannerAd));
        assertArrayEquals(asset(B, AdType.nativeAd), cached(B, AdType.nativeAd));

        AdConfig.startServices();
        // Expected keys are the id plus a per-type suffix (_iver icon, _fver full, _bver banner,
        // _nver native), each holding the server's version.
        String want = R + "_iver=2 " + A + "_iver=1 " + B + "_fver=2 " + R + "_fver=1 " + A + "_fver=1 "
                + P + "_bver=2 " + A + "_bver=1 " + B + "_nver=2 " + A + "_nver=1";
        // The refresh finishes off the test thread. A native list of length 3 shows the lists were
        // replaced as well as the versions stored.
        await(() -> {
            for (String kv : want.split(" ")) {
                String[] p = kv.split("=");
                // A key not yet written reads 0, which keeps the wait going.
                if (prefs.getInt(p[0], 0) != Integer.parseInt(p[1])) return false;
            }
            return AdLoader.nativeAdIds.length == 3;
        });
        // Example: the icon list goes from bundled [B, R] to the server's [B, R, A], and the full
        // list grows from [B, P] to four entries.
        assertArrayEquals(new String[] {B, R, A}, AdLoader.iconAdIds);
        assertArrayEquals(new String[] {B, R, P, A}, AdLoader.fullAdIds);
        assertArrayEquals(new String[] {R, P, A}, AdLoader.bannerAdIds);
        assertArrayEquals(new String[] {B, R, A}, AdLoader.nativeAdIds);
        assertEquals("true", prefs.getString("iconAdSort", null));
        // Versions that rose are downloaded, the others keep the bundled image.
        assertArrayEquals(served(R, AdType.iconAd), cached(R, AdType.iconAd));
        // A had no stored version, so its default of 0 makes even version 1 a rise and its icon is
        // downloaded.
        assertArrayEquals(served(A, AdType.iconAd), cached(A, AdType.iconAd));
        assertArrayEquals(asset(B, AdType.iconAd), cached(B, AdType.iconAd));
        assertArrayEquals(served(B, AdType.fullAd), cached(B, AdType.fullAd));
        assertArrayEquals(asset(P, AdType.fullAd), cached(P, AdType.fullAd));
        assertArrayEquals(served(P, AdType.bannerAd), cached(P, AdType.bannerAd));
        assertArrayEquals(asset(R, AdType.bannerAd), cached(R, AdType.bannerAd));
        assertArrayEquals(served(B, AdType.nativeAd), cached(B, AdType.nativeAd));
    }

    @Test
    public void storedListWinsAndCachedImageIsKept() throws Exception {
        // Stored lists use "id:version" entries. With R:1 the icon list becomes just R, while the
        // full list has no stored key and stays bundled.
        prefs.edit().putString("iconAdListNew", R + ":1").apply();
        Files.createDirectories(Paths.get(AdImageLoader.getImageDir()));
        // One-byte file already cached for B's full ad at version 1; setupAdapters must keep it
        // rather than copy the asset over it.
        Files.write(Paths.get(AdImageLoader.getImageDir()).resolve("com_housead_bubble_full_1.jpg"), new byte[] {7});
        AdConfig.setupAdapters();
        assertArrayEquals(new String[] {R}, AdLoader.iconAdIds);
        assertArrayEquals(new String[] {B, P}, AdLoader.fullAdIds);
        assertArrayEquals(new byte[] {7}, cached(B, AdType.fullAd));
    }

    @Test
    public void leastShownFirstSkippingInstalledApps() throws Exception {
        AdConfig.setupAdapters();
        // With true the pick moves on between calls (B, then P). With false the same ad B comes
        // back twice.
        assertEquals(B, AdChooser.nextFullAd(true));
        assertEquals(P, AdChooser.nextFullAd(true));
        assertEquals(B, AdChooser.nextFullAd(false));
        assertEquals(B, AdChooser.nextFullAd(false));
        assertEquals(R, AdChooser.nextBannerAd(true));
        assertEquals(P, AdChooser.nextBannerAd(true));
        assertEquals(B, AdChooser.nextNativeAd(true));
        assertEquals(R, AdChooser.nextNativeAd(true));

        PackageInfo installed = new PackageInfo();
        installed.packageName = B;
        // Once B is installed it is skipped: full falls to P, native to R, and only icon index 1
        // remains.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertEquals(P, AdChooser.nextFullAd(false));
        assertEquals(R, AdChooser.nextNativeAd(false));
        assertEquals(List.of(1), iconOrder());
    }

    @Test
    public void iconSortSwitchAndClickReport() throws Exception {
        HostServer.start();
        AdConfig.setupAdapters();
        // Without show counts, icons keep list order. Raising B's icon count to 2 puts R first,
        // least shown first.
        assertEquals(List.of(0, 1), iconOrder());
        prefs.edit().putInt(B + "_showTimes_iconad", 2).apply();
        assertEquals(List.of(1, 0), iconOrder());
        // With iconAdSort "false", show counts are ignored and list order returns even though B's
        // count is still 2.
        prefs.edit().putString("iconAdSort", "false").apply();
        assertEquals(List.of(0, 1), iconOrder());

        // Sent asynchronously. The query carries the platform and the "1.0" passed to init as
        // imei, plus ad, type and position.
        AdChooser.reportClick(R, AdType.iconAd, "left");
        await(() -> HostServer.clicks().contains(
                "plat=android&imei=1.0&ad=" + R + "&adType=iconAd&pos=left"));
    }
}
