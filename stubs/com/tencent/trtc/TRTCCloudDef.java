// Stand-in for Tencent's TRTC SDK (com.tencent.liteav:LiteAVSDK_TRTC): the constants and parameter types the project uses.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_AUDIO_QUALITY_SPEECH = 1;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 1;

    /**
     * Holds four of TRTC's fields only; strRoomId, role and the rest are absent.
     */
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }

    public static class TRTCAudioVolumeEvaluateParams {
        public int interval;
    }
}
