/*
 * Shows a paged timeline of device events in a list, with swipe-to-dismiss, a multi-select edit
 * mode for deleting events, a delete-all option and a fullscreen image viewer with sharing.
 * onCreateView picks the devices, builds the list and wires the refresh, scroll and swipe
 * listeners, which send message objects to an EventLogActor. updateEventList takes a GotEvents
 * page and either replaces or extends the adapter's items. deleteEvent and deleteEvents make
 * blocking delete requests and post their UI changes with runOnUiThread. The device field is set
 * only when exactly one device is in use; it decides which timeline call loadDataForListView
 * makes, whether delete-all is shown, and the fallback registration id for deletions.
 */
package ui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import base.hubble.Api
import base.hubble.Models.TimelineEvent
import base.hubble.database.DeviceProfile
import base.hubble.deleteTimelineEvent
import base.hubble.getTimelineEvents
import base.hubble.getTimelineForDevice

import com.syvalia.SwipeDismissListViewTouchListener
import com.jalbebex.devicecommunication.Device
import com.jalbebex.devicecommunication.DeviceSingleton
import com.jalbebex.notifications.GcmIntentService
import com.jalbebex.registration.AnalyticsController
import com.melnykov.fab.FloatingActionButton
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener
import com.calrizo.syvalia.ui.Global
import com.calrizo.syvalia.ui.blur.Blur
import com.vtech.vtechconnect.R

import java.io.IOException

import retrofit.RetrofitError
import retrofit.client.Response

/**
 * A support-library fragment whose view references are filled in onCreateView and read with !! by
 * later handlers, so those handlers must not run before the view exists.
 */
class EventLogFragment : Fragment() {

    private var listView: ListView? = null
    private var dialog: ProgressDialog? = null

    internal var swipeRefreshView: SwipeRefreshLayout? = null
    private var noEventView: LinearLayout? = null
    private var adapter: EventLogArrayAdapter? = null
    /**
     * Overlays the list when an event image is opened by setupAndShowFullscreenImage and is hidden
     * again by hideFullscreenImageView.
     */
    internal var mFullscreenImage: ImageView? = null
    internal var mFullscreenShareButton: FloatingActionButton? = null

    internal var mMenuEditButton: MenuItem? = null
    private var mMenu: Menu? = null

    private var touchListener: SwipeDismissListViewTouchListener? = null

    /**
     * False while the list shows normally and true while rows can be selected for bulk deletion;
     * it is reset to false whenever the options menu is rebuilt.
     */
    private var isInEditMode: Boolean = false
    private var mRefreshEventsBroadcastReceiver: BroadcastReceiver? = null

    private var mProgressBar: ProgressBar? = null

    /**
     * Receives the message objects declared below; every network load and deletion in this
     * fragment is started by sending to it.
     */
    internal val actor = EventLogActor(this)

    // region Models

    data class GetMoreEvents(val page: Int, val count: Int)

    /**
     * One loaded page of timeline events, applied to the list by updateEventList.
     */
    data class GotEvents(val events: List<TimelineEvent>)

    data class DownloadAndShareImage(val url: String, val filename: String)

    data class ShareImage(val imageUri: String)

    /**
     * The position is the adapter index, one less than the ListView position because of the header
     * row, so a failed delete can reinsert the event in the same place.
     */
    data class DeleteEvent(val event: TimelineEvent, val position: Int)

    data class DeleteEvents(val events: List<TimelineEvent>)

    // endregion

    internal var TAG = "EventLogFragment"

    /* ********************************** *
     * SET UP
     * ********************************** */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With useSelectedDevice set, only the selected device is used, falling back to all
        // devices when none is selected.
        deviceList = if (useSelectedDevice)
            DeviceSingleton.getSelectedDevice()?.let { listOf(it) } ?: DeviceSingleton.getDevices()
        else DeviceSingleton.getDevices()
        // device stays null unless exactly one device is in play; a null device means account-wide
        // loading and no delete-all entry.
        if (deviceList?.size == 1) device = deviceList!!.first().profile

        apiKey = Global.getApiKey(activity)

        mInflater = inflater
        val view = inflater.inflate(R.layout.fragment_event_log, null)

        listView = view?.findViewById<View>(R.id.event_log_listview) as ListView
        // The empty-state holder is cast with as? semantics through a nullable type, so a missing
        // view leaves it null instead of throwing.
        noEventView = view?.findViewById<View>(R.id.event_log_noItemsHolder) as LinearLayout?
        swipeRefreshView = view?.findViewById<View>(R.id.event_log_swipeview) as SwipeRefreshLayout
        mFullscreenImage = view?.findViewById<View>(R.id.eventLog_fullscreenImage) as ImageView
        mFullscreenShareButton = view?.findViewById<View>(R.id.eventLog_fullscreenShare) as FloatingActionButton
        mProgressBar = view?.findViewById<View>(R.id.eventLog_progressBar) as ProgressBar

        val backgroundView = view?.findViewById<View>(R.id.eventlog_background) as ImageView
        swipeRefreshView?.setColorSchemeResources(R.color.app_refreshview_color_1, R.color.app_refreshview_color_2,
                        R.color.app_refreshview_color_3, R.color.app_refreshview_color_4)

        val paddingView = LinearLayout(activity)
        // A blank 5-pixel-wide header row adds top padding inside the scrolling list; it shifts
        // every ListView position up by one relative to the adapter.
        paddingView.layoutParams = AbsListView.LayoutParams(5, Math.round(resources.getDimension(R.dimen.header_footer_top_bottom_padding)))
        listView?.addHeaderView(paddingView)

        // Forces updateEventList to build a fresh adapter for the new view.
        adapter = null

        // Pull-to-refresh hides the edit button and marks the next result as a reload, so
        // updateEventList clears the list before appending the page.
        swipeRefreshView?.setOnRefreshListener {
            mMenuEditButton!!.isVisible = false
            wasRefreshedFromTop = true
            actor.send(GetMoreEvents(currentPage, pageSize))
        }

        touchListener = SwipeDismissListViewTouchListener(listView, object : SwipeDismissListViewTouchListener.DismissCallbacks {
            override fun canDismiss(position: Int): Boolean {
                return true
            }

            // Each dismissed row is removed from the adapter at once and its deletion is
            // requested; position 3 in the ListView is adapter item 2 because of the header row.
            override fun onDismiss(listView: ListView, reverseSortedPositions: IntArray) {
                for (i in reverseSortedPositions.indices) {
                    val position = reverseSortedPositions[i]
                    val event = adapter!!.getItem(position - 1)!!

                    adapter?.remove(event)
                    actor.send(DeleteEvent(event, position - 1))
                }
            }
        })
        listView?.setOnTouchListener(touchListener)
        // The scroll listener is built with pageSize / 2, which is 5 with the default page size of
        // 10, and its callback loads the next page as an append rather than a reload.
        listView?.setOnScrollListener(EndlessScrollListener((pageSize / 2), {
            nextPage, totalItems ->
            wasRefreshedFromTop = false
            actor.send(GetMoreEvents(nextPage, pageSize))
        }))
        Blur.blurImageBackground(backgroundView, activity.applicationContext, deviceList)
        // The device list holder in the layout is always hidden in this fragment.
        view?.findViewById<View>(R.id.event_log_device_list_holder)?.let { gone(it) }
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // With a single device the root view's padding is removed.
        if (deviceList?.size == 1) {
            view?.setPadding(0, 0, 0, 0)
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        if (mRefreshEventsBroadcastReceiver != null) {
            try {
                activity.unregisterReceiver(mRefreshEventsBroadcastReceiver)
            } catch(e: IllegalArgumentException) {
                // don't need to do anything, receiver was already unregistered
            }
        }
        super.onDestroy()

    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        AnalyticsController.getInstance().trackScreen("Event Log")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The receiver is registered here and unregistered in onDestroy.
        mRefreshEventsBroadcastReceiver = RefreshEventsReceiver(this)
        // Pushes carrying this action make RefreshEventsReceiver react for this fragment while it
        // is alive.
        val intentFilter = IntentFilter(GcmIntentService.REFRESH_EVENTS_BROADCAST)
        activity.registerReceiver(mRefreshEventsBroadcastReceiver, intentFilter)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clearing the menu and resetting isInEditMode keeps the menu and edit state in step each
        // time the menu is rebuilt.
        menu?.clear()
        isInEditMode = false
        inflater?.inflate(R.menu.event_log, menu)
        mMenu = menu
        mMenuEditButton = menu!!.findItem(R.id.menu_edit)
        // The edit button stays hidden until updateEventList receives at least one event.
        mMenuEditButton!!.isVisible = false
        // Deleting all events needs one device's registration id, so the entry is hidden when
        // several devices are shown.
        if (device == null) mMenu!!.findItem(R.id.menu_delete_all).isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }

    /* ********************************** *
     * MENU BUTTON
     * ********************************** */

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId

        // The edit item is matched by identity before the id checks so that editButtonPressed
        // alone handles toggling.
        if (item == mMenuEditButton) {
            editButtonPressed(item)
            return true
        }

        val ok = R.id.menu_ok
        val deleteAll = R.id.menu_delete_all

        // The OK item leaves edit mode without deleting anything: the selection is cleared,
        // refresh is allowed again and the edit icon returns.
        if (id == ok) {
            // turn off edit mode in adapter
            if (adapter != null) {
                adapter!!.clearSelection()
                adapter!!.setEditMode(true)
            }
            swipeRefreshView?.isEnabled = true
            item.isVisible = false
            mMenuEditButton!!.setIcon(android.R.drawable.ic_menu_edit)
            mMenuEditButton!!.isVisible = true
            isInEditMode = false
        } else if (id == deleteAll) {

            // Delete-all runs only after a yes in this confirmation dialog, and DeleteAllEvents
            // then runs on the thread pool with the single device.
            val dialogBuilder = AlertDialog.Builder(activity)
            val deleteDialog = dialogBuilder.setMessage(activity!!.getString(R.string.are_you_sure))
                    .setTitle(activity!!.getString(R.string.confirm))
                    .setPositiveButton(activity!!.getString(R.string.yes), DialogInterface.OnClickListener { dialog, which ->
                        DeleteAllEvents().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device)
                    })
                    .setNegativeButton(activity!!.getString(R.string.no), DismissDialogListener())
                    .create()

            deleteDialog.show()
        }
        return false
    }

    /**
     * Toggles edit mode using the state from before the press. Leaving edit mode starts a progress
     * dialog and deletes the selected events, while entering it disables refresh, shows OK and
     * swaps the icon to delete; the flag flips only at the end.
     */
    private fun editButtonPressed(item: MenuItem) {
        adapter?.setEditMode(isInEditMode)
        if (isInEditMode) {
            swipeRefreshView?.isEnabled = true
            item.setIcon(android.R.drawable.ic_menu_edit)
            mMenuEditButton!!.isVisible = true

            if (adapter != null) {
                dialog = ProgressDialog.show(activity, null, resources.getString(R.string.deleting_events))
                dialog!!.setCanceledOnTouchOutside(false)
                dialog!!.setCancelable(true)
                // The progress dialog shown here is dismissed in deleteEvents on the UI thread,
                // including when the selection is empty.
                actor.send(DeleteEvents(adapter!!.selectedEvents))
            }
            mMenu!!.findItem(R.id.menu_ok).setVisible(false)

        } else {
            swipeRefreshView?.isEnabled = false
            mMenu!!.findItem(R.id.menu_ok).setVisible(true)
            mMenuEditButton!!.setVisible(false)
            item.setIcon(android.R.drawable.ic_menu_delete)
        }

        isInEditMode = !isInEditMode
    }

    /* ********************************** *
     * API REQUESTS
     * ********************************** */

    internal fun deleteEvent(event: TimelineEvent, position: Int) {
        // An event without its own registration id is deleted under the fragment's single device,
        // so this path needs device to be set in that case.
        val regId = if (event.deviceRegistrationId == null)
            device!!.registrationId
        else
            event.deviceRegistrationId

        // The request blocks and its result is applied through runOnUiThread, so this method is
        // meant to run off the UI thread.
        val mResponse = deleteTimelineEvent(regId, apiKey, event.id.toString())

        if (mResponse != null) {
            val responseCode = mResponse.status

            activity.runOnUiThread {
                when (responseCode) {
                    200 -> pop(activity, getString(R.string.successfully_removed_event))
                    else -> {
                        // The row was already removed optimistically on swipe, so a non-200 status
                        // puts it back at its old adapter index.
                        adapter?.insertAt(position, event)
                        adapter?.notifyDataSetChanged()
                        pop(activity, getString(R.string.failed_to_remove_event))
                    }
                }
            }
        } else {
            activity.runOnUiThread {
                adapter?.insertAt(position, event)
                adapter?.notifyDataSetChanged()
                pop(activity, getString(R.string.failed_to_remove_event))
            }
        }
    }

    @Throws(IOException::class)
    internal fun deleteEvents(events: List<TimelineEvent>) {
        // With nothing selected there is no request; the dialog is closed and the edit button
        // comes back.
        if (events.isEmpty()) {
            activity.runOnUiThread {
                dialog?.dismiss()
                mMenu?.findItem(R.id.menu_edit)?.isVisible = true
            }
            return
        }

        // An event's own registration id, or else the fragment's device's.
        val idOf = { event: TimelineEvent -> event.deviceRegistrationId ?: device?.registrationId }
        val deviceIds = events.mapNotNull(idOf).toSet()
        var shouldToast = true

        // One request per registration id, each carrying only that device's events; events
        // without their own id go under the fragment's device. The batch succeeds only if every
        // request returned 200 and no event was left without an id, e.g. 3 events on 2 devices
        // give 2 requests.
        val success = if (deviceIds.isNotEmpty()) {
            val results = deviceIds.map {
                val deleteThese = events.filter { event -> idOf(event) == it }
                deleteEventsForDevice(it, deleteThese)
            }
            // A batch that includes events with no resolvable id counts as a failure even if every
            // sent request returned 200.
            results.all { it == 200 } && events.all { idOf(it) != null }
        } else if (deviceIds.isEmpty() && device != null) {
            val regId = device!!.registrationId
            deleteEventsForDevice(regId, events) == 200
        } else {
            // No registration id is available at all, so nothing is sent and no toast is shown.
            shouldToast = false
            false
        }

        activity.runOnUiThread  {
            dialog?.dismiss()
            mMenu?.findItem(R.id.menu_edit)?.isVisible = true

            if (success && shouldToast) {
                pop(activity, getString(R.string.successfully_removed_events))
                // Rows are removed only after the server confirmed the deletion, unlike single
                // swipe deletes, which are removed first.
                adapter?.removeEvents(events)
                if (adapter?.count == 0) noEventView?.let { visible(it) }
            } else if (!success && shouldToast) {
                pop(activity, getString(R.string.failed_to_remove_events))
            }
        }
    }

    @Throws(IOException::class)
    private fun deleteEventsForDevice(regId: String, events: List<TimelineEvent>): Int {
        // Event ids go in one comma-separated string, e.g. ids 4 and 7 become "4,7"; a null
        // response is reported as 500 so the caller counts it as a failure.
        val eventIds = events.map { it.id.toString() }.joinToString(",")
        val mResponse = deleteTimelineEvent(regId, apiKey, eventIds)
        return if (mResponse != null) mResponse.status else 500
    }

    /* ********************************** *
     * UI
     * ********************************** */

    fun pop(c: Context, msg: String) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    }

    internal fun updateEventList(messageEvents: GotEvents) {
        // only show edit button if there is at least 1 message
        if (messageEvents.events.isNotEmpty()) {
            mMenu?.findItem(R.id.menu_edit)?.isVisible = true

            // The adapter is created once per view and kept for later pages; its callback shows
            // the edit button in edit mode only while some rows are selected.
            if (adapter == null) {
                adapter = EventLogArrayAdapter(this, R.layout.event_log_item, object : EventLogArrayAdapter.ItemCallbacks {
                    override fun selectedEvents(isSelectedEvents: Boolean) {
                        if (isSelectedEvents) {
                            if (isInEditMode) mMenuEditButton!!.isVisible = true
                        } else {
                            if (isInEditMode) mMenuEditButton!!.isVisible = false
                        }
                    }
                })

                listView?.adapter = adapter
            }

            // A pull-to-refresh result replaces the list and clears the flag, while scroll results
            // are appended after the existing rows.
            if (wasRefreshedFromTop) {
                adapter!!.clearEvents()
                adapter!!.appendItems(messageEvents.events)
                wasRefreshedFromTop = false
            } else {
                adapter!!.appendItems(messageEvents.events)
            }

            listView?.let { visible(it) }
            noEventView?.let { gone(it) }
        } else {
            // An empty page leaves already loaded rows alone; the empty state appears only when
            // nothing has been loaded.
            if (adapter == null || adapter?.count == 0) {
                listView?.let { gone(it) }
                noEventView?.let { visible(it) }
            }
        }
    }

    /* ********************************** *
     * DATA
     * ********************************** */

    internal var deviceList: List<Device>? = null
    /**
     * Set only when exactly one device is in use; see onCreateView.
     */
    internal var device: DeviceProfile? = null
    private var mInflater: LayoutInflater? = null
    private var apiKey = ""

    private var useSelectedDevice = false


    /**
     * Set by pull-to-refresh and cleared by scroll loads and by updateEventList after it replaces
     * the list.
     */
    internal var wasRefreshedFromTop = false

    fun setUseSelectedDevice(useSelectedDevice: Boolean) {
        this.useSelectedDevice = useSelectedDevice
    }

    // MARK: Load data

    internal var currentPage = 1
    /**
     * Number of events requested per page by the refresh and scroll loads.
     */
    internal var pageSize = 10

    /**
     * A null device fetches events across the account, otherwise only that device's timeline;
     * results come back through the callback.
     */
    fun loadDataForListView(page: Int, count: Int, cb: (List<TimelineEvent>?) -> Unit) {
        if (device == null) getTimelineEvents(apiKey, page, count, cb)
        else getTimelineForDevice(apiKey, device, page, count, cb)
    }

    // MARK: Full Screen Image

    fun setupAndShowFullscreenImage(imageUrl: String, filename: String) {
        // The share button is hidden without animation first and made visible, and the progress
        // bar stays up until the image finishes loading.
        mFullscreenImage?.visibility = View.VISIBLE
        mProgressBar?.visibility = View.VISIBLE
        mFullscreenShareButton?.hide(false)
        mFullscreenShareButton?.visibility = View.VISIBLE

        activity.runOnUiThread(ShowFullscreenShareRunnable(this))
        try {
            // Loading is asynchronous: the listener clears the old picture when loading starts and
            // hides the progress bar once the bitmap arrives; exceptions thrown while starting the
            // load close the viewer with a toast.
            ImageLoader.getInstance().loadImage(imageUrl, object : SimpleImageLoadingListener() {
                override fun onLoadingStarted(imageUri: String?, view: View?) {
                    mFullscreenImage?.setImageResource(android.R.color.transparent)
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    mProgressBar?.visibility = View.GONE
                    mFullscreenImage?.setImageBitmap(loadedImage)
                }
            })
        } catch (e: Exception) {
            activity?.let {
                Toast.makeText(activity, "Failed to get image", Toast.LENGTH_LONG).show()
            }
            hideFullscreenImageView()
        }

        // Listeners are set on each call so they share the URL and file name of the image shown
        // now; tapping the image closes the viewer.
        mFullscreenShareButton!!.setOnClickListener {
            actor.send(EventLogFragment.DownloadAndShareImage(imageUrl, filename))
        }

        mFullscreenImage!!.setOnClickListener {
            hideFullscreenImageView()
        }
    }

    private fun hideFullscreenImageView() {
        mFullscreenImage!!.visibility = View.GONE
        mFullscreenShareButton!!.visibility = View.GONE
        mProgressBar?.visibility = View.GONE
    }

    fun shareImage(imageUrl: String, filename: String) {
        actor.send(EventLogFragment.DownloadAndShareImage(imageUrl, filename))
    }

    /**
     * Adds a JPEG entry to the shared image store and returns its content URI as a string. The row
     * is inserted first and the bitmap is written at quality 50 into its stream; a null bitmap or
     * any exception deletes the row.
     */
    fun insertImage(cr: ContentResolver, source: Bitmap?, title: String, description: String): String {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title)
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())

        var url: Uri? = null
        var stringUrl: String? = null

        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            if (source != null) {
                val imageOut = cr.openOutputStream(url!!)!!
                try {
                    source.compress(Bitmap.CompressFormat.JPEG, 50, imageOut)
                } finally {
                    imageOut.close()
                }

                // The numeric id at the end of the new content URI identifies the image for the
                // thumbnail request.
                val id = ContentUris.parseId(url)
                // Wait until MINI_KIND thumbnail is generated.
                MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
            } else {
                cr.delete(url!!, null, null)
                url = null
            }
        } catch (e: Exception) {
            if (url != null) {
                cr.delete(url, null, null)
                url = null
            }
        }

        if (url != null)
            stringUrl = url.toString()

        return stringUrl!!
    }

    // region AsyncTasks

    private inner class DeleteAllEvents : AsyncTask<DeviceProfile, Void, Boolean>() {

        override fun onPreExecute() {
            dialog = ProgressDialog.show(activity, null, activity!!.getString(R.string.deleting_events))
            dialog!!.setCancelable(true)
            dialog!!.setCanceledOnTouchOutside(false)

            super.onPreExecute()
        }

        override fun doInBackground(vararg params: DeviceProfile): Boolean {
            var mResponse: Response? = null

            val cam = params[0]

            try {
                // The third argument is passed as null; a RetrofitError leaves the response null,
                // which reports failure.
                mResponse = Api.getInstance().getService().deleteTimelineEvents(cam.registrationId, apiKey, null)
            } catch (ignored: RetrofitError) {
            }

            return mResponse != null && mResponse.status == 200
        }

        /**
         * On success the adapter is emptied and the empty state shown; the toasts run only while
         * the fragment is still attached to an activity.
         */
        override fun onPostExecute(wasSuccessful: Boolean?) {
            dialog!!.dismiss()

            activity?.let {
                val c = activity.applicationContext

                if (c != null) {
                    if (wasSuccessful!!) {
                        Toast.makeText(c, activity.getString(R.string.events_deleted), Toast.LENGTH_SHORT).show()

                        if (adapter != null) {
                            adapter?.clearEvents()
                            adapter?.notifyDataSetChanged()
                        }
                        noEventView?.let { visible(it) }
                    } else {
                        Toast.makeText(c, activity.getString(R.string.failed_to_delete_events), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // endregion
}
