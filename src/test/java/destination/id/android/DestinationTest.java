/*
 * Robolectric tests of the destination screens, working on seeded data through helpers inherited
 * from PlacesBase. They cover the destinations tab's list, search, refresh and row taps; the
 * details screen with its photos, reviews, map, category buttons and sharing; and the picker that
 * hands a destination back to the ask form. Each test starts the main screen and reaches the next
 * screen by clicks. For each step it takes the intent the click started and either checks it or
 * follows it into the next activity.
 */
package destination.id.android;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonNull;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.asks.AddAskActivity;
import destination.id.android.activities.asks.AskIndexActivity;
import destination.id.android.activities.destinations.DestinationDetailsActivity;
import destination.id.android.activities.destinations.DestinationSelectionActivity;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class DestinationTest extends PlacesBase {

    @Test
    public void destinationsTabFiltersRefreshesAndOpens() throws Exception {
        // Before the main screen loads, the destinations entry picked by 3 gets an explicit JSON
        // null photo, so that row has no image.
        reseed(s -> item(s, "destinations", 3).add("photo", JsonNull.INSTANCE));
        MainActivity main = launch();
        View tab = tab(main).getView();
        RecyclerView rv = tab.findViewById(R.id.recyclerView);
        EditText search = tab.findViewById(R.id.search);
        assertEquals(asList("Bali", "Labuan Bajo", "Yogyakarta"), rows(rv));
        // Bali's row bound again to Labuan Bajo, which has no photo, drops Bali's
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        rv.getAdapter().bindViewHolder(row, 1);
        assertFalse(ProfileTest.image(row.itemView.findViewById(R.id.photo)).contains("laut.png"));
        // Typing alone filters: lowercase "yogya" leaves one row, while "ba" still leaves all
        // three.
        search.setText("yogya");
        assertEquals(singletonList("Yogyakarta"), rows(rv));
        search.setText("ba");
        assertEquals(3, rows(rv).size());
        // Upper-case text confirmed with the keyboard's search action still finds Labuan Bajo, so
        // case does not block the match.
        search.setText("BAJO");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(singletonList("Labuan Bajo"), rows(rv));
        // After a refresh the list shows all three rows again, even though the search text was
        // never cleared here.
        refresh(main);
        assertEquals(3, rows(rv).size());
        tap(rv, 2);
        // The third row, Yogyakarta, opens details for id 2, so row order and ids do not line up.
        assertEquals(2, next(main, DestinationDetailsActivity.class).getDestination().getId());
    }

    @Test
    public void destinationDetailsShowPlacesOnTheMapAndOpenTheirLists() throws Exception {
        DestinationDetailsActivity bali = open(launch(), "Bali");
        assertTrue(texts(bali.getWindow().getDecorView()).containsAll(asList("Bali", "Pulau Dewata dengan pantai berpasir putih, pura yang megah dan sawah berundak.")));
        assertEquals(5, (int) ((RatingBar) bali.findViewById(R.id.rating)).getRating());
        assertEquals(3, ((ViewPager) bali.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(3, rows(bali.findViewById(R.id.photoRecyclerView)).size());
        RecyclerView reviews = bali.findViewById(R.id.reviewRecyclerView);
        // The first review row joins three texts with "|": the reviewer, a middle field of any
        // content, and the review text, in that order.
        assertTrue(rows(reviews).get(0), rows(reviews).get(0).matches("Siti Rahmawati\\|.*\\|Tempatnya indah sekali, wajib dikunjungi!"));
        GoogleMap map = map(bali);
        // Twelve markers are expected, and the camera is fitted to a box whose four corners are
        // compared exactly.
        assertEquals(12, map.getMarkers().size());
        LatLngBounds box = map.getCamera().bounds;
        assertEquals(asList(-8.723, 115.0868, -8.434, 115.281), asList(box.southwest.latitude, box.southwest.longitude, box.northeast.latitude, box.northeast.longitude));
        assertEquals(View.VISIBLE, bali.findViewById(R.id.locationLayout).getVisibility());

        // Buttons and target lists are paired by index. Each target class name is the activities
        // package plus the list path plus "IndexActivity". resolveActivity returning non-null
        // shows the manifest declares that activity, and every intent carries destinationID 1 for
        // Bali.
        String[] buttons = {"Wisata", "Kuliner", "Belanja", "Rumah Sakit", "Hotel", "Event", "Blog", "Tanya"};
        String[] lists = {"spots.Spot", "foods.Food", "shops.Shop", "hospitals.Hospital", "hotels.Hotel", "events.Event", "blogs.Blog", "asks.Ask"};
        for (int i = 0; i < buttons.length; i++) {
            click(bali, buttons[i]);
            Intent intent = shadowOf(bali).getNextStartedActivity();
            assertEquals("destination.id.android.activities." + lists[i] + "IndexActivity", intent.getComponent().getClassName());
            assertNotNull(lists[i], app().getPackageManager().resolveActivity(intent, 0));
            assertEquals(1, intent.getIntExtra("destinationID", 0));
        }
        // The shared text starts with the name, a blank line, then the description.
        click(bali, "Bagikan");
        assertTrue(shared(bali).startsWith("Bali\n\nPulau Dewata"));
        // The marker count is unchanged after a refresh, so reloading replaces the markers instead
        // of adding to them.
        refresh(bali);
        assertEquals(12, map.getMarkers().size());
    }

    @Test
    public void destinationSelectionHandsTheChosenOneBack() {
        signIn("budi@example.com", "budi1234");
        DestinationDetailsActivity bali = open(launch(), "Bali");
        click(bali, "Tanya");
        AskIndexActivity asks = next(bali, AskIndexActivity.class);
        click(asks, "+ Tanya");
        AddAskActivity ask = next(asks, AddAskActivity.class);
        TextView chosen = ask.findViewById(R.id.destinationTextView);
        ((View) chosen.getParent()).performClick();
        DestinationSelectionActivity selection = next(ask, DestinationSelectionActivity.class);
        // A cancelled result with no data leaves the label hidden.
        shadowOf(ask).receiveResult(selection.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, chosen.getVisibility());

        RecyclerView rv = selection.findViewById(R.id.recyclerView);
        assertEquals(asList("Bali", "Labuan Bajo", "Yogyakarta"), rows(rv));
        tap(rv, 2);
        // Tapping a row finishes the picker. Its result code and data are then handed to the ask
        // form with receiveResult, as the reply to the picker's intent.
        assertTrue(selection.isFinishing());
        shadowOf(ask).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("Yogyakarta", chosen.getText().toString());
        // The choice sets both the shown label and the form's destination, id 2.
        assertEquals(2, ask.getDestination().getId());
    }
}
