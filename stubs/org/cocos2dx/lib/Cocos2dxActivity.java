package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the game engine's activity (the engine is not part of this project): a plain
 * Activity with the flag that WuLinUtils.setGLFlag writes.
 */
public class Cocos2dxActivity extends Activity {
    public static boolean GLFlag = false;
}
