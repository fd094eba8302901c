/*
 * Robolectric shadow of Umeng's MobclickAgent: each intercepted static call first appends a line
 * to the shared calls list, then runs the original method through the reflector interface Real.
 * ShadowAdView writes the banner's pause and resume into the same list, so tests can check the
 * order of analytics and banner calls. The list is static and is emptied only by reset, which
 * Robolectric calls as the @Resetter after each test.
 */
package com.umeng.analytics;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Records each call that reaches MobclickAgent, with its values, then runs the real method. */
@Implements(MobclickAgent.class)
public class ShadowMobclickAgent {
    public static final List<String> calls = new ArrayList<>();

    @Resetter
    public static void reset() {
        calls.clear();
    }

    @Implementation
    protected static void onEvent(Context c, String id) {
        calls.add("onEvent " + id);
        // @Direct reaches MobclickAgent's own code; calling MobclickAgent.onEvent here would land
        // back in this shadow and loop.
        reflector(Real.class).onEvent(c, id);
    }

    @Implementation
    protected static void onEvent(Context c, String id, String label) {
        calls.add("onEvent " + id + " " + label);
        reflector(Real.class).onEvent(c, id, label);
    }

    @Implementation
    protected static void onEvent(Context c, String id, Map<String, String> map) {
        // A TreeMap sorts by key, so the line does not depend on map order: {source=1, cash=2.0}
        // is recorded as "{cash=2.0, source=1}". A null map throws here, before the original is
        // called.
        calls.add("onEvent " + id + " " + new TreeMap<>(map));
        reflector(Real.class).onEvent(c, id, map);
    }

    @Implementation
    protected static void onProfileSignIn(String id) {
        calls.add("onProfileSignIn " + id);
        reflector(Real.class).onProfileSignIn(id);
    }

    @Implementation
    protected static void onProfileSignOff() {
        calls.add("onProfileSignOff");
        reflector(Real.class).onProfileSignOff();
    }

    @Implementation
    protected static void onPause(Context c) {
        calls.add("onPause");
        reflector(Real.class).onPause(c);
    }

    @Implementation
    protected static void onResume(Context c) {
        calls.add("onResume");
        reflector(Real.class).onResume(c);
    }

    @ForType(MobclickAgent.class)
    interface Real {
        @Static @Direct void onEvent(Context c, String id);
        @Static @Direct void onEvent(Context c, String id, String label);
        @Static @Direct void onEvent(Context c, String id, Map<String, String> map);
        @Static @Direct void onProfileSignIn(String id);
        @Static @Direct void onProfileSignOff();
        @Static @Direct void onPause(Context c);
        @Static @Direct void onResume(Context c);
    }
}
