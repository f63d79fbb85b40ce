package com.bellemex.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bellemex.AdSpace;
import com.bellemex.internal.browser.WispInternalBrowser;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.views.avrpc.RPCVideoController;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.AbstractMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The ad web view's browser, audio and video objects, driven by wisper requests. */
@RunWith(RobolectricTestRunner.class)
// The plain Application: these jobs need none of the app's start-up.
@Config(application = android.app.Application.class)
public class WisperControllersTest {

    private final List<String> sent = new ArrayList<>();
    private RemoteObjectController controller;

    private JSONObject ask(String method, String params, String id) throws Exception {
        final int before = sent.size();
        controller.handleMessage("{\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":\"" + id + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(method + " was not answered", sent.size() > before);
        final JSONObject answer = new JSONObject(sent.get(sent.size() - 1));
        assertEquals(id, answer.getString("id"));
        assertTrue(answer.toString(), answer.has("result"));
        return answer;
    }

    @Test
    public void browserAudioAndVideoAnswerRequests() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = new RemoteObjectController(new GatewayCallback() {
            @Override
            public void gatewayReceivedMessage(AbstractMessage message) {
            }

            @Override
            public void gatewayGeneratedMessage(String message) {
                sent.add(message);
            }
        });
        controller.setExtra("adspace", new AdSpace(activity, "quiz-sid", false, false));
        controller.setExtra("webview", new WSWebView(activity));
        controller.registerClass(WispInternalBrowser.registerRpcClass());
        controller.registerClass(RPCAudioController.registerRpcClass());
        controller.registerClass(RPCVideoController.registerRpcClass());

        final String browser = ask("wisp.ui.Browser~", "[\"http://localhost:8099/\"]", "b1")
                .getJSONObject("result").getString("id");
        assertTrue(controller.getWisperClassInstance(browser).getInstance() instanceof WispInternalBrowser);
        ask("wisp.ui.Browser:present", "[\"" + browser + "\"]", "b2");

        final String audio = ask("wisp.ai.Audio~", "[]", "a1").getJSONObject("result").getString("id");
        controller.handleMessage("{\"method\":\"wisp.ai.Audio:!\",\"params\":[\"" + audio + "\",\"volume\",0.5]}");
        assertEquals(0.5, ((RPCAudioController) controller.getWisperClassInstance(audio).getInstance())
                .getMediaVolume().doubleValue(), 0.001);
        ask("wisp.ai.Audio:play", "[\"" + audio + "\"]", "a2");

        final String video = ask("wisp.ai.Video~", "[]", "v1").getJSONObject("result").getString("id");
        assertTrue(controller.getWisperClassInstance(video).getInstance() instanceof RPCVideoController);
        ask("wisp.ai.Video:close", "[\"" + video + "\"]", "v2");
    }
}
