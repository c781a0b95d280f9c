package ui

import com.jalbebex.petcam.R

/**
 * The live view's action buttons, each with the word it shows. STOARGE is the camera storage
 * button; its callers spell it so.
 */
enum class LiveMenuItem(val label: Int) {
    RECORD(R.string.live_menu_record),
    MELODY(R.string.live_menu_melody),
    TEMP(R.string.live_menu_temperature),
    PAN(R.string.live_menu_pan),
    MIC(R.string.live_menu_mic),
    STOARGE(R.string.live_menu_storage),
    MUTE(R.string.live_menu_mute),
    ZOOM(R.string.live_menu_zoom),
    SETTINGS(R.string.live_menu_settings)
}
