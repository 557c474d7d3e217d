// Stand-in for Tencent's TRTC SDK (com.tencent.liteav:LiteAVSDK_TRTC): the camera controls the project uses.
package com.tencent.liteav.device;

public interface TXDeviceManager {
    boolean isFrontCamera();

    int switchCamera(boolean frontCamera);
}
