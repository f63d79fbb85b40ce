/*
 * Checks the Wisper message layer without any Android views. MessageFactory must classify JSON
 * objects by the keys they carry, and a RemoteObjectController with a registered class must
 * construct, update and call instances from JSON text. The GatewayCallback catches each message
 * the controller generates into a list, in order, so the test reads the replies by position.
 */
package com.bellemex.wisper.controller;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.MessageFactory;
import com.bellemex.wisper.messagetype.RPCMessageType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
// The plain Application: these jobs need none of the app's start-up.
@Config(application = android.app.Application.class)
public class RemoteObjectControllerTest {

    /**
     * Plain class exposed to the controller; add multiplies its argument by the step set through
     * setStep, so a step of 3 and add(7) give 21.
     */
    public static class Counter {
        private int step = 1;

        public Number add(Number times) {
            return times.intValue() * step;
        }

        public void setStep(Number step) {
            this.step = step.intValue();
        }
    }

    @Test
    public void messageFactoryTellsTheKindsApart() throws Exception {
        MessageFactory factory = new MessageFactory();
        // method, params and id make a request, and dropping the id makes a notification. A result
        // or an error together with an id makes a response or an error. A method without params is
        // no message at all and gives null.
        assertEquals(RPCMessageType.REQUEST, factory.createMessage(new JSONObject("{\"method\":\"a\",\"params\":[],\"id\":\"1\"}")).type());
        assertEquals(RPCMessageType.NOTIFICATION, factory.createMessage(new JSONObject("{\"method\":\"a\",\"params\":[]}")).type());
        assertEquals(RPCMessageType.RESPONSE, factory.createMessage(new JSONObject("{\"result\":null,\"id\":\"1\"}")).type());
        assertEquals(RPCMessageType.ERROR, factory.createMessage(new JSONObject("{\"error\":{\"message\":\"x\"},\"id\":\"1\"}")).type());
        assertNull(factory.createMessage(new JSONObject("{\"method\":\"a\"}")));
    }

    @Test
    public void requestIsRoutedToTheInstanceAndAnswered() throws Exception {
        final List<String> sent = new ArrayList<>();
        RemoteObjectController controller = new RemoteObjectController(new GatewayCallback() {
            @Override
            public void gatewayReceivedMessage(AbstractMessage message) {
            }

            @Override
            public void gatewayGeneratedMessage(String message) {
                sent.add(message);
            }
        });
        // The model maps the remote name test.Counter to Counter, with add as an instance method
        // taking a number and step as a read-write property written through setStep.
        WisperClassModel model = new WisperClassModel(Counter.class, "test.Counter");
        model.addInstanceMethod(new WisperMethod("add", "add", WisperParameterType.NUMBER));
        model.addProperty(new WisperProperty("step", WisperPropertyAccess.READ_WRITE, "setStep", WisperParameterType.NUMBER));
        controller.registerClass(model);

        // Construct from the remote side, set a property by an instance event, then call.
        controller.handleMessage("{\"method\":\"test.Counter~\",\"params\":[],\"id\":\"c1\"}");
        // The construction request is answered first, under the same id c1, and its result holds
        // the new instance's id.
        JSONObject created = new JSONObject(sent.get(0));
        String id = created.getJSONObject("result").getString("id");
        assertEquals("c1", created.getString("id"));
        WisperInstanceModel instance = controller.getWisperClassInstance(id);
        assertEquals(Counter.class, instance.getInstance().getClass());

        // Setting a property is a notification with no id, so it adds nothing to sent; that is why
        // the reply to add is at index 1.
        controller.handleMessage("{\"method\":\"test.Counter:!\",\"params\":[\"" + id + "\",\"step\",3]}");
        controller.handleMessage("{\"method\":\"test.Counter:add\",\"params\":[\"" + id + "\",7],\"id\":\"c2\"}");
        JSONObject answer = new JSONObject(sent.get(1));
        assertEquals("c2", answer.getString("id"));
        // 7 times the step of 3 set above.
        assertEquals(21, answer.getInt("result"));

        // An unknown method is answered with an error for the same id.
        controller.handleMessage("{\"method\":\"test.Counter:nope\",\"params\":[\"" + id + "\"],\"id\":\"c3\"}");
        JSONObject error = new JSONObject(sent.get(2));
        assertEquals("c3", error.getString("id"));
        // The same factory rules tested above class this reply as an error.
        assertEquals(RPCMessageType.ERROR, new MessageFactory().determineMessageType(error));
    }
}
