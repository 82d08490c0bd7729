package org.cocos2dx.lib;

import android.support.v4.app.FragmentActivity;

/**
 * STAND-IN for the cocos2d-x engine's activity (the engine is not rebuilt): a support-v4
 * FragmentActivity whose GL thread is the UI thread.
 */
public class Cocos2dxActivity extends FragmentActivity {
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
