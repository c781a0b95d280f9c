package ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import base.hubble.HubbleNotification
import base.hubble.Models.TimelineEvent
import com.jalbebex.devicecommunication.DeviceSingleton
import com.squareup.picasso.Picasso
import com.vtech.vtechconnect.R
import java.text.DateFormat

/**
 * The event log rows: the event's picture, what happened (after the camera's name when the log
 * shows several cameras) and when. A tap on the picture shows it full screen. In edit mode a tap on
 * a row selects or unselects it instead, and itemCallbacks hears whether any row is selected.
 * A page can arrive after the fragment was replaced and left its activity: the rows then take the
 * context the fragment's views were made in.
 */
class EventLogArrayAdapter(private val eventLogFragment: EventLogFragment, private val layoutId: Int,
                           private val itemCallbacks: ItemCallbacks) :
        ArrayAdapter<TimelineEvent>(eventLogFragment.activity ?: eventLogFragment.swipeRefreshView!!.context, layoutId) {

    interface ItemCallbacks {
        fun selectedEvents(isSelectedEvents: Boolean)
    }

    // TimelineEvent compares by id but keeps Object's hashCode, so a list (not a set) holds them.
    private val selection = ArrayList<TimelineEvent>()
    private var selecting = false

    val selectedEvents: List<TimelineEvent>
        get() = ArrayList(selection)

    /**
     * EventLogFragment passes its edit flag from before it toggles it: false starts selecting (with
     * nothing selected), true stops and keeps the selection for the delete that follows.
     */
    fun setEditMode(isInEditMode: Boolean) {
        selecting = !isInEditMode
        if (selecting) selection.clear()
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selection.clear()
        itemCallbacks.selectedEvents(false)
        notifyDataSetChanged()
    }

    /** Adds the events not listed yet (a page asked again after a delete repeats some). */
    fun appendItems(events: List<TimelineEvent>) {
        addAll(events.filter { getPosition(it) < 0 })
    }

    fun insertAt(position: Int, event: TimelineEvent) {
        insert(event, position)
    }

    fun removeEvents(events: List<TimelineEvent>) {
        setNotifyOnChange(false)
        events.forEach { remove(it) }
        selection.removeAll(events)
        notifyDataSetChanged()
    }

    fun clearEvents() {
        clear()
        selection.clear()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val event = getItem(position)!!

        row.findViewById<TextView>(R.id.event_log_item_text)!!.text = describe(event)
        row.findViewById<TextView>(R.id.event_log_item_time)!!.text =
                event.timestamp?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) } ?: ""

        val checkBox = row.findViewById<CheckBox>(R.id.event_log_item_checkbox)!!
        checkBox.visibility = if (selecting) View.VISIBLE else View.GONE
        checkBox.isChecked = selection.contains(event)
        if (selecting) {
            row.setOnClickListener {
                if (selection.contains(event)) selection.remove(event) else selection.add(event)
                checkBox.isChecked = selection.contains(event)
                itemCallbacks.selectedEvents(selection.isNotEmpty())
            }
        } else {
            // A row that is not clickable leaves its touches to the list, which swipes rows away.
            row.setOnClickListener(null)
            row.isClickable = false
        }

        val image = row.findViewById<ImageView>(R.id.event_log_item_image)!!
        val imageUrl = event.data?.firstOrNull()?.image
        if (imageUrl != null) {
            Picasso.with(context).load(imageUrl).error(R.drawable.default_cam).into(image)
            image.setOnClickListener {
                if (!selecting) eventLogFragment.setupAndShowFullscreenImage(imageUrl, Uri.parse(imageUrl).lastPathSegment ?: "event_${event.id}")
            }
        } else {
            Picasso.with(context).cancelRequest(image)
            image.setImageResource(R.drawable.default_cam)
            image.setOnClickListener(null)
        }
        return row
    }

    private fun describe(event: TimelineEvent): String {
        val what = event.alertName.ifEmpty {
            context.getString(when (event.alert) {
                HubbleNotification.ALERT_TYPE_SOUND -> R.string.sound_detected
                HubbleNotification.ALERT_TYPE_TEMP_HI -> R.string.temperature_to_high
                HubbleNotification.ALERT_TYPE_TEMP_LO -> R.string.temperature_to_low
                HubbleNotification.ALERT_TYPE_MOTION_ON -> R.string.motion_detected
                else -> R.string.alert
            })
        }
        // Only the combined log of several cameras says which camera it was.
        if (eventLogFragment.device != null) return what
        val camera = DeviceSingleton.getDeviceByRegId(event.deviceRegistrationId)?.profile?.name ?: return what
        return "$camera - $what"
    }
}
