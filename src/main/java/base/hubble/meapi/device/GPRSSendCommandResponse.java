/*
 * Holds a command reply whose data object carries a channel_id. The data field starts as a new
 * inner-class instance, so getData is non-null until setData replaces it, possibly with null.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.HttpResponse;
import base.hubble.meapi.JsonResponse;

public class GPRSSendCommandResponse extends JsonResponse
{

    private GPRSSendCommandResponseData data = new GPRSSendCommandResponseData();

    /**
     * @return the data
     */
    public GPRSSendCommandResponseData getData()
    {
        return data;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(GPRSSendCommandResponseData data)
    {
        this.data = data;
    }



    public GPRSSendCommandResponse(String cmd,HttpResponse response)
    {
    	
    }


    /**
     * Non-static inner class. The field initializer creates it with this response as its enclosing
     * instance.
     */
    public class GPRSSendCommandResponseData
    {

        String channel_id;

        public GPRSSendCommandResponseData()
        {
            this.channel_id = channel_id;
        }

        /**
         * @return the channel_id
         */
        public String getChannel_id()
        {
            return channel_id;
        }

        /**
         * @param channel_id
         *            the channel_id to set
         */
        public void setChannel_id(String channel_id)
        {
            this.channel_id = channel_id;
        }
    }
}
