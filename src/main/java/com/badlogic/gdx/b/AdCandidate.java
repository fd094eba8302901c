package com.badlogic.gdx.b;

/**
 * An ad candidate: its index into the ad list and its show count.
 */
public class AdCandidate {
    public int index;
    public int showTimes;

    public AdCandidate(int index, int showTimes) {
        this.index = index;
        this.showTimes = showTimes;
    }
}
