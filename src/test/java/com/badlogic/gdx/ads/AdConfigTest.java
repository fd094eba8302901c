package com.badlogic.gdx.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.badlogic.gdx.b.a_2;
import com.badlogic.gdx.b.b_2;
import com.badlogic.gdx.b.d_2;
import com.badlogic.gdx.b.e;
import com.badlogic.gdx.b.i;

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
    private static final String B = "com.housead.bubble", R = "com.housead.racing",
            P = "com.housead.puzzle", A = "com.housead.arcade";
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences("game", 0);
        AdConfig.init(activity, "android", "1.0", false, 1, prefs, "google");
    }

    private byte[] cached(String id, d_2 type) throws Exception {
        return Files.readAllBytes(Paths.get(a_2.a(id, type)));
    }

    private byte[] asset(String id, d_2 type) throws Exception {
        try (InputStream in = activity.getAssets().open("adimages/" + a_2.b(id, type))) {
            return in.readAllBytes();
        }
    }

    private static byte[] served(String id, d_2 type) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/data/api1.adhost.example/adpics", a_2.b(id, type)));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private static List<Integer> iconOrder() {
        List<Integer> order = new ArrayList<>();
        for (i c : e.a()) order.add(c.a);
        return order;
    }

    @Test
    public void bundledListsThenServerRefresh() throws Exception {
        HostServer.start();
        AdConfig.setupAdapters();
        assertArrayEquals(new String[] {B, R}, b_2.i);
        assertArrayEquals(new String[] {B, P}, b_2.j_2);
        assertArrayEquals(new String[] {R, P}, b_2.k);
        assertArrayEquals(new String[] {B, R}, b_2.l);
        assertArrayEquals(asset(R, d_2.iconAd), cached(R, d_2.iconAd));
        assertArrayEquals(asset(P, d_2.fullAd), cached(P, d_2.fullAd));
        assertArrayEquals(asset(P, d_2.bannerAd), cached(P, d_2.bannerAd));
        assertArrayEquals(asset(B, d_2.nativeAd), cached(B, d_2.nativeAd));

        AdConfig.startServices();
        String want = R + "_iver=2 " + A + "_iver=1 " + B + "_fver=2 " + R + "_fver=1 " + A + "_fver=1 "
                + P + "_bver=2 " + A + "_bver=1 " + B + "_nver=2 " + A + "_nver=1";
        await(() -> {
            for (String kv : want.split(" ")) {
                String[] p = kv.split("=");
                if (prefs.getInt(p[0], 0) != Integer.parseInt(p[1])) return false;
            }
            return b_2.l.length == 3;
        });
        assertArrayEquals(new String[] {B, R, A}, b_2.i);
        assertArrayEquals(new String[] {B, R, P, A}, b_2.j_2);
        assertArrayEquals(new String[] {R, P, A}, b_2.k);
        assertArrayEquals(new String[] {B, R, A}, b_2.l);
        assertEquals("true", prefs.getString("iconAdSort", null));
        // Versions that rose are downloaded, the others keep the bundled image.
        assertArrayEquals(served(R, d_2.iconAd), cached(R, d_2.iconAd));
        assertArrayEquals(served(A, d_2.iconAd), cached(A, d_2.iconAd));
        assertArrayEquals(asset(B, d_2.iconAd), cached(B, d_2.iconAd));
        assertArrayEquals(served(B, d_2.fullAd), cached(B, d_2.fullAd));
        assertArrayEquals(asset(P, d_2.fullAd), cached(P, d_2.fullAd));
        assertArrayEquals(served(P, d_2.bannerAd), cached(P, d_2.bannerAd));
        assertArrayEquals(asset(R, d_2.bannerAd), cached(R, d_2.bannerAd));
        assertArrayEquals(served(B, d_2.nativeAd), cached(B, d_2.nativeAd));
    }

    @Test
    public void storedListWinsAndCachedImageIsKept() throws Exception {
        prefs.edit().putString("iconAdListNew", R + ":1").apply();
        Files.createDirectories(Paths.get(a_2.a()));
        Files.write(Paths.get(a_2.a()).resolve("com_housead_bubble_full_1.jpg"), new byte[] {7});
        AdConfig.setupAdapters();
        assertArrayEquals(new String[] {R}, b_2.i);
        assertArrayEquals(new String[] {B, P}, b_2.j_2);
        assertArrayEquals(new byte[] {7}, cached(B, d_2.fullAd));
    }

    @Test
    public void leastShownFirstSkippingInstalledApps() throws Exception {
        AdConfig.setupAdapters();
        assertEquals(B, e.c(true));
        assertEquals(P, e.c(true));
        assertEquals(B, e.c(false));
        assertEquals(B, e.c(false));
        assertEquals(R, e.a(true));
        assertEquals(P, e.a(true));
        assertEquals(B, e.b(true));
        assertEquals(R, e.b(true));

        PackageInfo installed = new PackageInfo();
        installed.packageName = B;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertEquals(P, e.c(false));
        assertEquals(R, e.b(false));
        assertEquals(List.of(1), iconOrder());
    }

    @Test
    public void iconSortSwitchAndClickReport() throws Exception {
        HostServer.start();
        AdConfig.setupAdapters();
        assertEquals(List.of(0, 1), iconOrder());
        prefs.edit().putInt(B + "_showTimes_iconad", 2).apply();
        assertEquals(List.of(1, 0), iconOrder());
        prefs.edit().putString("iconAdSort", "false").apply();
        assertEquals(List.of(0, 1), iconOrder());

        e.a(R, d_2.iconAd, "left");
        await(() -> HostServer.clicks().contains(
                "plat=android&imei=1.0&ad=" + R + "&adType=iconAd&pos=left"));
    }
}
