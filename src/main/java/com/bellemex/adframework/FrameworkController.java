/*
 * A process-wide singleton that links native RPC objects to a JavaScript runtime run by
 * JSExecutor. initialize builds the executor and a RemoteObjectController with the RPC classes
 * registered. Outgoing messages are queued until the script side sends a ".handshake" request;
 * they are then flushed, and later messages go out at once as calls to wisp.rpc.message. Incoming
 * script messages that start with "{" are handed to the controller, which reports back through
 * RPCCallbackImpl.
 */
package com.bellemex.adframework;

import android.content.Context;

import com.bellemex.adframework.device.NetworkProperties;
import com.bellemex.adframework.device.SystemProperties;
import com.bellemex.adframework.ui.WisperView;
import com.bellemex.adframework.ui.WisperWebView;
import com.bellemex.internal.browser.WispInternalBrowser;
import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;
import com.bellemex.internal.views.avrpc.RPCAudioController;
import com.bellemex.internal.views.avrpc.RPCVideoController;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.proxy.RemoteGateway;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Locale;

public class FrameworkController {

	public static FrameworkController instance;
	private RemoteObjectController remoteObjectController;
	private JSExecutor jsExecutor;
	private ArrayList<WisperInstanceModel> rpcClassInstances;
	private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";
	private Context context;
	private boolean handshakeDone;
	Logger logger = LoggerFactory.getLogger(getClass());
	private MessageQueue messageQueue = new MessageQueue();


	/**
	 * Created lazily on first use. Later calls return the same object.
	 */
	public static FrameworkController sharedInstance() {
		if(instance == null) {
			instance = new FrameworkController();
		}

		return instance;
	}

	/**
	 * Initialize the framework.
	 *
	 * @param context
	 */
	public void initialize(Context context) {

		// Every AdSpace constructor calls this method. Until the handshake arrives, each call with
		// a non-null context builds a new executor and controller. After the handshake, calls
		// return early and the existing ones are kept.
		if(handshakeDone || context == null) {
			return;
		}

		this.context = context;

		jsExecutor = new JSExecutor(context, new JSCoreCallbackImpl());
		remoteObjectController = new RemoteObjectController(new RPCCallbackImpl());
		// Stores the context under the key "context" on the controller, next to the registered
		// classes.
		remoteObjectController.setExtra("context",context);
		remoteObjectController.registerClass(WisperLogger.registerRpcClass());
		remoteObjectController.registerClass(WisperView.registerRpcClass());
		remoteObjectController.registerClass(WisperWebView.registerRpcClass());
		remoteObjectController.registerClass(WebViewChannel.registerRpcClass());
		remoteObjectController.registerClass(RemoteGateway.registerRpcClass());
		remoteObjectController.registerClass(SystemProperties.registerRpcClass());
        remoteObjectController.registerClass(NetworkProperties.registerRpcClass());
		remoteObjectController.registerClass(WispInternalBrowser.registerRpcClass());
		remoteObjectController.registerClass(RPCAudioController.registerRpcClass());
		remoteObjectController.registerClass(RPCVideoController.registerRpcClass());

		rpcClassInstances = new ArrayList<WisperInstanceModel>();

	}

	public void sendRPCMessage(String message) {

		// Before the handshake the script side cannot receive messages yet, so they are held in
		// the queue.
		if(!handshakeDone) {
			messageQueue.push(message);
		} else {
			// Wraps the escaped message in single quotes so it becomes a JavaScript string
			// literal. If escaping leaves a message x unchanged, the script evaluated is
			// wisp.rpc.message('x').
			String messageEscaped = "'" + StringEscapeUtils.escapeJavaScript(message) + "'";

			String messagePush = String.format(Locale.US, "%s(%s)", RPC_MESSAGE_ENDPOINT, messageEscaped);

			System.out.println(" N ----> JS :  " + messagePush);

			jsExecutor.evaluate(messagePush);
		}


	}

	public RemoteObjectController getRemoteObjectController() {
		return remoteObjectController;
	}

	private class RPCCallbackImpl implements GatewayCallback {

		@Override
		public void gatewayReceivedMessage(AbstractMessage message) {
			if(message instanceof Request) {
				Request request = (Request)message;

				// Handshake requests are the only requests handled here.
				if(request.getMethod().equals(".handshake")) {
					logger.debug("Received handshake...");

					// Set before the flush so that each sendRPCMessage below goes straight to the
					// executor instead of being pushed back into the queue being iterated.
					handshakeDone = true;

					Response response = request.createResponse();
					response.setResult("");

					// Answers the handshake with an empty result.
					request.getResponseBlock().perform(response,null);

					// Flush messages queued before the handshake completed
					for (String msg : messageQueue.messages) {
						sendRPCMessage(msg);
					}
					messageQueue.clear();

				}
			}
		}

		@Override
		public void gatewayGeneratedMessage(String messageString) {
            // Messages produced by the controller take the same path: queued before the handshake,
            // sent at once after it.
            sendRPCMessage(messageString);
		}


	}

	private class JSCoreCallbackImpl implements JSExecutorCallback {


		@Override
		public void receivedReturnValue(String returnValue) {

		}

		@Override
		public void receivedMessage(String message) {

			// Only messages starting with "{", taken as JSON objects, reach the controller. All
			// others are dropped.
			if(message.substring(0,1).equals("{")) {
				remoteObjectController.handleMessage(message);
			}

		}
	}

}
