/*
 * Shows the fullscreen share button after half a second, if it exists.
 */
package ui

import android.os.Handler

class ShowFullscreenShareRunnable(val eventLogFragment: EventLogFragment) : Runnable {
    override fun run() {
        val handler = Handler()
        handler.postDelayed({
            eventLogFragment.mFullscreenShareButton?.show()
        }, 500)
    }
}
