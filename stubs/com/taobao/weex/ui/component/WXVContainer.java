// Stand-in for the uni-app (weex) host: the base of a container component, whose view the host asks for.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXVContainer {
    private final WXSDKInstance mInstance;
    private View mHost;

    /**
     * Parent and component data are dropped in this stub; the weex base class keeps the parent,
     * which getParent returns.
     */
    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
    }

    protected abstract View initComponentHostView(Context context);

    public View getHostView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(type, params);
    }
}
