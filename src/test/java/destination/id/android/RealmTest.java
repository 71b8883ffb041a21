/*
 * Drives the app's parsers and screens against the in-memory Realm and checks what is stored and
 * shown. A sync with a broken tip must throw and leave no News row. One Ask parsed twice in a
 * transaction must stay one row with its user and single review. A sync saved after launch must
 * reach the home list with the new ask first.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import destination.id.android.activities.MainActivity;
import destination.id.android.core.Session;
import destination.id.android.models.Ask;
import destination.id.android.models.News;

import io.realm.Realm;


import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

/** The in-memory Realm, through the app's own parsers and screens. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RealmTest extends AppTest {

    @Test
    public void malformedSyncStoresNothing() throws Exception {
        app();
        JsonObject sync = get("data/sync");
        // Dropping title from the first tip is what must make saveSyncData fail; only a
        // RuntimeException is caught, so a checked one escapes and fails the test.
        sync.getAsJsonArray("tips").get(0).getAsJsonObject().remove("title");
        try {
            Session.INSTANCE.saveSyncData(sync);
            fail();
        } catch (RuntimeException expected) {
        }
        // No News row may remain, so whatever saveSyncData wrote before failing has to be undone.
        assertEquals(0, Realm.getDefaultInstance().where(News.class).findAll().size());
    }

    @Test
    public void itemParsedTwiceIsOneRowWithItsLinks() throws Exception {
        app();
        JsonObject ask = get("data/sync").getAsJsonArray("asks").get(0).getAsJsonObject();
        JsonObject review = new JsonObject();
        review.addProperty("id", 7);
        review.addProperty("review", "Pagi hari sebelum jam enam");
        review.addProperty("rating", 0);
        review.addProperty("created", 1551225700);
        review.add("user", ask.get("user"));
        JsonArray reviews = new JsonArray();
        reviews.add(review);
        ask.add("reviews", reviews);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            try {
                Ask.fromJSON(ask, r);
                Ask.fromJSON(ask, r);
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(1, realm.where(Ask.class).findAll().size());
        Ask stored = Ask.get(ask.get("id").getAsInt());
        assertEquals("Siti Rahmawati", stored.getUser().getName());
        // One review after two parses means the second pass must replace the stored review list,
        // not append to it.
        assertEquals(1, stored.getReviews().size());
    }

    @Test
    public void homeShowsWhatALaterSyncStored() throws Exception {
        MainActivity main = launch();
        RecyclerView asks = main.findViewById(R.id.askRecyclerView);
        assertEquals(2, asks.getAdapter().getItemCount());

        JsonObject sync = get("data/sync");
        JsonObject newer = sync.getAsJsonArray("asks").get(0).getAsJsonObject().deepCopy();
        newer.addProperty("id", 99);
        newer.addProperty("question", "Di mana menyewa motor di Ubud?");
        // The later created time is expected to put this ask at adapter position 0.
        newer.addProperty("created", 1600000000);
        sync.getAsJsonArray("asks").add(newer);
        Session.INSTANCE.saveSyncData(sync);
        waitFor(() -> true);

        asks = main.findViewById(R.id.askRecyclerView);
        assertEquals(3, asks.getAdapter().getItemCount());
        // Measuring and laying out by hand creates the view holders that
        // findViewHolderForAdapterPosition looks up.
        asks.measure(0, 0);
        asks.layout(0, 0, 1000, 4000);
        assertNotNull(asks.findViewHolderForAdapterPosition(0));
        assertTrue(texts(asks.findViewHolderForAdapterPosition(0).itemView).contains("Di mana menyewa motor di Ubud?"));
    }
}
