/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.proxy;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.route.Channel;

/** Joins a channel's gateway to the remote side: messages from one are evaluated on the other. */
public class RemoteGateway {
    private Channel channel;

    public static WisperClassModel registerRpcClass() {
        WisperClassModel classModel = new WisperClassModel(RemoteGateway.class, "wisper.RemoteGateway");
        classModel.addInstanceMethod(new WisperMethod("setChannel", "setChannel", WisperParameterType.INSTANCE));
        classModel.addInstanceMethod(new WisperMethod("message", "message", WisperParameterType.STRING));
        return classModel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /** A message for the channel's gateway. */
    public void message(String message) {
        if (channel != null) {
            channel.getGateway().handleMessage(message);
        }
    }
}
