/*
 * Picks which cached ad to show and reports ad clicks. Each chooser reads one id list from
 * AdLoader and drops ids that are keys in the map from PackageUtil.getInstalledPackages or have no
 * cached image according to AdImageLoader.hasImage. It ranks the rest by a show counter kept in
 * AdLoader.prefs under "<id>_showTimes_<type>". The banner, native and full screen choosers return
 * the least shown id and can raise its counter, while the icon chooser returns the whole ranked
 * list and writes nothing. AdLoader.init must have run first, since prefs and activity are read
 * without null checks.
 */
package com.badlogic.gdx.b;

import android.content.SharedPreferences;

import com.badlogic.gdx.d.PackageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AdChooser {

    // Icon ads with a cached image that are not in the exclusion map, least shown first unless sorting is off
    public static ArrayList<AdCandidate> getIconAdCandidates() {
        SharedPreferences pref = AdLoader.prefs;
        // A null map is replaced by an empty one, so the exclusion check below lets every id
        // through.
        Map<String, Boolean> map = PackageUtil.getInstalledPackages(AdLoader.activity);
        if (map == null) {
            map = new HashMap<>();
        }

        String[] imgKeys = AdLoader.iconAdIds;

        ArrayList<AdCandidate> adCandidateList = new ArrayList<>();

        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                // For id "a.b" the key is "a.b_showTimes_iconad"; an id with no stored count reads
                // as 0.
                String key = imgKeys[i] + "_showTimes_iconad";
                int showTimes = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    if (AdImageLoader.hasImage(imgKeys[i], AdType.iconAd)) {
                        // The candidate holds the index into AdLoader.iconAdIds, not the id itself.
                        adCandidateList.add(new AdCandidate(i, showTimes));
                    }
                }
            }

            String iconAdSort = pref.getString("iconAdSort", "true");
            // Sorting stays on unless the stored "iconAdSort" string parses as false;
            // AdLoader.loadConfig can store that value from a property line.
            boolean sort = ParseUtil.parseBoolean(iconAdSort, true);
            if (adCandidateList.size() > 0 && sort) {
                // Ascending by show count, so counts 3, 0, 1 come out as 0, 1, 3; Collections.sort
                // is stable, so equal counts keep their order in iconAdIds.
                Collections.sort(adCandidateList, (o1, o2) -> compareIconAds(o1, o2));
            }
        }
        // Never null: the list is empty when the id list is null or empty or no id qualifies.
        return adCandidateList;
    }

    private static int compareIconAds(AdCandidate o1, AdCandidate o2) {
        return o1.showTimes - o2.showTimes;
    }

    // Least shown banner ad; counts the showing when the flag is set
    public static String nextBannerAd(boolean markShown) {
        SharedPreferences pref = AdLoader.prefs;

        Map<String, Boolean> map = PackageUtil.getInstalledPackages(AdLoader.activity);
        if (map == null) {
            map = new HashMap<>();
        }

        String[] imgKeys = AdLoader.bannerAdIds;
        ArrayList<AdCandidate> adCandidates = new ArrayList<>();
        // The empty string is the result when no banner qualifies, so callers must test for ""
        // rather than null.
        String adId = "";

        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                String key = imgKeys[i] + "_showTimes_bannerad";
                int showTimes = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    if (AdImageLoader.hasImage(imgKeys[i], AdType.bannerAd)) {
                        adCandidates.add(new AdCandidate(i, showTimes));
                    }
                }
            }

            if (adCandidates.size() > 0) {
                // After sorting, element 0 is the least shown candidate and its index points back
                // into bannerAdIds; with counts 2, 0, 0 the first zero-count id wins because the
                // sort is stable.
                Collections.sort(adCandidates, (o1, o2) -> compareBannerAds(o1, o2));
                String imgURL = imgKeys[adCandidates.get(0).index];
                adId = imgURL;
                // Only the winner's counter moves, so repeated calls rotate: counts 0, 0 become 1,
                // 0, and the next call picks the second id.
                if (markShown) {
                    String key = imgURL + "_showTimes_bannerad";
                    int showTimes = adCandidates.get(0).showTimes;
                    pref.edit().putInt(key, showTimes + 1).apply();
                }
            }
        }
        return adId;
    }

    private static int compareBannerAds(AdCandidate o1, AdCandidate o2) {
        return o1.showTimes - o2.showTimes;
    }

    // Least shown native ad; counts the showing when the flag is set
    public static String nextNativeAd(boolean markShown) {
        SharedPreferences pref = AdLoader.prefs;
        Map<String, Boolean> map = PackageUtil.getInstalledPackages(AdLoader.activity);
        if (map == null) {
            map = new HashMap<>();
        }
        String[] imgKeys = AdLoader.nativeAdIds;
        ArrayList<AdCandidate> adCandidates = new ArrayList<>();
        // Same selection as nextBannerAd, over nativeAdIds with the "_nativead" counter.
        String native1 = "";
        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                String key = imgKeys[i] + "_showTimes_nativead";
                int showTime = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    if (AdImageLoader.hasImage(imgKeys[i], AdType.nativeAd)) {
                        adCandidates.add(new AdCandidate(i, showTime));
                    }
                }
            }

            if (adCandidates.size() > 0) {
                Collections.sort(adCandidates, (o1, o2) -> compareNativeAds(o1, o2));
                String imgURL = imgKeys[adCandidates.get(0).index];
                native1 = imgURL;
                if (markShown) {
                    String key = imgURL + "_showTimes_nativead";
                    int showTimes = adCandidates.get(0).showTimes;
                    pref.edit().putInt(key, showTimes + 1).apply();
                }
            }
        }
        return native1;
    }

    private static int compareNativeAds(AdCandidate o1, AdCandidate o2) {
        return o1.showTimes - o2.showTimes;
    }


    // Least shown full screen ad; counts the showing when the flag is set
    public static String nextFullAd(boolean markShown)
    {
        SharedPreferences pref = AdLoader.prefs;

        Map<String, Boolean> map = PackageUtil.getInstalledPackages(AdLoader.activity);
        if (map == null) {
            map = new HashMap<>();
        }

        String[] imgKeys = AdLoader.fullAdIds;
        ArrayList<AdCandidate> adCandidates = new ArrayList<>();
        String adId = "";

        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                String key = imgKeys[i] + "_showTimes_fullad";
                int showTimes = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    // The image name includes AdLoader.orientation, so an id cached only for the
                    // other orientation is not a candidate.
                    if (AdImageLoader.hasImage(imgKeys[i], AdType.fullAd)) {
                        adCandidates.add(new AdCandidate(i, showTimes));
                    }
                }
            }

            if (adCandidates.size() > 0) {
                Collections.sort(adCandidates, (o1, o2) -> compareFullAds(o1, o2));
                String imgURL = imgKeys[adCandidates.get(0).index];
                adId = imgURL;
                if (markShown) {
                    String key = imgURL + "_showTimes_fullad";
                    int showTimes = adCandidates.get(0).showTimes;
                    pref.edit().putInt(key, showTimes + 1).apply();
                }
            }
        }
        return adId;
    }

    private static int compareFullAds(AdCandidate o1, AdCandidate o2) {
        return o1.showTimes - o2.showTimes;
    }

    // Reports a click on an ad to the server
    public static void reportClick(String adId, AdType type, String pos) {
        if (type == AdType.iconAd) {
            sendClick(adId, "iconAd",pos);
        }
        if(type == AdType.fullAd) {
            sendClick(adId, "fullAd",pos);
        }
        if(type == AdType.bannerAd) {
            sendClick(adId, "bannerAd",pos);
        }
        if(type == AdType.nativeAd) {
            sendClick(adId, "nativeAd",pos);
        }
    }

    private static void sendClick(String adId, String adType,String pos) {
        // The request runs on a new thread so the caller never waits on the network; any exception
        // is caught and dropped, with no retry.
        new Thread() {

            @Override
            public void run()
            {
                try {
                    String urlString = "https://api1.adhost.example/adclick.jsp?plat="+ AdLoader.platform +"&imei="+AdLoader.imei +"&ad="+adId+"&adType="+adType+"&pos="+pos;
                    HttpUtil.get(urlString, "UTF-8");
                } catch (Exception ex) {
                }
            }
        }.start();
    }
}
