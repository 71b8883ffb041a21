/*
 * Exercises the ask screens end to end against the server replacement: the list of all asks, a
 * destination's list with its search, an ask's details and comments, and adding, liking and
 * removing asks. Most tests launch the app through its splash screen, seed data by posting to the
 * server as another user, then tap through the screens and follow each activity they start. The
 * server answers on its own threads, so every check that depends on a response first waits on the
 * main looper. Several tests sign in midway to compare signed-out and signed-in behaviour.
 */
package destination.id.android;

import static destination.id.android.BlogTest.answer;
import static destination.id.android.BlogTest.chooseDestination;
import static destination.id.android.BlogTest.destination;
import static destination.id.android.BlogTest.giveBack;
import static destination.id.android.BlogTest.image;
import static destination.id.android.BlogTest.myProfileList;
import static destination.id.android.BlogTest.open;
import static destination.id.android.BlogTest.postForm;
import static destination.id.android.BlogTest.rowWith;
import static destination.id.android.BlogTest.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.asks.AddAskActivity;
import destination.id.android.activities.asks.AllAskActivity;
import destination.id.android.activities.asks.AskDetailsActivity;
import destination.id.android.activities.asks.AskIndexActivity;
import destination.id.android.activities.asks.AskIndexByUserFragment;
import destination.id.android.activities.auth.MobileNumberInputActivity;
import destination.id.android.activities.profiles.ProfileDialog;
import destination.id.android.core.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric creates the application on first use rather than before each test runs.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AskTest extends AppTest {

    /**
     * Questions of the two seeded asks. SUNRISE is ask 1, on destination 1, asked by the seed user
     * siti; MALIOBORO is ask 2. Lists put the newer MALIOBORO above SUNRISE.
     */
    private static final String SUNRISE = "Kapan waktu terbaik melihat matahari terbit di Bali?", MALIOBORO = "Apakah Malioboro ramai di akhir pekan?";

    @Test
    public void allAsksBannersListRefreshAddAndOpen() throws Exception {
        MainActivity main = launch();
        // Added before the list opens, so it arrives in the first load as the newest of three
        // asks.
        postForm(server, "siti", "asks/add", "question", "Di mana sewa motor di Labuan Bajo?", "destination", "3");
        AllAskActivity all = open(this, main, R.id.more_ask_layout, AllAskActivity.class);
        RecyclerView rv = all.findViewById(R.id.recyclerView);
        // The list fills only after the server answers, so the rows are counted before any of them
        // is read.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals(asList("Di mana sewa motor di Labuan Bajo?", MALIOBORO, SUNRISE), questions(rv));
        // The newest row shows the asker, the destination name after '#', and zero likes and
        // comments.
        assertTrue(texts(row(rv, 0)).containsAll(asList("Siti Rahmawati", "#Labuan Bajo", "Liked (0)", "Comments (0)")));
        // The banner pager holds two pages.
        assertEquals(2, ((ViewPager) all.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertTrue(image(all).endsWith("/photos/kuning.png"));
        // Ask 1 is removed on the server and the list is then pulled to refresh. SUNRISE must be
        // gone afterwards, so the refresh reloads rows rather than keeping the ones it had.
        postForm(server, "siti", "asks/1/remove");
        refresh(all);
        assertEquals(asList("Di mana sewa motor di Labuan Bajo?", MALIOBORO), questions(rv));
        // Tapping a row opens its details, which show that question.
        rowWith(rv, MALIOBORO).performClick();
        assertTrue(shown(follow(all, AskDetailsActivity.class)).contains(MALIOBORO));
        tap(all, "+ Tanya");
        follow(all, AddAskActivity.class);
    }

    @Test
    public void destinationAsksListSearchRefreshAddAndOpen() throws Exception {
        MainActivity main = launch();
        postForm(server, "made", "asks/add", "question", "Tiket masuk Tanah Lot berapa?", "destination", "1");
        // Opens the Bali destination's ask list. Only asks on destination 1 belong there, so
        // MALIOBORO is absent.
        AskIndexActivity index = follow(destination(this, main, "Bali", "Tanya"), AskIndexActivity.class);
        RecyclerView rv = index.findViewById(R.id.recyclerView);
        waitFor(() -> questions(rv).size() == 2);
        assertEquals(asList("Tiket masuk Tanah Lot berapa?", SUNRISE), questions(rv));
        // "ap" occurs inside both questions ("Kapan" and "berapa"), so both rows stay.
        type(index, R.id.searchEditText, "ap");
        assertEquals(2, questions(rv).size());
        // Upper-case "APA" still matches both, so the search ignores case. The expected order then
        // puts SUNRISE first, unlike the newest-first order of the unfiltered list.
        type(index, R.id.searchEditText, "APA");
        assertEquals(asList(SUNRISE, "Tiket masuk Tanah Lot berapa?"), questions(rv));
        // The keyboard's search action with "tanah" leaves only the Tanah Lot question.
        type(index, R.id.searchEditText, "tanah").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(asList("Tiket masuk Tanah Lot berapa?"), questions(rv));
        // "zzz" matches no question, yet the refresh below is still expected to list all three
        // asks, the new one included.
        type(index, R.id.searchEditText, "zzz");
        postForm(server, "made", "asks/add", "question", "Ada ATM di Nusa Penida?", "destination", "1");
        refresh(index);
        assertTrue(questions(rv).containsAll(asList("Ada ATM di Nusa Penida?", "Tiket masuk Tanah Lot berapa?", SUNRISE)));
        // The details of the ask added just now name its asker.
        rowWith(rv, "Ada ATM di Nusa Penida?").performClick();
        assertTrue(shown(follow(index, AskDetailsActivity.class)).contains("Made Wirawan"));
        tap(index, "+ Tanya");
        follow(index, AddAskActivity.class);
    }

    @Test
    public void askDetailsCommentsAndSignInRule() throws Exception {
        MainActivity main = launch();
        // A comment on ask 2 is posted before the details open, so they load it together with the
        // ask.
        postForm(server, "siti", "reviews/ask", "ask", "2", "review", "Ramai, datang pagi saja.");
        // Here the details are reached from the home screen's own ask list rather than from
        // AllAskActivity.
        rowWith(main.findViewById(R.id.askRecyclerView), MALIOBORO).performClick();
        AskDetailsActivity details = follow(main, AskDetailsActivity.class);
        RecyclerView comments = details.findViewById(R.id.reviewRecyclerView);
        waitFor(() -> comments.getAdapter().getItemCount() == 1);
        // The details show the asker, the destination, the question, the commenter and the comment
        // text.
        assertTrue(shown(details).containsAll(asList("Made Wirawan", "Yogyakarta", MALIOBORO, "Siti Rahmawati", "Ramai, datang pagi saja.")));

        // While signed out, sending is refused with a toast and the phone-number sign-in screen
        // opens.
        TextView comment = type(details, R.id.commentEditText, "Terima kasih");
        tap(details, "Kirim");
        assertEquals("Silahkan login terlebih dahulu.", ShadowToast.getTextOfLatestToast());
        follow(details, MobileNumberInputActivity.class);
        // After signing in, an empty comment is refused by a dialog at once, with no wait for the
        // server.
        signIn("budi@example.com", "budi1234");
        comment.setText("");
        tap(details, "Kirim");
        assertEquals("Mohon masukan komentar anda", lastDialogMessage());
        comment.setText("Terima kasih");
        tap(details, "Kirim");
        // A sent comment is added to the list and the field is emptied.
        waitFor(() -> comments.getAdapter().getItemCount() == 2);
        assertTrue(texts(comments).containsAll(asList("Budi Santoso", "Terima kasih")));
        assertEquals("", comment.getText().toString());
    }

    @Test
    public void addAskRefusesEmptyQuestionThenListsItWithItsDestination() throws Exception {
        MainActivity main = launch();
        signIn("budi@example.com", "budi1234");
        AllAskActivity all = open(this, main, R.id.more_ask_layout, AllAskActivity.class);
        tap(all, "+ Tanya");
        AddAskActivity add = follow(all, AddAskActivity.class);
        // With an empty question, the form shows a dialog and stays open.
        tap(add, "Kirim Pertanyaan");
        assertEquals("Mohon isi pertanyaan anda", lastDialogMessage());
        type(add, R.id.questionEditText, "Kapan musim ubur-ubur di Labuan Bajo?");
        // Choosing a destination makes the new row carry '#Labuan Bajo'.
        chooseDestination(this, add, "Labuan Bajo");
        tap(add, "Kirim Pertanyaan");
        waitFor(add::isFinishing);
        // The finished form's result goes back to the list, which then shows the new ask as row 0.
        giveBack(all, add);
        List<String> first = texts(row(all.findViewById(R.id.recyclerView), 0));
        assertTrue(first.toString(), first.containsAll(asList("Budi Santoso", "#Labuan Bajo", "Kapan musim ubur-ubur di Labuan Bajo?")));
    }

    @Test
    public void likeUnlikeAndAskerPhotoOpensProfile() throws Exception {
        MainActivity main = launch();
        // Another user likes ask 1 first, so the count starts at one while the signed-in user has
        // not liked it, and the label is gray.
        postForm(server, "made", "likes/ask", "ask", "1");
        signIn("budi@example.com", "budi1234");
        AllAskActivity all = open(this, main, R.id.more_ask_layout, AllAskActivity.class);
        RecyclerView rv = all.findViewById(R.id.recyclerView);
        waitFor(() -> liked(rv).getText().toString().equals("Liked (1)"));
        int gray = ContextCompat.getColor(all, R.color.mediumGray), orange = ContextCompat.getColor(all, R.color.orange);
        assertEquals(gray, liked(rv).getCurrentTextColor());
        // Liking turns the count to two and the label orange; liking again undoes both.
        liked(rv).performClick();
        waitFor(() -> liked(rv).getText().toString().equals("Liked (2)"));
        assertEquals(orange, liked(rv).getCurrentTextColor());
        liked(rv).performClick();
        waitFor(() -> liked(rv).getText().toString().equals("Liked (1)"));
        assertEquals(gray, liked(rv).getCurrentTextColor());
        // Tapping the asker's photo on a row opens a profile dialog for that asker.
        rowWith(rv, SUNRISE).findViewById(R.id.user_photo).performClick();
        assertTrue(shown(follow(all, ProfileDialog.class)).contains("Siti Rahmawati"));
    }

    @Test
    public void askerRemovesOwnAskAndItIsGone() throws Exception {
        // Posted before launch, so the first sync already holds it.
        postForm(server, "siti", "asks/add", "question", "Pantai mana yang sepi di Bali?", "destination", "1");
        MainActivity main = launch();
        signIn("siti@example.com", "siti1234");
        // The signed-in asker's own asks, listed newest first.
        RecyclerView rv = myProfileList(this, main, 2, AskIndexByUserFragment.class);
        assertEquals(asList("Pantai mana yang sepi di Bali?", SUNRISE), questions(rv));
        // Deleting asks for confirmation first; only the positive answer sends the removal.
        rowWith(rv, SUNRISE).findViewById(R.id.delete_layout).performClick();
        assertEquals("Yakin akan menghapus?", lastDialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Data pertanyaan berhasil dihapus".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(asList("Pantai mana yang sepi di Bali?"), questions(rv));
        // Back on the home tab, the removed ask is gone from the home list too.
        main.findViewById(R.id.home_tab).performClick();
        waitFor(() -> main.findViewById(R.id.more_ask_layout) != null);
        assertFalse(shown(main).contains(SUNRISE));
        AllAskActivity all = open(this, main, R.id.more_ask_layout, AllAskActivity.class);
        // The all-asks list is read only once the app has stored a nonzero "asks" preference.
        waitFor(() -> new Preferences(all).getLong("asks") > 0);
        assertEquals(asList("Pantai mana yang sepi di Bali?", MALIOBORO), questions(all.findViewById(R.id.recyclerView)));
    }

    @Test
    public void askRulesAndErrorPaths() throws Exception {
        MainActivity main = launch();
        AllAskActivity all = open(this, main, R.id.more_ask_layout, AllAskActivity.class);
        RecyclerView rv = all.findViewById(R.id.recyclerView);
        // While signed out, a like gets the session-expired dialog and the count stays at zero.
        liked(rv).performClick();
        waitFor(() -> "Sesi Anda telah habis, silahkan untuk login ulang.".equals(lastDialogMessage()));
        assertEquals("Liked (0)", liked(rv).getText().toString());

        signIn("budi@example.com", "budi1234");
        liked(rv).performClick();
        waitFor(() -> liked(rv).getText().toString().equals("Liked (1)"));
        tap(all, "+ Tanya");
        AddAskActivity add = follow(all, AddAskActivity.class);
        type(add, R.id.questionEditText, "Perlu visa untuk ke Indonesia?");
        // No destination was chosen, so the details below hide the destination line.
        tap(add, "Kirim Pertanyaan");
        waitFor(add::isFinishing);
        giveBack(all, add);
        row(rv, 0).performClick();
        AskDetailsActivity details = follow(all, AskDetailsActivity.class);
        assertTrue(shown(details).contains("Perlu visa untuk ke Indonesia?"));
        assertEquals(View.GONE, details.findViewById(R.id.destinationTextView).getVisibility());

        tap(all, "+ Tanya");
        add = follow(all, AddAskActivity.class);
        // The server does not know this session key, so the post fails with the session-expired
        // dialog. Confirming it clears the stored key and leaves the form open.
        new Preferences(add).set("sessionKey", "expired");
        type(add, R.id.questionEditText, "Apa ada ojek daring?");
        tap(add, "Kirim Pertanyaan");
        waitFor(() -> "Sesi Anda telah habis, silahkan untuk login ulang.".equals(lastDialogMessage()));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> new Preferences(app()).getString("sessionKey").isEmpty());
        assertFalse(add.isFinishing());
        // Signed in as the asker, who has not liked the ask, the count still reads one and the
        // label is gray.
        signIn("siti@example.com", "siti1234");
        refresh(all);
        assertEquals("Liked (1)", liked(rv).getText().toString());
        assertEquals(ContextCompat.getColor(all, R.color.mediumGray), liked(rv).getCurrentTextColor());

        // No ask is on Labuan Bajo at this point, so its list closes itself with a toast.
        AskIndexActivity empty = follow(destination(this, main, "Labuan Bajo", "Tanya"), AskIndexActivity.class);
        waitFor(empty::isFinishing);
        assertEquals("Belum ada data pertanyaan", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The like label of the SUNRISE row.
     */
    private static TextView liked(RecyclerView rv) {
        return rowWith(rv, SUNRISE).findViewById(R.id.liked);
    }

    /**
     * Lays out each adapter position in turn and reads its question text, so the result follows
     * adapter order.
     */
    private static List<String> questions(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(((TextView) row(rv, i).findViewById(R.id.content)).getText().toString());
        return out;
    }
}
