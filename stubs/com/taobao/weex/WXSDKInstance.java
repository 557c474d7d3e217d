// Stand-in for the uni-app (weex) host: a page instance that holds the page's Context and takes the events its components fire.
package com.taobao.weex;

import android.content.Context;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    // The host hands the event to the page's JavaScript; there is none here.
    public void fireEvent(String type, Map<String, Object> params) {
    }
}
