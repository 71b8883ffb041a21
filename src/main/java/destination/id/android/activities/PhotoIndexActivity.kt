/*
 * Shows a two-column grid of photos for one record chosen by the "type" and "id" intent extras.
 * The type string picks which model class loads the record. That record's photos list becomes a
 * list of URL strings, which is handed to PhotoAdapter on the RecyclerView.
 */
package destination.id.android.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager

import destination.id.android.R
import destination.id.android.adapters.PhotoAdapter
import destination.id.android.models.Destination
import destination.id.android.models.Event
import destination.id.android.models.Food
import destination.id.android.models.Hospital
import destination.id.android.models.Hotel
import destination.id.android.models.Photo
import destination.id.android.models.Shop
import destination.id.android.models.Spot

import io.realm.RealmList

import kotlinx.android.synthetic.main.activity_photo_index.*

class PhotoIndexActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_index)

        var type = intent.getStringExtra("type");
        // id defaults to 0 when the extra is missing.
        var id = intent.getIntExtra("id", 0);
        var photoArray : RealmList<Photo>? = null

        // Only the seven strings below are handled; any other type, or none, leaves photoArray
        // null, and the !! in the loop then throws.
        when(type) {
            "destination" -> {
                var destination = Destination.get(id)
                // Destination.get returns a nullable value, so a missing destination throws at
                // this !!. The other getters are typed as non-null.
                photoArray = destination!!.photos
            }
            "event" -> {
                var event: Event = Event.get(id)
                photoArray = event.photos
            }
            "food" -> {
                var food: Food = Food.get(id)
                photoArray = food.photos
            }
            "hospital" -> {
                var hospital: Hospital = Hospital.get(id)
                photoArray = hospital.photos
            }
            "hotel" -> {
                var hotel: Hotel = Hotel.get(id)
                photoArray = hotel.photos
            }
            "shop" -> {
                var shop: Shop = Shop.get(id)
                photoArray = shop.photos
            }
            "spot" -> {
                var spot: Spot = Spot.get(id)
                photoArray = spot.photos
            }
        }

        // Only each photo's URL is passed on, in list order; an empty photo list gives an empty
        // grid.
        var urlArray = ArrayList<String>()
        for (photo in photoArray!!) {
            urlArray.add(photo.photoURL)
        }

        recyclerView.adapter = PhotoAdapter(this, urlArray, false)
        // Two columns, scrolling vertically, not reversed.
        recyclerView.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
    }
}
