/*
 * Drives the moment features end to end against the test server. It covers the moments tab with
 * its gender filter and refresh, a moment's details with likes and comments, adding photo and
 * travel moments, likes and deletion, and how blog and moment records that share ids are stored
 * locally. Each test launches MainActivity, signs in where needed, clicks real views and follows
 * the activity each click starts, waiting for background work before it asserts. The private
 * helpers lay RecyclerViews out at a fixed size so their rows exist, read one text column per row,
 * and reach a user's moments through the profile dialog.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.auth.MobileNumberInputActivity;
import destination.id.android.activities.moments.AddMomentActivity;
import destination.id.android.activities.moments.AddMomentTravelActivity;
import destination.id.android.activities.moments.MomentDetailsActivity;
import destination.id.android.activities.moments.MomentIndexByUserFragment;
import destination.id.android.activities.moments.MomentTravelIndexActivity;
import destination.id.android.activities.profiles.ProfileDetailsActivity;
import destination.id.android.activities.profiles.ProfileDialog;
import destination.id.android.activities.profiles.SearchProfileActivity;
import destination.id.android.core.DateUtils;
import destination.id.android.core.Sync;
import destination.id.android.models.Blog;
import destination.id.android.models.Moment;

import io.realm.Realm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class MomentTest extends AppTest {

    @Test
    public void momentTab() throws Exception {
        // Server-side setup is done with a separate session before launch, so the tab's first load
        // already reflects the new follower link.
        String siti = session("siti@example.com", "siti1234");
        post("followers/add", siti, "follower", 3);
        MainActivity main = launch();
        signIn("budi@example.com", "budi1234");
        View tab = momentTab(main);
        // The moment and user lists checked below are all looked up inside this one tab view,
        // which stays valid through the later clicks.
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(Arrays.asList("Mendaki Pulau Padar bersama teman", "Senja di Pantai Kuta"), column(list(tab, R.id.momentRecyclerView), R.id.content));
        assertEquals(Arrays.asList("Made"), column(list(tab, R.id.userRecyclerView), R.id.name));
        // Turning the female filter on widens the user list from one name to two, because both
        // genders are now selected.
        tab.findViewById(R.id.female_layout).performClick();
        assertEquals(Arrays.asList("Made", "Siti"), column(list(tab, R.id.userRecyclerView), R.id.name));
        // With male turned off, the next click would leave no gender selected. The app refuses it
        // with a dialog and keeps female on, so only the female user is left.
        tab.findViewById(R.id.male_layout).performClick();
        tab.findViewById(R.id.female_layout).performClick();
        assertEquals("Maaf minimal pilih satu jenis kelamin", lastDialogMessage());
        assertEquals(Arrays.asList("Siti"), column(list(tab, R.id.userRecyclerView), R.id.name));

        // The moment posted after the list loaded shows only after the swipe refresh, and it sorts
        // to the top.
        post("moments/add", siti, "content", "Ke Bali", "destination", "Bali", "departure_time", "2019-05-01");
        refresh((SwipeRefreshLayout) tab.findViewById(R.id.swipe_layout));
        assertEquals("Ke Bali", column(list(tab, R.id.momentRecyclerView), R.id.content).get(0));

        // Each header control starts its own activity over MainActivity, so the same tab view is
        // reused for the next click.
        tab.findViewById(R.id.search_layout).performClick();
        follow(main, SearchProfileActivity.class);
        tab.findViewById(R.id.travel_layout).performClick();
        follow(main, MomentTravelIndexActivity.class);
        tab.findViewById(R.id.add_moment).performClick();
        follow(main, AddMomentActivity.class);
        // After the refresh the list holds three moments, and row 2 is the older seeded one whose
        // text the details screen must show.
        list(tab, R.id.momentRecyclerView).findViewHolderForAdapterPosition(2).itemView.performClick();
        MomentDetailsActivity details = follow(main, MomentDetailsActivity.class);
        assertTrue(texts(details.getWindow().getDecorView()).contains("Senja di Pantai Kuta"));
        // After the filter clicks, row 0 is the only user still listed, and its profile dialog
        // shows that user's full name.
        list(tab, R.id.userRecyclerView).findViewHolderForAdapterPosition(0).itemView.performClick();
        ProfileDialog dialog = follow(main, ProfileDialog.class);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Siti Rahmawati"));
    }

    @Test
    public void momentDetails() {
        MainActivity main = launch();
        signIn("budi@example.com", "budi1234");
        // Before any new moment is added, row 1 is the moment whose sync key is moment:1.
        list(momentTab(main), R.id.momentRecyclerView).findViewHolderForAdapterPosition(1).itemView.performClick();
        MomentDetailsActivity d = follow(main, MomentDetailsActivity.class);
        // Waits until Sync no longer reports the moment:1 key as needing a refresh, so the texts
        // asserted next come from the synced record.
        waitFor(() -> !Sync.INSTANCE.isNeeded(d, "moment:1", 60));
        View screen = d.getWindow().getDecorView();
        assertTrue(texts(screen).containsAll(Arrays.asList("Siti Rahmawati", DateUtils.toDisplayString(new Date(1551571200000L)), "Senja di Pantai Kuta", "Liked (0)", "Comments (0)")));
        assertEquals(View.VISIBLE, d.findViewById(R.id.photo).getVisibility());
        TextView liked = d.findViewById(R.id.likedTextView);
        // Each click toggles the like. The first raises the count to one and turns the text
        // orange, and the second brings it back to zero.
        liked.performClick();
        waitFor(() -> liked.getText().toString().equals("Liked (1)"));
        assertEquals(d.getResources().getColor(R.color.orange), liked.getCurrentTextColor());
        liked.performClick();
        waitFor(() -> liked.getText().toString().equals("Liked (0)"));
        // An empty comment is rejected synchronously, since the dialog is already up when the next
        // line reads it.
        d.findViewById(R.id.sendIcon).performClick();
        assertEquals("Mohon masukan komentar anda", lastDialogMessage());
        for (String comment : new String[]{"Indah sekali", "Kapan ke sana?"}) {
            ((TextView) d.findViewById(R.id.commentEditText)).setText(comment);
            d.findViewById(R.id.sendIcon).performClick();
            // The box being cleared marks each send as done, so the two comments are posted one
            // after the other and keep their order in the list.
            waitFor(() -> ((TextView) d.findViewById(R.id.commentEditText)).length() == 0);
        }
        assertEquals(Arrays.asList("Indah sekali", "Kapan ke sana?"), column(list(screen, R.id.recyclerView), R.id.review));
        assertTrue(texts(screen).contains("Comments (2)"));
        // The author's photo opens the same profile dialog, this time followed from the details
        // screen.
        d.findViewById(R.id.userPhoto).performClick();
        assertTrue(texts(follow(d, ProfileDialog.class).getWindow().getDecorView()).contains("Siti Rahmawati"));
    }

    @Test
    public void addPhotoMoment() throws Exception {
        // Camera and storage permissions are granted before launch, so the app's permission checks
        // pass when a photo source is picked.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = launch();
        View tab = momentTab(main);
        tab.findViewById(R.id.add_moment).performClick();
        AddMomentActivity add = follow(main, AddMomentActivity.class);
        // When nobody is signed in, the add screen first starts mobile-number sign-in, and a
        // cancelled result there finishes the add screen.
        follow(add, MobileNumberInputActivity.class);
        shadowOf(add).receiveResult(new Intent(add, MobileNumberInputActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(add.isFinishing());

        signIn("budi@example.com", "budi1234");
        tab.findViewById(R.id.add_moment).performClick();
        AddMomentActivity add2 = follow(main, AddMomentActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(add2).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The cancelled capture leaves no photo, so submitting with only a description brings up
        // the missing-photo message.
        shadowOf(add2).receiveResult(camera, Activity.RESULT_CANCELED, null);
        type(add2, R.id.descriptionEditText, "Pagi di Ubud");
        add2.findViewById(R.id.submitButton).performClick();
        assertEquals("Mohon pilih foto terlebih dahulu", lastDialogMessage());
        // The description is cleared so that the next submit, now with a photo, fails on the empty
        // description instead.
        type(add2, R.id.descriptionEditText, "");
        // EXTRA_OUTPUT holds the uri of the file the app expects the camera to write. Copying the
        // fixture image there and returning RESULT_OK is what the app reads as a taken photo.
        Files.copy(Paths.get("stubs/data/photos/laut.png"), Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(add2).receiveResult(camera, Activity.RESULT_OK, null);
        add2.findViewById(R.id.submitButton).performClick();
        assertEquals("Mohon masukan deskripsi foto", lastDialogMessage());
        ((TextView) add2.findViewById(R.id.descriptionEditText)).setText("Pagi di Ubud");
        add2.findViewById(R.id.submitButton).performClick();
        waitFor(add2::isFinishing);
        // Once MainActivity is handed the add screen's result, its list shows the new moment ahead
        // of the two seeded ones.
        shadowOf(main).receiveResult(new Intent(main, AddMomentActivity.class), Activity.RESULT_CANCELED, null);
        RecyclerView moments = list(tab, R.id.momentRecyclerView);
        assertEquals(Arrays.asList("Pagi di Ubud", "Mendaki Pulau Padar bersama teman", "Senja di Pantai Kuta"), column(moments, R.id.content));
        // The stored photo URL contains the server's upload prefix, so the Realm record holds the
        // uploaded copy and not the local file path.
        assertTrue(Realm.getDefaultInstance().where(Moment.class).equalTo("content", "Pagi di Ubud").findFirst().getPhotos().get(0).getPhotoURL().contains("/upload-"));
        // Row 0 is the new moment, so its author's profile list contains only that moment.
        assertEquals(Arrays.asList("Pagi di Ubud"), column(profileMoments(main, moments, 0), R.id.content));

        // with no server the moment is given up and not listed
        serverUnreachable();
        tab.findViewById(R.id.add_moment).performClick();
        AddMomentActivity add3 = follow(main, AddMomentActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        camera = shadowOf(add3).getNextStartedActivity();
        Files.copy(Paths.get("stubs/data/photos/laut.png"), Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(add3).receiveResult(camera, Activity.RESULT_OK, null);
        type(add3, R.id.descriptionEditText, "Sore di Ubud");
        add3.findViewById(R.id.submitButton).performClick();
        // Even after the screen finishes, no Realm moment has this content, so the failed post
        // leaves no local record behind.
        waitFor(add3::isFinishing);
        assertNull(Realm.getDefaultInstance().where(Moment.class).equalTo("content", "Sore di Ubud").findFirst());
    }

    @Test
    public void travelMoments() {
        MainActivity main = launch();
        signIn("siti@example.com", "siti1234");
        View tab = momentTab(main);
        tab.findViewById(R.id.travel_layout).performClick();
        MomentTravelIndexActivity travel = follow(main, MomentTravelIndexActivity.class);
        // Only the travel moment is listed here; the plain seeded moment is absent.
        assertEquals(Arrays.asList("Mendaki Pulau Padar bersama teman"), column(list(travel.getWindow().getDecorView(), R.id.recyclerView), R.id.content));
        travel.findViewById(R.id.fab).performClick();
        AddMomentTravelActivity add = follow(travel, AddMomentTravelActivity.class);
        // Validation goes field by field: destination, then description, then departure date. Each
        // missing field raises its own message before the next field is checked.
        add.findViewById(R.id.submitButton).performClick();
        assertEquals("Mohon masukan tujuan travel Anda", lastDialogMessage());
        ((TextView) add.findViewById(R.id.destinationEditText)).setText("Danau Toba");
        add.findViewById(R.id.submitButton).performClick();
        assertEquals("Mohon masukan deskripsi perjalanan", lastDialogMessage());
        ((TextView) add.findViewById(R.id.descriptionEditText)).setText("Naik kapal ke Samosir");
        add.findViewById(R.id.submitButton).performClick();
        assertEquals("Mohon masukan tanggal keberangkatan", lastDialogMessage());
        add.findViewById(R.id.departureTimeLayout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, which is why the month argument is one less than the
        // month named in the asserted departure text.
        picker.updateDate(2019, 7, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's positive-button callback run and put the date
        // into the form before the submit.
        shadowOf(Looper.getMainLooper()).idle();
        // A collection before the change: the moment tab still follows it
        System.gc();
        // A single submit adds the moment to the travel index and also to the moment tab's list,
        // which was loaded before this screen opened.
        add.findViewById(R.id.submitButton).performClick();
        waitFor(add::isFinishing);
        shadowOf(travel).receiveResult(new Intent(travel, AddMomentTravelActivity.class), Activity.RESULT_CANCELED, null);
        RecyclerView rv = list(travel.getWindow().getDecorView(), R.id.recyclerView);
        assertEquals(Arrays.asList("Naik kapal ke Samosir", "Mendaki Pulau Padar bersama teman"), column(rv, R.id.content));
        assertEquals(Arrays.asList("Danau Toba", "Labuan Bajo"), column(rv, R.id.destination));
        assertEquals("17 Agustus 2019", column(rv, R.id.departure_time).get(0));
        assertEquals(Arrays.asList("Naik kapal ke Samosir", "Mendaki Pulau Padar bersama teman", "Senja di Pantai Kuta"), column(list(tab, R.id.momentRecyclerView), R.id.content));
    }

    @Test
    public void likeAndRemoveFromLists() {
        MainActivity main = launch();
        View tab = momentTab(main);
        // Liking while signed out ends in the expired-session dialog, and both like counts stay at
        // zero.
        list(tab, R.id.momentRecyclerView).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.liked).performClick();
        waitFor(() -> lastDialogMessage() != null);
        assertEquals("Sesi Anda telah habis, silahkan untuk login ulang.", lastDialogMessage());
        assertEquals(Arrays.asList("Liked (0)", "Liked (0)"), column(list(tab, R.id.momentRecyclerView), R.id.liked));

        signIn("siti@example.com", "siti1234");
        // Two clicks on row 0 turn its like on and back off. Each click waits until row 0's label
        // reaches the expected text, so the second click is not sent while the first is pending.
        for (String want : new String[]{"Liked (1)", "Liked (0)"}) {
            list(tab, R.id.momentRecyclerView).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.liked).performClick();
            waitFor(() -> column(list(tab, R.id.momentRecyclerView), R.id.liked).get(0).equals(want));
        }
        // The author of row 1 has one moment in the profile list, and that moment is deleted here
        // after confirming the dialog.
        RecyclerView own = profileMoments(main, list(tab, R.id.momentRecyclerView), 1);
        assertEquals(Arrays.asList("Senja di Pantai Kuta"), column(own, R.id.content));
        own.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_layout).performClick();
        assertEquals("Yakin akan menghapus?", lastDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The profile list empties first, and the main tab then keeps only the other moment, so
        // the delete reaches both lists.
        waitFor(() -> list(own, R.id.momentRecyclerView).getAdapter().getItemCount() == 0);
        assertEquals(Arrays.asList("Mendaki Pulau Padar bersama teman"), column(list(tab, R.id.momentRecyclerView), R.id.content));
    }

    @Test
    public void blogAndMomentOfSameIdKeepTheirPhotosAndReviews() throws IOException {
        String budi = session("budi@example.com", "budi1234");
        // Both review posts return the full parent JSON, including its photos and reviews arrays,
        // which the loop below edits.
        JsonObject blog = post("reviews/blog", budi, "blog", 1, "review", "Catatan bagus");
        JsonObject moment = post("reviews/moment", budi, "moment", 1, "review", "Foto indah");
        // Blog and moment photos and reviews are numbered apart on the server, as blogs and moments are.
        for (JsonObject x : Arrays.asList(blog, moment))
            for (String k : new String[]{"photos", "reviews"}) x.getAsJsonArray(k).get(0).getAsJsonObject().addProperty("id", 1);
        // The application is loaded lazily under this annotation, so app() is called before
        // Realm.getDefaultInstance is used.
        app();
        // Both records are written in one transaction. The checked JSONException from fromJSON is
        // rethrown unchecked because the transaction lambda cannot throw it.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            try {
                Blog.fromJSON(blog, realm);
                Moment.fromJSON(moment, realm);
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        });
        // Although all four child ids were forced to 1, each parent still returns its own review
        // and photo. Had the children shared storage by id, one parent's entries would have
        // replaced the other's.
        assertEquals("Catatan bagus", Blog.get(1).getReviews().get(0).getReview());
        assertTrue(Blog.get(1).getPhotos().get(0).getPhotoURL().endsWith("sawah.png"));
        assertEquals("Foto indah", Moment.get(1).getReviews().get(0).getReview());
        assertTrue(Moment.get(1).getPhotos().get(0).getPhotoURL().endsWith("senja.png"));
    }

    /**
     * Opens the profile of the given row's author through the profile dialog and the show-profile
     * button. It lays the profile pager out at 480 by 4000 so its fragments get views, then
     * returns the moment list of the first MomentIndexByUserFragment it finds. It throws
     * AssertionError when no such fragment is attached.
     */
    private RecyclerView profileMoments(Activity from, RecyclerView moments, int row) {
        moments.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.user_photo).performClick();
        ProfileDialog dialog = follow(from, ProfileDialog.class);
        dialog.findViewById(R.id.showProfileButton).performClick();
        ProfileDetailsActivity profile = follow(dialog, ProfileDetailsActivity.class);
        // Waits until the latest dialog has closed before the pager is measured.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ViewPager pager = profile.findViewById(R.id.viewPager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 4000);
        for (Fragment f : profile.getSupportFragmentManager().getFragments())
            if (f instanceof MomentIndexByUserFragment) return list(f.getView(), R.id.momentRecyclerView);
        throw new AssertionError("no moment tab");
    }

    /**
     * Clicks the moment tab and waits until its RecyclerView exists and has at least one row. It
     * returns the swipe layout as the root for later lookups, so a tab with no moments would never
     * satisfy the wait.
     */
    private View momentTab(MainActivity main) {
        main.findViewById(R.id.moment_tab).performClick();
        waitFor(() -> main.findViewById(R.id.momentRecyclerView) != null
                && ((RecyclerView) main.findViewById(R.id.momentRecyclerView)).getAdapter().getItemCount() > 0);
        return main.findViewById(R.id.swipe_layout);
    }

    /**
     * Lays the list out 480 wide and up to 8000 tall so every row gets a view holder. Callers run
     * it again before each read, so rows added since the last layout are included.
     */
    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, rv.getMeasuredHeight());
        return rv;
    }

    /**
     * Reads the texts under the given id for every adapter position and strips the brackets that
     * List.toString adds. For example, a single text [Ke Bali] becomes Ke Bali, and several texts
     * stay joined by commas. A position without a laid-out holder throws NullPointerException.
     */
    private static List<String> column(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            out.add(texts(rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).toString().replaceAll("^\\[|\\]$", ""));
        return out;
    }

}
