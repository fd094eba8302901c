package com.badlogic.gdx.b;

/**
 * Each kind selects a cache file name in AdImageLoader and a version key suffix in AdLoader.
 */
public enum AdType {
    fullAd,
    iconAd,
    bannerAd,
    nativeAd
}
