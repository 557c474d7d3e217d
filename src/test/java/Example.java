/*
 * Hosts a Weex component under Robolectric. It reads the component class from the first Android
 * plugin entry in package.json, builds it in a plain activity, and sends every fired event and
 * every JS method reply through the out consumer. main then replays a script of JSON lines from
 * the file named by the calls system property, each step calling a method, tapping the screen or
 * just waiting. Time passes only through idle, which moves the main looper in step with the wall
 * clock so that work from other threads and scheduled work interleave.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

// The start (see README): plays the uni-app host for the component that package.json registers.
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Replaceable sink, which tests swap for a collector instead of printing.
     */
    Consumer<String> out = System.out::println;
    Activity activity;
    WXVContainer component;

    void start() throws Exception {
        JSONObject plugin = JSON.parseObject(Files.readString(Path.of("package.json")))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Events the component fires are printed as "event type -> json".
        WXSDKInstance instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                out.accept("event " + type + " -> " + JSON.toJSONString(params));
            }
        };
        // The class must have a public constructor taking WXSDKInstance, WXVContainer and
        // BasicComponentData, and it is built with a null parent.
        component = (WXVContainer) Class.forName(plugin.getString("class"))
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData());
        activity.setContentView(component.getHostView());
        // idle(0) runs whatever is already queued on the main looper, such as work posted while
        // the view was set.
        idle(0);
    }

    void call(String method, JSONObject args) throws Exception {
        // Every public method with this name and @JSMethod is invoked with the args object and a
        // callback, and a name with no match does nothing.
        for (Method m : component.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JSMethod.class)) {
                m.invoke(component, args, new JSCallback() {
                    @Override
                    public void invoke(Object data) {
                        // A one-shot reply prints as "method -> json", and a kept-alive one as
                        // "method ~> json", so the two can be told apart.
                        out.accept(method + " -> " + JSON.toJSONString(data));
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        out.accept(method + " ~> " + JSON.toJSONString(data));
                    }
                });
            }
        }
    }

    // Runs the main looper for ms of real time, moving Robolectric's clock with it.
    void idle(long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long done = 0; ; ) {
            // Example: idle(25) with wall-clock readings of 12 ms and then 30 ms advances the
            // looper by 12 and then by 13, because min caps the total at exactly 25.
            long now = Math.min(ms, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
            if (done >= ms) {
                return;
            }
            // The short sleep lets other threads run between looper steps.
            Thread.sleep(10);
        }
    }

    void tap(int x, int y) throws InterruptedException {
        // Down and up share one position, 50 ms apart, and the half-second idle lets the resulting
        // click be handled before the next step.
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    @Test
    public void main() throws Exception {
        start();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            // A blank line becomes an empty step, which only waits 0 ms.
            JSONObject step = line.isBlank() ? new JSONObject() : JSON.parseObject(line);
            JSONObject tap = step.getJSONObject("tap");
            // method wins over tap when both are present, and every step then waits its wait
            // milliseconds, 0 when absent.
            if (step.containsKey("method")) {
                call(step.getString("method"), step.containsKey("args") ? step.getJSONObject("args") : new JSONObject());
            } else if (tap != null) {
                tap(tap.getIntValue("x"), tap.getIntValue("y"));
            }
            idle(step.getLongValue("wait"));
        }
    }
}
