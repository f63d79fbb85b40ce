/*
 * Starts a FrameworkController on a bare activity, takes its RemoteObjectController and plays the
 * remote script's side: requests go in as JSON text, and answers are read back from what the
 * bridge logged under the JSExecutor tag. ask ties the two together: it sends a request with an
 * id, then scans only the log entries written after it for the reply with that id. The tests
 * create browser, audio, video and view objects remotely, then set properties on them, call their
 * methods or destroy them, and check the Java instance the controller holds for each returned id.
 */
package com.bellemex.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bellemex.AdSpace;
import com.bellemex.adframework.FrameworkController;
import com.bellemex.adframework.ui.WisperRootView;
import com.bellemex.internal.browser.WispInternalBrowser;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.views.avrpc.RPCVideoController;
import com.bellemex.wisper.controller.RemoteObjectController;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Wisper requests to the framework's controller, set up by FrameworkController, answered on its
 * script bridge: the ad web view's browser, audio and video objects, and a view's destruction.
 */
@RunWith(RobolectricTestRunner.class)
// The plain Application: these jobs need none of the app's start-up.
@Config(application = android.app.Application.class)
public class WisperControllersTest {

    /**
     * Set by startFramework, which every test calls first; ask and the assertions go through it.
     */
    private RemoteObjectController controller;

    /** The messages the bridge has sent to the script: wisp.rpc.message('<escaped message>'). */
    private static List<ShadowLog.LogItem> sent() {
        return ShadowLog.getLogsForTag("JSExecutor");
    }

    private Activity startFramework() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameworkController framework = new FrameworkController();
        framework.initialize(activity);
        // Runs the work the framework posted during initialize before the controller is taken from
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        controller = framework.getRemoteObjectController();
        return activity;
    }

    private JSONObject ask(String method, String params, String id) throws Exception {
        // Entries logged before this request are skipped, so only replies produced after it are
        // searched.
        final int before = sent().size();
        controller.handleMessage("{\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":\"" + id + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem call : sent().subList(before, sent().size())) {
            // The message sits between the first and last single quote of the logged call.
            // Wrapping it in double quotes and reading it as a JSON string literal undoes its
            // escaping, so {\"id\":\"b1\"} becomes {"id":"b1"}, which is then parsed as an object.
            final String literal = call.msg.substring(call.msg.indexOf('\'') + 1, call.msg.lastIndexOf('\''));
            final JSONObject message = new JSONObject((String) new JSONTokener("\"" + literal + "\"").nextValue());
            // Messages with other ids are passed over. The first one with this id must carry a
            // result, so an error reply fails here instead of being returned.
            if (id.equals(message.optString("id"))) {
                assertTrue(message.toString(), message.has("result"));
                return message;
            }
        }
        // None of the new log entries is a reply with this id.
        throw new AssertionError(method + " was not answered");
    }

    @Test
    public void browserAudioAndVideoAnswerRequests() throws Exception {
        final Activity activity = startFramework();
        // What the ad whose requests these are hands the controller.
        controller.setExtra("adspace", new AdSpace(activity, "quiz-sid", false, false));
        controller.setExtra("webview", new WSWebView(activity));

        // A method ending in ~ constructs an instance, here with a URL as its argument. The
        // reply's result holds the new instance's id, which later calls pass as their first
        // parameter.
        final String browser = ask("wisp.ui.Browser~", "[\"http://localhost:8099/\"]", "b1")
                .getJSONObject("result").getString("id");
        assertTrue(controller.getWisperClassInstance(browser).getInstance() instanceof WispInternalBrowser);
        ask("wisp.ui.Browser:present", "[\"" + browser + "\"]", "b2");

        final String audio = ask("wisp.ai.Audio~", "[]", "a1").getJSONObject("result").getString("id");
        // With no id this is a notification that gets no reply, so it goes straight to
        // handleMessage rather than through ask; ':!' with [id, name, value] sets a property. The
        // assertion follows without idling the looper, so it relies on the volume being set inside
        // handleMessage.
        controller.handleMessage("{\"method\":\"wisp.ai.Audio:!\",\"params\":[\"" + audio + "\",\"volume\",0.5]}");
        assertEquals(0.5, ((RPCAudioController) controller.getWisperClassInstance(audio).getInstance())
                .getMediaVolume().doubleValue(), 0.001);
        ask("wisp.ai.Audio:play", "[\"" + audio + "\"]", "a2");

        final String video = ask("wisp.ai.Video~", "[]", "v1").getJSONObject("result").getString("id");
        assertTrue(controller.getWisperClassInstance(video).getInstance() instanceof RPCVideoController);
        ask("wisp.ai.Video:close", "[\"" + video + "\"]", "v2");
    }

    @Test
    public void aViewTakesAnotherAsItsChild() throws Exception {
        startFramework();
        final String parent = ask("wisp.ui.View~", "[]", "p1").getJSONObject("result").getString("id");
        final String child = ask("wisp.ui.View~", "[]", "c1").getJSONObject("result").getString("id");
        // The children property takes an array of instance ids; the looper is idled before the
        // view tree is checked.
        controller.handleMessage("{\"method\":\"wisp.ui.View:!\",\"params\":[\"" + parent + "\",\"children\",[\"" + child + "\"]]}");
        shadowOf(Looper.getMainLooper()).idle();
        final WisperRootView parentView = (WisperRootView) controller.getWisperClassInstance(parent).getInstance();
        final WisperRootView childView = (WisperRootView) controller.getWisperClassInstance(child).getInstance();
        // The child's Android view must now hang directly under the parent's view.
        assertSame(parentView.getView(), childView.getView().getParent());
    }

    @Test
    public void aViewShowsTheOpacitySetOnIt() throws Exception {
        startFramework();
        final String id = ask("wisp.ui.View~", "[]", "o1").getJSONObject("result").getString("id");
        controller.handleMessage("{\"method\":\"wisp.ui.View:!\",\"params\":[\"" + id + "\",\"opacity\",0.25]}");
        shadowOf(Looper.getMainLooper()).idle();
        // An opacity of 0.25 must show as an alpha of 0.25.
        assertEquals(0.25f, ((WisperRootView) controller.getWisperClassInstance(id).getInstance()).getView().getAlpha(), 0.001f);
    }

    @Test
    public void destroyingAViewIsAnswered() throws Exception {
        startFramework();
        final String view = ask("wisp.ui.View~", "[]", "w1").getJSONObject("result").getString("id");
        // ':~' destroys the instance. ask still needs a result reply for the id, and afterwards
        // the controller no longer finds the instance.
        ask("wisp.ui.View:~", "[\"" + view + "\"]", "w2");
        assertNull(controller.getWisperClassInstance(view));
    }
}
