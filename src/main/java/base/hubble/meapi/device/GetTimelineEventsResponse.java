package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

/**
 * The events sit under data, as in the v2 timeline reply. A reply without them gives an empty
 * array.
 */
public class GetTimelineEventsResponse extends JsonResponse {
	private TimelineEventsData data;

	public TimelineEvent[] getEvents() {
		return data != null && data.events != null ? data.events : new TimelineEvent[0];
	}

	static class TimelineEventsData {
		private TimelineEvent[] events;
	}
}
