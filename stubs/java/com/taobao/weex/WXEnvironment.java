package com.taobao.weex;

import android.content.Context;

/** Stand-in for the uni-app runtime's WXEnvironment: the app's files dir. */
public class WXEnvironment {

    public static String getFilesDir(Context context) {
        return context.getFilesDir().getPath();
    }
}
