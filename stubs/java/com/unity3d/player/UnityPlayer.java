// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): a plain
// FrameLayout that renders nothing, with the static currentActivity that Unity keeps.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }
}
