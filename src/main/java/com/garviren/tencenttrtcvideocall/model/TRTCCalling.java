/*
 * Declares the calling API: sign in, invite one or several users to an audio or video call, answer
 * or end it, and control the camera, microphone, audio route and remote views. Login and logout
 * report back through ActionCallBack, while call events arrive asynchronously on each registered
 * TRTCCallingDelegate.
 */
package com.garviren.tencenttrtcvideocall.model;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.List;

public interface TRTCCalling {
    int TYPE_AUDIO_CALL = 1;
    int TYPE_VIDEO_CALL = 2;

    interface ActionCallBack {
        void onError(int code, String msg);

        void onSuccess();
    }

    void addDelegate(TRTCCallingDelegate delegate);

    void removeDelegate(TRTCCallingDelegate delegate);

    void destroy();

    void login(int sdkAppId, String userId, String userSig, ActionCallBack callback);

    void logout(ActionCallBack callback);

    void call(String userId, int type);

    void groupCall(List<String> userIdList, int type, String groupId);

    void accept();

    void reject();

    void hangup();

    void startRemoteView(String userId, TXCloudVideoView view);

    void stopRemoteView(String userId);

    void openCamera(boolean isFrontCamera, TXCloudVideoView view);

    void closeCamera();

    void switchCamera(boolean isFrontCamera);

    void setMicMute(boolean isMute);

    void setHandsFree(boolean isHandsFree);
}
