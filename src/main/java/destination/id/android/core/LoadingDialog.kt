/*
 * A dialog with no title and no cancel action that shows the loading_view layout over a
 * transparent window, so only the layout's own content is visible.
 */
package destination.id.android.core

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import destination.id.android.R

class LoadingDialog : Dialog {

    constructor(context: Context) : super(context) {

        // This has to come before setContentView, because requesting a window feature after
        // content is added throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.loading_view)
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.setCancelable(false)
    }
}
