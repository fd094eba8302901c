package com.badlogic.gdx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's side of CooYoUnityGameActivity: records each callback as one line. */
public class RecordingAdAdapter implements AdAdapter {
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public void initOver() { calls.add("initOver"); }
    public void paySuccssCallBack(String sku) { calls.add("paid " + sku); }
    public void videoAdCallBack(boolean isReward) { calls.add("video " + isReward); }
}
