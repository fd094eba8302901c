package com.badlogic.gdx.b;

/**
 * Each kind selects a cache file name in a_2.b and a version key suffix in b_2.
 */
public enum d_2 {
    fullAd,
    iconAd,
    bannerAd,
    nativeAd
}
