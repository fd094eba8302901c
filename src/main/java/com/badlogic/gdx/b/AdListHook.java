package com.badlogic.gdx.b;

public class AdListHook {

    // Called with the host activity's class after each list is loaded; it does nothing
    public static void onListLoaded(Class<?> cls) {
    }
}
