/*
 * Holds one lazily created shared instance that converts call types between the script side's 0
 * and 1 codes and the TRTCCalling constants.
 */
package com.garviren.tencenttrtcvideocall;

import com.garviren.tencenttrtcvideocall.model.TRTCCalling;

public class RYTrtcVideoCallDataModel {
    private static RYTrtcVideoCallDataModel instance;

    public static synchronized RYTrtcVideoCallDataModel getInstance() {
        if(instance == null) {
            instance = new RYTrtcVideoCallDataModel();
        }
        return instance;
    }

    // JS: 0 音频, 1 视频
    public int hyCallType(int jsCallType) {
        // Only 0 means audio, and any other value, such as 2 or -1, becomes video.
        return jsCallType == 0 ? TRTCCalling.TYPE_AUDIO_CALL : TRTCCalling.TYPE_VIDEO_CALL;
    }

    public int jsCallType(int callType) {
        return callType == TRTCCalling.TYPE_AUDIO_CALL ? 0 : 1;
    }
}
