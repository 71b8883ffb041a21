/*
 * Helpers on top of AppTest that drive Robolectric views and the seed data. UI steps switch to the
 * destinations tab, lay out a RecyclerView so positions get bound view holders, tap rows or
 * text-matched views, fetch the map from its fragment and read a chooser's text. tap and open both
 * go through rows(). reseed, item and sixPhotos edit a parsed copy of the seed file and restart
 * ApiServer on it.
 */
package destination.id.android;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.destinations.DestinationDetailsActivity;
import destination.id.android.activities.destinations.DestinationIndexFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import server.ApiServer;

/** Steps shared by the destination, place and photo jobs. */
abstract class PlacesBase extends AppTest {

    protected DestinationIndexFragment tab(MainActivity main) {
        main.findViewById(R.id.destination_tab).performClick();
        // Idling the main looper lets the tab's fragment transaction finish before the lookup
        // below.
        shadowOf(getMainLooper()).idle();
        return (DestinationIndexFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the destination of that name in the destinations tab and waits for its places to load. */
    protected DestinationDetailsActivity open(MainActivity main, String name) {
        RecyclerView rv = tab(main).getView().findViewById(R.id.recyclerView);
        tap(rv, rows(rv).indexOf(name));
        DestinationDetailsActivity details = next(main, DestinationDetailsActivity.class);
        waitFor(() -> !map(details).getMarkers().isEmpty());
        return details;
    }

    /** Like follow, and the activity must be declared in the manifest. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // peek leaves the intent queued so follow can still take it; resolveActivity returns null
        // for an undeclared activity, and the class name becomes the failure message.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        assertNotNull(expected.getName(), app().getPackageManager().resolveActivity(shadowOf(from).peekNextStartedActivity(), 0));
        return follow(from, expected);
    }

    /** The texts of each row, after a layout pass. */
    protected static List<String> rows(RecyclerView rv) {
        // An exact 1000 by 20000 pixel pass binds holders only for rows that fit in that height; a
        // list taller than that leaves later positions without a holder and the loop below fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            out.add(String.join("|", texts(rv.findViewHolderForAdapterPosition(i).itemView)));
        return out;
    }

    protected static void tap(RecyclerView rv, int position) {
        // Laying out first makes the holder at that position exist.
        rows(rv);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    protected static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the given text, ignoring case; the
        // first match is clicked, and no match throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    protected GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(m -> map[0] = m);
        // The map callback runs on the main looper, so idling it fills the slot; if the callback
        // never runs the result is null.
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    /** The text handed to the share chooser. */
    protected static String shared(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the next
        // one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Restarts the server replacement on a changed copy of the seed. */
    protected void reseed(Consumer<JsonObject> change) throws Exception {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/data/seed.json")), UTF_8)).getAsJsonObject();
        change.accept(seed);
        Path dir = Files.createTempDirectory("seed");
        Files.write(dir.resolve("seed.json"), seed.toString().getBytes(UTF_8));
        server.stop();
        // The property names the temporary folder only while ApiServer.start runs and is cleared
        // right after; port 0 lets the system pick a free port.
        System.setProperty("server.data", dir.toString());
        server = ApiServer.start(0);
        System.clearProperty("server.data");
        serverReachable();
    }

    protected static JsonObject item(JsonObject seed, String kind, int id) {
        // Returns the first element whose id matches; a missing id fails the test, naming the kind
        // and id.
        for (JsonElement e : seed.getAsJsonArray(kind)) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new AssertionError(kind + " " + id);
    }

    protected static void sixPhotos(JsonObject item) {
        while (item.getAsJsonArray("photos").size() < 6) item.getAsJsonArray("photos").add("abu.png");
    }
}
