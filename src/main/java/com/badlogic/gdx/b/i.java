package com.badlogic.gdx.b;

/**
 * An ad candidate: its index a into the ad list and its show count b.
 */
public class i {
    public int a;
    public int b;

    public i(int index, int showTimes) {
        this.a = index;
        this.b = showTimes;
    }
}
