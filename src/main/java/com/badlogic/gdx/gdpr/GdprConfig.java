package com.badlogic.gdx.gdpr;

/**
 * The networks that receive the player's data, as the consent dialog names them.
 */
public class GdprConfig {
    // Interstitial, rewarded, banner and native ads
    public static final String PRIMARY_NETWORK = "Google AdMob";
    // Analytics
    public static final String SECONDARY_NETWORK = "Umeng";
    // House ads: their lists, images and click reports
    public static final String TERTIARY_NETWORK = "House ads (api1.adhost.example)";
}
