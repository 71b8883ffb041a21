/*
 * Shows one tip on screen and lets the user share it as plain text. onCreate looks the tip up by
 * the integer "id" extra, stores it in the tips field, and fills the photo, title and content
 * views. shareIconOnClick reads that same field.
 */
package destination.id.android.activities.tips

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import destination.id.android.R
import destination.id.android.core.App
import destination.id.android.models.Tips

class TipsDetailsActivity : AppCompatActivity() {
    lateinit var tips: Tips

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips_details)
        // The tip is chosen by the integer "id" extra; if the extra is absent the lookup receives
        // 0.
        tips = Tips.get(intent.getIntExtra("id", 0))

        findViewById<SimpleDraweeView>(R.id.photo).setImageURI(Uri.parse(tips.iconURL))
        findViewById<TextView>(R.id.titleTextView).text = tips.title
        findViewById<TextView>(R.id.contentTextView).text = tips.content
    }

    fun shareIconOnClick(view: View) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // This needs tips, which onCreate sets. The shared text is the title, a blank line, the
        // content, a blank line, then App.PLAYSTORE_URL.
        intent.putExtra(Intent.EXTRA_TEXT, "${tips.title}\n\n${tips.content}\n\n" + App.PLAYSTORE_URL)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share via"))
    }
}
