// Stand-in for Tencent's IM SDK (com.tencent.imsdk:imsdk): login and logout, through the cloud stand-in.
package com.tencent.imsdk.v2;

import android.content.Context;

import standin.CloudLink;

public abstract class V2TIMManager {
    private static final V2TIMManager sInstance = new V2TIMManager() {
    };
    private static final V2TIMSignalingManager sSignalingManager = new V2TIMSignalingManager() {
    };

    public static V2TIMManager getInstance() {
        return sInstance;
    }

    public static V2TIMSignalingManager getSignalingManager() {
        return sSignalingManager;
    }

    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        return true;
    }

    /**
     * Blocks on the cloud's reply on the calling thread; the IM SDK's login returns at once.
     */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        String[] refusal = CloudLink.login(userID, userSig);
        CloudLink.post(refusal == null ? callback::onSuccess : () -> callback.onError(Integer.parseInt(refusal[1]), refusal[2]));
    }

    public void logout(V2TIMCallback callback) {
        CloudLink.close();
        CloudLink.post(callback::onSuccess);
    }
}
