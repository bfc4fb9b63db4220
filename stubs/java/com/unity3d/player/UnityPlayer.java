/*
 * Stand-in for Unity's player (the engine is not part of this project): an empty view where the
 * game would draw, and UnitySendMessage, which logs each message sent to the game under the tag
 * "Unity" instead of delivering it.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + " " + method + " " + message);
    }
}
