/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.linking;

import org.json.JSONObject;

public interface ServiceResponseListener {
    void onResponse(JSONObject jsonObject);
}
