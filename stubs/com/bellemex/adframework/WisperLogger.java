/* Stand-in for the Bellemex ad SDK's ad framework part (not rebuilt; see README). */
package com.bellemex.adframework;

import android.util.Log;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;

/** Lets the remote side write to the log. */
public class WisperLogger {

    public static WisperClassModel registerRpcClass() {
        WisperClassModel classModel = new WisperClassModel(WisperLogger.class, "wisp.Logger");
        classModel.addInstanceMethod(new WisperMethod("log", "log", WisperParameterType.STRING));
        return classModel;
    }

    public void log(String message) {
        Log.d("Wisper", message);
    }
}
