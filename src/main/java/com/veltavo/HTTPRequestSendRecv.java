package com.veltavo;

import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;

class HTTPRequestSendRecv {

    /**
     * GETs url, a camera's get_mac_address command, and returns the MAC from its answer
     * "get_mac_address: 001122AABBCC" (no colons), or null when the camera did not answer so.
     */
    static String getMacAddress(String url) {
        String response = HTTPRequestSendRecvTask.sendRequest_block_for_response(url);
        if (response == null || !response.startsWith("get_mac_address: ")) {
            return null;
        }
        return response.substring("get_mac_address: ".length());
    }
}
