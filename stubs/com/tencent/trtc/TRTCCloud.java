// Stand-in for Tencent's TRTC SDK (com.tencent.liteav:LiteAVSDK_TRTC): rooms go through the cloud stand-in; this
// machine has no camera, screen, microphone or speaker, so each device action prints a line and volumes are 0.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.CloudLink;

public abstract class TRTCCloud {
    private static TRTCCloud sInstance;
    private final List<TRTCCloudListener> mListeners = new CopyOnWriteArrayList<>();
    private final Set<String> mRoomUsers = new LinkedHashSet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mUserId;
    private boolean mPreview;
    private boolean mFrontCamera;
    private int mVolumeInterval;

    private final Runnable mVolumeReport = this::reportVolume;

    private final TXDeviceManager mDeviceManager = new TXDeviceManager() {
        @Override
        public boolean isFrontCamera() {
            return mFrontCamera;
        }

        @Override
        public int switchCamera(boolean frontCamera) {
            mFrontCamera = frontCamera;
            device("camera switched to the " + camera());
            return 0;
        }
    };

    TRTCCloud() {
        CloudLink.LISTENERS.add(m -> {
            switch (m[0]) {
                case "enter":
                    mRoomUsers.add(m[1]);
                    each(listener -> listener.onRemoteUserEnterRoom(m[1]));
                    break;
                case "leave":
                    mRoomUsers.remove(m[1]);
                    // The reason is always 0 here, whatever ended the connection; TRTC also
                    // reports 1 for a timeout and 2 for a kick.
                    each(listener -> listener.onRemoteUserLeaveRoom(m[1], 0));
                    break;
                case "video":
                    each(listener -> listener.onUserVideoAvailable(m[1], m[2].equals("1")));
                    break;
                case "audio":
                    each(listener -> listener.onUserAudioAvailable(m[1], m[2].equals("1")));
                    break;
            }
        });
    }

    public static TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud() {
            };
        }
        return sInstance;
    }

    public void addListener(TRTCCloudListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        mListeners.remove(listener);
    }

    /**
     * sdkAppId, userSig and scene are ignored, and success fires no event; TRTC checks the userSig
     * and reports entry through onEnterRoom.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        mUserId = params.userId;
        mRoomUsers.clear();
        CloudLink.send("video", mPreview ? "1" : "0");
        if (!CloudLink.send("enter", String.valueOf(params.roomId))) {
            each(listener -> listener.onError(-3301, "enter room failed: not connected to the cloud", null));
        }
    }

    public void exitRoom() {
        mRoomUsers.clear();
        mMainHandler.removeCallbacks(mVolumeReport);
        CloudLink.send("exit");
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        mPreview = true;
        mFrontCamera = frontCamera;
        device("camera preview on, " + camera());
        CloudLink.send("video", "1");
    }

    public void stopLocalPreview() {
        mPreview = false;
        device("camera preview off");
        CloudLink.send("video", "0");
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        device("showing " + userId + "'s video");
    }

    public void stopRemoteView(String userId, int streamType) {
        device("stopped showing " + userId + "'s video");
    }

    public void startLocalAudio(int quality) {
        CloudLink.send("audio", "1");
    }

    public void stopLocalAudio() {
        CloudLink.send("audio", "0");
    }

    public void muteLocalAudio(boolean mute) {
        device(mute ? "microphone muted" : "microphone on");
        CloudLink.send("audio", mute ? "0" : "1");
    }

    public void setAudioRoute(int route) {
        device(route == TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER ? "audio to the speaker" : "audio to the earpiece");
    }

    public void enableAudioVolumeEvaluation(boolean enable, TRTCCloudDef.TRTCAudioVolumeEvaluateParams params) {
        mMainHandler.removeCallbacks(mVolumeReport);
        if (enable) {
            mVolumeInterval = params.interval;
            mMainHandler.postDelayed(mVolumeReport, mVolumeInterval);
        }
    }

    public TXDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    private void reportVolume() {
        ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>();
        List<String> users = new ArrayList<>(mRoomUsers);
        // The local user is listed under their own ID here; in TRTC the local entry has an empty
        // userId.
        users.add(mUserId);
        for (String userId : users) {
            TRTCCloudDef.TRTCVolumeInfo info = new TRTCCloudDef.TRTCVolumeInfo();
            info.userId = userId;
            volumes.add(info);
        }
        each(listener -> listener.onUserVoiceVolume(volumes, 0));
        mMainHandler.postDelayed(mVolumeReport, mVolumeInterval);
    }

    private String camera() {
        return mFrontCamera ? "front camera" : "back camera";
    }

    private void device(String action) {
        System.out.println("device: " + action);
    }

    private void each(Consumer<TRTCCloudListener> event) {
        for (TRTCCloudListener listener : mListeners) {
            event.accept(listener);
        }
    }
}
