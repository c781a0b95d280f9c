/*
 * Wraps three timeline calls on the shared Api service: a blocking delete that turns any exception
 * into null, and two asynchronous fetches that hand the event list to a Kotlin callback. The two
 * fetches differ only in scope: one sends just the key, the other also sends a device's
 * registrationId. Both fetches report failure as null but stay silent when the response carries no
 * events.
 */
package base.hubble

import base.hubble.Models.ApiResponse
import base.hubble.Models.TimelineEvent
import base.hubble.Models.TimelineEventList
import base.hubble.database.DeviceProfile
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

val TAG  ="EventLog"


/**
 * Calls the DELETE timeline events api; returns null if the call fails.
 */
fun deleteTimelineEvent(deviceId:String?,apiKey:String?, eventIds:String?): Response? {
     try{
         // The call returns the Response itself, so it blocks the calling thread, and any
         // exception thrown, RetrofitError included, ends in null.
         return Api.getInstance().getService().deleteTimelineEvents(deviceId,apiKey,eventIds);
     }catch (e:Exception){

         return null
     }
}

fun getTimelineEvents(apiKey:String?, page:Int,count:Int,callback:(events:List<TimelineEvent>?)->Unit) {
    // The three nulls leave the service's middle parameters empty, while page and count pass
    // through unchanged.
    Api.getInstance().getService().getTimelineEvents(apiKey,null,null,null,page,count,
            object: Callback<ApiResponse<TimelineEventList>?> {
        override fun success(t: ApiResponse<TimelineEventList>?, response: Response?) {
            var events = t?.data?.events;
            // On success the callback runs only with a non-null events list; a null response or
            // data skips it silently.
            events?.let {
                callback.invoke(events);
            };
        }

        // A failed call runs the callback with null.
        override fun failure(error: RetrofitError?) {
            callback.invoke(null)
        }

    })
}


fun getTimelineForDevice(apiKey:String?, device: DeviceProfile?, page:Int, count:Int, callback:(event:List<TimelineEvent>?)->Unit){
    // A null device sends a null registrationId instead of failing here.
    Api.getInstance().getService().getTimelineEventsForDevice(device?.registrationId, apiKey, null, null, null, page, count,
            object : Callback<ApiResponse<TimelineEventList>?> {

                override fun success(t: ApiResponse<TimelineEventList>?, response: Response?) {

                    var timelineEvents = t?.data?.events;
                    // As in getTimelineEvents, a null body or data means the callback never runs,
                    // so the caller gets no signal at all.
                    timelineEvents?.let {
                        callback.invoke(timelineEvents);
                    };
                }

                override fun failure(error: RetrofitError?) {
                    callback.invoke(null)
                }


            });
}
