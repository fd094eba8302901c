package com.badlogic.gdx.util;

import android.app.Activity;
import android.graphics.Point;

public class DisplayUtil {

    // The whole physical screen in pixels, the area under the system bars included
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }
}
