// Stand-in for Tencent's IM SDK (com.tencent.imsdk:imsdk): invitations, routed by the cloud stand-in. An
// invitation's timeout runs on the inviter's main-thread clock, then the cloud tells whoever did not answer.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudLink;

public abstract class V2TIMSignalingManager {
    private final List<V2TIMSignalingListener> mListeners = new CopyOnWriteArrayList<>();

    public V2TIMSignalingManager() {
        CloudLink.LISTENERS.add(m -> {
            for (V2TIMSignalingListener listener : mListeners) {
                switch (m[0]) {
                    case "invited":
                        listener.onReceiveNewInvitation(m[1], m[2], m[3], Arrays.asList(m[4].split(",")), m[5]);
                        break;
                    case "accepted":
                        listener.onInviteeAccepted(m[1], m[2], m[3]);
                        break;
                    case "rejected":
                        listener.onInviteeRejected(m[1], m[2], m[3]);
                        break;
                    case "cancelled":
                        listener.onInvitationCancelled(m[1], m[2], m[3]);
                        break;
                    case "timeout":
                        listener.onInvitationTimeout(m[1], Arrays.asList(m[2].split(",")));
                        break;
                }
            }
        });
    }

    public void addSignalingListener(V2TIMSignalingListener listener) {
        mListeners.add(listener);
    }

    public void removeSignalingListener(V2TIMSignalingListener listener) {
        mListeners.remove(listener);
    }

    /**
     * onlineUserOnly and offlinePushInfo are ignored in this stub, unlike the IM SDK, where they
     * choose whether offline invitees are reached and with what push.
     */
    public String invite(String invitee, String data, boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo, int timeout, V2TIMCallback callback) {
        return inviteInGroup("", Collections.singletonList(invitee), data, onlineUserOnly, timeout, callback);
    }

    /**
     * onlineUserOnly is ignored here as well.
     */
    public String inviteInGroup(String groupID, List<String> inviteeList, String data, boolean onlineUserOnly, int timeout, V2TIMCallback callback) {
        String inviteID = UUID.randomUUID().toString();
        send(callback, "invite", inviteID, groupID, String.join(",", inviteeList), data);
        if (timeout > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> CloudLink.send("timeout", inviteID), timeout * 1000L);
        }
        return inviteID;
    }

    public void cancel(String inviteID, String data, V2TIMCallback callback) {
        send(callback, "cancel", inviteID, data);
    }

    public void accept(String inviteID, String data, V2TIMCallback callback) {
        send(callback, "accept", inviteID, data);
    }

    public void reject(String inviteID, String data, V2TIMCallback callback) {
        send(callback, "reject", inviteID, data);
    }

    private void send(V2TIMCallback callback, String... message) {
        boolean sent = CloudLink.send(message);
        if (callback != null) {
            CloudLink.post(sent ? callback::onSuccess : () -> callback.onError(6014, "not logged in"));
        }
    }
}
