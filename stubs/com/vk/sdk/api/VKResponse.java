package com.vk.sdk.api;

import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's response (no VK service here): the answer JSON, {"response": ...}.
 */
public class VKResponse {

    public final JSONObject json;

    VKResponse(JSONObject json) {
        this.json = json;
    }
}
