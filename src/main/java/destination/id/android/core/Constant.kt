/*
 * Numeric codes that identify content types. They run from 1 to 11 with no gaps or repeats.
 */
package destination.id.android.core

object Constant {

    val ASK_TYPE_CODE = 1 //Tanya Jawab
    val DESTINATION_TYPE_CODE = 2
    val EVENT_TYPE_CODE = 3 //Event
    val NEWS_TYPE_CODE = 4 //Berita

    val HOSPITAL_TYPE_CODE = 5
    val HOTEL_TYPE_CODE = 6
    val SHOP_TYPE_CODE = 7
    val FOOD_TYPE_CODE = 8
    val SPOT_TYPE_CODE = 9
    val BLOG_TYPE_CODE = 10
    val MOMENT_TYPE_CODE = 11
}
