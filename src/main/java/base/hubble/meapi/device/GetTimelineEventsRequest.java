/*
 * Builds a GET for a device's event list, with optional filters and paging, and decodes the reply
 * as GetTimelineEventsResponse. Both constructors go through buildRequestURL. The short
 * constructor passes nulls and -1 so that only the api key is sent.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class GetTimelineEventsRequest extends JsonRequest
{
    private static final String TIMELINE_URI = "/v1/devices/%s/events.json?api_key=%s";

    public GetTimelineEventsRequest(String apiKey, String regId)
    {
        String requestURL = buildRequestURL(apiKey, regId, null, null, null, -1, -1);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("GET");
    }

    public GetTimelineEventsRequest(String apiKey, String regId, String before_start_time, String event_code, String alerts, int page, int size)
    {
        String requestURL = buildRequestURL(apiKey, regId, before_start_time, event_code, alerts, page, size);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("GET");
    }

    /**
     * Appends each filter only when it is present: null strings and a negative page or size are
     * skipped, so page 0 is still sent. For example, event_code "m", page 0 and size 20 give
     * events.json?api_key=K&event_code=m&page=0&size=20. Values are appended without encoding.
     */
    private String buildRequestURL (String apiKey, String regId, String before_start_time, String event_code, String alerts, int page, int size)
    {
        String requestURL = String.format(TIMELINE_URI, regId, apiKey);
        if(before_start_time != null) requestURL += ("&before_start_time=" + before_start_time);
        if(event_code != null) requestURL += ("&event_code=" + event_code);
        if(alerts != null) requestURL += ("&alerts=" + alerts);
        if(page >= 0) requestURL += ("&page=" + page);
        if(size >= 0) requestURL += ("&size=" + size);
        return requestURL;
    }

    public GetTimelineEventsResponse getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException
    {
        return (GetTimelineEventsResponse)super.getResponse(GetTimelineEventsResponse.class);
    }
}
