/*
 * POST request to /handles. Its JSON body describes a handle by firmware version, type, protocol
 * version and local handle id. HandleIdParser turns the reply into an Integer handle id.
 */
package com.elnovik.sdk;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class HandleRequest extends PostRequest<Integer> {

    private final String bearerToken;
    private final String userToken;
    private final HandleInfo handleInfo;

    HandleRequest(String bearerToken, String userToken, HandleInfo handleInfo) {
        super("/handles", new HandleIdParser());
        this.bearerToken = bearerToken;
        this.userToken = userToken;
        this.handleInfo = handleInfo;
    }

    @Override
    Map<String, String> getHeaders() {
        // Sends both the bearer and user tokens; a null userToken only leaves out the X-User-Token
        // header.
        return buildHeaders(bearerToken, userToken);
    }

    @Override
    String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("firmwareVersion", handleInfo.getFirmwareVersion());
            jo.put("type", handleInfo.getType());
            jo.put("protocolVersion", handleInfo.getProtocolVersion());
            jo.put("localHandleId", handleInfo.getLocalHandleId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }
}
