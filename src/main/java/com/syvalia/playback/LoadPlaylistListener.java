/*
 * Callbacks for a playlist load: the resulting event with its range, or an error code.
 */
package com.syvalia.playback;

import base.hubble.meapi.device.TimelineEvent;

public interface LoadPlaylistListener {
    public void onRemoteCallSucceeded(TimelineEvent result, TimelineEvent[] eventIdRange);
    public void onRemoteCallFailed(int code);
}
