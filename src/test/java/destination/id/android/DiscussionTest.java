/*
 * Robolectric tests of private discussions and notifications that mix direct server calls with UI
 * steps. Posts made with other users' sessions create the data. Then a signed-in user opens the
 * screen from a link on the profile tab, and the test reads the list rows. open taps that link,
 * follows the activity it starts, and waits until the latest dialog is no longer showing before
 * the rows are read; detail screens opened from a row get the same wait. send finds the send
 * button by its position right after the message field.
 */
package destination.id.android;

import static destination.id.android.ProfileTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import destination.id.android.activities.MainActivity;
import destination.id.android.activities.asks.AskDetailsActivity;
import destination.id.android.activities.blogs.BlogDetailsActivity;
import destination.id.android.activities.discussions.ChatDialog;
import destination.id.android.activities.discussions.DiscussionActivity;
import destination.id.android.activities.discussions.DiscussionDetailsActivity;
import destination.id.android.activities.moments.MomentDetailsActivity;
import destination.id.android.activities.notifications.NotificationListActivity;
import destination.id.android.activities.profiles.ProfileDetailsActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiscussionTest extends AppTest {

    private <T extends android.app.Activity> T open(MainActivity main, int link, Class<T> screen) {
        ProfileTest.tab(main, R.id.profile_tab).findViewById(link).performClick();
        T a = follow(main, screen);
        // Returns only once the newest dialog has stopped showing, so callers read the list after
        // it closes.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /** The send button: the view after the message field. */
    private static View send(View edit) {
        ViewGroup g = (ViewGroup) edit.getParent();
        // Depends on the button being the very next child in the field's parent; moving it in the
        // layout breaks every send in this class.
        return g.getChildAt(g.indexOfChild(edit) + 1);
    }

    private int sitiToBudi() throws IOException {
        // Opens a discussion between user 2 and user 1 with a first message, posted with user 2's
        // own session, and returns the new discussion's id.
        return post("discussions/add", session("siti@example.com", "siti1234"), "user1", 2, "user2", 1, "last_message", "Halo Budi").get("id").getAsInt();
    }

    @Test
    public void discussionsListOtherUserLastMessageAndTime() throws IOException {
        sitiToBudi();
        // There are now two discussions, each pairing another user with user 1, so each row must
        // show the other party's name and last message.
        post("discussions/add", session("made@example.com", "made1234"), "user1", 3, "user2", 1, "last_message", "Salam dari Made");
        signIn("budi@example.com", "budi1234");
        DiscussionActivity d = open(launch(), R.id.discussion, DiscussionActivity.class);
        RecyclerView rv = d.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>(texts(row(rv, 0)));
        shown.addAll(texts(row(rv, 1)));
        // Both discussions were created just now, so their rows are expected to show today's date
        // in this Indonesian-locale day-month-year form.
        String today = new SimpleDateFormat("d MMMM yyyy", new Locale("in", "ID")).format(new Date());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Siti Rahmawati", "Halo Budi", "Made Wirawan", "Salam dari Made", today)));
        // The first row's second text is its last message, and it must be the first message of the
        // opened thread.
        String last = texts(row(rv, 0)).get(1);
        row(rv, 0).performClick();
        DiscussionDetailsActivity details = follow(d, DiscussionDetailsActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(row(details.findViewById(R.id.recyclerView), 0)).contains(last));
    }

    @Test
    public void detailsTellOwnMessagesApartAndSend() throws IOException {
        // A second message from the same sender is added to the new discussion, so the thread
        // holds two messages.
        post("discussions/add/" + sitiToBudi(), session("siti@example.com", "siti1234"), "value", "Sudah di Bali?");
        signIn("budi@example.com", "budi1234");
        DiscussionActivity d = open(launch(), R.id.discussion, DiscussionActivity.class);
        row(d.findViewById(R.id.recyclerView), 0).performClick();
        DiscussionDetailsActivity details = follow(d, DiscussionDetailsActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        RecyclerView rv = details.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Row 1 is the other user's message: layout1 is hidden and the text sits in value2. The
        // user's own messages use the opposite pair, as checked after sending.
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.layout1).getVisibility());
        assertEquals("Sudah di Bali?", ((TextView) row(rv, 1).findViewById(R.id.value2)).getText().toString());

        TextView edit = details.findViewById(R.id.valueEditText);
        // A message of only a space is refused with a dialog, and nothing is added.
        edit.setText(" ");
        send(edit).performClick();
        assertEquals("Silahkan ketik pesan anda.", lastDialogMessage());
        edit.setText("Besok saya berangkat");
        send(edit).performClick();
        // Sending is asynchronous, so the test waits until the adapter has three items.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, row(rv, 2).findViewById(R.id.layout2).getVisibility());
        assertEquals("Besok saya berangkat", ((TextView) row(rv, 2).findViewById(R.id.value1)).getText().toString());
        // The field is emptied after a successful send.
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void chatDialogStartsDiscussion() {
        signIn("budi@example.com", "budi1234");
        MainActivity main = launch();
        // Opens another user's profile from the main screen and starts a chat from it.
        ProfileDetailsActivity p = ProfileTest.profileOf(this, main, "made");
        p.findViewById(R.id.chatButton).performClick();
        ChatDialog chat = follow(p, ChatDialog.class);
        assertEquals("Made Wirawan", ((TextView) chat.findViewById(R.id.nameTextView)).getText().toString());
        TextView edit = chat.findViewById(R.id.valueEditText);
        // Sending with the field untouched gets the same prompt as a blank message.
        send(edit).performClick();
        assertEquals("Silahkan ketik pesan anda.", lastDialogMessage());
        edit.setText("Halo Made, ikut ke Padar?");
        send(edit).performClick();
        // The chat screen finishes itself after sending. The new discussion then heads the list,
        // with the other user's name and the message as its first two texts.
        waitFor(chat::isFinishing);
        RecyclerView rv = open(main, R.id.discussion, DiscussionActivity.class).findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("Made Wirawan", "Halo Made, ikut ke Padar?"), texts(row(rv, 0)).subList(0, 2));
    }

    @Test
    public void notificationsNewestFirstOpenTheirItem() throws Exception {
        String budi = session("budi@example.com", "budi1234"), siti = session("siti@example.com", "siti1234");
        // The ask and the moment are created by the user who signs in later. The blog review, the
        // like and the moment review come from another session, and three notifications are
        // expected from these.
        int ask = post("asks/add", budi, "question", "Di mana snorkeling terbaik?", "destination", 1).get("id").getAsInt();
        int moment = post("moments/add", budi, "content", "Cari teman ke Flores",
                "destination", "Flores", "departure_time", "2030-01-01").get("id").getAsInt();
        post("reviews/blog", siti, "blog", 1, "review", "Bagus sekali");
        // The three actions are spaced more than a second apart so that each notification has a
        // clearly later time, which fixes the newest-first order checked below.
        Thread.sleep(1100);
        post("likes/ask", siti, "ask", ask);
        Thread.sleep(1100);
        post("reviews/moment", siti, "moment", moment, "review", "Saya ikut");
        signIn("budi@example.com", "budi1234");
        NotificationListActivity n = open(launch(), R.id.notification, NotificationListActivity.class);
        RecyclerView rv = n.findViewById(R.id.recyclerView);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Newest first: the moment comment, then the ask like, then the blog review.
        assertEquals("Komentar baru", texts(row(rv, 0)).get(0));
        assertEquals("Suka baru", texts(row(rv, 1)).get(0));
        Class<?>[] screens = {MomentDetailsActivity.class, AskDetailsActivity.class};
        int[] ids = {moment, ask};
        // For the first two rows only the started intent is checked, by class name and "id" extra;
        // the blog row is followed into the real screen.
        for (int i = 0; i < 2; i++) {
            row(rv, i).performClick();
            Intent intent = next(n);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(ids[i], intent.getIntExtra("id", 0));
        }
        row(rv, 2).performClick();
        BlogDetailsActivity blog = follow(n, BlogDetailsActivity.class);
        // The oldest notification came from the review of blog 1, and its screen shows that blog's
        // title.
        assertTrue(texts(blog.getWindow().getDecorView()).contains("Tiga Hari Keliling Ubud"));
    }
}
