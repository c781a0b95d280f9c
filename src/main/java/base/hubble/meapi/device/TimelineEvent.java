package base.hubble.meapi.device;

import base.hubble.Models;

/**
 * One timeline event; data holds its media entries (image, title, file).
 */
public class TimelineEvent {
	private Models.GeneralData[] data;

	public Models.GeneralData[] getData() {
		return data;
	}
}
