/*
 * Shorthands that hide a view and free its space, or show it.
 */
package ui

import android.view.View

fun gone(view: View) {
    view.visibility = View.GONE
}

fun visible(view: View) {
    view.visibility = View.VISIBLE
}
