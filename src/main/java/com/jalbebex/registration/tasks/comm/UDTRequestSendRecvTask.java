package com.jalbebex.registration.tasks.comm;

import base.hubble.meapi.Device;
import base.hubble.meapi.device.SendCommandResponse;

import java.io.IOException;

/**
 * Sends a camera command through the server, for a camera that is not on the local network.
 */
public class UDTRequestSendRecvTask {

    /**
     * command is the camera's query string, e.g. "action=command&command=get_version". Blocks until
     * the server answers; returns the camera's reply ("get_version: ..."), or null when the server
     * or the camera did not answer.
     */
    public static String sendRequest_via_stun2(String token, String regId, String command) {
        try {
            SendCommandResponse response = Device.sendCommand(token, regId, command);
            if (response == null || response.getSendCommandResponseData() == null) {
                return null;
            }
            return response.getSendCommandResponseData().getDevice_response().getBody();
        } catch (IOException e) {
            return null;
        }
    }
}
