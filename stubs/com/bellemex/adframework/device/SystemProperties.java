/* Stand-in for the Bellemex ad SDK's ad framework part (not rebuilt; see README). */
package com.bellemex.adframework.device;

import android.os.Build;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;

import java.util.HashMap;

/** Tells the remote side about the device. */
public class SystemProperties {

    public static WisperClassModel registerRpcClass() {
        WisperClassModel classModel = new WisperClassModel(SystemProperties.class, "wisp.SystemProperties");
        classModel.addInstanceMethod(new WisperMethod("getProperties", "getProperties"));
        return classModel;
    }

    public HashMap<String, Object> getProperties() {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("os", "Android");
        properties.put("osVersion", Build.VERSION.RELEASE);
        properties.put("manufacturer", Build.MANUFACTURER);
        properties.put("model", Build.MODEL);
        return properties;
    }
}
