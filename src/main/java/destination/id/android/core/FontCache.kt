/*
 * Loads each typeface from the app's assets once per path and returns the cached instance on later
 * calls.
 */
package destination.id.android.core

import android.content.Context
import android.graphics.Typeface

object FontCache {

    val fontMap = HashMap<String, Typeface>()

    fun getTypeface(context: Context, fontName: String): Typeface? {

        if (fontMap.containsKey(fontName)) {
            return fontMap[fontName]
        } else {

            // If the path is not in the assets, createFromAsset throws and nothing is cached.
            val tf = Typeface.createFromAsset(context.assets, fontName)
            fontMap[fontName] = tf

            return tf
        }
    }
}
