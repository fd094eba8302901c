/*
 * Holds the shared ad state and builds the per-type ad id lists that AdChooser reads. After init,
 * loadLocalConfig fills the lists from text saved in prefs, falling back to the bundled
 * adimages/adConfig.txt, and copies bundled images into the cache. loadConfig then fetches a
 * sectioned config on a background thread, saves its property lines into prefs, replaces the lists
 * and queues downloads for images whose version rose or whose file is missing. One loader per ad
 * type saves the raw list text, parses its "id:version" lines and hands each image to
 * AdImageLoader, and each id list is replaced as a whole array.
 */
package com.badlogic.gdx.b;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.InputStream;

/**
 * Shared ad state. init(...) must run first, because the other methods read activity and prefs
 * without null checks.
 */
public class AdLoader {

    /**
     * Supplies the assets, the files directory used by AdImageLoader and the class passed to
     * AdListHook; only init sets it.
     */
    public static Activity activity;

    // platform, device id, purchase flag and orientation sent with the requests
    public static String platform = "";
    public static String imei = "";
    public static boolean purchased = false;
    /**
     * Sent as "fx" by loadConfig and built into full screen image names, so changing it changes
     * which cached full screen files count as present.
     */
    public static int orientation = 1;
    /**
     * Holds the saved ad lists, image versions, show counters and server properties.
     */
    public static SharedPreferences prefs;

    // ad ids of the icon, full, banner and native ads
    public static String[] iconAdIds;
    /**
     * These lists stay null until loadLocalConfig() or loadConfig() fills them; the readers in
     * AdChooser check for null.
     */
    public static String[] fullAdIds;
    public static String[] bannerAdIds;
    public static String[] nativeAdIds;

    /**
     * When true, loadConfig() returns without fetching.
     */
    public static boolean remoteDisabled;

    public static String channel;

    /**
     * Must be called before loadConfig(), loadLocalConfig() and any method of AdChooser.
     */
    public static void init(Activity activity, String platform, String imei,
                            boolean isPurchased, int orientation, SharedPreferences prefs, String channel) {
        // Plain static assignments: a second call replaces every value, including the prefs that
        // all saved lists and counters are read from.
        AdLoader.activity = activity;
        AdLoader.platform = platform;
        AdLoader.imei = imei;
        AdLoader.purchased = isPurchased;
        AdLoader.orientation = orientation;
        AdLoader.prefs = prefs;
        AdLoader.channel = channel;
    }

    public static boolean isPurchased() {
        return purchased;
    }

    // Loads the ad configuration from the server in the background
    public static void loadConfig() {
        if (remoteDisabled) {
            return;
        }
        // Everything below runs on a new thread, so loadConfig returns at once and callers keep
        // seeing the old lists until each section is parsed.
        new Thread() {

            @Override
            public void run()
            {
                // The query carries the platform, device id, orientation and purchase flag as
                // given to init(...).
                String urlString = "https://api1.adhost.example/showad4.jsp?plat=" + platform + "&imei=" + imei;
                urlString += "&fx=" + orientation;
                urlString += "&is_buy=" + isPurchased();
                String[] configs = null;
                String config = null;
                try {
                    config = HttpUtil.get(urlString, "UTF-8");
                    // Sections split on "****" are read as 0 icon, 1 full, 2 banner, 3 native and
                    // 4 properties; a failed fetch returns here and leaves all lists and
                    // preferences unchanged.
                    configs = ParseUtil.split(config, "****");
                } catch (Exception ex) {
                    log("AdLoader-loadConifg", "", ex);
                    return;
                }

                try {
                    // Each property line "key:value" is stored as a string preference. A line
                    // with no value after ":" (a blank line, say) is skipped.
                    String configStr = configs[4].replace("\r", "");
                    String[] propLines = ParseUtil.split(configStr, "\n");
                    for (int i = 0; i < propLines.length; ++i) {
                        String[] prop = ParseUtil.split(propLines[i], ":");
                        if (prop.length < 2) {
                            continue;
                        }
                        SharedPreferences pref = prefs;
                        // Property values are stored as strings, so readers such as AdChooser
                        // parse them, as with "iconAdSort".
                        pref.edit().putString(prop[0], prop[1]).apply();
                        log("AdLoader - loadConifg - ", prop[0] + " " + prop[1]);
                    }
                } catch (Exception exc) { }

                // Each section has its own try, so a response with fewer sections, or a loader
                // that throws, skips just that list; a loader returning null keeps the previous
                // array.
                try {
                    String iconAd = configs[0].replace("\r", "");
                    // true makes the loader download images from the server instead of copying
                    // bundled assets.
                    String[] imEis = loadIconAd(iconAd, true);
                    if (imEis != null) {
                        iconAdIds = imEis;
                    }
                } catch (Exception exc) { }

                try {
                    String fullAdStr = configs[1].replace("\r", "");
                    String[] imEis = loadFullAd(fullAdStr, true);
                    if (imEis != null) {
                        fullAdIds = imEis;
                    }
                } catch (Exception exc) { }

                try {
                    String bannerAdStr = configs[2].replace("\r", "");
                    String[] imEis = loadBannerAd(bannerAdStr, true);
                    if (imEis != null) {
                        bannerAdIds = imEis;
                    }
                } catch (Exception exc) { }

                try {
                    // Each loader already calls this hook; here it runs once more before the
                    // native section, and if it throws the thread returns and native ads are not
                    // refreshed from this response.
                    AdListHook.onListLoaded(activity.getClass());
                } catch (Exception ex) {
                    log("AdLoader-loadConifg", "", ex);
                    return;
                }

                try {
                    String nativeAdStr = configs[3].replace("\r", "");
                    String[] imEis = loadNativeAd(nativeAdStr, true);
                    if (imEis != null) {
                        nativeAdIds = imEis;
                    }
                } catch (Exception exc) { }
            }
        }.start();
    }

    // Reads the bundled default ad lists from the assets
    private static void loadConfigFromTxt() {
        String[] configs;
        try {
            // If the asset is missing or unreadable, DefaultAdLists keeps whatever values it held,
            // and loadLocalConfig falls back to those.
            InputStream is = activity.getAssets().open("adimages/adConfig.txt");
            String config = IoUtil.readText(is);
            configs = ParseUtil.split(config, "****");
        } catch (Exception ex) {
            log("AdLoader-loadConfigFromTxt", "", ex);
            return;
        }

        try {
            // Sections come in the same order as the server response; the properties section is
            // not read here.
            String iconAd = configs[0].replace("\r", "");
            // Kept in DefaultAdLists as defaults for loadLocalConfig() when nothing is stored yet.
            DefaultAdLists.iconAds = iconAd;
        } catch (Exception exc) { }

        try {
            String fullAdStr = configs[1].replace("\r", "");
            DefaultAdLists.fullAds = fullAdStr;
        } catch (Exception exc) { }

        try {
            String bannerAdStr = configs[2].replace("\r", "");
            DefaultAdLists.bannerAds = bannerAdStr;
        } catch (Exception exc) { }

        try {
            String nativeAds = configs[3].replace("\r", "");
            DefaultAdLists.nativeAds = nativeAds;
        } catch (Exception exc) { }
    }

    // Loads the stored ad lists, falling back to the bundled defaults
    public static void loadLocalConfig() {
        // Must run first so the defaults in DefaultAdLists are set before the lookups below.
        loadConfigFromTxt();

        // The loaders save each list on one line with "#" in place of line breaks, so a stored
        // "a:1#b:2" turns back into the two lines "a:1" and "b:2".
        String iconAds = prefs.getString("iconAdListNew", DefaultAdLists.iconAds);
        // A null or empty list leaves iconAdIds as it was, which stays null on a first start with
        // no bundled defaults.
        if (iconAds != null && iconAds.length() > 0) {
            iconAds = iconAds.replace("#", "\n");
            // false makes the loader copy bundled images from the assets rather than download
            // them.
            iconAdIds = loadIconAd(iconAds, false);
        }

        String fullAds = prefs.getString("fullAdListNew", DefaultAdLists.fullAds);
        if (fullAds != null && fullAds.length() > 0) {
            fullAds = fullAds.replace("#", "\n");
            fullAdIds = loadFullAd(fullAds, false);
        }

        String bannerAds = prefs.getString("bannerAdListNew", DefaultAdLists.bannerAds);
        if (bannerAds != null && bannerAds.length() > 0) {
            bannerAds = bannerAds.replace("#", "\n");
            bannerAdIds = loadBannerAd(bannerAds, false);
        }

        String nativeAds1 = prefs.getString("nativeAdListNew", DefaultAdLists.nativeAds);
        if (nativeAds1 != null && nativeAds1.length() > 0) {
            nativeAds1 = nativeAds1.replace("#", "\n");
            nativeAdIds = loadNativeAd(nativeAds1, false);
        }

    }

    // Parses "id:version" lines of icon ads and fetches or copies their images
    private static String[] loadIconAd(String iconAd, boolean remote) {
        // Stays null on any failure, so the callers keep their previous array.
        String[] imEis = null;

        try {
            SharedPreferences pref = prefs;
            // The list is saved before parsing, so loadLocalConfig() sees it on the next start even if
            // parsing below fails.
            pref.edit().putString("iconAdListNew", iconAd.replace("\n", "#")).apply();

            // Any exception below, such as a line that splits into fewer than two parts failing at
            // ad[1], aborts the whole list and returns null, although the raw text above is
            // already saved.
            String[] ads = ParseUtil.split(iconAd, "\n");
            imEis = new String[ads.length];
            int[] oVers = new int[ads.length];
            int[] nVers = new int[ads.length];
            for (int i = 0; i < ads.length; ++i) {
                String[] ad = ParseUtil.split(ads[i], ":");
                imEis[i] = ad[0];
                // The version last saved under "<id>_iver"; AdImageLoader writes it only after a
                // download or asset copy succeeds, and a missing entry reads as 0.
                oVers[i] = pref.getInt(ad[0] + "_iver", 0);
                // A version that does not parse becomes 0, the fallback argument.
                nVers[i] = ParseUtil.parseInt(ad[1], 0);

                log("AdLoader - loadIconAd - " + (remote ? "Net" : "Local"), "loadIconAd:" + ad[0] + " " + ad[1]);
            }

            if (remote) {
                for (int i = 0; i < ads.length; ++i) {
                    // Stored 2 and new 3 downloads; stored 3 and new 3 downloads only when the
                    // cached file is missing or empty.
                    if (nVers[i] > oVers[i] || !AdImageLoader.hasImage(imEis[i], AdType.iconAd)) {
                        AdImageLoader.downloadImage(imEis[i], imEis[i] + "_iver",
                                    nVers[i], AdType.iconAd);
                    }
                }
            } else {
                for (int i = 0; i < ads.length; ++i) {
                    // Every entry is passed on; copyAdImage skips ids that are already cached.
                    AdImageLoader.copyAdImage(imEis[i], imEis[i] + "_iver",
                                nVers[i], AdType.iconAd);
                }
            }

            // Runs once images are queued, not once they are saved, since each download runs on
            // its own thread.
            AdListHook.onListLoaded(activity.getClass());
        } catch (Exception exc) {
            log("AdLoader-loadIconAd", "loadIconAd Fail", exc);
            return null;
        }
        // The array follows the line order, so the index i held by an AdChooser candidate names
        // line i.
        return imEis;
    }

    // Parses "id:version" lines of full screen ads and fetches or copies their images
    private static String[] loadFullAd(String fullAdStr, boolean remote) {
        String[] imEis = null;

        try {
            SharedPreferences pref = prefs;
            // Same flow as loadIconAd, with the "fullAdListNew" list key and "_fver" version keys.
            pref.edit().putString("fullAdListNew", fullAdStr.replace("\n", "#")).apply();

            String[] ads = ParseUtil.split(fullAdStr, "\n");
            imEis = new String[ads.length];
            int[] oVers = new int[ads.length];
            int[] nVers = new int[ads.length];

            for (int i = 0; i < ads.length; ++i) {
                String[] ad = ParseUtil.split(ads[i], ":");
                imEis[i] = ad[0];
                oVers[i] = pref.getInt(ad[0] + "_fver", 0);
                nVers[i] = ParseUtil.parseInt(ad[1], 0);

                log("AdLoader - loadFullAd - " + (remote ? "Net" : "Local"), ad[0] + " " + ad[1]);
            }

            if (remote) {
                for (int i = 0; i < ads.length; ++i) {
                    // hasImage builds the name with the current orientation, so after an
                    // orientation change full screen images are fetched again even at the same
                    // version.
                    if (nVers[i] > oVers[i] || !AdImageLoader.hasImage(imEis[i], AdType.fullAd)) {
                        AdImageLoader.downloadImage(imEis[i], imEis[i] + "_fver",
                                nVers[i], AdType.fullAd);
                    }
                }
            } else {
                for (int i = 0; i < ads.length; ++i) {
                    AdImageLoader.copyAdImage(imEis[i], imEis[i] + "_fver",
                            nVers[i], AdType.fullAd);
                }
            }

            AdListHook.onListLoaded(activity.getClass());
        } catch (Exception exc) {
            log("AdLoader", "loadFullAd Fail", exc);
            return null;
        }
        return imEis;
    }

    // Parses "id:version" lines of banner ads and fetches or copies their images
    private static String[] loadBannerAd(String bannerAdStr, boolean remote) {
        String[] imEis = null;

        try {
            SharedPreferences pref = prefs;
            // Same flow as loadIconAd, with the "bannerAdListNew" list key and "_bver" version
            // keys.
            pref.edit().putString("bannerAdListNew", bannerAdStr.replace("\n", "#")).apply();

            String[] ads = ParseUtil.split(bannerAdStr, "\n");
            imEis = new String[ads.length];
            int[] oVers = new int[ads.length];
            int[] nVers = new int[ads.length];
            for (int i = 0; i < ads.length; ++i) {
                String[] ad = ParseUtil.split(ads[i], ":");
                imEis[i] = ad[0];
                oVers[i] = pref.getInt(ad[0] + "_bver", 0);
                nVers[i] = ParseUtil.parseInt(ad[1], 0);

                log("AdLoader - loadBannerAd - " + (remote ? "Net" : "Local"), ad[0] + " " + ad[1]);
            }

            if (remote) {
                for (int i = 0; i < ads.length; ++i) {
                    if (nVers[i] > oVers[i] || !AdImageLoader.hasImage(imEis[i], AdType.bannerAd)) {
                        AdImageLoader.downloadImage(imEis[i], imEis[i] + "_bver",
                                nVers[i], AdType.bannerAd);
                    }
                }
            } else {
                for (int i = 0; i < ads.length; ++i) {
                    AdImageLoader.copyAdImage(imEis[i], imEis[i] + "_bver",
                            nVers[i], AdType.bannerAd);
                }
            }

            AdListHook.onListLoaded(activity.getClass());
        } catch (Exception exc) {
            log("AdLoader", "loadBannerAd Fail", exc);
            return null;
        }

        return imEis;
    }

    // Parses "id:version" lines of native ads and fetches or copies their images
    private static String[] loadNativeAd(String nativeAdStr, boolean remote) {
        String[] imEis = null;
        try {
            SharedPreferences pref = prefs;
            // Same flow as loadIconAd, with the "nativeAdListNew" list key and "_nver" version
            // keys.
            pref.edit().putString("nativeAdListNew", nativeAdStr.replace("\n", "#")).apply();
            String[] nativeAdKeys = ParseUtil.split(nativeAdStr, "\n");
            imEis = new String[nativeAdKeys.length];
            int[] oVers = new int[nativeAdKeys.length];
            int[] nVers = new int[nativeAdKeys.length];
            for (int i = 0; i < nativeAdKeys.length; ++i) {
                String[] nativeAdKey = ParseUtil.split(nativeAdKeys[i], ":");
                imEis[i] = nativeAdKey[0];
                oVers[i] = pref.getInt(nativeAdKey[0] + "_nver", 0);
                nVers[i] = ParseUtil.parseInt(nativeAdKey[1], 0);
                log("AdLoader - loadNativeAd - " + (remote ? "Net" : "Local"), nativeAdKey[0] + " " + nativeAdKey[1]);
            }
            if (remote) {
                for (int i = 0; i < nativeAdKeys.length; ++i) {
                    if (nVers[i] > oVers[i] || !AdImageLoader.hasImage(imEis[i], AdType.nativeAd)) {
                        AdImageLoader.downloadImage(imEis[i], imEis[i] + "_nver",
                                nVers[i],
                                AdType.nativeAd);
                    }
                }
            } else {
                for (int i = 0; i < nativeAdKeys.length; ++i) {
                    AdImageLoader.copyAdImage(imEis[i], imEis[i] + "_nver",
                            nVers[i],
                            AdType.nativeAd);
                }
            }
            AdListHook.onListLoaded(activity.getClass());
        } catch (Exception e){
            log("AdLoader", "loadNativeAd Fail", e);
            return null;
        }

        return imEis;
    }

    // Logging is disabled
    public static void log(String tag, String dataString) {
    }

    // Logging is disabled
    public static void log(String tag, String dataString, Throwable ex) {
    }
}
