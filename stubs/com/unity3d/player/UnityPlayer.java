/*
 * Stand-in for Unity's own UnityPlayer, compiled only to build and run the plug-in here and never
 * shipped: the Unity build brings the real class. It holds the activity that Unity has live.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
