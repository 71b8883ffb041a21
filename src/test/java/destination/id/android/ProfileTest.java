/*
 * Robolectric tests for the profile area. They cover the profile tab signed out and in, the user's
 * own profile with its tabs and photo change, another user's profile with follow, unfollow and
 * chat, the profile dialog from the moments tab, user search and follower history. Accounts are
 * prepared through AppTest calls such as signIn, session and post, and each check reads views or
 * the next started intent. The static helpers switch bottom tabs, read intents and image
 * controllers, pick dialog items and reach another profile through search. PlaceTest also uses
 * image.
 */
package destination.id.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import destination.id.android.activities.MainActivity;
import destination.id.android.activities.auth.EditProfileActivity;
import destination.id.android.activities.auth.MobileNumberInputActivity;
import destination.id.android.activities.discussions.ChatDialog;
import destination.id.android.activities.discussions.DiscussionActivity;
import destination.id.android.activities.newses.NewsFavoriteActivity;
import destination.id.android.activities.notifications.NotificationListActivity;
import destination.id.android.activities.profiles.FollowerHistoryActivity;
import destination.id.android.activities.profiles.ProfileDetailsActivity;
import destination.id.android.activities.profiles.ProfileDialog;
import destination.id.android.activities.profiles.SearchProfileActivity;
import destination.id.android.core.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;


@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileTest extends AppTest {

    static View tab(MainActivity main, int id) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(id);
        // Selecting the menu item and idling the main looper lets the tab's fragment attach before
        // its view is read from R.id.content.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
    }

    static Intent next(Activity a) {
        // Takes the intent off the queue, so repeated calls return successive started activities,
        // then null once none are left.
        return shadowOf(a).getNextStartedActivity();
    }

    static String image(View photo) {
        // Tests look for file names inside this string, so they rely on what the controller's
        // toString prints; a null controller gives "null".
        return String.valueOf(((com.facebook.drawee.view.SimpleDraweeView) photo).getController());
    }

    static void pick(int item) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks list position item in the latest dialog, passing the position as id too and no
        // row view; in the photo menu 0 opens the camera and 1 the gallery.
        d.getListView().performItemClick(null, item, item);
    }

    static SearchProfileActivity search(AppTest t, MainActivity main, String keyword) {
        tab(main, R.id.moment_tab).findViewById(R.id.search_layout).performClick();
        SearchProfileActivity s = t.follow(main, SearchProfileActivity.class);
        ((TextView) s.findViewById(R.id.searchEditText)).setText(keyword);
        // Returns right after the button click; callers wait for results themselves.
        s.findViewById(R.id.searchButton).performClick();
        return s;
    }

    /** Opens another user's profile as a user does: the moments tab, search, then the first match. */
    static ProfileDetailsActivity profileOf(AppTest t, MainActivity main, String name) {
        SearchProfileActivity s = search(t, main, name);
        // Needs exactly one result, then opens it and waits until the latest dialog has closed.
        t.waitFor(() -> ((RecyclerView) s.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        row(s.findViewById(R.id.recyclerView), 0).performClick();
        ProfileDetailsActivity p = t.follow(s, ProfileDetailsActivity.class);
        t.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return p;
    }

    /** Texts of the profile's tab i (0 moments, 1 blogs, 2 asks, 3 travel moments). */
    static List<String> page(ProfileDetailsActivity p, int i) {
        ViewPager pager = p.findViewById(R.id.viewPager);
        pager.setCurrentItem(i);
        // Selecting the page and idling creates its fragment; instantiateItem then returns that
        // fragment and finishUpdate commits the pager's pending transaction.
        shadowOf(getMainLooper()).idle();
        View v = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
        pager.getAdapter().finishUpdate(pager);
        // Moment pages, 0 and 3, use momentRecyclerView; the others use recyclerView.
        RecyclerView rv = v.findViewById(i == 0 || i == 3 ? R.id.momentRecyclerView : R.id.recyclerView);
        // row is called only for a non-empty list, before texts reads the page.
        if (rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) row(rv, 0);
        return texts(v);
    }

    @Test
    public void profileTabSignedOutThenIn() {
        MainActivity main = launch();
        View tab = tab(main, R.id.profile_tab);
        // Signed out, the tab shows two pages and the sign-in block, and hides the sign-out
        // button.
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.logout_button).getVisibility());
        tab.findViewById(R.id.login_button).performClick();
        assertEquals(MobileNumberInputActivity.class.getName(), next(main).getComponent().getClassName());
        tab.findViewById(R.id.activities).performClick();
        FollowerHistoryActivity history = follow(main, FollowerHistoryActivity.class);
        // The history screen starts sign-in at once and has no adapter; cancelling that sign-in
        // finishes it.
        Intent login = next(history);
        assertEquals(MobileNumberInputActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(null, ((RecyclerView) history.findViewById(R.id.recyclerView)).getAdapter());
        shadowOf(history).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(history.isFinishing());

        signIn("budi@example.com", "budi1234");
        // The tab is fetched again after sign-in so the checks run on the signed-in layout.
        tab = tab(main, R.id.profile_tab);
        assertEquals(View.GONE, tab.findViewById(R.id.login_layout).getVisibility());
        int[] links = {R.id.activities, R.id.favorites, R.id.discussion, R.id.notification, R.id.profile};
        Class<?>[] screens = {FollowerHistoryActivity.class, NewsFavoriteActivity.class, DiscussionActivity.class,
                NotificationListActivity.class, ProfileDetailsActivity.class};
        Intent intent = null;
        // Each link in order must start its screen; the last one, the own profile, leaves its
        // intent for the checks below.
        for (int i = 0; i < links.length; i++) {
            tab.findViewById(links[i]).performClick();
            intent = next(main);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        assertEquals(1, intent.getIntExtra("id", 0));
        assertTrue(intent.getBooleanExtra("isMine", false));
        tab.findViewById(R.id.contact_us).performClick();
        intent = next(main);
        // Contact opens a mail composer through a mailto URI that carries a subject.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertTrue(intent.getData().toString().startsWith("mailto:cs@journeyapp.example?subject="));

        tab.findViewById(R.id.logout_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(Session.INSTANCE.isAuthenticated(main));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void ownProfileShowsDataTabsAndChangesPhoto() throws IOException {
        signIn("siti@example.com", "siti1234");
        // Another account follows user 2 through the API before launch, so the profile shows one
        // follower.
        post("followers/add", session("made@example.com", "made1234"), "follower", 2);
        MainActivity main = launch();
        tab(main, R.id.profile_tab).findViewById(R.id.profile).performClick();
        ProfileDetailsActivity p = follow(main, ProfileDetailsActivity.class);
        // Waits for the latest dialog to close before reading the profile.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Siti Rahmawati", ((TextView) p.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("siti", ((TextView) p.findViewById(R.id.usernameTextView)).getText().toString());
        assertEquals("1 Pengikut", ((TextView) p.findViewById(R.id.totalFollowersTextView)).getText().toString());
        assertTrue(image(p.findViewById(R.id.photo)).contains("senja.png"));
        assertEquals(View.GONE, p.findViewById(R.id.buttonLayout).getVisibility());
        assertTrue(page(p, 0).contains("Senja di Pantai Kuta"));
        assertTrue(page(p, 1).contains("Kuliner Malam di Yogyakarta"));
        assertTrue(page(p, 2).contains("Kapan waktu terbaik melihat matahari terbit di Bali?"));
        // This travel moment belongs to the user viewed in otherProfileFollowUnfollowAndChat, so
        // it must not appear here.
        assertFalse(page(p, 3).contains("Mendaki Pulau Padar bersama teman"));

        p.findViewById(R.id.editProfileLayout).performClick();
        assertEquals(EditProfileActivity.class.getName(), next(p).getComponent().getClassName());

        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        p.findViewById(R.id.photo).performClick();
        // A photo click asks for camera and storage access; the test answers request code 1 with
        // both denied and expects the explanation dialog.
        p.onRequestPermissionsResult(1, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(lastDialogMessage().startsWith("Maaf dengan tidak mengijinkan akses kamera"));

        shadowOf(app()).grantPermissions(perms);
        p.findViewById(R.id.photo).performClick();
        pick(0);
        Intent camera = next(p);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Writes a 40 by 30 picture at the path the camera intent asked for, then reports success
        // with no data intent; the new controller must name an uploaded file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> image(p.findViewById(R.id.photo)).contains("upload-"));
        String first = image(p.findViewById(R.id.photo));

        p.findViewById(R.id.photo).performClick();
        pick(1);
        Intent chooser = next(p);
        // The gallery pick comes wrapped in a chooser, and the result goes back to the chooser
        // intent with the file's URI as data.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(app().getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waiting for any change from the camera photo, then checking for "upload-", shows the
        // second upload replaced the first.
        waitFor(() -> !image(p.findViewById(R.id.photo)).equals(first));
        assertTrue(image(p.findViewById(R.id.photo)).contains("upload-"));
        // with no server the photo stays and the screen says so
        String second = image(p.findViewById(R.id.photo));
        serverUnreachable();
        p.findViewById(R.id.photo).performClick();
        pick(0);
        // next(p) is the camera intent again; its result arrives while the server cannot be
        // reached.
        shadowOf(p).receiveResult(next(p), Activity.RESULT_OK, null);
        waitFor(() -> "Koneksi sedang tidak stabil, silahkan coba kembali".equals(lastDialogMessage()));
        assertEquals(second, image(p.findViewById(R.id.photo)));
    }

    @Test
    public void ownProfileSignedOutAsksForSignIn() {
        MainActivity main = launch();
        tab(main, R.id.profile_tab).findViewById(R.id.profile).performClick();
        ProfileDetailsActivity p = follow(main, ProfileDetailsActivity.class);
        // Signed out, the own profile starts sign-in straight away.
        assertEquals(MobileNumberInputActivity.class.getName(), next(p).getComponent().getClassName());
    }

    @Test
    public void otherProfileFollowUnfollowAndChat() {
        ProfileDetailsActivity p = profileOf(this, launch(), "made");
        p.findViewById(R.id.followButton).performClick();
        // Following while signed out starts sign-in; after signIn, RESULT_OK is delivered and the
        // profile is read again once its dialog closes.
        Intent login = next(p);
        assertEquals(MobileNumberInputActivity.class.getName(), login.getComponent().getClassName());
        signIn("budi@example.com", "budi1234");
        shadowOf(p).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        TextView followers = p.findViewById(R.id.totalFollowersTextView);
        assertEquals("Made Wirawan", ((TextView) p.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("made", ((TextView) p.findViewById(R.id.usernameTextView)).getText().toString());
        // No account follows this user at this point, so the count starts at zero.
        assertEquals("0 Pengikut", followers.getText().toString());
        assertEquals(View.GONE, p.findViewById(R.id.editProfileLayout).getVisibility());
        assertTrue(page(p, 2).contains("Apakah Malioboro ramai di akhir pekan?"));
        assertTrue(page(p, 3).contains("Mendaki Pulau Padar bersama teman"));

        p.findViewById(R.id.followButton).performClick();
        // Follow swaps the follow button for unfollow and raises the count by one; unfollow
        // reverses both.
        waitFor(() -> p.findViewById(R.id.unfollowButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, p.findViewById(R.id.followButton).getVisibility());
        assertEquals("1 Pengikut", followers.getText().toString());
        p.findViewById(R.id.unfollowButton).performClick();
        waitFor(() -> p.findViewById(R.id.followButton).getVisibility() == View.VISIBLE);
        assertEquals("0 Pengikut", followers.getText().toString());

        p.findViewById(R.id.chatButton).performClick();
        Intent chat = next(p);
        assertEquals(ChatDialog.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the viewed user's id, 3.
        assertEquals(3, chat.getIntExtra("id", 0));
    }

    @Test
    public void profileDialogFollowsAndLinksToProfile() {
        MainActivity main = launch();
        RecyclerView users = tab(main, R.id.moment_tab).findViewById(R.id.userRecyclerView);
        // The user strip must hold two entries before its first row is tapped.
        waitFor(() -> users.getAdapter().getItemCount() == 2);
        row(users, 0).performClick();
        // ProfileDialog is an activity, so it is reached through follow like any screen.
        ProfileDialog d = follow(main, ProfileDialog.class);
        assertTrue(texts(d.getWindow().getDecorView()).containsAll(Arrays.asList("Budi Santoso", "budi")));
        assertTrue(image(d.findViewById(R.id.photo)).contains("laut.png"));
        d.findViewById(R.id.followButton).performClick();
        // Following from the dialog while signed out starts sign-in.
        assertEquals(MobileNumberInputActivity.class.getName(), next(d).getComponent().getClassName());

        signIn("siti@example.com", "siti1234");
        // After sign-in the moments tab is selected again and its list fetched anew, so the dialog
        // opens under the new session.
        RecyclerView users2 = tab(main, R.id.moment_tab).findViewById(R.id.userRecyclerView);
        row(users2, 0).performClick();
        ProfileDialog d2 = follow(main, ProfileDialog.class);
        d2.findViewById(R.id.followButton).performClick();
        waitFor(() -> d2.findViewById(R.id.unfollowButton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d2.findViewById(R.id.followButton).getVisibility());
        d2.findViewById(R.id.unfollowButton).performClick();
        waitFor(() -> d2.findViewById(R.id.followButton).getVisibility() == View.VISIBLE);
        d2.findViewById(R.id.showProfileButton).performClick();
        Intent profile = next(d2);
        assertEquals(ProfileDetailsActivity.class.getName(), profile.getComponent().getClassName());
        // Show profile opens the details screen for id 1 with isMine false, since a different
        // account is signed in.
        assertEquals(1, profile.getIntExtra("id", 0));
        assertFalse(profile.getBooleanExtra("isMine", true));
    }

    @Test
    public void searchUsers() {
        MainActivity main = launch();
        SearchProfileActivity s = search(this, main, " ");
        // A single space counts as empty, so the search shows a warning instead of querying.
        assertEquals("Silahkan ketik dahulu nama atau username yang akan dicari", lastDialogMessage());
        ((TextView) s.findViewById(R.id.searchEditText)).setText("awa");
        s.findViewById(R.id.searchButton).performClick();
        RecyclerView rv = s.findViewById(R.id.recyclerView);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // "awa" matches two accounts; each row lists the name, then the username.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Made Wirawan", "made"), texts(row(rv, 0)));
        assertEquals(Arrays.asList("Siti Rahmawati", "siti"), texts(row(rv, 1)));
        row(rv, 1).performClick();
        // Clicking a result starts the profile with that user's id.
        assertEquals(2, next(s).getIntExtra("id", 0));
    }

    @Test
    public void followerHistoryListsEachKind() throws IOException {
        // Three follow events are set up through the API before sign-in: another account follows
        // user 1, and the later signed-in account follows and then unfollows account 3.
        post("followers/add", session("siti@example.com", "siti1234"), "follower", 1);
        String budi = session("budi@example.com", "budi1234");
        post("followers/add", budi, "follower", 3);
        post("followers/remove", budi, "id", 3);
        signIn("budi@example.com", "budi1234");
        MainActivity main = launch();
        tab(main, R.id.profile_tab).findViewById(R.id.activities).performClick();
        FollowerHistoryActivity h = follow(main, FollowerHistoryActivity.class);
        RecyclerView rv = h.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // row is called first so the list has laid-out rows when texts(rv) reads them.
        row(rv, 0);
        assertTrue(texts(rv).containsAll(Arrays.asList("Siti Rahmawati mulai mengikuti Momen Anda",
                "Anda telah memulai mengikuti Momen dari Made Wirawan", "Anda berhenti mengikuti Momen dari Made Wirawan")));
        row(rv, 0).findViewById(R.id.photo).performClick();
        Intent dialog = next(h);
        assertEquals(ProfileDialog.class.getName(), dialog.getComponent().getClassName());
        // Only a non-zero id is required, not a particular user.
        assertNotEquals(0, dialog.getIntExtra("id", 0));
    }
}
