// Stand-in for Tencent's IM SDK (com.tencent.imsdk:imsdk): the result of an action.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onError(int code, String desc);

    void onSuccess();
}
