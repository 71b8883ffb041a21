/*
 * Runs one end-to-end scenario for each of six place kinds; the tests differ only in the seed key
 * and the label of the destination-screen button. place() finds the list and details activity
 * classes from the key by reflection. It then rewrites the seed and restarts ApiServer on it.
 * Finally it walks from the main screen into one destination's place list, checks name search and
 * refresh, and opens both places to check map, photos, reviews and sharing.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.PhotoIndexActivity;
import destination.id.android.activities.destinations.DestinationDetailsActivity;
import destination.id.android.core.Preferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaceTest extends PlacesBase {

    /**
     * The key is also the activity package name, and its singular form prefixes the activity
     * classes and the stored preference keys.
     */
    @Test
    public void spots() throws Exception {
        place("spots", "Wisata");
    }

    @Test
    public void foods() throws Exception {
        place("foods", "Kuliner");
    }

    @Test
    public void hotels() throws Exception {
        place("hotels", "Hotel");
    }

    @Test
    public void hospitals() throws Exception {
        place("hospitals", "Rumah Sakit");
    }

    @Test
    public void shops() throws Exception {
        place("shops", "Belanja");
    }

    @Test
    public void events() throws Exception {
        place("events", "Event");
    }

    /** Bali's place 1 as seeded (plus a review where the type has them); its place 2 without a location, with six photos. */
    private void place(String kind, String button) throws Exception {
        // Drops the final letter, so "hospitals" gives "hospital"; every key used here ends in a
        // single s.
        String type = kind.substring(0, kind.length() - 1);
        // For "spots" this is destination.id.android.activities.spots.Spot, and asSubclass below
        // throws ClassCastException if the loaded class is not an Activity.
        String cls = "destination.id.android.activities." + kind + "." + Character.toUpperCase(type.charAt(0)) + type.substring(1);
        Class<? extends Activity> index = Class.forName(cls + "IndexActivity").asSubclass(Activity.class);
        Class<? extends Activity> details = Class.forName(cls + "DetailsActivity").asSubclass(Activity.class);
        // A one-slot array lets the lambda hand out the changed seed, since captured locals must
        // be effectively final.
        JsonObject[] seed = new JsonObject[1];
        reseed(s -> {
            seed[0] = s;
            JsonObject bare = item(s, kind, 2);
            bare.add("photo", JsonNull.INSTANCE);
            bare.add("lat", JsonNull.INSTANCE);
            bare.add("long", JsonNull.INSTANCE);
            sixPhotos(bare);
            // The review goes onto place 1 only when the kind has a reviews field; its _uid 3 is
            // the user whose name the review row must show.
            if (bare.has("reviews")) item(s, kind, 1).getAsJsonArray("reviews")
                    .add(new JsonParser().parse("{id: 7, _uid: 3, review: 'Bersih dan ramai', rating: 4, created: 1551398400}"));
        });
        // Read from seed[0] after reseed, so these are the values the restarted server serves.
        JsonObject full = item(seed[0], kind, 1);
        String name = full.get("name").getAsString(), bare = item(seed[0], kind, 2).get("name").getAsString();
        List<String> names = Arrays.asList(name, bare);
        // The list must come back in name order, so rows are compared against the sorted pair.
        Collections.sort(names);

        MainActivity main = launch();
        open(main, "Yogyakarta");
        DestinationDetailsActivity bali = open(main, "Bali");
        click(bali, button);
        Activity list = next(bali, index);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Equality also means each row shows its name as its only text.
        waitFor(() -> rows(rv).equals(names));
        // a row bound again to the place without a photo drops the earlier one
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(names.indexOf(name));
        rv.getAdapter().bindViewHolder(row, names.indexOf(bare));
        assertFalse(ProfileTest.image(row.itemView.findViewById(R.id.photo)).contains(full.get("photo").getAsString()));
        EditText search = list.findViewById(R.id.searchEditText);
        // Last space-separated word of the name, or the whole name if it has none; "Foo Bar" gives
        // "Bar".
        String word = name.substring(name.lastIndexOf(' ') + 1);
        // Lowercase text must still match place 1 alone, so the filter ignores case and place 2's
        // name must not contain this word.
        search.setText(word.toLowerCase());
        assertEquals(Collections.singletonList(name), rows(rv));
        // A destination name matches no row, so the filter looks at place names only.
        search.setText("Yogyakarta");
        assertEquals(Collections.emptyList(), rows(rv));
        search.setText(word.substring(0, 2));
        assertEquals(names, rows(rv));
        search.setText(word);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Collections.singletonList(name), rows(rv));
        refresh(list);
        assertEquals(names, rows(rv));
        search.setText("Yogyakarta");
        // Refresh brings both rows back even when the search text matches neither.
        refresh(list);
        assertEquals(names, rows(rv));

        tap(rv, names.indexOf(name));
        Activity place = next(list, details);
        // Waits until the preference stored under the singular kind and id, for example "spot:1",
        // holds a positive value.
        waitFor(() -> new Preferences(app()).getLong(type + ":1") > 0);
        assertTrue(texts(place.getWindow().getDecorView()).containsAll(Arrays.asList(name, full.get("address").getAsString(), "Bali")));
        assertEquals(2, ((ViewPager) place.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(2, rows(place.findViewById(R.id.photoRecyclerView)).size());
        // morePhotoLayout stays hidden with two photos; place 2's six photos below give five strip
        // rows and a link to all of them.
        assertEquals(View.GONE, place.findViewById(R.id.morePhotoLayout).getVisibility());
        GoogleMap map = map(place);
        LatLng marker = map.getMarkers().get(0).getPosition(), camera = map.getCamera().target;
        double lat = full.get("lat").getAsDouble(), lng = full.get("long").getAsDouble();
        // Marker and camera target must both sit exactly on the seeded coordinates, checked as one
        // list so a failure shows all four values.
        assertEquals(Arrays.asList(lat, lng, lat, lng), Arrays.asList(marker.latitude, marker.longitude, camera.latitude, camera.longitude));
        assertEquals(View.VISIBLE, place.findViewById(R.id.locationLayout).getVisibility());
        RecyclerView reviews = place.findViewById(R.id.reviewRecyclerView);
        if (full.has("reviews")) {
            // rows() joins a row's texts with |, so this matches the reviewer's name, any middle
            // text, and the review added in reseed.
            assertTrue(rows(reviews).get(0).matches("Made Wirawan\\|.+\\|Bersih dan ramai"));
            assertEquals(4, (int) ((RatingBar) reviews.getChildAt(0).findViewById(R.id.rating_bar)).getRating());
        } else {
            // For kinds without reviews the layout has no review list at all.
            assertNull(reviews);
        }
        click(place, "Bagikan");
        assertTrue(shared(place).startsWith(name + "\n" + full.get("address").getAsString() + "\n\n"));
        refresh(place);

        tap(rv, names.indexOf(bare));
        Activity other = next(list, details);
        waitFor(() -> new Preferences(app()).getLong(type + ":2") > 0);
        // Null lat and long hide the location block and leave the map without markers.
        assertEquals(View.GONE, other.findViewById(R.id.locationLayout).getVisibility());
        assertTrue(map(other).getMarkers().isEmpty());
        assertEquals(6, ((ViewPager) other.findViewById(R.id.viewPager)).getAdapter().getCount());
        // The pager holds all six photos but the strip stops at five; the gallery opened next
        // lists all six.
        assertEquals(5, rows(other.findViewById(R.id.photoRecyclerView)).size());
        click(other, "Lihat semua foto");
        assertEquals(6, rows(next(other, PhotoIndexActivity.class).findViewById(R.id.recyclerView)).size());
    }
}
