/*
 * A SwipeRefreshLayout whose progress spinner uses the app's orange in all three colour slots. The
 * setup is the same whether the view is built in code or inflated from XML.
 */
package destination.id.android.core

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import destination.id.android.R

class CustomSwipeRefreshLayout : SwipeRefreshLayout {

    val primaryColorID: Int

    /**
     * The init block runs before either constructor body, so primaryColorID is already set when
     * setColorSchemeColors reads it.
     */
    init {

        this.primaryColorID = ContextCompat.getColor(this.context, R.color.orange)
    }

    constructor(context: Context) : super(context) {

        this.setColorSchemeColors(this.primaryColorID, this.primaryColorID, this.primaryColorID)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        this.setColorSchemeColors(this.primaryColorID, this.primaryColorID, this.primaryColorID)
    }
}
