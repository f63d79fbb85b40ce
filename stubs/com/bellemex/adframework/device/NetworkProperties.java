/* Stand-in for the Bellemex ad SDK's ad framework part (not rebuilt; see README). */
package com.bellemex.adframework.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;

/** Tells the remote side whether the device is online. */
public class NetworkProperties implements Wisper {
    private Context context;

    public static WisperClassModel registerRpcClass() {
        WisperClassModel classModel = new WisperClassModel(NetworkProperties.class, "wisp.NetworkProperties");
        classModel.addInstanceMethod(new WisperMethod("isConnected", "isConnected"));
        return classModel;
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        context = (Context) remoteObjectController.getExtra("context");
    }

    @Override
    public void destruct() {
        context = null;
    }

    public Boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
