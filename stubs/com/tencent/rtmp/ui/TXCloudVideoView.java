// Stand-in for Tencent's TRTC SDK (com.tencent.liteav:LiteAVSDK_TRTC): the view video is drawn in, a plain FrameLayout here.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
