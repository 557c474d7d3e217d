/*
 * Implements calling with two SDKs: IM signalling carries invitations and answers, and a TRTC room
 * carries the media. One shared instance registers listeners on both when it is built, and their
 * callbacks update the invitation and room state and pass events to every delegate through each. A
 * caller picks a random room ID, enters it and sends the ID with the call type in the invitation
 * data, and a callee stores that ID and enters the same room on accept. login must succeed first,
 * because enterRoom reads the credentials it stores. The call ends once nobody is still invited
 * and no remote user is in the room.
 */
package com.garviren.tencenttrtcvideocall.model.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcvideocall.model.TRTCCalling;
import com.garviren.tencenttrtcvideocall.model.TRTCCallingDelegate;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSignalingManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class TRTCCallingImpl implements TRTCCalling {
    private static final int TIME_OUT_COUNT = 30; // 邀请超时, 秒
    private static TRTCCallingImpl sInstance;

    private final Context mContext;
    private final TRTCCloud mTRTCCloud;
    private final V2TIMSignalingManager mSignaling = V2TIMManager.getSignalingManager();
    /**
     * Copy-on-write, so a delegate added or removed inside an event callback does not disturb the
     * loop in each.
     */
    private final List<TRTCCallingDelegate> mDelegates = new CopyOnWriteArrayList<>();
    /**
     * In a group invitation the same ID repeats for every invitee, which is why hangup dedups the
     * values before cancelling.
     */
    private final Map<String, String> mInvitingUsers = new HashMap<>(); // 被邀请人 -> inviteID, 直到进房或应答结束
    /**
     * Remote users now in the room, and together with mInvitingUsers it decides when checkCallEnd
     * ends the call.
     */
    private final Set<String> mRoomUsers = new HashSet<>();
    /**
     * These three are stored only after a successful login and are read by enterRoom, and before
     * that they hold 0 and null.
     */
    private int mSdkAppId;
    private String mUserId;
    private String mUserSig;
    /**
     * Set either at random by groupCall or from received invitation data, and used by the next
     * enterRoom.
     */
    private int mRoomId;
    private int mCallType;
    /**
     * True from enterRoom until exitRoom. While it is true an incoming invitation is rejected as
     * busy, and groupCall reuses the current room instead of opening another.
     */
    private boolean mIsInRoom;
    private String mInvitedId; // 收到的待应答邀请
    /**
     * Invitee list of the received invitation, trimmed as other invitees refuse so that delegates
     * see who is still invited.
     */
    private List<String> mInvitedUsers;

    private final V2TIMSignalingListener mSignalingListener = new V2TIMSignalingListener() {
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            // One call at a time: while in a room or with an invitation pending, a new one is
            // rejected with line_busy data, which the inviting side's onInviteeRejected reads as
            // busy.
            if (mIsInRoom || mInvitedId != null) {
                mSignaling.reject(inviteID, "{\"line_busy\":true}", null);
                return;
            }
            // The data is expected to hold the room_id and call_type that groupCall sends, and a
            // missing key reads as 0.
            JSONObject invitation = JSON.parseObject(data);
            mInvitedId = inviteID;
            mInvitedUsers = new ArrayList<>(inviteeList);
            mRoomId = invitation.getIntValue("room_id");
            mCallType = invitation.getIntValue("call_type");
            // isFromGroup is true whenever a non-empty group ID comes with the invitation.
            each(delegate -> delegate.onInvited(inviter, inviteeList, !TextUtils.isEmpty(groupID), mCallType));
        }

        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
            // The two-argument remove succeeds only while this invitee is still mapped to this
            // very invitation, so a reply to an older or already settled invitation is ignored
            // here.
            if (mInvitingUsers.remove(invitee, inviteID)) {
                boolean busy = data != null && data.contains("line_busy");
                each(delegate -> {
                    if (busy) {
                        delegate.onLineBusy(invitee);
                    } else {
                        delegate.onReject(invitee);
                    }
                });
                checkCallEnd();
            } else if (inviteID.equals(mInvitedId) && mInvitedUsers.remove(invitee)) {
                each(delegate -> delegate.onGroupCallInviteeListUpdate(mInvitedUsers));
            }
        }

        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
            // Only the invitation still waiting for this user's answer matters, and any other
            // cancellation is ignored.
            if (inviteID.equals(mInvitedId)) {
                mInvitedId = null;
                each(TRTCCallingDelegate::onCallingCancel);
            }
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            // A timeout of the invitation this user received ends it locally without touching any
            // room, and any other timeout is treated as one of this user's outgoing invitations.
            if (inviteID.equals(mInvitedId)) {
                mInvitedId = null;
                each(TRTCCallingDelegate::onCallingTimeout);
                return;
            }
            // Invitees still tied to this invitation get onNoResp, while those who already
            // answered or entered are no longer in the map and are skipped.
            for (String invitee : inviteeList) {
                if (mInvitingUsers.remove(invitee, inviteID)) {
                    each(delegate -> delegate.onNoResp(invitee));
                }
            }
            checkCallEnd();
        }
    };

    private final TRTCCloudListener mTRTCListener = new TRTCCloudListener() {
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            each(delegate -> delegate.onError(errCode, errMsg));
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            mRoomUsers.add(userId);
            // Entering the room counts as answering, so the user leaves the pending map whatever
            // invitation it was under.
            mInvitingUsers.remove(userId);
            each(delegate -> delegate.onUserEnter(userId));
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // This departure may leave nobody in the room, so checkCallEnd runs after the
            // delegates have heard of it.
            mRoomUsers.remove(userId);
            each(delegate -> delegate.onUserLeave(userId));
            checkCallEnd();
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            each(delegate -> delegate.onUserVideoAvailable(userId, available));
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            each(delegate -> delegate.onUserAudioAvailable(userId, available));
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // Flattens the SDK's volume list into a map from user ID to volume, and if a user ID
            // repeats, its last volume wins.
            Map<String, Integer> volumeMap = new HashMap<>();
            for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
                volumeMap.put(info.userId, info.volume);
            }
            each(delegate -> delegate.onUserVoiceVolume(volumeMap));
        }
    };

    /**
     * Private, so sharedInstance is the only way in, and the listeners registered here are removed
     * only by destroy.
     */
    private TRTCCallingImpl(Context context) {
        mContext = context;
        mTRTCCloud = TRTCCloud.sharedInstance(context);
        mTRTCCloud.addListener(mTRTCListener);
        mSignaling.addSignalingListener(mSignalingListener);
    }

    /**
     * Later calls ignore their context and return the first instance until destroy clears it,
     * after which a fresh one is built and registered.
     */
    public static synchronized TRTCCalling sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCallingImpl(context);
        }
        return sInstance;
    }

    @Override
    public void addDelegate(TRTCCallingDelegate delegate) {
        mDelegates.add(delegate);
    }

    @Override
    public void removeDelegate(TRTCCallingDelegate delegate) {
        mDelegates.remove(delegate);
    }

    @Override
    public void destroy() {
        // hangup runs first so pending invitations are answered or cancelled and the room is left
        // while the listeners are still attached.
        hangup();
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.removeListener(mTRTCListener);
        mSignaling.removeSignalingListener(mSignalingListener);
        sInstance = null;
    }

    @Override
    public void login(int sdkAppId, String userId, String userSig, ActionCallBack callback) {
        // initSDK runs on every login with an empty listener. The stored credentials change only
        // in the success callback, so a failed login keeps the previous ones.
        V2TIMManager.getInstance().initSDK(mContext, sdkAppId, new V2TIMSDKConfig(), new V2TIMSDKListener() {
        });
        V2TIMManager.getInstance().login(userId, userSig, result(callback, () -> {
            mSdkAppId = sdkAppId;
            mUserId = userId;
            mUserSig = userSig;
        }));
    }

    @Override
    public void logout(ActionCallBack callback) {
        // Logout clears no local state, so the stored credentials remain.
        V2TIMManager.getInstance().logout(result(callback, () -> {
        }));
    }

    @Override
    public void call(String userId, int type) {
        // A single call is a group call of one with no group ID, so it sends one direct
        // invitation.
        groupCall(Collections.singletonList(userId), type, null);
    }

    @Override
    public void groupCall(List<String> userIdList, int type, String groupId) {
        // An empty list sends nothing and enters no room.
        if (userIdList.isEmpty()) {
            return;
        }
        // Inviting more people during a call reuses the current room and call type, so a type
        // passed then is ignored.
        if (!mIsInRoom) {
            // nextInt(Integer.MAX_VALUE - 1) yields 0 to MAX_VALUE - 2, and adding 1 gives 1 to
            // MAX_VALUE - 1, so the room ID is never 0.
            mRoomId = 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
            mCallType = type;
            // The caller enters the room before any invitation goes out, so it is already there
            // when an invitee accepts.
            enterRoom();
        }
        // For example, room 42 with a video call gives {"room_id":42,"call_type":2}, which
        // onReceiveNewInvitation on the receiving side parses.
        String data = "{\"room_id\":" + mRoomId + ",\"call_type\":" + mCallType + "}";
        if (!TextUtils.isEmpty(groupId)) {
            // A group invitation has one ID shared by all invitees, while direct invitations get
            // one ID each.
            String inviteId = mSignaling.inviteInGroup(groupId, userIdList, data, false, TIME_OUT_COUNT, null);
            for (String userId : userIdList) {
                mInvitingUsers.put(userId, inviteId);
            }
        } else {
            for (String userId : userIdList) {
                mInvitingUsers.put(userId, mSignaling.invite(userId, data, false, null, TIME_OUT_COUNT, null));
            }
        }
    }

    @Override
    public void accept() {
        if (mInvitedId == null) {
            return;
        }
        // The room ID and call type were stored when the invitation arrived, so enterRoom joins
        // the caller's room. Afterwards mIsInRoom is true, so further invitations are rejected as
        // busy.
        mSignaling.accept(mInvitedId, null, null);
        mInvitedId = null;
        enterRoom();
    }

    @Override
    public void reject() {
        if (mInvitedId == null) {
            return;
        }
        mSignaling.reject(mInvitedId, null, null);
        mInvitedId = null;
    }

    @Override
    public void hangup() {
        // With an invitation waiting for an answer, hangup only declines it and returns without
        // calling exitRoom.
        if (mInvitedId != null) {
            reject();
            return;
        }
        // Copied into a set so that a shared group ID is cancelled once, and so that exitRoom can
        // then clear the map.
        for (String inviteId : new HashSet<>(mInvitingUsers.values())) {
            mSignaling.cancel(inviteId, null, null);
        }
        exitRoom();
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView view) {
        mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
    }

    @Override
    public void stopRemoteView(String userId) {
        mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    @Override
    public void openCamera(boolean isFrontCamera, TXCloudVideoView view) {
        mTRTCCloud.startLocalPreview(isFrontCamera, view);
    }

    @Override
    public void closeCamera() {
        mTRTCCloud.stopLocalPreview();
    }

    @Override
    public void switchCamera(boolean isFrontCamera) {
        // The camera is switched only when the requested side differs, so asking for the current
        // side does nothing.
        if (mTRTCCloud.getDeviceManager().isFrontCamera() != isFrontCamera) {
            mTRTCCloud.getDeviceManager().switchCamera(isFrontCamera);
        }
    }

    @Override
    public void setMicMute(boolean isMute) {
        mTRTCCloud.muteLocalAudio(isMute);
    }

    @Override
    public void setHandsFree(boolean isHandsFree) {
        mTRTCCloud.setAudioRoute(isHandsFree ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    /**
     * Uses the credentials from login and the current mRoomId. It also starts speech-quality
     * microphone audio and volume reports every 1000 ms, which reach delegates as
     * onUserVoiceVolume.
     */
    private void enterRoom() {
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mSdkAppId;
        params.userId = mUserId;
        params.userSig = mUserSig;
        params.roomId = mRoomId;
        mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
        TRTCCloudDef.TRTCAudioVolumeEvaluateParams volumeParams = new TRTCCloudDef.TRTCAudioVolumeEvaluateParams();
        volumeParams.interval = 1000;
        mTRTCCloud.enableAudioVolumeEvaluation(true, volumeParams);
        mIsInRoom = true;
    }

    /**
     * Stops audio and leaves only if a room was entered, but always resets the flag and empties
     * both user tables, so a second call only clears state again.
     */
    private void exitRoom() {
        if (mIsInRoom) {
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.exitRoom();
        }
        mIsInRoom = false;
        mInvitingUsers.clear();
        mRoomUsers.clear();
    }

    // 没有待应答的邀请且房间里没有其他人时, 通话结束
    private void checkCallEnd() {
        // Requiring mIsInRoom keeps onCallEnd from firing twice, because exitRoom clears the flag.
        // A callee whose only remote user leaves also ends its call here.
        if (mIsInRoom && mInvitingUsers.isEmpty() && mRoomUsers.isEmpty()) {
            exitRoom();
            each(TRTCCallingDelegate::onCallEnd);
        }
    }

    /**
     * Adapts an IM callback to ActionCallBack, running onSuccess before notifying the caller so
     * the stored state is in place when it reacts.
     */
    private V2TIMCallback result(ActionCallBack callback, Runnable onSuccess) {
        return new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }

            @Override
            public void onSuccess() {
                onSuccess.run();
                callback.onSuccess();
            }
        };
    }

    /**
     * Runs the event on each delegate in the order they were added, on the calling thread, and an
     * exception from one stops the rest.
     */
    private void each(Consumer<TRTCCallingDelegate> event) {
        for (TRTCCallingDelegate delegate : mDelegates) {
            event.accept(delegate);
        }
    }
}
