package com.badlogic.gdx.b;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Chooses ads by their fewest recorded showings, and reports clicks.
 */
public class e {

    // Icon ads with a cached image that are not in the exclusion map, least shown first unless sorting is off
    public static ArrayList<i> a() {
        SharedPreferences pref = b_2.a;
        // Any id present as a key is skipped, whatever its value. A null map counts as empty.
        Map<String, Boolean> map = com.badlogic.gdx.d.a_2.d(b_2.f_3);
        if (map == null) {
            map = new HashMap<>();
        }

        String[] imgKeys = b_2.i;

        ArrayList<i> adCandidateList = new ArrayList<>();

        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                // Show counts are kept per id under "<id>_showTimes_iconad". This method only
                // reads them.
                String key = imgKeys[i] + "_showTimes_iconad";
                int showTimes = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    if (a_2.c(imgKeys[i], d_2.iconAd)) {
                        // The candidate holds the index into b_2.i, not the id itself.
                        adCandidateList.add(new i(i, showTimes));
                    }
                }
            }

            // Stored as a string by the server properties; sorting is on when the key is absent.
            String iconAdSort = pref.getString("iconAdSort", "true");
            boolean sort = j.a(iconAdSort, true);
            if (adCandidateList.size() > 0 && sort) {
                // Collections.sort is stable, so ads with equal counts keep their config order.
                Collections.sort(adCandidateList, (o1, o2) -> d(o1, o2));
            }
        }
        return adCandidateList;
    }

    private static int d(i o1, i o2) {
        return o1.b - o2.b;
    }

    // Least shown banner ad; counts the showing when the flag is set
    public static String a(boolean isLocal) {
        SharedPreferences pref = b_2.a;

        Map<String, Boolean> map = com.badlogic.gdx.d.a_2.d(b_2.f_3);
        if (map == null) {
            map = new HashMap<>();
        }

        String[] imgKeys = b_2.k;
        ArrayList<i> adCandidates = new ArrayList<>();
        String full = "";

        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                String key = imgKeys[i] + "_showTimes_bannerad";
                int showTimes = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    if (a_2.c(imgKeys[i], d_2.bannerAd)) {
                        adCandidates.add(new i(i, showTimes));
                    }
                }
            }

            if (adCandidates.size() > 0) {
                Collections.sort(adCandidates, (o1, o2) -> c(o1, o2));
                // The first candidate after sorting has the fewest showings; ties go to the
                // earliest entry in the list.
                String imgURL = imgKeys[adCandidates.get(0).a];
                full = imgURL;
                // With the flag false the count is unchanged, so repeated calls return the same
                // ad.
                if (isLocal) {
                    String key = imgURL + "_showTimes_bannerad";
                    int showTimes = adCandidates.get(0).b;
                    // A count of 3 becomes 4, so the next call prefers an ad shown fewer times.
                    pref.edit().putInt(key, showTimes + 1).apply();
                }
            }
        }
        return full;
    }

    private static int c(i o1, i o2) {
        return o1.b - o2.b;
    }

    // Least shown native ad; counts the showing when the flag is set
    public static String b(boolean isLocal) {
        SharedPreferences pref = b_2.a;
        Map<String, Boolean> map = com.badlogic.gdx.d.a_2.d(b_2.f_3);
        if (map == null) {
            map = new HashMap<>();
        }
        String[] imgKeys = b_2.l;
        ArrayList<i> adCandidates = new ArrayList<>();
        String native1 = "";
        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                String key = imgKeys[i] + "_showTimes_nativead";
                int showTime = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    if (a_2.c(imgKeys[i], d_2.nativeAd)) {
                        adCandidates.add(new i(i, showTime));
                    }
                }
            }

            if (adCandidates.size() > 0) {
                Collections.sort(adCandidates, (o1, o2) -> b(o1, o2));
                String imgURL = imgKeys[adCandidates.get(0).a];
                native1 = imgURL;
                if (isLocal) {
                    String key = imgURL + "_showTimes_nativead";
                    int showTimes = adCandidates.get(0).b;
                    pref.edit().putInt(key, showTimes + 1).apply();
                }
            }
        }
        return native1;
    }

    private static int b(i o1, i o2) {
        return o1.b - o2.b;
    }


    // Least shown full screen ad; counts the showing when the flag is set
    public static String c(boolean isLocal)
    {
        SharedPreferences pref = b_2.a;

        Map<String, Boolean> map = com.badlogic.gdx.d.a_2.d(b_2.f_3);
        if (map == null) {
            map = new HashMap<>();
        }

        String[] imgKeys = b_2.j_2;
        ArrayList<i> adCandidates = new ArrayList<>();
        String banner = "";

        if (imgKeys != null && imgKeys.length > 0) {
            for (int i = 0; i < imgKeys.length; ++i) {
                String key = imgKeys[i] + "_showTimes_fullad";
                int showTimes = pref.getInt(key, 0);
                if (!map.containsKey(imgKeys[i])) {
                    if (a_2.c(imgKeys[i], d_2.fullAd)) {
                        adCandidates.add(new i(i, showTimes));
                    }
                }
            }

            if (adCandidates.size() > 0) {
                Collections.sort(adCandidates, (o1, o2) -> a(o1, o2));
                String imgURL = imgKeys[adCandidates.get(0).a];
                banner = imgURL;
                if (isLocal) {
                    String key = imgURL + "_showTimes_fullad";
                    int showTimes = adCandidates.get(0).b;
                    pref.edit().putInt(key, showTimes + 1).apply();
                }
            }
        }
        return banner;
    }

    private static int a(i o1, i o2) {
        return o1.b - o2.b;
    }

    // Reports a click on an ad to the server
    public static void a(String activeIndex, d_2 type, String pos) {
        // A type not listed here sends nothing.
        if (type == d_2.iconAd) {
            a(activeIndex, "iconAd",pos);
        }
        if(type == d_2.fullAd) {
            a(activeIndex, "fullAd",pos);
        }
        if(type == d_2.bannerAd) {
            a(activeIndex, "bannerAd",pos);
        }
        if(type == d_2.nativeAd) {
            a(activeIndex, "nativeAd",pos);
        }
    }

    private static void a(String tag, String position,String tongji) {
        new Thread() {

            @Override
            public void run()
            {
                try {
                    // Fire and forget: the reply is ignored and failures are dropped without
                    // retry.
                    String urlString = "https://api1.adhost.example/adclick.jsp?plat="+ b_2.b +"&imei="+b_2.c +"&ad="+tag+"&adType="+position+"&pos="+tongji;
                    h.a(urlString, "UTF-8");
                } catch (Exception ex) {
                }
            }
        }.start();
    }
}
