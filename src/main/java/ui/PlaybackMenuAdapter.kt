package ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import com.calrizo.syvalia.ui.LiveCameraActionButtonListener
import com.jalbebex.petcam.R

/**
 * The live view's action buttons in a grid. A panel button (all but mute and zoom) stays pressed
 * while its panel is open: pressing it opens the panel, pressing it again closes it, and pressing
 * another switches to that one. Mute switches the sound off and on; zoom shows the zoom bar.
 */
class PlaybackMenuAdapter(
    private val context: Context,
    menuItems: List<LiveMenuItem>,
    private val listener: LiveCameraActionButtonListener?,
    private val gridView: GridView
) : BaseAdapter() {

    private val items = ArrayList(menuItems)
    private var pressedPosition = -1
    private var audioEnabled = true

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView as TextView? ?: TextView(context)
        val item = items[position]
        view.setText(if (item == LiveMenuItem.MUTE && !audioEnabled) R.string.live_menu_unmute else item.label)
        view.setTextColor(context.resources.getColor(android.R.color.white))
        view.gravity = android.view.Gravity.CENTER
        view.setBackgroundResource(
            if (position == pressedPosition || (item == LiveMenuItem.MUTE && !audioEnabled)) R.drawable.live_menu_item_pressed
            else R.drawable.live_menu_item
        )
        view.setOnClickListener { onItemClicked(position) }
        return view
    }

    private fun onItemClicked(position: Int) {
        val item = items[position]
        when (item) {
            LiveMenuItem.MUTE -> {
                audioEnabled = !audioEnabled
                listener?.onAudioEnable(audioEnabled)
            }
            LiveMenuItem.ZOOM -> listener?.onZoom(true)
            else -> {
                val enable = position != pressedPosition
                pressedPosition = if (enable) position else -1
                when (item) {
                    LiveMenuItem.RECORD -> listener?.onRecord(enable)
                    LiveMenuItem.MELODY -> listener?.onMelody(enable)
                    LiveMenuItem.TEMP -> listener?.onTemperature(enable)
                    LiveMenuItem.PAN -> listener?.onPan(enable)
                    LiveMenuItem.MIC -> listener?.onMic(enable)
                    LiveMenuItem.STOARGE -> listener?.onStorage(enable)
                    else -> listener?.onSettings(enable)
                }
            }
        }
        notifyDataSetChanged()
        gridView.invalidateViews()
    }

    fun getPressedItemPosition(): Int = pressedPosition

    fun getPressedItem(): LiveMenuItem? = if (pressedPosition >= 0) items[pressedPosition] else null

    fun clearPressed() {
        pressedPosition = -1
        notifyDataSetChanged()
    }

    /**
     * Empties the menu; the live fragment builds it again when the video is shown.
     */
    fun clearAll() {
        items.clear()
        pressedPosition = -1
        notifyDataSetChanged()
    }
}
