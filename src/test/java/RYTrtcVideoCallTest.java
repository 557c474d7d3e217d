/*
 * Drives the component end to end through the Example host, with a signalling and room server and
 * a token server started once per class and reached through system properties. Each test gets a
 * fresh host and a unique user name, reads printed reply and event lines through await, and plays
 * the other side of a call through Peer objects. Each Peer exchanges tab-separated lines over its
 * own socket. After each test, stop destroys the shared calling instance so the next test starts
 * without a call or registered listeners.
 */
import static android.Manifest.permission.*;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencenttrtcvideocall.R;
import com.garviren.tencenttrtcvideocall.model.impl.TRTCCallingImpl;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.*;
import java.net.Socket;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

import standin.CloudServer;
import standin.SdkTokenServer;

@RunWith(RobolectricTestRunner.class)
public class RYTrtcVideoCallTest {
    static int cloudPort;
    /**
     * Incremented for each test instance, so names such as me1 or callee2 never clash between
     * tests sharing one server.
     */
    static int count;
    final List<String> lines = new ArrayList<>();
    final Example host = new Example();
    final String me = "me" + ++count;

    @BeforeClass
    public static void servers() throws Exception {
        cloudPort = CloudServer.start(0);
        // sdktoken.url makes RYUtils resolve relative paths against the token server started here.
        System.setProperty("trtc.cloud", "localhost:" + cloudPort);
        System.setProperty("sdktoken.url", "http://localhost:" + SdkTokenServer.start(0));
    }

    @Before
    public void start() throws Exception {
        // Collects lines for await instead of printing them.
        host.out = lines::add;
        host.start();
    }

    @After
    public void stop() throws Exception {
        // destroy leaves any room and removes the listeners, so the next test gets a new instance.
        TRTCCallingImpl.sharedInstance(host.activity).destroy();
    }

    JSONObject call(String method, String args) throws Exception {
        host.call(method, JSON.parseObject(args));
        // The reply arrives through the JS callback, printed as "method -> json".
        return await(method + " -> ");
    }

    // Waits up to 5 s for the line that holds the text, takes it out and returns its JSON.
    JSONObject await(String text) throws Exception {
        // 500 rounds of 10 ms give the 5 s, and each round advances the looper so queued replies
        // get printed.
        for (int i = 0; i < 500; i++, host.idle(10)) {
            for (String line : lines) {
                if (line.contains(text)) {
                    // Removing the match lets a later await for the same text find the next
                    // occurrence instead.
                    lines.remove(line);
                    // The JSON starts two characters after the first '>', for example after "login
                    // -> ", which also works for kept-alive "~>" lines.
                    return JSON.parseObject(line.substring(line.indexOf('>') + 2));
                }
            }
        }
        throw new AssertionError(text + " not in " + lines);
    }

    void login() throws Exception {
        // A listener is set before login so that call events get printed.
        call("init", "{}");
        host.call("setVideoCallListener", new JSONObject());
        assertTrue(call("login", "{sdkAppId:1,userId:'" + me + "',userSig:'sig'}").getBoolean("status"));
    }

    /**
     * Leaves this user in a video call with a callee who has accepted and entered the room, and a
     * call without a type is expected to send call_type 2.
     */
    Peer inCall() throws Exception {
        login();
        Peer callee = new Peer("callee");
        call("call", "{userId:'" + callee.name + "'}");
        String[] invitation = callee.expect("invited");
        // In an invited message, field 1 is the invitation ID and field 5 its data JSON.
        JSONObject data = JSON.parseObject(invitation[5]);
        assertEquals(2, data.getIntValue("call_type"));
        callee.send("accept", invitation[1], "");
        callee.send("video", "1");
        callee.send("enter", data.getString("room_id"));
        // The callee is told of this user's presence in the room by an enter message, which
        // confirms both sides are in.
        callee.expect("enter");
        return callee;
    }

    // The other user, over a connection of its own.
    class Peer {
        final String name;
        /**
         * Filled by a reader thread with each line split on tabs, where the -1 limit keeps
         * trailing empty fields so indexes stay fixed.
         */
        final LinkedBlockingQueue<String[]> inbox = new LinkedBlockingQueue<>();
        final PrintWriter out;

        Peer(String name) throws Exception {
            // The count suffix keeps peer names unique per test.
            this.name = name + count;
            Socket socket = new Socket("localhost", cloudPort);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            new Thread(() -> in.lines().forEach(line -> inbox.add(line.split("\t", -1)))).start();
            out = new PrintWriter(socket.getOutputStream(), true);
            send("login", this.name, "sig");
            // Blocks until the server confirms the login.
            expect("login");
        }

        void send(String... parts) {
            // The writer flushes on println, so each message is sent at once.
            out.println(String.join("\t", parts));
        }

        void invite(String id, String group, String invitees) {
            // The data names room 7 and call type 2, while id, group and a comma-separated invitee
            // list come first.
            send("invite", id, group, invitees, "{\"room_id\":7,\"call_type\":2}");
        }

        // Waits up to 5 s for a message of the op, running the component's main looper meanwhile.
        String[] expect(String op) throws Exception {
            for (int i = 0; i < 500; i++, host.idle(10)) {
                // Messages of other ops are discarded while searching, so expect skips anything
                // that arrived earlier.
                for (String[] m; (m = inbox.poll()) != null; ) {
                    if (m[0].equals(op)) {
                        return m;
                    }
                }
            }
            throw new AssertionError(name + " got no " + op);
        }
    }

    @Test
    public void hostViewIsTheContainer() {
        assertTrue(host.activity.findViewById(R.id.container) instanceof RelativeLayout);
    }

    @Test
    public void initAnswersAndAsksForPermissions() throws Exception {
        assertTrue(call("init", "{}").getBoolean("status"));
        // init answers status true and requests these four permissions in this order.
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void refusedOrUnreachableLicenceKeepsTheGateShut() throws Exception {
        // The first path is resolved against sdktoken.url, while the absolute one on port 1
        // replaces the base, and neither must open the gate although init still answers status
        // true.
        for (String authPath : new String[]{"/app/trtcvideocall/auth", "http://localhost:1/auth"}) {
            assertTrue(call("init", "{isServerAuth:true,sdkAppId:1,authPath:'" + authPath + "'}").getBoolean("status"));
            for (String method : new String[]{"updateLocalView", "updateRemoteView"}) {
                JSONObject reply = call(method, "{userId:'x'}");
                // Both view methods answer code 110 with the registration message, and login
                // without userSig reports that field as required.
                assertEquals(110, reply.getIntValue("code"));
                assertEquals("您未注册sdktoken平台应用, 请先开通", reply.getString("msg"));
            }
            assertEquals("userSig参数为必填", call("login", "{sdkAppId:1,userId:'x'}").getString("msg"));
        }
    }

    @Test
    public void loginRefusesAnEmptyUserSigThenLogsInAndOut() throws Exception {
        call("init", "{}");
        host.call("setVideoCallListener", new JSONObject());
        assertEquals(6206, call("login", "{sdkAppId:1,userId:'" + me + "',userSig:''}").getIntValue("code"));
        assertTrue(call("login", "{sdkAppId:1,userId:'" + me + "',userSig:'sig'}").getBoolean("status"));
        assertTrue(call("logout", "{}").getBoolean("status"));
        call("call", "{userId:'x'}");
        // After logout a call still goes out, but the error comes back as onError with code -3301.
        assertEquals(-3301, await("onError").getIntValue("code"));
    }

    @Test
    public void callReachesTheUserWhoEntersAndLeaves() throws Exception {
        Peer callee = inCall();
        assertEquals(callee.name, await("onUserEnter").getString("userId"));
        // The callee sent video 1 before entering, so video is expected to be available.
        assertTrue(await("onUserVideoAvailable").getBoolean("available"));
        // Clearing first ensures the volume line awaited next was produced after the 1100 ms idle,
        // which exceeds the 1000 ms report interval.
        lines.clear();
        host.idle(1100);
        assertEquals(2, await("onUserVoiceVolume").getJSONArray("volumeList").size());
        // The callee's exit empties the room with no invitation pending, so checkCallEnd ends the
        // call.
        callee.send("exit");
        assertEquals(callee.name, await("onUserLeave").getString("userId"));
        await("onCallEnd");
    }

    @Test
    public void groupCallEndsWhenEveryInviteeRefuses() throws Exception {
        login();
        Peer first = new Peer("first"), second = new Peer("second");
        // A group ID sends one shared invitation, so both peers see the same ID in field 1 and g
        // in field 3.
        call("groupCall", "{userIdList:['" + first.name + "','" + second.name + "'],groupId:'g'}");
        String[] invitation = first.expect("invited");
        assertEquals("g", invitation[3]);
        assertEquals(invitation[1], second.expect("invited")[1]);
        first.send("reject", invitation[1], "");
        assertEquals(first.name, await("onReject").getString("userId"));
        // line_busy in the reject data becomes onLineBusy, and once both invitees have answered,
        // nobody is pending or in the room, so the call ends.
        second.send("reject", invitation[1], "{\"line_busy\":true}");
        assertEquals(second.name, await("onLineBusy").getString("userId"));
        await("onCallEnd");
    }

    @Test
    public void acceptEntersTheRoomOfAGroupInvitation() throws Exception {
        login();
        Peer sponsor = new Peer("sponsor"), other = new Peer("other");
        // The sponsor is already in room 7, the room_id that invite puts in the data.
        sponsor.send("enter", "7");
        sponsor.invite("i1", "g", me + "," + other.name);
        assertTrue(await("onInvited").getBoolean("isFromGroup"));
        // The other invitee's refusal leaves only this user in the list the listener receives.
        other.send("reject", "i1", "");
        assertEquals(Arrays.asList(me), await("onGroupCallInviteeListUpdate").getJSONArray("userIdList"));
        call("accept", "{}");
        // Field 2 of accepted names who accepted, and the following enter shows this user joined
        // room 7.
        assertEquals(me, sponsor.expect("accepted")[2]);
        assertEquals(me, sponsor.expect("enter")[1]);
        assertEquals(sponsor.name, await("onUserEnter").getString("userId"));
    }

    @Test
    public void calleeOutcomesReachTheListenerUntilItIsRemoved() throws Exception {
        login();
        Peer sponsor = new Peer("sponsor");
        sponsor.invite("i1", "", me);
        // call_type 2 from invite reaches the listener as callType 1, the mapping that jsCallType
        // gives for video.
        assertEquals(JSON.parseObject("{eventType:'onInvited',sponsor:'" + sponsor.name + "',userIdList:['" + me
                + "'],isFromGroup:false,callType:1}"), await("onInvited"));
        call("reject", "{}");
        // A plain reject sends empty data, so field 3 of rejected is empty.
        assertEquals("", sponsor.expect("rejected")[3]);
        sponsor.invite("i3", "", me);
        await("onInvited");
        sponsor.send("cancel", "i3", "");
        await("onCallingCancel");
        sponsor.invite("i4", "", me);
        await("onInvited");
        sponsor.send("timeout", "i4");
        await("onCallingTimeout");
        // With the listener removed, i5 stays pending, so i6 arrives while an invitation is open
        // and is rejected as busy, and hangup then declines i5.
        call("removeVideoCallListener", "{}");
        sponsor.invite("i5", "", me);
        sponsor.invite("i6", "", me);
        String[] busy = sponsor.expect("rejected");
        assertEquals("i6", busy[1]);
        assertTrue(busy[3].contains("line_busy"));
        call("hangup", "{}");
        assertEquals("i5", sponsor.expect("rejected")[1]);
        // Earlier onInvited lines were consumed by await, so any left would have come after the
        // removal.
        assertFalse(lines.toString().contains("onInvited"));
    }

    @Test
    public void callerHangupCancelsAndNoAnswerTimesOut() throws Exception {
        login();
        Peer callee = new Peer("callee");
        call("call", "{userId:'" + callee.name + "'}");
        String id = callee.expect("invited")[1];
        // Hanging up before an answer cancels the outgoing invitation under the same ID.
        call("hangup", "{}");
        assertEquals(id, callee.expect("cancelled")[1]);
        call("call", "{userId:'" + callee.name + "'}");
        callee.expect("invited");
        // 31 s of looper time exceed the 30-second invitation timeout, after which this side
        // reports onNoResp and then ends the call.
        shadowOf(host.activity.getMainLooper()).idleFor(Duration.ofSeconds(31));
        callee.expect("timeout");
        assertEquals(callee.name, await("onNoResp").getString("userId"));
        await("onCallEnd");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void viewsSitAtTheScaledRectAndTapsFireOnClick() throws Exception {
        call("init", "{}");
        // xhdpi has density 2, so the rect {x:10,y:20,w:100,h:50} becomes margins 20 and 40 and a
        // size of 200 by 100.
        call("startRemoteView", "{userId:'bob',rect:{x:10,y:20,w:100,h:50}}");
        call("openCamera", "{rect:{x:200,y:20,w:60,h:60}}");
        ViewGroup container = host.activity.findViewById(R.id.container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
        assertEquals(Arrays.asList(20, 40, 200, 100), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        host.idle(100);
        int[] at = new int[2];
        // The remote view, added first, reports type 1 with its user, and the local preview
        // reports type 0.
        String[] details = {"{type:1,userId:'bob'}", "{type:0}"};
        for (int i = 0; i < 2; i++) {
            container.getChildAt(i).getLocationInWindow(at);
            host.tap(at[0] + 5, at[1] + 5);
            assertEquals(JSON.parseObject(details[i]), await("event onClick -> ").getJSONObject("detail"));
        }
        call("stopRemoteView", "{userId:'bob'}");
        call("closeCamera", "{}");
        // Stopping both views removes them from the container.
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void micSpeakerAndCameraReachTheDevices() throws Exception {
        ByteArrayOutputStream devices = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Device changes are observed on standard output, so it is captured for the check at the
        // end.
        System.setOut(new PrintStream(devices, true));
        try {
            Peer callee = inCall();
            callee.expect("audio");
            call("openCamera", "{isFront:true,rect:{x:0,y:0,w:10,h:10}}");
            call("setMicMute", "{isMute:true}");
            // Muting makes the callee receive an audio message for this user with 0.
            assertEquals(Arrays.asList("audio", me, "0"), Arrays.asList(callee.expect("audio")));
            call("setHandsFree", "{isHandsFree:true}");
            call("switchCamera", "{isFront:true}");
            // isFront:true matches the front camera opened above and does nothing, while the
            // missing flag reads as false and switches to the back camera, the only switch in the
            // output.
            call("switchCamera", "{}");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(devices.toString().contains("muted\ndevice: audio to the speaker\ndevice: camera switched to the back camera\n"));
    }

    @Test
    public void destroyLeavesTheCallAndDropsTheInstance() throws Exception {
        Peer callee = inCall();
        Object calling = TRTCCallingImpl.sharedInstance(host.activity);
        call("openCamera", "{rect:{x:0,y:0,w:10,h:10}}");
        // Opening the camera sets FLAG_KEEP_SCREEN_ON, and destroy must clear it, leave the room,
        // and drop the singleton so that sharedInstance builds a new object.
        assertNotEquals(0, host.activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        call("destroy", "{}");
        assertEquals(me, callee.expect("leave")[1]);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        assertNotSame(calling, TRTCCallingImpl.sharedInstance(host.activity));
    }
}
