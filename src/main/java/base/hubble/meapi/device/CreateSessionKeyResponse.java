/*
 * Holds the decoded reply to a session-key request as a data object whose inner class exposes the
 * session fields through getters only. Nothing here assigns those fields, so an unfilled int reads
 * 0 and an unfilled String reads null.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class CreateSessionKeyResponse extends JsonResponse
{
    /**
     * Has no initializer, so getData returns null unless something assigns this field.
     */
    private CreateSessionKeyResponseData data;

    public CreateSessionKeyResponseData getData()
    {
        return data;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing CreateSessionKeyResponse.
     */
    public class CreateSessionKeyResponseData
    {
        private int    device_id;
        private String registration_id;
        private String session_key;
        private String channel_id;
        private String ip_addresss;
        private int    port;
        private String url;
        private String model;
        private String mode;

        public int getDeviceID()
        {
            return device_id;
        }

        public String getRegistrationID()
        {
            return registration_id;
        }

        public String getSessionKey()
        {
            return session_key;
        }

        public String getChannelID()
        {
            return channel_id;
        }

        public String getIpAddresss()
        {
            return ip_addresss;
        }

        public int getPort()
        {
            return port;
        }

        public String getUrl()
        {
            return url;
        }

        public String getModel()
        {
            return model;
        }

        public String getMode()
        {
            return mode;
        }
    }
}
