/*
 * Exercises the news screens against the test server. It covers the news index with its latest and
 * most-viewed lists, search and refresh, a news item's details with sharing, the original link,
 * favourites and the photo slider, and the favourites list opened from the profile tab. Before
 * reading lists, tests wait until a Preferences value stored under the list or item key is
 * positive. The titles helper runs pending main-looper work and lays a list out so that its child
 * rows can be read.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.newses.NewsDetailsActivity;
import destination.id.android.activities.newses.NewsFavoriteActivity;
import destination.id.android.activities.newses.NewsIndexActivity;
import destination.id.android.core.DateUtils;
import destination.id.android.core.Preferences;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewsTest extends AppTest {

    /**
     * These are the three seeded titles. Each assertion lists them in the order that particular
     * list is expected to show.
     */
    static final String BALI = "Bali Kembali Jadi Destinasi Favorit Wisatawan", YOGYA = "Jadwal Sekaten di Yogyakarta Telah Diumumkan",
            BAJO = "Kapal Wisata Baru Layani Rute Labuan Bajo - Pulau Padar";

    /**
     * Idles the main looper so pending adapter updates apply, then lays the list out at 4000
     * square so each row becomes a child. It reads each child's name text, which means only
     * laid-out children are counted, not the adapter's item count.
     */
    static List<String> titles(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return out;
    }

    /**
     * Returns the resource id the favourite icon's drawable was created from, which tells the
     * filled icon from the stroked one.
     */
    static int icon(NewsDetailsActivity details) {
        return shadowOf(((ImageView) details.findViewById(R.id.favIcon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps the given row of the home screen's news list via HomeTest.tap and returns the details
     * activity that tap started.
     */
    NewsDetailsActivity openFromHome(MainActivity main, int position) {
        HomeTest.tap(main.findViewById(R.id.content), R.id.newsRecyclerView, position);
        return follow(main, NewsDetailsActivity.class);
    }

    @Test
    public void newsListSearchesRefreshesAndOpensNews() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.more_news_layout).performClick();
        NewsIndexActivity index = follow(main, NewsIndexActivity.class);
        waitFor(() -> new Preferences(index).getLong("newses") > 0);
        RecyclerView latest = index.findViewById(R.id.recyclerView), top = index.findViewById(R.id.topRecyclerView);
        assertEquals(Arrays.asList(BAJO, YOGYA, BALI), titles(latest));
        assertEquals(Arrays.asList(BALI, YOGYA, BAJO), titles(top));
        EditText search = index.findViewById(R.id.searchEditText);
        // Filtering follows the typed text. The query yogya leaves one title, yet the two-letter
        // query yo, which matches only one title, still leaves all three shown.
        search.setText("yogya");
        assertEquals(Arrays.asList(YOGYA), titles(latest));
        search.setText("yo");
        assertEquals(3, titles(latest).size());
        search.setText("BAJO");
        // The query's case differs from the title, so the match ignores case. The IME search
        // action applies it, and only the latest list is filtered while the top list keeps all
        // three.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList(BAJO), titles(latest));
        assertEquals(3, titles(top).size());
        // readers elsewhere make news 3 the most viewed; a pull to refresh shows it
        for (int i = 0; i < 40; i++) new URL(server.baseUrl() + "newses/3").openStream().close();
        refresh(index);
        assertEquals(Arrays.asList(BAJO, BALI, YOGYA), titles(top));
        // Child 1 opening the middle title shows that the refresh brought back the full latest
        // list in its original order.
        latest.getChildAt(1).performClick();
        NewsDetailsActivity details = follow(index, NewsDetailsActivity.class);
        assertEquals(YOGYA, ((TextView) details.findViewById(R.id.titleTextView)).getText().toString());
    }

    @Test
    public void newsDetailsSharesLinksAndTogglesFavourite() throws IOException {
        MainActivity main = launch();
        HomeTest.tap(main.findViewById(R.id.content), R.id.newsRecyclerView, 2);
        // The details screen is built through an ActivityController instead of follow, so the test
        // can pause it later to check the slider.
        ActivityController<NewsDetailsActivity> screen = Robolectric.buildActivity(NewsDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        NewsDetailsActivity details = screen.get();
        waitFor(() -> new Preferences(details).getLong("news:1") > 0);
        String created = DateUtils.toDisplayString(new Date(1550620800000L));
        List<String> shown = texts(details.findViewById(android.R.id.content));
        // The first four texts are the title, the share label, the posting line, and the writer
        // with the original date. The body comes fifth.
        assertEquals(Arrays.asList(BALI, "Bagikan", "PapaTrip posted at " + created,
                "Redaksi Destinasi (" + DateUtils.toDisplayString(new Date(1550534400000L)) + ")"), shown.subList(0, 4));
        String content = shown.get(4);
        assertTrue(content.startsWith("Jumlah kunjungan wisatawan ke Bali"));
        assertEquals(2, ((ViewPager) details.findViewById(R.id.viewPager)).getAdapter().getCount());

        details.findViewById(R.id.shareIcon).performClick();
        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text joins the title, date, body and the app's store link, with blank lines
        // between the sections.
        assertEquals(BALI + "\n" + created + "\n\n" + content + "\n\nhttps://play.google.com/store/apps/details?id=destination.id.android",
                send.getStringExtra(Intent.EXTRA_TEXT));
        details.findViewById(R.id.orginalLinkLayout).performClick();
        Intent browse = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://berita.example/bali-destinasi-favorit", browse.getDataString());

        // Without a session the favourite click is refused at once. With the stored key set to a
        // value the server rejects, the expired-session dialog shows and the icon stays stroked.
        details.findViewById(R.id.favIcon).performClick();
        assertEquals("Silahkan login terlebih dahulu", lastDialogMessage());
        new Preferences(details).set("sessionKey", "expired");
        details.findViewById(R.id.favIcon).performClick();
        waitFor(() -> "Sesi Anda telah habis, silahkan untuk login ulang.".equals(lastDialogMessage()));
        assertEquals(R.drawable.ic_favorite_stroke, icon(details));

        signIn("budi@example.com", "budi1234");
        details.findViewById(R.id.favIcon).performClick();
        // Once signed in, each click toggles the icon after the server answers: filled first, then
        // stroked again.
        waitFor(() -> icon(details) == R.drawable.ic_favorite_fill);
        details.findViewById(R.id.favIcon).performClick();
        waitFor(() -> icon(details) == R.drawable.ic_favorite_stroke);
        // rebuilt by the sync and the favourite, the paused screen's slider stands still
        ViewPager slider = details.findViewById(R.id.viewPager);
        screen.pause();
        int page = slider.getCurrentItem();
        // Advancing the main looper ten seconds of simulated time runs any delayed page change,
        // and the page must not move while the screen is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(page, slider.getCurrentItem());

        // news without writer, original date or link hides those lines
        NewsDetailsActivity other = openFromHome(main, 1);
        assertEquals(Arrays.asList(YOGYA, "Bagikan", "PapaTrip posted at " + DateUtils.toDisplayString(new Date(1550793600000L))),
                texts(other.findViewById(android.R.id.content)).subList(0, 3));
        // Only the body follows those three lines, making four texts in all.
        assertEquals(4, texts(other.findViewById(android.R.id.content)).size());
    }

    @Test
    public void favouritesListFromProfileLosesOneRemovedInDetails() {
        MainActivity main = launch();
        signIn("siti@example.com", "siti1234");
        // Rows 0 and 2 of the home list are favourited, and each waits for the filled icon before
        // the next one is opened.
        for (int position : new int[]{0, 2}) {
            NewsDetailsActivity details = openFromHome(main, position);
            details.findViewById(R.id.favIcon).performClick();
            waitFor(() -> icon(details) == R.drawable.ic_favorite_fill);
        }
        main.findViewById(R.id.profile_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.favorites).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsFavoriteActivity.class.getName(), intent.getComponent().getClassName());
        // The favourites screen is built from the started intent through an ActivityController, so
        // it can be paused and resumed below.
        ActivityController<NewsFavoriteActivity> favourites = Robolectric.buildActivity(NewsFavoriteActivity.class, intent).setup();
        RecyclerView list = favourites.get().findViewById(R.id.recyclerView);
        List<String> shown = titles(list);
        // Sorting makes the check independent of the order the list shows.
        shown.sort(null);
        assertEquals(Arrays.asList(BALI, BAJO), shown);
        // The row is found by title in a fresh read, because the sorted copy does not give the
        // on-screen position.
        list.getChildAt(titles(list).indexOf(BAJO)).performClick();
        NewsDetailsActivity details = follow(favourites.get(), NewsDetailsActivity.class);
        assertEquals(R.drawable.ic_favorite_fill, icon(details));
        details.findViewById(R.id.favIcon).performClick();
        waitFor(() -> icon(details) == R.drawable.ic_favorite_stroke);
        // After a pause and resume, the list holds only the favourite that is still set.
        favourites.pause().resume();
        assertEquals(Arrays.asList(BALI), titles(list));
        // signed in again, the list comes back from the server
        destination.id.android.core.Session.INSTANCE.clear(app());
        signIn("siti@example.com", "siti1234");
        // The same single title after signing in again shows the removal was kept on the server
        // and not only on the device.
        favourites.pause().resume();
        assertEquals(Arrays.asList(BALI), titles(list));
    }
}
