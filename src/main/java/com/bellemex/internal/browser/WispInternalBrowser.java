/*
 * Exposes an internal browser to the Wisper RPC layer as the remote class "wisp.ui.Browser". The
 * remote constructor "~" builds an instance from the ad space stored under "adspace" and a URL
 * taken from the first request parameter, registers it, and holds back the constructor response
 * until the browser reports ready. Browser state events then drive the ad space: showing pauses
 * it, and dismissing resumes it and sends a "dismissed" instance event. A browser error answers
 * the constructor request with an RPC error. present launches the stored URL, and destruct
 * releases the browser and drops its references.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.net.Uri;

import com.bellemex.AdSpace;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

public class WispInternalBrowser implements Wisper {

  private String url = "";
  private Context context;
  private RemoteObjectController remoteObjectController;
  private WSInternalBrowser wsInternalBrowser;
  private AdSpace adSpace;
  private Request request;
  /**
   * Constructor result holding the new instance id. It is sent only when the browser calls
   * onReady.
   */
  HashMap<String, Object> resultMap;

  /**
   * Constructor with specific parameters
   *
   * @param context A Context
   * @param url     The URL to be launched in the internal browser
   */
  public WispInternalBrowser(Context context, String url) {
    this.context = context;
    this.url = url;
  }

  @Override
  public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
    this.remoteObjectController = remoteObjectController;
  }

  @Override
  public void destruct() {
    if (wsInternalBrowser != null) {
      wsInternalBrowser.destroy();
      wsInternalBrowser = null;
    }

    context = null;
    remoteObjectController = null;
    adSpace = null;
  }

  /**
   * Present/show the browser with the given URL.
   */
  @SuppressWarnings("unused")
  public void present() {
    // Depends on the remote constructor having run initWisperBrowser, which creates the browser
    // that is launched here.
    wsInternalBrowser.launchUrl(url);
  }

  public static WisperClassModel registerRpcClass() {
    WisperClassModel classModel = new WisperClassModel(WispInternalBrowser.class, "wisp.ui.Browser");

    // Remote "present" calls map by name to the present method.
    WisperMethod presentMethod = new WisperMethod("present", "present");
    classModel.addInstanceMethod(presentMethod);

    classModel.addInstanceMethod(new WisperMethod("~", new CallBlock() {
      @Override
      public void perform(RemoteObjectController remoteObjectController, WisperInstanceModel classInstance, WisperMethod calledMethod, Request request) {

        // Initialize WisperBrowser instance with provided parameters.
        AdSpace inAdSpace = (AdSpace) remoteObjectController.getExtra("adspace");
        Object[] params = request.getParams();
        // The first parameter must be the URL string. The context comes from the ad space, not
        // from the caller.
        WispInternalBrowser browserInstance = new WispInternalBrowser(inAdSpace.getContext(), (String) params[0]);

        WisperInstanceModel instanceModel = remoteObjectController.addRpcObjectInstance(browserInstance, classModel);

        browserInstance.adSpace = inAdSpace;
        browserInstance.request = request;

        // Save initial response to be sent later when the browser is ready.
        browserInstance.resultMap = new HashMap<>();
        browserInstance.resultMap.put("id", instanceModel.getInstanceIdentifier());

        browserInstance.initWisperBrowser();
      }
    }));

    return classModel;
  }

  private void initWisperBrowser() {
    // The factory picks the browser implementation. Setting the listener is what starts it, for
    // example binding the Custom Tabs service.
    wsInternalBrowser = WSInternalBrowserFactory.getWSInternalBrowser(context);
    wsInternalBrowser.setStateEventListener(new WSInternalBrowserStateEventListener());
  }

  private class WSInternalBrowserStateEventListener implements StateEventListener {

    @Override
    public void onReady() {
      // Only browsers that support prefetching get the URL hint. The hint is sent before the
      // response, so warm-up starts early.
      if (wsInternalBrowser instanceof Prefetchable) {
        ((Prefetchable) wsInternalBrowser).mayLaunchUrl(Uri.parse(url), null, null);
      }

      // Send the saved response for the constructor request
      Response response = request.createResponse();
      response.setResult(resultMap);
      request.getResponseBlock().perform(response, null);
    }

    @Override
    public void onShown() {
      adSpace.pause();
    }

    @Override
    public void onDismissed() {
      adSpace.resume();
      if (remoteObjectController != null) {
        // The event is posted to run later on the ad space. The check is repeated inside because
        // destruct may clear the controller in between.
        adSpace.post(new Runnable() {
          @Override
          public void run() {
            if (remoteObjectController != null) {
              remoteObjectController.sendInstanceEvent(WispInternalBrowser.this, "dismissed", 0);
            }
          }
        });
      }
    }

    @Override
    public void onError(WSInternalBrowserException wsInternalBrowserException) {
      // The error reuses the constructor request's id, so the remote side can match it to the
      // pending construction.
      RPCErrorMessage errorMessage = new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0).withId(request.getIdentifier()).withMessage(wsInternalBrowserException.getErrorMessage()).build();
      remoteObjectController.sendMessage(errorMessage);
    }
  }

}
