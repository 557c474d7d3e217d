// Stand-in for Tencent's TRTC SDK (com.tencent.liteav:LiteAVSDK_TRTC): the room events the project listens to.
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Six of TRTC's callbacks only; onEnterRoom and onExitRoom are absent.
 */
public abstract class TRTCCloudListener {
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    }
}
