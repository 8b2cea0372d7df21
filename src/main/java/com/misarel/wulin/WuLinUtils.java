/*
 * Lets callers set the shared static GL flag on Cocos2dxActivity.
 */
package com.misarel.wulin;

import org.cocos2dx.lib.Cocos2dxActivity;

public class WuLinUtils {

    public static void setGLFlag(boolean b){
        Cocos2dxActivity.GLFlag = b;
    }

}
