/*
 * Reports device and Java heap memory figures as a single pipe-separated string, reaching the
 * system ActivityManager through Unity's current activity.
 */
package com.torbenix.miscutil;

import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class AppStatus {

    public static String GetMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        long javaHeap = Runtime.getRuntime().totalMemory();
        long javaMaxHeap = Runtime.getRuntime().maxMemory();

        // The field order is available system memory, current heap size, heap limit, low-memory
        // flag and threshold, e.g. "1500000000|50331648|268435456|false|226492416".
        return String.format("%d|%d|%d|%b|%d",memoryInfo.availMem, javaHeap, javaMaxHeap,memoryInfo.lowMemory,memoryInfo.threshold);
    }

}
