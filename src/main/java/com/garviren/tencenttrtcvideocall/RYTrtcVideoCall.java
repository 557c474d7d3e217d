/*
 * A Weex container component that puts a video call into a page: its JS methods forward to one
 * shared TRTCCalling object, and its native views show the local camera and each remote user
 * inside one RelativeLayout. init must run first, because it sets videoCall, dataModel,
 * mRemoteViewList and isAuth, which the other methods read. setVideoCallListener then registers a
 * delegate that turns each SDK event into a JSON object with an eventType field and sends it to
 * one kept-alive JS callback. View methods take rects in dip, scale them to pixels with dipToPix
 * and keep remote views keyed by userId. Every other method answers its own callback once, with
 * {status:true} or with {code,msg}.
 */
package com.garviren.tencenttrtcvideocall;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcvideocall.model.TRTCCalling;
import com.garviren.tencenttrtcvideocall.model.TRTCCallingDelegate;
import com.garviren.tencenttrtcvideocall.model.impl.TRTCCallingImpl;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Subclasses WXVContainer so that the host view built in initComponentHostView is placed in the
 * Weex page, and fireEvent can send onClick events to the component's JS listeners.
 */
public class RYTrtcVideoCall extends WXVContainer {

    private RYVideoCallModuleDataModel moduleDataModel;  // 自定义模块module的DataModel
    private RYTrtcVideoCallDataModel dataModel; // 插件的DataModel
    private TRTCCallingDelegate mTrtcCallingDelegate; // TRTC的会话代理
    private JSCallback videoCallListenCallback; // 回调监听句柄，用于发送通知给js层
    private TRTCCalling videoCall; // TRTC会话控制对象
    /**
     * Parent of every video view this component adds; taken from the inflated layout, so it is
     * only set once the host view has been created.
     */
    private RelativeLayout mContainer;
    private GestureDetector mGestureDetector;

    private View mMainViewLayout;
    /**
     * Set only by init; login reads it to decide whether userSig may be fetched from the server,
     * and updateRemoteView and updateLocalView refuse to run while it is false.
     */
    private Boolean isAuth; // 是否验证平台应用
    private Map<String, TXCloudVideoView> mRemoteViewList; //  key为用户id，view是当前userID的画面内容
    /**
     * The local camera view from the latest openCamera call; openCamera replaces it, and
     * closeCamera takes it out of the container.
     */
    private TXCloudVideoView mLocalView;

    /**
     * Only passes the Weex instance, parent and component data to the superclass; all call state
     * is set up later by init.
     */
    public RYTrtcVideoCall(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        // The inflated layout is the component's root view, and its child with id container is
        // where all video views are added at absolute margins.
        mMainViewLayout = View.inflate(getContext(), R.layout.main, null);
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    // App Activity生命周期处理
    @Override
    public void onActivityResume() {
        // These lifecycle overrides only call the superclass; no call, camera or listener state is
        // paused or released here.
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    /// 初始化处理
    // @isServerAuth: Boolean类型，是否进行平台验证
    // @authPath: String类型，可选参数,表示验证的服务url
    // @sdkAppId：Number类型，应用id
    @JSMethod(uiThread = false)
    public void init(JSONObject jsonObject, JSCallback callback) {

        // Asks for any missing camera, audio and storage permissions, but the boolean result is
        // not used, so init goes on without waiting for the user's answer.
        checkPermission();

        // 验证平台信息
        Boolean isServerAuth = false;
        // A missing isServerAuth key leaves the flag false, which skips the server check below.
        if(jsonObject.containsKey("isServerAuth")) {
            isServerAuth = jsonObject.getBooleanValue("isServerAuth");
        }

        // The server check runs only when isServerAuth is true and sdkAppId is given; for example
        // {isServerAuth:true} with no sdkAppId falls to the else branch and sets isAuth to false.
        if(isServerAuth && jsonObject.containsKey("sdkAppId")) {
            String appPackageName = getContext().getPackageName();
            int hyappId = jsonObject.getIntValue("sdkAppId");
            // The auth request body has three fields: the given sdkAppId, the package name of the
            // host app and the fixed module name.
            JSONObject hyData = new JSONObject();
            hyData.put("sdkAppId",hyappId);
            hyData.put("packageName",appPackageName);
            hyData.put("module","trtcvideocall");

            // This relative path is the default, and an authPath key replaces it.
            String hyurl = "/app/trtcvideocall/auth";
            if(jsonObject.containsKey("authPath")) {
                hyurl = jsonObject.getString("authPath");
            }
            // The result of RYUtils.checkAuth becomes isAuth for the rest of the session, until
            // init is called again.
            isAuth = RYUtils.getInstance().checkAuth(hyurl,hyData);
        } else {
            isAuth = false;
        }

        // 初始化HelpYou 插件相关
        dataModel = RYTrtcVideoCallDataModel.getInstance();
        moduleDataModel = RYVideoCallModuleDataModel.getInstance();

        // 初始化TRTC视频通信相关对象
        mRemoteViewList = new HashMap<>();
        // sharedInstance hands back the shared TRTCCalling object, and every later JS method calls
        // through this field.
        videoCall = TRTCCallingImpl.sharedInstance(getContext());

        callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void setVideoCallListener(JSONObject jsonObject, JSCallback callback) {
        // The JS callback given here is kept as the event channel and is fired with
        // invokeAndKeepAlive, so that Weex lets it be called many times.
        videoCallListenCallback = callback;

        // Every delegate method follows the same pattern: it reads the listener once, returns
        // quietly if it is null, builds a JSON object whose eventType names the event, and sends
        // it.
        mTrtcCallingDelegate = new TRTCCallingDelegate() {
            @Override
            public void onError(int code, String msg) {
                // Reading the field into a local means that the null check and the invoke use the
                // same reference, even if removeVideoCallListener clears the field in between.
                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onError");
                data.put("code",code);
                data.put("msg",msg);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                // The SDK list is copied into a JSONArray so that it crosses the bridge as a JS
                // array; an empty list gives an empty array.
                JSONArray hyUserIds = new JSONArray();
                for(String userId : userIdList) {
                    hyUserIds.add(userId);
                }

                // The SDK call type is converted through dataModel.jsCallType before it is sent,
                // so JS sees the same numbering that it would pass in.
                int hyCallType = dataModel.jsCallType(callType);

                JSONObject data = new JSONObject();
                data.put("eventType","onInvited");
                data.put("sponsor",sponsor);
                data.put("userIdList",hyUserIds);
                data.put("isFromGroup",isFromGroup);
                data.put("callType",hyCallType);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onGroupCallInviteeListUpdate(List<String> userIdList) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                // The updated invitee list is sent whole, not as a difference from the last
                // update.
                JSONArray hyUserIds = new JSONArray();
                for(String userId : userIdList) {
                    hyUserIds.add(userId);
                }

                JSONObject data = new JSONObject();
                data.put("eventType","onGroupCallInviteeListUpdate");
                data.put("userIdList",hyUserIds);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onUserEnter(String userId) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onUserEnter");
                data.put("userId",userId);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onUserLeave(String userId) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onUserLeave");
                data.put("userId",userId);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onReject(String userId) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onReject");
                data.put("userId",userId);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onNoResp(String userId) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onNoResp");
                data.put("userId",userId);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onLineBusy(String userId) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onLineBusy");
                data.put("userId",userId);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onCallingCancel() {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onCallingCancel");

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onCallingTimeout() {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onCallingTimeout");

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onCallEnd() {
                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onCallEnd");

                listener.invokeAndKeepAlive(data);

            }

            @Override
            public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onUserVideoAvailable");
                data.put("userId",userId);
                data.put("available",isVideoAvailable);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onUserAudioAvailable(String userId, boolean isAudioAvailable) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                JSONObject data = new JSONObject();
                data.put("eventType","onUserAudioAvailable");
                data.put("userId",userId);
                data.put("available",isAudioAvailable);

                listener.invokeAndKeepAlive(data);
            }

            @Override
            public void onUserVoiceVolume(Map<String, Integer> volumeMap) {

                JSCallback listener = videoCallListenCallback;
                if(listener == null)
                    return;

                // Each map entry becomes one {userId, volume} object; an empty map sends an empty
                // volumeList.
                JSONArray hyVolumeList = new JSONArray();
                for(Map.Entry<String,Integer> entry : volumeMap.entrySet()) {
                    JSONObject hyVolumeInfo = new JSONObject();
                    hyVolumeInfo.put("userId",entry.getKey());
                    hyVolumeInfo.put("volume",entry.getValue());
                    hyVolumeList.add(hyVolumeInfo);
                }

                JSONObject data = new JSONObject();
                data.put("eventType","onUserVoiceVolume");
                data.put("volumeList",hyVolumeList);

                listener.invokeAndKeepAlive(data);
            }
        };

        // The delegate is registered on the shared videoCall; removeVideoCallListener removes this
        // same instance, which is found through mTrtcCallingDelegate.
        videoCall.addDelegate(mTrtcCallingDelegate);

        // The confirmation goes through the listener callback itself rather than a separate reply;
        // it has status but no eventType, which lets JS tell it apart from call events.
        JSONObject succData = new JSONObject();
        succData.put("status",true);
        videoCallListenCallback.invokeAndKeepAlive(succData);
    }

    // 反注册TRTC会话监听
    @JSMethod(uiThread = false)
    public void removeVideoCallListener(JSONObject jsonObject, JSCallback callback) {
        // Removing the delegate stops the SDK events, and clearing the callback makes any delegate
        // method that still runs return early.
        videoCall.removeDelegate(mTrtcCallingDelegate);
        videoCallListenCallback = null;

        callbackSucc(callback);
    }

    // 销毁本实例
    @JSMethod(uiThread = true)
    public void destroy(JSONObject jsonObject, JSCallback callback) {
        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Releases the shared TRTCCalling object after the keep-screen-on flag is cleared; this
        // method runs on the UI thread because it changes window flags.
        videoCall.destroy();

        callbackSucc(callback);
    }

    //  登录TRTC
    // 参数:
    // @sdkAppId： Number类型，应用appid
    // @userId: String类型，当前登录的用户id
    // @userSig：String类型，用户鉴权的token,平台验证通过时可以不传,由服务器获取
    // @urlPath:如果由服务器获取userSig,则表示获取userSig的URL地址
    @JSMethod(uiThread = false)
    public void login(JSONObject jsonObject, JSCallback callback) {
        // sdkAppId and userId are both required; if either is missing, the reply is code 110 and
        // the SDK is never called.
        if(!jsonObject.containsKey("sdkAppId") || !jsonObject.containsKey("userId")) {
            callbackParam(callback,"sdkAppId和userId参数为必填");
            return;
        }

        int sdkAppId = jsonObject.getIntValue("sdkAppId");
        String userId = jsonObject.getString("userId");
        // An explicit userSig always wins; without one, the sig is fetched from the server only
        // when init's auth check passed, and otherwise the call fails with a parameter error.
        String userSig = "";
        if(jsonObject.containsKey("userSig")) {
            userSig = jsonObject.getString("userSig");
        } else {
            if(!isAuth) {
                callbackParam(callback, "userSig参数为必填");
                return ;
            }

            // Default path for fetching the sig, replaced by urlPath if given; the userId is sent
            // with it.
            String url = "/app/trtcvideocall/getusersig";
            if(jsonObject.containsKey("urlPath")) {
                url = jsonObject.getString("urlPath");
            }

            userSig = RYUtils.getInstance().getUserSig(url,userId);
        }

        // The JS callback is answered asynchronously from the SDK's ActionCallBack, either
        // {status:true} or the SDK's own code and message.
        videoCall.login(sdkAppId, userId, userSig, new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String msg) {
                callbackFail(callback,code,msg);
            }

            @Override
            public void onSuccess() {
                 callbackSucc(callback);
            }
        });
    }

    // 登出TRTC会话
    @JSMethod(uiThread = false)
    public void logout(JSONObject jsonObject, JSCallback callback) {
        // Logout replies the same way as login, asynchronously and from the SDK result.
        videoCall.logout(new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String msg) {
                callbackFail(callback,code,msg);
            }

            @Override
            public void onSuccess() {
                callbackSucc(callback);
            }
        });
    }

    // 呼叫单人
    // userId:呼叫方id
    @JSMethod(uiThread = false)
    public void call(JSONObject jsonObject, JSCallback callback) {
        // Without userId nothing is dialled, and the reply is code 110.
        if(!jsonObject.containsKey("userId")) {
            callbackParam(callback,"userId参数为必填");
            return;
        }
        String userId = jsonObject.getString("userId");
        // The fixed value 1 is converted by dataModel.hyCallType into the SDK's call type, so JS
        // cannot choose the call type here.
        int hyCallType = dataModel.hyCallType(1);
        // Success is answered as soon as the call is issued, not when the callee answers; the
        // outcome arrives later as listener events such as onReject, onNoResp or onLineBusy.
        videoCall.call(userId,hyCallType);

        callbackSucc(callback);
    }

    // 群组呼叫
    // userIdList:被呼叫方id列表
    // groupId:可选参数,群组id
    @JSMethod(uiThread = false)
    public void groupCall(JSONObject jsonObject, JSCallback callback) {
        if(!jsonObject.containsKey("userIdList")) {
            callbackParam(callback,"userIdList参数为必填");
            return;
        }

        // groupId is optional and is passed as null when absent.
        JSONArray userIdArray = jsonObject.getJSONArray("userIdList");
        String groupId = null;
        if(jsonObject.containsKey("groupId")) {
            groupId = jsonObject.getString("groupId");
        }

        List<String> userIdList = new ArrayList<>();
        // Each element is read as a string, so numeric ids in the JS array are turned into
        // strings.
        for(int i = 0; i< userIdArray.size(); i++) {
            userIdList.add(userIdArray.getString(i));
        }
        int hyCallType = dataModel.hyCallType(1);
        videoCall.groupCall(userIdList,hyCallType,groupId);

        callbackSucc(callback);
    }

    // 接受会话信号
    @JSMethod(uiThread = false)
    public void accept(JSONObject jsonObject, JSCallback callback) {
        // accept, reject and hangup all answer success right after calling the SDK; what follows
        // is reported only through listener events.
        videoCall.accept();

        callbackSucc(callback);
    }

    // 拒绝会话信号
    @JSMethod(uiThread = false)
    public void reject(JSONObject jsonObject, JSCallback callback) {
        videoCall.reject();

        callbackSucc(callback);
    }

    // 挂断会话
    @JSMethod(uiThread = false)
    public void hangup(JSONObject jsonObject, JSCallback callback) {
        videoCall.hangup();

        callbackSucc(callback);
    }

    // 启动渲染远端视频画面
    //@userId:当前用户id,该方法必填
    // @rect: 画面大小及位置,该方法必填
    @JSMethod(uiThread = true)
    public void startRemoteView(JSONObject jsonObject, JSCallback callback) {
        // userId and rect are both required. Rect values are scaled by dipToPix before use.
        if(!jsonObject.containsKey("userId") || !jsonObject.containsKey("rect")) {
            callbackParam(callback,"userId和rect参数为必填");
            return;
        }

        // Declared final because the tap listener below captures it, so it can report which user's
        // view was tapped.
        final String userId = jsonObject.getString("userId");
        JSONObject rectData = jsonObject.getJSONObject("rect");
        // A missing x, y, w or h reads as 0; for example {x:10,y:20,w:100,h:150} at densityDpi 480
        // scales by 3 to margins 30 and 60 and a size of 300 by 450 pixels.
        int hyMarginLeft = rectData.getIntValue("x");
        int hyMarginTop = rectData.getIntValue("y");
        int hyWidth = rectData.getIntValue("w");
        int hyHeight = rectData.getIntValue("h");

        hyMarginLeft = dipToPix(hyMarginLeft);
        hyMarginTop = dipToPix(hyMarginTop);
        hyWidth = dipToPix(hyWidth);
        hyHeight = dipToPix(hyHeight);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hyWidth, hyHeight);
        // Only the left and top margins are set, so each view is placed relative to the
        // container's top-left corner.
        params.setMargins(hyMarginLeft, hyMarginTop, 0, 0);

        TXCloudVideoView remoteView = new TXCloudVideoView(getContext());
        // Starting the same userId twice replaces the earlier view.
        mContainer.removeView(mRemoteViewList.get(userId));
        // The map holds only the newest view for each userId; updateRemoteView and stopRemoteView
        // look views up here.
        mRemoteViewList.put(userId,remoteView);

        // A confirmed single tap fires onClick with detail type 1 and the userId; the local view
        // sends type 0 with no userId.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Map<String, Object> eventParams = new HashMap<>();
                Map detail = new HashMap();
                detail.put("type",1);
                detail.put("userId",userId);
                eventParams.put("detail", detail);
                fireEvent("onClick", eventParams);

                return true;
            }
        });
        // Returning true consumes every touch, including the down event, so the detector sees the
        // whole gesture and can confirm the single tap.
        remoteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);

                return true;
            }
        });

        // The view is added after the earlier one for this user was removed, so at most one view
        // per userId stays in the container.
        mContainer.addView(remoteView,params);

        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binds this user's remote stream to the new view; success is answered without waiting for
        // the first frame.
        videoCall.startRemoteView(userId,remoteView);

        callbackSucc(callback);
    }

    // 更新远端渲染画面
    // @userId: 渲染的userid
    // @isFront:Boolean类型，可选参数，当前位置是否位于最上层
    @JSMethod(uiThread = true)
    public void updateRemoteView(JSONObject jsonObject, JSCallback callback) {
        // Unlike startRemoteView, this method needs isAuth to be true and otherwise replies with
        // code 110.
        if(!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if(!jsonObject.containsKey("userId")) {
            callbackParam(callback,"userId参数为必填");
            return;
        }

        String userId = jsonObject.getString("userId");
        // The view must come from an earlier startRemoteView with the same userId.
        TXCloudVideoView remoteView = mRemoteViewList.get(userId);

        // rect is optional; when it is given, position and size are replaced in the same
        // dip-to-pixel way as in startRemoteView.
        if(jsonObject.containsKey("rect")) {
            JSONObject rectData = jsonObject.getJSONObject("rect");
            int hyMarginLeft = rectData.getIntValue("x");
            int hyMarginTop = rectData.getIntValue("y");
            int hyWidth = rectData.getIntValue("w");
            int hyHeight = rectData.getIntValue("h");

            hyMarginLeft = dipToPix(hyMarginLeft);
            hyMarginTop = dipToPix(hyMarginTop);
            hyWidth = dipToPix(hyWidth);
            hyHeight = dipToPix(hyHeight);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hyWidth, hyHeight);
            params.setMargins(hyMarginLeft, hyMarginTop, 0, 0);

            remoteView.setLayoutParams(params);
        }

        // A missing isFront leaves the stacking order unchanged.
        Boolean isFront = false;
        if(jsonObject.containsKey("isFront")) {
            isFront = jsonObject.getBooleanValue("isFront");
        }

        if(isFront) {
            // bringToFront moves the view to the top of the container's child order, and
            // requestLayout and invalidate make the container lay out and redraw in that order.
            remoteView.bringToFront();

            mContainer.requestLayout();
            mContainer.invalidate();
        }

        callbackSucc(callback);
    }

    // 停止远端render显示任务
    // @userId: 远端userId，该参数为必填
    @JSMethod(uiThread = true)
    public void stopRemoteView(JSONObject jsonObject, JSCallback callback) {
        if(!jsonObject.containsKey("userId")) {
            callbackParam(callback,"userId参数为必填");
            return;
        }

        String userId = jsonObject.getString("userId");
        // The view is removed from the layout and from the map before the SDK is told to stop
        // rendering that user.
        TXCloudVideoView remoteView = mRemoteViewList.get(userId);

        mContainer.removeView(remoteView);
        mRemoteViewList.remove(userId);

        videoCall.stopRemoteView(userId);

        callbackSucc(callback);
    }

    // 开启本地camera画面采集
    // @isFront：对应TRTC的isFrontCamera,Boolean类型，是否使用前置摄像头，默认为false
    // @rect: 渲染local view 的位置及画面大小，该参数为必填
    @JSMethod(uiThread = true)
    public void openCamera(JSONObject jsonObject, JSCallback callback) {
        // Read before the rect check; a missing key reads as false, and the value is passed to
        // openCamera as its front-camera flag.
        Boolean isFront = jsonObject.getBooleanValue("isFront");

        if(!jsonObject.containsKey("rect")) {
            callbackParam(callback,"rect参数为必填");
            return;
        }

        JSONObject rectData = jsonObject.getJSONObject("rect");
        int hyMarginLeft = rectData.getIntValue("x");
        int hyMarginTop = rectData.getIntValue("y");
        int hyWidth = rectData.getIntValue("w");
        int hyHeight = rectData.getIntValue("h");

        hyMarginLeft = dipToPix(hyMarginLeft);
        hyMarginTop = dipToPix(hyMarginTop);
        hyWidth = dipToPix(hyWidth);
        hyHeight = dipToPix(hyHeight);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hyWidth, hyHeight);
        params.setMargins(hyMarginLeft, hyMarginTop, 0, 0);

        // Each call replaces the earlier local view with a new one.
        mContainer.removeView(mLocalView);
        // A fresh view is made on each call, so earlier layout changes made by updateLocalView are
        // not carried over.
        mLocalView = new TXCloudVideoView(getContext());
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Map<String, Object> eventParams = new HashMap<>();
                Map detail = new HashMap();
                // Type 0 marks a tap on the local view; there is no userId, since only one local
                // view exists.
                detail.put("type",0);
                eventParams.put("detail", detail);
                fireEvent("onClick", eventParams);

                return true;
            }
        });

        mLocalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);

                return true;
            }
        });

        mContainer.addView(mLocalView, params);

        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The camera starts rendering into the new view; the keep-screen-on flag set above stays
        // until destroy clears it.
        videoCall.openCamera(isFront,mLocalView);

        callbackSucc(callback);
    }

    // 更新本地渲染画面
    // @isFront：Boolean类型，可选参数，是否将画面置于最上层
    // @rect: 渲染local view 的位置及画面大小，该参数为可填
    @JSMethod(uiThread = true)
    public void updateLocalView(JSONObject jsonObject, JSCallback callback) {

        // Needs isAuth to be true, the same as updateRemoteView; rect and isFront are both
        // optional.
        if(!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if(jsonObject.containsKey("rect")) {
            JSONObject rectData = jsonObject.getJSONObject("rect");
            int hyMarginLeft = rectData.getIntValue("x");
            int hyMarginTop = rectData.getIntValue("y");
            int hyWidth = rectData.getIntValue("w");
            int hyHeight = rectData.getIntValue("h");

            hyMarginLeft = dipToPix(hyMarginLeft);
            hyMarginTop = dipToPix(hyMarginTop);
            hyWidth = dipToPix(hyWidth);
            hyHeight = dipToPix(hyHeight);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hyWidth, hyHeight);
            params.setMargins(hyMarginLeft, hyMarginTop, 0, 0);

            mLocalView.setLayoutParams(params);
        }

        Boolean isFront = false;
        if(jsonObject.containsKey("isFront")) {
            isFront = jsonObject.getBooleanValue("isFront");
        }

        if(isFront) {
            mLocalView.bringToFront();

            mContainer.requestLayout();
            mContainer.invalidate();
        }

        callbackSucc(callback);
    }

    // 切换camera的显示画面
    // @isFront：Boolean类型，可填，默认为false
    @JSMethod(uiThread = false)
    public void switchCamera(JSONObject jsonObject, JSCallback callback) {
        // A missing isFront passes false to switchCamera.
        Boolean isFront = false;
        if(jsonObject.containsKey("isFront")) {
            isFront = jsonObject.getBooleanValue("isFront");
        }

        videoCall.switchCamera(isFront);

        callbackSucc(callback);
    }

    // 关闭camera的显示画面
    @JSMethod(uiThread = true)
    public void closeCamera(JSONObject jsonObject, JSCallback callback) {

        // The view is taken out of the layout before capture stops; mLocalView still holds it
        // until the next openCamera.
        mContainer.removeView(mLocalView);

        videoCall.closeCamera();

        callbackSucc(callback);
    }

    // 是否静音Mic
    // @isMute: Boolean类型，可填，默认为false
    @JSMethod(uiThread = false)
    public void setMicMute(JSONObject jsonObject, JSCallback callback) {
        // A missing isMute passes false, which unmutes the microphone.
        Boolean isMute = false;
        if(jsonObject.containsKey("isMute")) {
            isMute = jsonObject.getBooleanValue("isMute");
        }

        videoCall.setMicMute(isMute);

        callbackSucc(callback);
    }

    // 设置手机话筒的工作方式
    // @isHandsFree Boolean类型，可填，默认为false
    @JSMethod(uiThread = false)
    public void setHandsFree(JSONObject jsonObject, JSCallback callback) {
        // A missing isHandsFree passes false to the SDK.
        Boolean isHandsFree = false;
        if(jsonObject.containsKey("isHandsFree")) {
            isHandsFree = jsonObject.getBooleanValue("isHandsFree");
        }

        videoCall.setHandsFree(isHandsFree);

        callbackSucc(callback);
    }

    /**
     * Collects each of the four permissions that is not yet granted and asks for all of them in
     * one request, returning false if a request was made; below API 23 no runtime check is done
     * and it returns true.
     */
    private Boolean checkPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> mPermissions = new ArrayList<>();

            //  读写权限
            if (ActivityCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(WRITE_EXTERNAL_STORAGE);
            }

            // 相机权限
            if (ActivityCompat.checkSelfPermission(getContext(),
                    CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(CAMERA);
            }

            // 录音
            if(ActivityCompat.checkSelfPermission(getContext(),
                    RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(RECORD_AUDIO);
            }

            if(ActivityCompat.checkSelfPermission(getContext(),
                    READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(READ_EXTERNAL_STORAGE);
            }

            // 请求权限方法
            if (mPermissions.size() != 0) {
                // The context is cast to Activity, and the user's answer goes to that activity's
                // permission-result handler, which this component does not read.
                ActivityCompat.requestPermissions((Activity) getContext(),
                        mPermissions.toArray(new String[]{}),
                        4096);
                return false;
            }
        }

        return true;
    }

    // 按屏幕densityDpi缩放数值
    public int dipToPix(int dip) {
        // Scales by densityDpi over DENSITY_DEFAULT (160); for example 100 dip at 440 dpi gives
        // 100 * 2.75 = 275, and the int cast drops any fraction toward zero.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        final float scale = metrics.densityDpi;
        return (int) (dip * (scale / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Sends {code,msg} with invoke rather than invokeAndKeepAlive, so each method's callback is
     * answered once.
     */
    private void callbackParam(JSCallback callback, int code, String errMsg) {
        JSONObject data = new JSONObject();
        data.put("code",code);
        data.put("msg",errMsg);
        callback.invoke(data);
    }

    /**
     * All parameter and auth-gate errors in this class use the fixed code 110.
     */
    private void callbackParam(JSCallback callback, String errMsg) {
        callbackParam(callback,110,errMsg);
    }

    /**
     * Success replies carry only a status field; every public method uses the form that sets it to
     * true.
     */
    private void callbackSucc(JSCallback callback,Boolean status) {
        JSONObject succData = new JSONObject();
        succData.put("status",status);
        callback.invoke(succData);
    }

    private void callbackSucc(JSCallback callback) {
        callbackSucc(callback,true);
    }

    /**
     * Failures have the same {code,msg} shape as parameter errors; login and logout pass the SDK's
     * own code and message here.
     */
    private void callbackFail(JSCallback callback,int code,String msg) {
        JSONObject data = new JSONObject();
        data.put("code",code);
        data.put("msg",msg);
        callback.invoke(data);
    }

    /**
     * Sends the fixed code 911 together with the given message.
     */
    private void callbackFail(JSCallback callback, String msg) {
        callbackFail(callback,911,msg);
    }
}
