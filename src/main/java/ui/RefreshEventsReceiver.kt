/*
 * Reloads the event log after a one second delay when a refresh broadcast arrives. A reload
 * happens when the fragment lists more than one device, or when the broadcast's registration id
 * matches the device on screen.
 */
package ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.jalbebex.notifications.GcmIntentService

class RefreshEventsReceiver(private val eventLogFragment: EventLogFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val registrationIdForBroadcast = intent.getStringExtra(GcmIntentService.REFRESH_EVENTS_BROADCAST)
        var refreshEventsForCurrentDevice = false
        var refreshAllDevices = false

        // With more than one device, every broadcast triggers a refresh, whichever device it
        // names.
        if (eventLogFragment.deviceList != null) {
            if (eventLogFragment.deviceList!!.size > 1) {
                refreshAllDevices = true
            }
        }

        if (eventLogFragment.device != null) {
            if (eventLogFragment.device!!.registrationId.equals(registrationIdForBroadcast)) {
                refreshEventsForCurrentDevice = true
            }
        }

        if (refreshEventsForCurrentDevice || refreshAllDevices) {
            val handler = Handler()
            handler.postDelayed({
                // The edit menu item is hidden and the top-refresh flag is set before the actor is
                // asked for the current page.
                eventLogFragment.mMenuEditButton!!.isVisible = false
                eventLogFragment.wasRefreshedFromTop=true
                eventLogFragment.actor.send(EventLogFragment.GetMoreEvents(eventLogFragment.currentPage, eventLogFragment.pageSize))
            }, 1000) // 1 second delay
        }
    }
}
