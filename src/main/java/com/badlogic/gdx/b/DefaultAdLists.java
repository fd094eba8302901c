package com.badlogic.gdx.b;

/**
 * The bundled default lists of icon, full, banner and native ads, as AdLoader.loadConfigFromTxt()
 * reads them from assets/adimages/adConfig.txt ("id:version" lines).
 */
public class DefaultAdLists {
    public static String iconAds;
    public static String fullAds;
    public static String bannerAds;
    public static String nativeAds;
}
