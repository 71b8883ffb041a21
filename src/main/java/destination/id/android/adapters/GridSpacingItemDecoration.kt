package destination.id.android.adapters

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Equal gaps of [spacing] pixels between the cells of a grid of [spanCount] spans, and on its
 * outer edges too when [includeEdge] is set.
 */
class GridSpacingItemDecoration(val spanCount: Int, val spacing: Int, val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val position = parent.getChildAdapterPosition(view)
        // The span is the column of a vertical grid and the row of a horizontal one.
        val span = position % spanCount
        val spanStart = if (includeEdge) spacing - span * spacing / spanCount else span * spacing / spanCount
        val spanEnd = if (includeEdge) (span + 1) * spacing / spanCount else spacing - (span + 1) * spacing / spanCount
        val lineStart = if (includeEdge == position < spanCount) spacing else 0
        val lineEnd = if (includeEdge) spacing else 0

        if ((parent.layoutManager as? GridLayoutManager)?.orientation == GridLayoutManager.HORIZONTAL) {
            outRect.set(lineStart, spanStart, lineEnd, spanEnd)
        } else {
            outRect.set(spanStart, lineStart, spanEnd, lineEnd)
        }
    }
}
