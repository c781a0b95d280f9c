/*
 * Handles the event log screen's messages on an actor: image sharing, event deletion and paged
 * event loading. Sharing takes two steps. A download message stores the image and sends a share
 * message, and that message opens the system chooser. Loading also replies to itself, and the
 * GotEvents handler updates the list on the main thread. Retrofit failures are logged and reported
 * to analytics.
 */
package ui

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import com.jalbebex.actors.Actor
import com.jalbebex.actors.ActorExecutionException
import com.jalbebex.registration.AnalyticsController
import com.squareup.picasso.Picasso
import com.vtech.vtechconnect.R
import retrofit.RetrofitError

class EventLogActor(private val eventLogFragment: EventLogFragment) : Actor() {

    override fun receive(message: Any?): Any? {
        // new messages go here

        // download the bitmap of the image, and send a msg
        if (message is EventLogFragment.DownloadAndShareImage) {
            // Picasso's get() loads synchronously, so this blocks the actor until the image
            // arrives; a failed load gives the default camera drawable instead.
            val bitmap = Picasso.with(eventLogFragment.activity).load(message.url).error(R.drawable.default_cam).get()
            val imageUri = eventLogFragment.insertImage(eventLogFragment.activity.contentResolver, bitmap, message.filename, eventLogFragment.getString(R.string.app_brand))
            // The chooser opens from a separate message, so this step only stores the image and
            // passes its URI on.
            send(EventLogFragment.ShareImage(imageUri))
            return null
        }

        // display the share dialog
        if (message is EventLogFragment.ShareImage) {
            // Starting an activity and changing view visibility have to run on the main thread,
            // not on the actor's.
            runOnMainThread {
                val contentUri = Uri.parse(message.imageUri)
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
                shareIntent.type = "image/jpeg"
                eventLogFragment.startActivity(Intent.createChooser(shareIntent, eventLogFragment.resources.getText(R.string.share_to)))
                // The fullscreen preview and its share button are hidden once the chooser opens;
                // both must be non-null here or this throws.
                eventLogFragment.mFullscreenImage!!.visibility = View.GONE
                eventLogFragment.mFullscreenShareButton!!.visibility = View.GONE
            }
            return Unit
        }

        if (message is EventLogFragment.DeleteEvent) {
            eventLogFragment.deleteEvent(message.event, message.position)
            return Unit
        }

        if (message is EventLogFragment.DeleteEvents) {
            eventLogFragment.deleteEvents(message.events)
            return Unit
        }

        if (message is EventLogFragment.GetMoreEvents) {
            // The spinner is switched on here and off again when the GotEvents reply arrives, or
            // when the load fails (null), which leaves the list as it is.
            runOnMainThread { eventLogFragment.swipeRefreshView?.isRefreshing = true }
            eventLogFragment.loadDataForListView(message.page, message.count) { events ->
                if (events != null) send(EventLogFragment.GotEvents(events))
                else runOnMainThread { eventLogFragment.swipeRefreshView?.isRefreshing = false }
            }
            return Unit
        }

        if (message is EventLogFragment.GotEvents) {
            runOnMainThread {
                eventLogFragment.swipeRefreshView?.isRefreshing = false
                eventLogFragment.updateEventList(message)
            }
            return Unit
        }

        // Any other message is ignored.
        return Unit
    }

    override fun rescue(error: ActorExecutionException) {
        // Retrofit failures are logged and reported with their message rather than passed to the
        // default rescue handling.
        if (error.innerException is RetrofitError) {
            Log.e(eventLogFragment.TAG, Log.getStackTraceString(error.innerException))
            val retroError = error.innerException as RetrofitError
            AnalyticsController.getInstance().trackEvent("Server Error", "Reason", retroError.message)
        } else {
            super.rescue(error)
        }
    }
}
