/*
 * Drives the blog screens under Robolectric against the local ApiServer: each test launches the
 * main screen, seeds or changes server data through postForm, then clicks views, reads visible
 * text and follows started activities to check listing, search, details, comments, adding, editing
 * and removal. The static helpers at the end turn a RecyclerView into row strings joined with " |
 * ", find rows by exact text, hand a finished activity's result back to its caller, and read the
 * image URI out of a detail screen's ViewPager. Helpers that need to follow activities take an
 * AppTest so other test classes can call them.
 */
package destination.id.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.auth.MobileNumberInputActivity;
import destination.id.android.activities.blogs.AddBlogActivity;
import destination.id.android.activities.blogs.AllBlogActivity;
import destination.id.android.activities.blogs.BlogDetailsActivity;
import destination.id.android.activities.blogs.BlogIndexActivity;
import destination.id.android.activities.blogs.BlogIndexByUserFragment;
import destination.id.android.activities.blogs.EditBlogActivity;
import destination.id.android.activities.destinations.DestinationDetailsActivity;
import destination.id.android.activities.destinations.DestinationSelectionActivity;
import destination.id.android.activities.profiles.ProfileDetailsActivity;
import destination.id.android.activities.profiles.ProfileDialog;
import destination.id.android.core.DateUtils;
import destination.id.android.core.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * Robolectric creates the Application only when a test first needs it.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BlogTest extends AppTest {

    /**
     * Titles the assertions expect from the server. KULINER is blog 2, since tests remove and
     * review it by that id. UBUD and PAGI both contain "Ubud", so one search matches both.
     */
    private static final String UBUD = "Tiga Hari Keliling Ubud", KULINER = "Kuliner Malam di Yogyakarta", PAGI = "Wisata Pagi di Ubud";

    @Test
    public void allBlogsListSearchRefreshAddAndOpen() throws Exception {
        MainActivity main = launch();
        // Adds a third blog for destination "1"; the Bali list in the next test shows it, so the
        // lists are built from this id.
        blog("siti", PAGI, "1");
        AllBlogActivity all = open(this, main, R.id.more_blog_layout, AllBlogActivity.class);
        RecyclerView rv = all.findViewById(R.id.recyclerView);
        // Two seeded blogs plus the one just posted, listed newest first.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals(asList(PAGI, KULINER, UBUD), rows(rv));
        // After "ub" all three rows stay, even KULINER, which lacks those letters; "UBU" then
        // narrows the list without regard to case.
        type(all, R.id.searchEditText, "ub");
        assertEquals(3, rows(rv).size());
        type(all, R.id.searchEditText, "UBU");
        assertEquals(asList(UBUD, PAGI), rows(rv));
        // The search action filters too; only KULINER contains "malam" once case is ignored.
        type(all, R.id.searchEditText, "malam").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(asList(KULINER), rows(rv));
        // Blog 2 is removed by its writer on the server. After the refresh the list shows the two
        // remaining titles rather than an empty "malam" result, so a refresh drops the typed
        // filter.
        postForm(server, "siti", "blogs/2/remove");
        refresh(all);
        assertEquals(asList(PAGI, UBUD), rows(rv));
        rowWith(rv, UBUD).performClick();
        assertTrue(shown(follow(all, BlogDetailsActivity.class)).contains(UBUD));
        // Starting the add screen here needs no sign-in; the sign-in check happens inside
        // AddBlogActivity.
        tap(all, "+ Tulis Blog");
        follow(all, AddBlogActivity.class);
    }

    @Test
    public void destinationBlogsListSearchRefreshAddAndOpen() throws Exception {
        MainActivity main = launch();
        blog("siti", PAGI, "1");
        // Opens Bali from the main destination list, taps its "Blog" button and follows the index
        // that button starts.
        BlogIndexActivity index = follow(destination(this, main, "Bali", "Blog"), BlogIndexActivity.class);
        RecyclerView rv = index.findViewById(R.id.recyclerView);
        waitFor(() -> rows(rv).size() == 2);
        assertEquals(asList(PAGI, UBUD), rows(rv));
        type(index, R.id.searchEditText, "keliling").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(asList(UBUD), rows(rv));
        // "tidak ada" matches nothing, yet the refresh below lists every blog, including the one
        // posted after the search.
        type(index, R.id.searchEditText, "tidak ada");
        blog("siti", "Sunrise di Batur", "1");
        refresh(index);
        assertTrue(rows(rv).containsAll(asList("Sunrise di Batur", PAGI, UBUD)));
        rowWith(rv, "Sunrise di Batur").performClick();
        // The writer's display name comes from the seed account that posted the blog.
        assertTrue(shown(follow(index, BlogDetailsActivity.class)).contains("Siti Rahmawati"));
        tap(index, "+ Tulis Blog");
        follow(index, AddBlogActivity.class);
    }

    @Test
    public void blogDetailsCommentsShareLinkAndWriter() throws Exception {
        MainActivity main = launch();
        // A review is stored before the screen opens, so the comment list starts with exactly one
        // row.
        postForm(server, "siti", "reviews/blog", "blog", "2", "review", "Gudegnya juara");
        rowWith(main.findViewById(R.id.blogRecyclerView), KULINER).performClick();
        BlogDetailsActivity details = follow(main, BlogDetailsActivity.class);
        RecyclerView comments = details.findViewById(R.id.reviewRecyclerView);
        waitFor(() -> comments.getAdapter().getItemCount() == 1);
        // The source line joins the site name with DateUtils' display form of a fixed timestamp,
        // so it follows DateUtils' format and time zone.
        assertTrue(shown(details).containsAll(asList(KULINER, "Yogyakarta", "Siti Rahmawati", "Lihat tulisan asli", "Gudegnya juara",
                "Jalan Rasa (" + DateUtils.toDisplayString(new Date(1546300800000L)) + ")")));
        assertTrue(image(details).endsWith("/photos/coklat.png"));

        // "Bagikan" starts a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT, with text
        // made of the title, a "By" line, a blank line, then the content.
        tap(details, "Bagikan");
        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(KULINER + "\nBy Siti Rahmawati\n\nGudeg, angkringan"));
        details.findViewById(R.id.orginalLinkLayout).performClick();
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://jalanrasa.example.com/kuliner-malam-yogyakarta"), browser.getData());
        assertTrue(shown(open(this, details, R.id.userPhoto, ProfileDialog.class)).contains("Siti Rahmawati"));

        // Signed out, sending shows a toast and starts the mobile number screen instead of
        // posting.
        TextView comment = type(details, R.id.commentEditText, "Mantap");
        tap(details, "Kirim");
        assertEquals("Silahkan login terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        follow(details, MobileNumberInputActivity.class);
        signIn("budi@example.com", "budi1234");
        // A comment of only spaces is refused, so the text is checked after trimming.
        comment.setText("  ");
        tap(details, "Kirim");
        assertEquals("Mohon masukan komentar anda", lastDialogMessage());
        comment.setText("Wajib dicoba!");
        tap(details, "Kirim");
        // The new comment shows as "name | text" and the field is cleared. The edit icon stays
        // hidden because the signed-in user did not write this blog.
        waitFor(() -> comments.getAdapter().getItemCount() == 2);
        assertTrue(rows(comments).contains("Budi Santoso | Wajib dicoba!"));
        assertEquals("", comment.getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.editIcon).getVisibility());
    }

    @Test
    public void addBlogRefusesEachMissingFieldThenIsListedWithItsPhoto() throws Exception {
        MainActivity main = launch();
        signIn("budi@example.com", "budi1234");
        AllBlogActivity all = open(this, main, R.id.more_blog_layout, AllBlogActivity.class);
        tap(all, "+ Tulis Blog");
        AddBlogActivity add = follow(all, AddBlogActivity.class);
        // Each save checks one field at a time in the order title, destination, content, photo; a
        // message appears only once every earlier field is filled.
        tap(add, "Simpan Blog");
        assertEquals("Mohon isi judul blog", lastDialogMessage());
        type(add, R.id.titleEditText, "Snorkeling di Pulau Padar");
        tap(add, "Simpan Blog");
        assertEquals("Mohon pilih destinasi terkait", lastDialogMessage());
        chooseDestination(this, add, "Labuan Bajo");
        tap(add, "Simpan Blog");
        assertEquals("Mohon isi kontent blog", lastDialogMessage());
        type(add, R.id.contentEditText, "Airnya jernih.");
        tap(add, "Simpan Blog");
        assertEquals("Mohon masukan foto terkait blog ini", lastDialogMessage());

        // With both permissions granted, tapping the photo opens the source choice list instead of
        // a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.photo).performClick();
        choose(1);
        Intent chooser = shadowOf(add).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK + " image/*", pick.getAction() + " " + pick.getType());
        // A stub image copied into the cache dir stands in for the picked file and is returned as
        // a file URI.
        File picked = new File(app().getCacheDir(), "picked.png");
        Files.copy(Paths.get("stubs/data/photos/laut.png"), picked.toPath());
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // with no server the form stays and says so
        serverUnreachable();
        tap(add, "Simpan Blog");
        waitFor(() -> "Koneksi sedang tidak stabil, silahkan coba kembali".equals(lastDialogMessage()));
        serverReachable();
        tap(add, "Simpan Blog");
        // A successful save finishes the form; giveBack hands its result to the list, which then
        // shows the new blog first.
        waitFor(add::isFinishing);
        giveBack(all, add);

        RecyclerView rv = all.findViewById(R.id.recyclerView);
        assertEquals("Snorkeling di Pulau Padar", rows(rv).get(0));
        row(rv, 0).performClick();
        BlogDetailsActivity details = follow(all, BlogDetailsActivity.class);
        assertTrue(shown(details).containsAll(asList("Snorkeling di Pulau Padar", "Labuan Bajo", "Budi Santoso", "Airnya jernih.")));
        // The image served for the new blog must equal the form's temporary image file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(add.getTemporaryImageFile().toPath()), new URL(image(details)).openStream().readAllBytes());
    }

    @Test
    public void writerEditsBlogWithAndWithoutNewPhoto() throws Exception {
        MainActivity main = launch();
        signIn("budi@example.com", "budi1234");
        rowWith(main.findViewById(R.id.blogRecyclerView), UBUD).performClick();
        // The details activity is built by hand through a controller so the test can pause and
        // resume it around each edit.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<BlogDetailsActivity> controller = Robolectric.buildActivity(BlogDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        BlogDetailsActivity details = controller.get();
        String photo = image(details);
        assertTrue(photo.endsWith("/photos/sawah.png"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.editIcon).getVisibility());

        EditBlogActivity edit = open(this, details, R.id.editIcon, EditBlogActivity.class);
        // Paused as if covered by the edit screen; resuming below must show the edited values.
        controller.pause();
        assertTrue(shown(edit).containsAll(asList(UBUD, "Bali")));
        type(edit, R.id.titleEditText, "");
        tap(edit, "Simpan Perubahan");
        assertEquals("Mohon isi judul blog", lastDialogMessage());
        type(edit, R.id.titleEditText, "Empat Hari di Ubud");
        type(edit, R.id.contentEditText, "Ditambah sehari di Sidemen.");
        chooseDestination(this, edit, "Yogyakarta");
        tap(edit, "Simpan Perubahan");
        waitFor(edit::isFinishing);
        controller.resume();
        assertTrue(shown(details).containsAll(asList("Empat Hari di Ubud", "Ditambah sehari di Sidemen.", "Yogyakarta")));
        // Saving without choosing a photo keeps the old image URI.
        assertEquals(photo, image(details));

        edit = open(this, details, R.id.editIcon, EditBlogActivity.class);
        controller.pause();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.photo).performClick();
        // Item 0 is the camera: ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT URI. The test writes the
        // photo to that path itself and returns no data intent, as a camera app writing to
        // EXTRA_OUTPUT would.
        choose(0);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Paths.get("stubs/data/photos/senja.png"), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        tap(edit, "Simpan Perubahan");
        waitFor(edit::isFinishing);
        controller.resume();
        assertArrayEquals(Files.readAllBytes(edit.getTemporaryImageFile().toPath()), new URL(image(details)).openStream().readAllBytes());
    }

    @Test
    public void writerRemovesBlogFromProfileAndItIsGoneEverywhere() throws Exception {
        // Budi gets a second blog before launch, so his profile list has two rows.
        blog("budi", "Senja di Uluwatu", "1");
        MainActivity main = launch();
        signIn("budi@example.com", "budi1234");
        // Profile tab 1 holds the list of the user's own blogs; each row ends with the "Hapus"
        // label.
        RecyclerView rv = myProfileList(this, main, 1, BlogIndexByUserFragment.class);
        assertEquals(asList("Senja di Uluwatu | Hapus", UBUD + " | Hapus"), rows(rv));
        View delete = rowWith(rv, "Senja di Uluwatu").findViewById(R.id.delete_layout);
        delete.performClick();
        // The negative button cancels, so the second click must bring up the confirmation again.
        answer(DialogInterface.BUTTON_NEGATIVE);
        delete.performClick();
        assertEquals("Yakin akan menghapus?", lastDialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Data blog berhasil dihapus".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(asList(UBUD + " | Hapus"), rows(rv));
        main.findViewById(R.id.home_tab).performClick();
        waitFor(() -> main.findViewById(R.id.more_blog_layout) != null);
        assertFalse(shown(main).contains("Senja di Uluwatu"));
        AllBlogActivity all = open(this, main, R.id.more_blog_layout, AllBlogActivity.class);
        // Waits for a positive "blogs" value in Preferences, taken here as the sign that the list
        // has loaded.
        waitFor(() -> new Preferences(all).getLong("blogs") > 0);
        assertEquals(asList(KULINER, UBUD), rows(all.findViewById(R.id.recyclerView)));
    }

    @Test
    public void blogRulesAndErrorPaths() throws Exception {
        MainActivity main = launch();
        AllBlogActivity all = open(this, main, R.id.more_blog_layout, AllBlogActivity.class);
        tap(all, "+ Tulis Blog");
        AddBlogActivity add = follow(all, AddBlogActivity.class);
        // Signed out, the add form starts the mobile number screen; handing back that screen's
        // result finishes the form.
        giveBack(add, follow(add, MobileNumberInputActivity.class));
        assertTrue(add.isFinishing());

        signIn("budi@example.com", "budi1234");
        tap(all, "+ Tulis Blog");
        add = follow(all, AddBlogActivity.class);
        add.findViewById(R.id.photo).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for both permissions, which brings up the explanation dialog.
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertTrue(lastDialogMessage().startsWith("Maaf dengan tidak mengijinkan akses kamera dan penyimpanan"));

        rowWith(all.findViewById(R.id.recyclerView), UBUD).performClick();
        BlogDetailsActivity details = follow(all, BlogDetailsActivity.class);
        EditBlogActivity edit = open(this, details, R.id.editIcon, EditBlogActivity.class);
        // A bad session key makes saving show the connection message rather than the session
        // message shown for comments below.
        new Preferences(edit).set("sessionKey", "expired");
        tap(edit, "Simpan Perubahan");
        waitFor(() -> "Koneksi sedang tidak stabil, silahkan coba kembali".equals(lastDialogMessage()));
        serverUnreachable();
        tap(edit, "Simpan Perubahan");
        waitFor(() -> "Koneksi sedang tidak stabil, silahkan coba kembali".equals(lastDialogMessage()));
        serverReachable();
        assertFalse(edit.isFinishing());
        type(details, R.id.commentEditText, "Bagus");
        tap(details, "Kirim");
        waitFor(() -> "Sesi Anda telah habis, silahkan untuk login ulang.".equals(lastDialogMessage()));

        // Labuan Bajo has no blogs, so its index finishes at once with a toast.
        BlogIndexActivity empty = follow(destination(this, main, "Labuan Bajo", "Blog"), BlogIndexActivity.class);
        waitFor(empty::isFinishing);
        assertEquals("Belum ada data Blog", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Posts a blog as the given seed user with fixed content; "photo" is sent as a file part whose
     * content is "x".
     */
    private void blog(String who, String title, String destination) throws IOException {
        postForm(server, who, "blogs/add", "title", title, "content", "Isi.", "destination", destination, "photo", "x");
    }

    // Helpers, shared with AskTest.

    static <T extends Activity> T open(AppTest t, Activity from, int id, Class<T> type) {
        // Clicks the view with the given id, then returns the activity of the given type that the
        // click started.
        from.findViewById(id).performClick();
        return t.follow(from, type);
    }

    /**
     * Opens the named destination from the main list, taps the named button on its details screen
     * and returns that screen, so callers can follow what the button started.
     */
    static DestinationDetailsActivity destination(AppTest t, MainActivity main, String name, String button) {
        rowWith(main.findViewById(R.id.destinationRecyclerView), name).performClick();
        DestinationDetailsActivity details = t.follow(main, DestinationDetailsActivity.class);
        tap(details, button);
        return details;
    }

    /**
     * Clicks the row holding destinationTextView, picks the named destination and passes the
     * selection result back to the form.
     */
    static void chooseDestination(AppTest t, Activity form, String name) {
        ((View) form.findViewById(R.id.destinationTextView).getParent()).performClick();
        DestinationSelectionActivity selection = t.follow(form, DestinationSelectionActivity.class);
        rowWith(selection.findViewById(R.id.recyclerView), name).performClick();
        giveBack(form, selection);
    }

    /** Opens the signed-in user's profile from the profile tab, then the list of one of its tabs. */
    static RecyclerView myProfileList(AppTest t, MainActivity main, int tab, Class<?> type) {
        // The profile button only exists once the profile tab's content is shown, so the test
        // waits for it first.
        main.findViewById(R.id.profile_tab).performClick();
        t.waitFor(() -> main.findViewById(R.id.profile) != null);
        main.findViewById(R.id.profile).performClick();
        ProfileDetailsActivity profile = t.follow(main, ProfileDetailsActivity.class);
        ((TabLayout) profile.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // A one-element array lets the lambda store the list it finds, since captured locals must
        // be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        t.waitFor(() -> {
            // Fragments are scanned on every poll; the wait ends only when a fragment of the
            // wanted type has a view and its list has an adapter.
            for (android.support.v4.app.Fragment f : profile.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) list[0] = f.getView().findViewById(R.id.recyclerView);
            return list[0] != null && list[0].getAdapter() != null;
        });
        return list[0];
    }

    /**
     * Passes the finished activity's launch intent as the request, with the result code and intent
     * it set.
     */
    static void giveBack(Activity to, Activity finished) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * The item index also serves as the row id in the click.
     */
    static void choose(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Lays the pager out at a fixed 480×200 so its page views exist, then reads the last child's
     * image controller.
     */
    static String image(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 200);
        // The controller's text is cut down to the value after "uri=" up to the next comma or
        // brace; (?s) lets .* span line breaks. For example "... uri=X/photos/sawah.png, ..."
        // gives "X/photos/sawah.png".
        return String.valueOf(((SimpleDraweeView) pager.getChildAt(pager.getChildCount() - 1)).getController()).replaceAll("(?s).*uri=([^,}]*).*", "$1");
    }

    static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Each row's texts are joined in order, e.g. a title and "Hapus" become "Senja di Uluwatu
        // | Hapus".
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(String.join(" | ", texts(row(rv, i))));
        return out;
    }

    static View rowWith(RecyclerView rv, String text) {
        // Returns the first row with a text exactly equal to the given one; substrings do not
        // match. When none matches, it fails and lists every row.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) if (texts(row(rv, i)).contains(text)) return row(rv, i);
        throw new AssertionError(text + " not in " + rows(rv));
    }

    /**
     * Collects every text under the window's decor view, dialogs excluded.
     */
    static List<String> shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Posts a multipart form to the server replacement as a seed user's own app would (who: null or e.g. "siti"). */
    static JsonObject postForm(ApiServer server, String who, String path, String... fields) throws IOException {
        // For a named user it first logs in through a recursive call with who set to null,
        // building the username and password from who plus fixed suffixes, and sends the returned
        // session_key as the first part.
        String body = who == null ? "" : "--b0\r\nContent-Disposition: form-data; name=\"session_key\"\r\n\r\n"
                + postForm(server, null, "auth/login", "username", who + "@example.com", "password", who + "1234").get("session_key").getAsString() + "\r\n";
        // Fields come in name/value pairs; an odd count reads past the end and throws. A field
        // named "photo" gets a filename so the server sees it as a file upload.
        for (int i = 0; i < fields.length; i += 2)
            body += "--b0\r\nContent-Disposition: form-data; name=\"" + fields[i] + (fields[i].equals("photo") ? "\"; filename=\"p.jpg" : "") + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        // The closing "--b0--" boundary ends the multipart body.
        c.getOutputStream().write((body + "--b0--\r\n").getBytes(UTF_8));
        // The reply must be a JSON object; an error status makes getInputStream throw an
        // IOException.
        return new JsonParser().parse(new InputStreamReader(c.getInputStream(), UTF_8)).getAsJsonObject();
    }

}
