package com.badlogic.gdx.b;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.InputStream;

/**
 * Shared ad state. a(...) with seven arguments must run first, because the other methods read f_3
 * and a without null checks.
 */
public class b_2 {

    public static Activity f_3;

    // platform, device id, purchase flag and channel sent with the requests
    public static String b = "";
    public static String c = "";
    public static boolean d = false;
    public static int e = 1;
    public static SharedPreferences a;

    // ad ids of the icon, full, banner and native ads
    public static String[] i;
    /**
     * These lists stay null until c() or b() fills them; the readers in e check for null.
     */
    public static String[] j_2;
    public static String[] k;
    public static String[] l;

    /**
     * When true, b() returns without fetching.
     */
    public static boolean h_2;

    public static String g_2;

    /**
     * Must be called before b(), c() and any method of e.
     */
    public static void a(Activity activity, String platform, String imei,
                            boolean isPurchased, int channel, SharedPreferences prefs, String tag) {
        b_2.f_3 = activity;
        b_2.b = platform;
        b_2.c = imei;
        b_2.d = isPurchased;
        b_2.e = channel;
        b_2.a = prefs;
        b_2.g_2 = tag;
    }

    public static boolean a() {
        return d;
    }

    // Loads the ad configuration from the server in the background
    public static void b() {
        if (h_2) {
            return;
        }
        new Thread() {

            @Override
            public void run()
            {
                // The query carries the platform, device id, channel and purchase flag as given to
                // a(...).
                String urlString = "https://api1.adhost.example/showad4.jsp?plat=" + b_2.b + "&imei=" + b_2.c;
                urlString += "&fx=" + b_2.e;
                urlString += "&is_buy=" + b_2.a();
                String[] configs = null;
                String config = null;
                try {
                    config = h.a(urlString, "UTF-8");
                    // The reply holds sections in a fixed order: 0 icon, 1 full, 2 banner, 3
                    // native, 4 properties.
                    configs = j.a(config, "****");
                } catch (Exception ex) {
                    b_2.a("AdLoader-loadConifg", "", ex);
                    return;
                }

                try {
                    // Each property line "key:value" is stored as a string preference. A line
                    // with no value after ":" (a blank line, say) is skipped.
                    String configStr = configs[4].replace("\r", "");
                    String[] propLines = j.a(configStr, "\n");
                    for (int i = 0; i < propLines.length; ++i) {
                        String[] prop = j.a(propLines[i], ":");
                        if (prop.length < 2) {
                            continue;
                        }
                        SharedPreferences pref = b_2.a;
                        pref.edit().putString(prop[0], prop[1]).apply();
                        b_2.a("AdLoader - loadConifg - ", prop[0] + " " + prop[1]);
                    }
                } catch (Exception exc) { }

                try {
                    // Each section has its own try, so a missing section skips only that ad type.
                    String iconAd = configs[0].replace("\r", "");
                    String[] imEis = b_2.e(iconAd, true);
                    // A null result means parsing failed, and the previous list is kept.
                    if (imEis != null) {
                        b_2.i = imEis;
                    }
                } catch (Exception exc) { }

                try {
                    String fullAdStr = configs[1].replace("\r", "");
                    String[] imEis = b_2.f(fullAdStr, true);
                    if (imEis != null) {
                        b_2.j_2 = imEis;
                    }
                } catch (Exception exc) { }

                try {
                    String bannerAdStr = configs[2].replace("\r", "");
                    String[] imEis = b_2.g(bannerAdStr, true);
                    if (imEis != null) {
                        b_2.k = imEis;
                    }
                } catch (Exception exc) { }

                try {
                    // If this call throws, the thread ends before the native section is read, so
                    // native ads are not updated.
                    f.a(b_2.f_3.getClass());
                } catch (Exception ex) {
                    b_2.a("AdLoader-loadConifg", "", ex);
                    return;
                }

                try {
                    String nativeAdStr = configs[3].replace("\r", "");
                    String[] imEis = b_2.h(nativeAdStr, true);
                    if (imEis != null) {
                        b_2.l = imEis;
                    }
                } catch (Exception exc) { }
            }
        }.start();
    }

    // Reads the bundled default ad lists from the assets
    private static void d() {
        String[] configs;
        try {
            // The bundled file uses the same layout as the first four sections of the server
            // reply.
            InputStream is = f_3.getAssets().open("adimages/adConfig.txt");
            String config = g.a(is);
            configs = j.a(config, "****");
        } catch (Exception ex) {
            b_2.a("AdLoader-loadConfigFromTxt", "", ex);
            return;
        }

        try {
            String iconAd = configs[0].replace("\r", "");
            // Kept in c_2 as defaults for c() when nothing is stored yet.
            c_2.a = iconAd;
        } catch (Exception exc) { }

        try {
            String fullAdStr = configs[1].replace("\r", "");
            c_2.b = fullAdStr;
        } catch (Exception exc) { }

        try {
            String bannerAdStr = configs[2].replace("\r", "");
            c_2.c = bannerAdStr;
        } catch (Exception exc) { }

        try {
            String nativeAds = configs[3].replace("\r", "");
            c_2.d = nativeAds;
        } catch (Exception exc) { }
    }

    // Loads the stored ad lists, falling back to the bundled defaults
    public static void c() {
        // Must run first so the defaults in c_2 are set before the lookups below.
        d();

        String localIconAds = c_2.a;
        // A stored list wins over the bundled one. It is saved with "#" in place of line breaks,
        // and converted back here.
        String iconAds = b_2.a.getString("iconAdListNew", localIconAds);
        if (iconAds != null && iconAds.length() > 0) {
            iconAds = iconAds.replace("#", "\n");
            // With remote false, images are copied from the assets instead of downloaded.
            i = e(iconAds, false);
        }

        String localFullAds = c_2.b;
        String fullAds = b_2.a.getString("fullAdListNew", localFullAds);
        if (fullAds != null && fullAds.length() > 0) {
            fullAds = fullAds.replace("#", "\n");
            j_2 = f(fullAds, false);
        }

        String localBannerAds = c_2.c;
        String bannerAds = b_2.a.getString("bannerAdListNew", localBannerAds);
        if (bannerAds != null && bannerAds.length() > 0) {
            bannerAds = bannerAds.replace("#", "\n");
            k = g(bannerAds, false);
        }

        String localNativeAds = c_2.d;
        String nativeAds1 = b_2.a.getString("nativeAdListNew", localNativeAds);
        if (nativeAds1 != null && nativeAds1.length() > 0) {
            nativeAds1 = nativeAds1.replace("#", "\n");
            l = h(nativeAds1, false);
        }

    }

    // Parses "id:version" lines of icon ads and fetches or copies their images
    private static String[] e(String iconAd, boolean remote) {
        String[] imEis = null;

        try {
            SharedPreferences pref = b_2.a;
            // The list is saved before parsing, so c() sees it on the next start even if parsing
            // below fails.
            pref.edit().putString("iconAdListNew", iconAd.replace("\n", "#")).apply();

            String[] ads = j.a(iconAd, "\n");
            imEis = new String[ads.length];
            int[] oVers = new int[ads.length];
            int[] nVers = new int[ads.length];
            for (int i = 0; i < ads.length; ++i) {
                String[] ad = j.a(ads[i], ":");
                imEis[i] = ad[0];
                // Each id's stored version lives under "<id>_iver". It defaults to 0, so any
                // positive server version triggers a download.
                oVers[i] = pref.getInt(ad[0] + "_iver", 0);
                // A line without a ":" part throws here and fails the whole list, which then
                // returns null.
                nVers[i] = j.a(ad[1], 0);

                b_2.a("AdLoader - loadIconAd - " + (remote ? "Net" : "Local"), "loadIconAd:" + ad[0] + " " + ad[1]);
            }

            if (remote) {
                for (int i = 0; i < ads.length; ++i) {
                    // Downloads when the server version is newer or the cached image is missing or
                    // empty.
                    if (nVers[i] > oVers[i] || !a_2.c(imEis[i], d_2.iconAd)) {
                        a_2.a(imEis[i], imEis[i] + "_iver",
                                    nVers[i], d_2.iconAd);
                    }
                }
            } else {
                for (int i = 0; i < ads.length; ++i) {
                    // Every entry is passed on; a_2.b skips ids that are already cached.
                    a_2.b(imEis[i], imEis[i] + "_iver",
                                nVers[i], d_2.iconAd);
                }
            }

            f.a(b_2.f_3.getClass());
        } catch (Exception exc) {
            b_2.a("AdLoader-loadIconAd", "loadIconAd Fail", exc);
            // Null tells the caller to keep its previous list.
            return null;
        }
        return imEis;
    }

    // Parses "id:version" lines of full screen ads and fetches or copies their images
    private static String[] f(String fullAdStr, boolean remote) {
        String[] imEis = null;

        try {
            SharedPreferences pref = b_2.a;
            pref.edit().putString("fullAdListNew", fullAdStr.replace("\n", "#")).apply();

            String[] ads = j.a(fullAdStr, "\n");
            imEis = new String[ads.length];
            int[] oVers = new int[ads.length];
            int[] nVers = new int[ads.length];

            for (int i = 0; i < ads.length; ++i) {
                String[] ad = j.a(ads[i], ":");
                imEis[i] = ad[0];
                // The "_fver" suffix keeps full screen versions apart from the other types'
                // version keys for the same id.
                oVers[i] = pref.getInt(ad[0] + "_fver", 0);
                nVers[i] = j.a(ad[1], 0);

                b_2.a("AdLoader - loadFullAd - " + (remote ? "Net" : "Local"), ad[0] + " " + ad[1]);
            }

            if (remote) {
                for (int i = 0; i < ads.length; ++i) {
                    if (nVers[i] > oVers[i] || !a_2.c(imEis[i], d_2.fullAd)) {
                        a_2.a(imEis[i], imEis[i] + "_fver",
                                nVers[i], d_2.fullAd);
                    }
                }
            } else {
                for (int i = 0; i < ads.length; ++i) {
                    a_2.b(imEis[i], imEis[i] + "_fver",
                            nVers[i], d_2.fullAd);
                }
            }

            f.a(b_2.f_3.getClass());
        } catch (Exception exc) {
            b_2.a("AdLoader", "loadFullAd Fail", exc);
            return null;
        }
        return imEis;
    }

    // Parses "id:version" lines of banner ads and fetches or copies their images
    private static String[] g(String bannerAdStr, boolean remote) {
        String[] imEis = null;

        try {
            SharedPreferences pref = b_2.a;
            pref.edit().putString("bannerAdListNew", bannerAdStr.replace("\n", "#")).apply();

            String[] ads = j.a(bannerAdStr, "\n");
            imEis = new String[ads.length];
            int[] oVers = new int[ads.length];
            int[] nVers = new int[ads.length];
            for (int i = 0; i < ads.length; ++i) {
                String[] ad = j.a(ads[i], ":");
                imEis[i] = ad[0];
                // The "_bver" suffix keeps banner versions apart from the other types' version
                // keys.
                oVers[i] = pref.getInt(ad[0] + "_bver", 0);
                nVers[i] = j.a(ad[1], 0);

                b_2.a("AdLoader - loadBannerAd - " + (remote ? "Net" : "Local"), ad[0] + " " + ad[1]);
            }

            if (remote) {
                for (int i = 0; i < ads.length; ++i) {
                    if (nVers[i] > oVers[i] || !a_2.c(imEis[i], d_2.bannerAd)) {
                        a_2.a(imEis[i], imEis[i] + "_bver",
                                nVers[i], d_2.bannerAd);
                    }
                }
            } else {
                for (int i = 0; i < ads.length; ++i) {
                    a_2.b(imEis[i], imEis[i] + "_bver",
                            nVers[i], d_2.bannerAd);
                }
            }

            f.a(b_2.f_3.getClass());
        } catch (Exception exc) {
            b_2.a("AdLoader", "loadBannerAd Fail", exc);
            return null;
        }

        return imEis;
    }

    // Parses "id:version" lines of native ads and fetches or copies their images
    private static String[] h(String nativeAdStr, boolean remote) {
        String[] imEis = null;
        try {
            SharedPreferences pref = b_2.a;
            pref.edit().putString("nativeAdListNew", nativeAdStr.replace("\n", "#")).apply();
            String[] nativeAdKeys = j.a(nativeAdStr, "\n");
            imEis = new String[nativeAdKeys.length];
            int[] oVers = new int[nativeAdKeys.length];
            int[] nVers = new int[nativeAdKeys.length];
            for (int i = 0; i < nativeAdKeys.length; ++i) {
                String[] nativeAdKey = j.a(nativeAdKeys[i], ":");
                imEis[i] = nativeAdKey[0];
                // The "_nver" suffix keeps native versions apart from the other types' version
                // keys.
                oVers[i] = pref.getInt(nativeAdKey[0] + "_nver", 0);
                nVers[i] = j.a(nativeAdKey[1], 0);
                b_2.a("AdLoader - loadNativeAd - " + (remote ? "Net" : "Local"), nativeAdKey[0] + " " + nativeAdKey[1]);
            }
            if (remote) {
                for (int i = 0; i < nativeAdKeys.length; ++i) {
                    if (nVers[i] > oVers[i] || !a_2.c(imEis[i], d_2.nativeAd)) {
                        a_2.a(imEis[i], imEis[i] + "_nver",
                                nVers[i],
                                d_2.nativeAd);
                    }
                }
            } else {
                for (int i = 0; i < nativeAdKeys.length; ++i) {
                    a_2.b(imEis[i], imEis[i] + "_nver",
                            nVers[i],
                            d_2.nativeAd);
                }
            }
            f.a(b_2.f_3.getClass());
        } catch (Exception e){
            b_2.a("AdLoader", "loadNativeAd Fail", e);
            return null;
        }

        return imEis;
    }

    // Logging is disabled
    public static void a(String tag, String dataString) {
    }

    // Logging is disabled
    public static void a(String tag, String dataString, Throwable ex) {
    }
}
