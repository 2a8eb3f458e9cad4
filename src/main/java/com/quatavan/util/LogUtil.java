/*
 * Wraps android.util.Log at five levels. The one-argument methods log under DEFAULT_TAG and skip
 * null messages. The tag-taking methods call msg.toString() directly, so a null msg there throws
 * NullPointerException.
 */
package com.quatavan.util;

import android.util.Log;

public class LogUtil {
    /**
     * Public and non-final, so any caller can change the tag used by every one-argument method.
     */
    public static String DEFAULT_TAG = "jialianbao";

    public static void v(Object msg){
        if(msg != null){
            v(DEFAULT_TAG, msg.toString());
        }
    }

    public static void d(Object msg){
        if(msg != null){
            d(DEFAULT_TAG, msg.toString());
        }
    }

    public static void i(Object msg){
        if(msg != null){
            i(DEFAULT_TAG, msg.toString());
        }
    }

    public static void w(Object msg){
        if(msg != null){
            w(DEFAULT_TAG, msg.toString());
        }
    }

    public static void e(Object msg){
        if(msg != null){
            e(DEFAULT_TAG, msg.toString());
        }
    }

    public static void v(String tag, Object msg){
        Log.v(tag, msg.toString());
    }

    public static void d(String tag, Object msg){
        Log.d(tag, msg.toString());
    }

    public static void i(String tag, Object msg){
        Log.i(tag, msg.toString());
    }

    public static void w(String tag, Object msg){
        Log.w(tag, msg.toString());
    }

    public static void e(String tag, Object msg){
        Log.e(tag, msg.toString());
    }
}
