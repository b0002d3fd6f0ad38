package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here: it only holds the current
 * activity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
