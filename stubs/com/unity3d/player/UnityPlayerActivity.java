/*
 * Stand-in for Unity's own UnityPlayerActivity, compiled only to build and run the plug-in here
 * and never shipped: a plain Activity that makes itself UnityPlayer.currentActivity when created,
 * as the host's activity does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
