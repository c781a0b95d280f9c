/*
 * Holds the decoded reply to CreateSessionKeyRequest2 as a data object with read-only getters.
 * Unlike CreateSessionKeyResponse, its data carries a command, a body and a talk-back port rather
 * than a session key.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class CreateSessionKeyResponse2 extends JsonResponse
{
    /**
     * Has no initializer, so getData returns null unless something assigns this field.
     */
    private CreateSessionKeyResponseData2 data;

    public CreateSessionKeyResponseData2 getData()
    {
        return data;
    }

    public class CreateSessionKeyResponseData2
    {
        private String command;
        private int    device_id;
        private String registration_id;
        private String body;
        /**
         * Kept as a String, unlike the int port in CreateSessionKeyResponse, so callers must parse
         * it before using it as a number.
         */
        private String talk_back_port;
        private String url;
        private String mode;

        public String getBody()
        {
            return body;
        }

        public String getTalkBackPort()
        {
            return talk_back_port;
        }

        public String getUrl()
        {
            return url;
        }

        public int getDeviceID()
        {
            return device_id;
        }

        public String getRegistrationID()
        {
            return registration_id;
        }

        public String getMode()
        {
            return mode;
        }

        public String getCommand()
        {
            return command;
        }
    }
}
