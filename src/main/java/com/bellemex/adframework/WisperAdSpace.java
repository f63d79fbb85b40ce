/*
 * Mirrors an AdSpace view into the RPC layer. The constructor wraps the view in a WisperRootView,
 * registers it as an RPC instance, announces it, and asks the remote side to create an AdSpace for
 * the view's SID. The id that comes back is stored in adspaceId, which setSid and runAd use, so
 * those only target the remote ad space once that response has arrived.
 */
package com.bellemex.adframework;

import com.bellemex.AdSpace;
import com.bellemex.adframework.ui.WisperRootView;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.controller.ResponseBlock;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

import java.util.HashMap;

import org.json.JSONException;

public class WisperAdSpace {

	private RemoteObjectController controller;
	private WisperRootView wisperRootView;
	private AdSpace adSpace;
	public String adspaceId;
	public static final String ADSPACE_MAPNAME = "AdSpace";
	
	public WisperAdSpace(AdSpace adSpace) throws JSONException {
		this.adSpace = adSpace;
		// Uses the shared controller, so FrameworkController must already be initialized.
		controller = FrameworkController.sharedInstance().getRemoteObjectController();
		wisperRootView = new WisperRootView();
		wisperRootView.setView(adSpace);
		WisperInstanceModel instanceModel = controller.addRpcObjectInstance(wisperRootView, WisperRootView.registerRpcClass());
		
		// Announces the new root view instance to the remote side with its identifier and an empty
		// property list.
		Event event = new Event();
		event.setMethodName(instanceModel.getWisperClassModel().getMapName() + "!");
		event.setName("~");
		
		HashMap<Object, Object> eventMap = new HashMap<Object, Object>();
		eventMap.put("id", instanceModel.getInstanceIdentifier());
		eventMap.put("props", new String[0]);
		
		event.setValue(eventMap);
		controller.sendMessage(event);

        Request request = new Request();
        request.setMethod(ADSPACE_MAPNAME + "~");
        // The SID and the root view's instance identifier are sent as the two constructor
        // arguments.
        request.setParams(new String[]{adSpace.getSID(), instanceModel.getInstanceIdentifier()});
        request.setResponseBlock(new ResponseBlock() {
            @Override
            public void perform(Response response, RPCErrorMessage error) {
                // On an error or an empty result, adspaceId stays null and runAd does nothing.
                if (error != null || response == null || response.getResult() == null) {
                    return;
                }
                // The result is expected to be a map whose "id" entry holds the remote ad space
                // identifier.
                adspaceId = (String) ((HashMap)response.getResult()).get("id");
            }
        });
        controller.sendMessage(request);
		
	}

    public void setSid(String sid) throws JSONException {
        // Sets the "sid" property on the remote ad space that adspaceId identifies.
        Event event = new Event(ADSPACE_MAPNAME  + ":!", adspaceId, "sid", sid);
        controller.sendMessage(event);
    }

    public void runAd() throws JSONException {
        // A call made before the construction response arrives is silently skipped.
        if(adspaceId != null) {
            Request runAdRequest = new Request();
            runAdRequest.setMethod(ADSPACE_MAPNAME + ":runAd");
            runAdRequest.setParams(new String[]{adspaceId});
            // The response is ignored.
            runAdRequest.setResponseBlock(new ResponseBlock() {
                @Override
                public void perform(Response response, RPCErrorMessage error) {
                }
            });
            controller.sendMessage(runAdRequest);
        }
    }

}
