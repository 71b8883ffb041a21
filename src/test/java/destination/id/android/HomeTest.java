/*
 * Robolectric tests of start-up and the main screen's home tab. They cover the splash screen with
 * the server down, how many news and tips are shown, the order of each home list, where each tap
 * leads, tips sharing, and the photo viewer. Tabs and pages are switched through the real widgets.
 * The main looper is then idled, because fragment transactions and pager scrolling run as posted
 * work that only takes effect when the looper runs. The static helpers let a test click a row,
 * check which screen was started, and find the pager page in view.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.SplashScreenActivity;
import destination.id.android.activities.destinations.DestinationDetailsActivity;
import destination.id.android.activities.destinations.DestinationIndexFragment;
import destination.id.android.activities.moments.MomentIndexFragment;
import destination.id.android.activities.profiles.ProfileFragment;
import destination.id.android.activities.tips.TipsDetailsActivity;
import destination.id.android.core.Session;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeTest extends AppTest {

    /**
     * Clicks the row's item view directly. A position that is not laid out has no view holder, and
     * the call then fails.
     */
    static void tap(View root, int list, int position) {
        ((RecyclerView) root.findViewById(list)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Takes the next started intent off the queue, so consecutive calls check consecutive starts.
     * The id comes back as text, or as "null" when the intent has no extras, so callers compare
     * against strings such as "3".
     */
    static String opened(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get("id"));
    }

    // The page of a pager that is on screen.
    static View shownPage(ViewPager pager) {
        // Pages sit side by side, so the page in view is the child whose left edge equals the
        // pager's current scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    @Test
    public void startWithoutServerShowsAlertAndStillOpensMain() {
        serverUnreachable();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // Waits until the splash has started its next activity; by then the failure dialog must
        // have been shown.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(lastDialogMessage().startsWith("Gagal menghubungi server"));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly NEW_TASK plus CLEAR_TASK, so the main screen starts a fresh
        // task that drops the splash.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        // Even after the failed start, the main screen opens on the home tab with an empty news
        // list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(R.id.home_tab, ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).getSelectedItemId());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.newsRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void homeShowsTwelveNewsInTwoRowsAndFullRowsOfTips() throws IOException {
        MainActivity main = launch();
        // Takes the server's sync data, appends ten copies of the first news with ids 10 to 19,
        // removes the tips entry at index 3, and saves the result as the app's sync data.
        JsonObject sync = get("data/sync");
        JsonArray newses = sync.getAsJsonArray("newses");
        for (int i = 10; i < 20; i++) {
            // The copy is deep so each new id goes on its own object instead of renaming the first
            // news.
            JsonObject news = newses.get(0).getAsJsonObject().deepCopy();
            news.addProperty("id", i);
            newses.add(news);
        }
        sync.getAsJsonArray("tips").remove(3);
        Session.INSTANCE.saveSyncData(sync);
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigationView);
        // Switching to another tab and back rebuilds home from the saved data; idling the looper
        // lets that fragment change run.
        bar.setSelectedItemId(R.id.destination_tab);
        bar.setSelectedItemId(R.id.home_tab);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView news = main.findViewById(R.id.newsRecyclerView);
        // Twelve news are expected in a two-span grid.
        assertEquals(12, news.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) news.getLayoutManager()).getSpanCount());
        // The seeded four tips lose one, leaving three, and only two are shown, so a partly filled
        // row is dropped.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.tipsRecyclerView)).getAdapter().getItemCount());
        // a liked ask rebuilds the home lists, which keep one spacing each
        signIn("budi@example.com", "budi1234");
        RecyclerView asks = main.findViewById(R.id.askRecyclerView);
        // Likes the first ask; the wait is on its row showing one like.
        row(asks, 0).findViewById(R.id.liked).performClick();
        waitFor(() -> texts(row(asks, 0)).contains("Liked (1)"));
        assertEquals(1, news.getItemDecorationCount());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.tipsRecyclerView)).getItemDecorationCount());
    }

    @Test
    public void initialExtraOpensItsTabInFixedMode() {
        // The extra holds a tab's menu id, so the main screen opens on that tab and its fragment
        // instead of home.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("initial", R.id.moment_tab);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigationView);
        assertEquals(R.id.moment_tab, bar.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MomentIndexFragment);
        // fixed mode: every label shows, not only the selected one
        assertTrue(texts(bar).containsAll(Arrays.asList("Beranda", "Destinasi", "Moment", "Profil")));
        // The click goes to the tab's own view, the same path as a user tap, and the looper is
        // then idled so the fragment switch runs.
        bar.findViewById(R.id.profile_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.profile_tab, bar.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ProfileFragment);
    }

    @Test
    public void homeListsFollowTheirQueriesOrder() throws IOException {
        // other readers view Labuan Bajo until it is the most viewed
        for (int i = 0; i < 61; i++) new URL(server.baseUrl() + "destinations/3").openStream().close();
        // News and destinations are compared as whole lists in the order the home queries return
        // them.
        MainActivity main = launch();
        assertEquals(Arrays.asList("Kapal Wisata Baru Layani Rute Labuan Bajo - Pulau Padar",
                "Jadwal Sekaten di Yogyakarta Telah Diumumkan", "Bali Kembali Jadi Destinasi Favorit Wisatawan"),
                texts(main.findViewById(R.id.newsRecyclerView)));
        assertEquals(Arrays.asList("Labuan Bajo", "Bali", "Yogyakarta"), texts(main.findViewById(R.id.destinationRecyclerView)));
        assertEquals(4, texts(main.findViewById(R.id.tipsRecyclerView)).size());
        List<String> blogs = texts(main.findViewById(R.id.blogRecyclerView)), asks = texts(main.findViewById(R.id.askRecyclerView));
        // retainAll keeps only the two known titles but leaves them in screen order, so these
        // checks test their relative order whatever else the rows show.
        blogs.retainAll(Arrays.asList("Tiga Hari Keliling Ubud", "Kuliner Malam di Yogyakarta"));
        asks.retainAll(Arrays.asList("Kapan waktu terbaik melihat matahari terbit di Bali?", "Apakah Malioboro ramai di akhir pekan?"));
        assertEquals(Arrays.asList("Kuliner Malam di Yogyakarta", "Tiga Hari Keliling Ubud"), blogs);
        assertEquals(Arrays.asList("Apakah Malioboro ramai di akhir pekan?", "Kapan waktu terbaik melihat matahari terbit di Bali?"), asks);
        // the ad is the first type-6 banner
        assertTrue(String.valueOf(((SimpleDraweeView) main.findViewById(R.id.banner_ads)).getController()).contains("uri=" + server.baseUrl().replace("api/", "photos/pasir.png")));
        // slider of the three type-1 banners, scrolling by itself
        ViewPager slider = main.findViewById(R.id.viewPager);
        assertEquals(3, slider.getAdapter().getCount());
        // The indicator has one child for each of the three slider pages.
        assertEquals(3, ((android.view.ViewGroup) main.findViewById(R.id.circleIndicator)).getChildCount());
        // Idling the main looper for set times runs the slider's own posted steps: after 2.5 s it
        // is on page 1, and 8 s later it is expected to be back on page 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(1, slider.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        assertEquals(0, slider.getCurrentItem());
    }

    @Test
    public void homeTapsOpenTheirScreens() {
        MainActivity main = launch();
        View home = main.findViewById(R.id.content);
        // Each tap is judged by the screen it starts and the id extra it carries. The expected ids
        // depend on the seeded data and the row order, so a change to either shifts them.
        tap(home, R.id.newsRecyclerView, 0);
        assertEquals("3", opened(main, destination.id.android.activities.newses.NewsDetailsActivity.class));
        tap(home, R.id.destinationRecyclerView, 1);
        assertEquals("2", opened(main, DestinationDetailsActivity.class));
        tap(home, R.id.tipsRecyclerView, 1);
        assertEquals("2", opened(main, TipsDetailsActivity.class));
        tap(home, R.id.blogRecyclerView, 0);
        assertEquals("2", opened(main, destination.id.android.activities.blogs.BlogDetailsActivity.class));
        tap(home, R.id.askRecyclerView, 1);
        assertEquals("1", opened(main, destination.id.android.activities.asks.AskDetailsActivity.class));
        home.findViewById(R.id.more_news_layout).performClick();
        opened(main, destination.id.android.activities.newses.NewsIndexActivity.class);
        home.findViewById(R.id.more_blog_layout).performClick();
        opened(main, destination.id.android.activities.blogs.AllBlogActivity.class);
        home.findViewById(R.id.more_ask_layout).performClick();
        opened(main, destination.id.android.activities.asks.AllAskActivity.class);
        // The call-center button starts a SENDTO intent with a mailto address and an encoded
        // subject.
        home.findViewById(R.id.call_center).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@travelapp.example?subject=Hello%20Support", mail.getDataString());
        // With checkActivities on, Robolectric fails any start that no activity resolves, which
        // brings up the button's no-email dialog. It is switched off again for the taps that
        // follow.
        shadowOf(app()).checkActivities(true);
        home.findViewById(R.id.call_center).performClick();
        assertEquals("Tidak ada aplikasi email untuk menghubungi Call Center", lastDialogMessage());
        shadowOf(app()).checkActivities(false);
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigationView);
        // Both the more-destinations link and the search box move the bottom bar to the
        // destinations tab. Home is reselected before each one so the button is on screen again.
        for (int button : new int[]{R.id.more_destination_layout, R.id.searchLayout}) {
            bar.setSelectedItemId(R.id.home_tab);
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.id.destination_tab, bar.getSelectedItemId());
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DestinationIndexFragment);
        }
    }

    @Test
    public void tipsDetailsShowsTheTipAndSharesIt() {
        MainActivity main = launch();
        tap(main.findViewById(R.id.content), R.id.tipsRecyclerView, 2);
        TipsDetailsActivity tips = follow(main, TipsDetailsActivity.class);
        // The screen's texts in order: title, share label, body.
        assertEquals(Arrays.asList("Sedia Tabir Surya", "Bagikan", "Matahari tropis sangat terik; gunakan tabir surya dan topi."),
                texts(tips.findViewById(android.R.id.content)));
        tips.findViewById(R.id.shareIcon).performClick();
        Intent chooser = shadowOf(tips).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a blank line, the body, a blank line, and the store page
        // for this package.
        assertEquals("Sedia Tabir Surya\n\nMatahari tropis sangat terik; gunakan tabir surya dan topi.\n\n"
                + "https://play.google.com/store/apps/details?id=destination.id.android", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bannerAndListPhotoOpenTheViewerOnThatPhoto() {
        MainActivity main = launch();
        ViewPager slider = main.findViewById(R.id.viewPager);
        // Jumps to page 1 without animation and idles the looper, so the page clicked below is the
        // one actually in view.
        slider.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        shownPage(slider).performClick();
        // The viewer opens on the tapped page and holds all three banner photos.
        assertEquals(1, viewer().getCurrentItem());
        assertEquals(3, viewer().getAdapter().getCount());
        tap(main.findViewById(R.id.content), R.id.destinationRecyclerView, 0);
        DestinationDetailsActivity bali = follow(main, DestinationDetailsActivity.class);
        RecyclerView photos = bali.findViewById(R.id.photoRecyclerView);
        // Waits until the third photo's row has been laid out, because only then does a view
        // holder exist.
        waitFor(() -> photos.findViewHolderForAdapterPosition(2) != null);
        photos.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photo).performClick();
        // Tapping the third photo opens the viewer at index 2 over the destination's three photos.
        assertEquals(2, viewer().getCurrentItem());
        assertEquals(3, viewer().getAdapter().getCount());
    }

    static ViewPager viewer() {
        // The viewer is the latest dialog. The first child of its content root is taken as the
        // pager, so the pager must be the dialog's top view.
        return (ViewPager) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }
}
