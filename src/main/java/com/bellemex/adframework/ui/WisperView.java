/*
 * Extends the root view with a link to its Wisper parent, exposed remotely as the read-only parent
 * property of wisp.ui.View. Whenever the parent changes, the remote side hears of it twice: this
 * view sends its new parent identifier, and the old parent sends its trimmed children list through
 * sendChildChangedParentEvent. The parent's child add and remove steps drive these changes, and
 * destruct detaches from the parent the same way.
 */
package com.bellemex.adframework.ui;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

public class WisperView extends WisperRootView {
    /**
     * Wisper parent, or null when detached; changed only through setSuperView.
     */
    private WisperRootView superView;

    /**
     * Same properties and methods as the root view's model, registered under wisp.ui.View, plus
     * the read-only parent property of instance type.
     */
    public static WisperClassModel registerRpcClass() {
        WisperClassModel wisperClassModel = new WisperClassModel(WisperView.class, "wisp.ui.View");

        wisperClassModel.addProperty(new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setFrame", WisperParameterType.HASHMAP));
        wisperClassModel.addProperty(new WisperProperty("children", WisperPropertyAccess.READ_WRITE, "setSubViewReferences", WisperParameterType.ARRAY));
        wisperClassModel.addProperty(new WisperProperty("parent", WisperPropertyAccess.READ_ONLY, "setSuperView", WisperParameterType.INSTANCE));
        wisperClassModel.addProperty(new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity", WisperParameterType.NUMBER));
        wisperClassModel.addProperty(new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE, "setUserInteractionEnabled", WisperParameterType.BOOLEAN));
        wisperClassModel.addProperty(new WisperProperty("color", WisperPropertyAccess.READ_WRITE, "setColor", WisperParameterType.HASHMAP));
        wisperClassModel.addInstanceMethod(new WisperMethod("getAbsolutePosition", "getAbsolutePosition"));
        wisperClassModel.addInstanceMethod(new WisperMethod("screenshot", "captureScreenShot", WisperParameterType.NUMBER, WisperParameterType.NUMBER));
        return wisperClassModel;
    }

    /**
     * Sends the parent event first, with a null value when detaching, then lets the previous
     * parent drop this child from its children list, and only then stores the new parent, so the
     * old parent is still reachable for that call.
     */
    public void setSuperView(WisperRootView newParent) {
        WisperInstanceModel wisperInstanceModel = remoteObjectController.getWisperClassInstance(this);

        Event changeParentEvent = new RPCEventBuilder()
                .withName("parent")
                .withMethodName(wisperInstanceModel.getWisperClassModel().getMapName())
                .withInstanceIdentifier(wisperInstanceModel.getInstanceIdentifier())
                .withValue(newParent == null ? null :
                        remoteObjectController.
                                getWisperClassInstance(newParent).
                                getInstanceIdentifier())
                .buildInstanceEvent();
        remoteObjectController.sendMessage(changeParentEvent);
        if (superView != null) {
            superView.sendChildChangedParentEvent(this, newParent);
        }
        superView = newParent;
    }

    public WisperRootView getSuperView() {
        return superView;
    }

    /**
     * Replaces rather than extends the root view's destruct, so destroying a child only detaches
     * it from its parent and sends no children event of its own.
     */
    @Override
    public void destruct(){
        setSuperView(null);
    }
}
