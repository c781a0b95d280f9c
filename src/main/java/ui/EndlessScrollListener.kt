package ui

import android.widget.AbsListView
import android.widget.ListView

/**
 * Asks for the next page when the list is scrolled within visibleThreshold rows of its end, and
 * for the first page as soon as it is attached to an empty list. A page is twice the threshold
 * (the event log asks within half a page of the end), so the page follows from the rows shown,
 * also after a refresh or a delete has changed them: 10 rows of 10-row pages ask for page 2, 9
 * ask for page 1 again (whose rows the adapter already has are not added twice). Nothing more is
 * asked until the row count changes, so a page that adds nothing ends it.
 */
class EndlessScrollListener(private val visibleThreshold: Int,
                            private val onLoadMore: (nextPage: Int, totalItems: Int) -> Unit) : AbsListView.OnScrollListener {

    private var askedAtCount = -1

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (totalItemCount == askedAtCount) return
        if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            askedAtCount = totalItemCount
            val extraRows = (view as? ListView)?.let { it.headerViewsCount + it.footerViewsCount } ?: 0
            val rows = Math.max(0, totalItemCount - extraRows)
            onLoadMore(rows / (2 * visibleThreshold) + 1, totalItemCount)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }
}
