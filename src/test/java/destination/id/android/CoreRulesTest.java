/*
 * Unit tests of the app's core helpers, run under Robolectric with the application created lazily:
 * date conversion and display, text-field validation, preference arrays and sync timestamps, grid
 * cell spacing, and number formatting. Each test builds its own inputs and checks them with plain
 * assertions. Preferences and Sync are both used through the application context, and the sync
 * test expects a value written with Preferences to change what Sync reports.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.facebook.soloader.SoLoader;

import destination.id.android.adapters.GridSpacingItemDecoration;

import destination.id.android.core.DateUtils;
import destination.id.android.core.Preferences;
import destination.id.android.core.Sync;
import destination.id.android.core.Utils;
import destination.id.android.core.Validator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CoreRulesTest {

    /**
     * Puts SoLoader into test mode before each test, ahead of any code under test.
     */
    @Before
    public void soLoaderTestMode() {
        SoLoader.setInTestMode();
    }

    @Test
    public void dateUtilsRules() {
        // The server's times are unix seconds.
        assertEquals(86400000L, DateUtils.fromUnixTime(86400).getTime());
        // A date sent as an ISO string comes back as the same instant.
        Calendar picked = Calendar.getInstance();
        // set(year, month, day, hour, minute, second) keeps whatever milliseconds getInstance()
        // captured, so the next line clears them to make the instant exact.
        picked.set(1990, Calendar.AUGUST, 17, 10, 30, 0);
        picked.set(Calendar.MILLISECOND, 0);
        // Without the cleared milliseconds, the equality after the ISO string round trip would
        // depend on when the test runs.
        Date date = picked.getTime();
        assertEquals(date, DateUtils.fromDateString(DateUtils.toISOString(date)));
        // Only the displayed day is compared here: a date-only ISO string must display the same as
        // the picked date and time.
        assertEquals(DateUtils.toDisplayString(date), DateUtils.toDisplayString(DateUtils.fromDateString("1990-08-17")));
        // Text that is not a date gives null rather than an exception.
        assertNull(DateUtils.fromDateString("kemarin"));
        assertTrue(DateUtils.toDisplayString(date).contains("1990"));
    }

    @Test
    public void validatorRules() {
        // A real EditText on the Robolectric application, because the validator takes the field
        // itself, not a string.
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setText("  ab ");
        // "  ab " is five characters but trims to "ab", so a minimum of 2 passes and a minimum of
        // 3 fails.
        assertTrue(Validator.INSTANCE.validateMinLength(text, 2));
        assertFalse(Validator.INSTANCE.validateMinLength(text, 3));
        text.setText("budi@example.com");
        assertTrue(Validator.INSTANCE.validateEmail(text));
        text.setText("budi@");
        // An address with nothing after the at sign is rejected.
        assertFalse(Validator.INSTANCE.validateEmail(text));
    }

    @Test
    public void preferencesArraysAndSyncTimes() throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // The array mixes numbers with the numeric string "5", and all of them read back as the
        // integers 3, 5, 8.
        preferences.set("ids", new JSONArray("[3,\"5\",8]"));
        assertEquals(Arrays.asList(3, 5, 8), preferences.getIntegerArray("ids"));
        // An empty stored array reads back as an empty list, not null.
        preferences.set("ids", new JSONArray());
        assertTrue(preferences.getIntegerArray("ids").isEmpty());

        // Nothing is saved under "news" yet, so a sync is reported as needed.
        assertTrue(Sync.INSTANCE.isNeeded(RuntimeEnvironment.getApplication(), "news", 60));
        Sync.INSTANCE.setSyncTime(RuntimeEnvironment.getApplication(), "news");
        assertFalse(Sync.INSTANCE.isNeeded(RuntimeEnvironment.getApplication(), "news", 60));
        // Writing the key directly through Preferences, 61 × 60000 ms in the past, puts it one
        // minute beyond the 60 limit. This shows Sync reads the same stored value and that the
        // limit is counted in minutes.
        preferences.set("news", System.currentTimeMillis() - 61 * 60000L);
        assertTrue(Sync.INSTANCE.isNeeded(RuntimeEnvironment.getApplication(), "news", 60));
    }

    @Test
    public void gridSpacingLeavesEqualGapsBetweenCells() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The same two-span grid with spacing 5 is checked in both orientations. In a horizontal
        // grid the spans run down a column, so each assertion swaps its axis.
        for (int orientation : new int[]{GridLayoutManager.VERTICAL, GridLayoutManager.HORIZONTAL}) {
            RecyclerView grid = new RecyclerView(context);
            grid.setLayoutManager(new GridLayoutManager(context, 2, orientation, false));
            grid.addItemDecoration(new GridSpacingItemDecoration(2, 5, false));
            grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                    View cell = new View(context);
                    // Each cell fills the span direction (-1 is MATCH_PARENT) and is 100 px long
                    // the other way, so four items form two lines of two.
                    cell.setLayoutParams(orientation == GridLayoutManager.VERTICAL ? new RecyclerView.LayoutParams(-1, 100) : new RecyclerView.LayoutParams(100, -1));
                    return new RecyclerView.ViewHolder(cell) {};
                }
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
                public int getItemCount() { return 4; }
            });
            // Measuring and laying out at exactly 1000×1000 px gives the cells real positions
            // without a window.
            int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
            grid.measure(exactly, exactly);
            grid.layout(0, 0, 1000, 1000);
            Rect first = bounds(grid, 0), second = bounds(grid, 1), third = bounds(grid, 2);
            boolean vertical = orientation == GridLayoutManager.VERTICAL;
            // Cells 0 and 1 share a line across the spans; cell 2 starts the next line.
            assertEquals(5, vertical ? second.left - first.right : second.top - first.bottom);
            // Cell 2 begins the second line, so this is the gap between lines, also 5.
            assertEquals(5, vertical ? third.top - first.bottom : third.left - first.right);
            // The first cell starts at 0 across the spans, so with these arguments no spacing is
            // added at the outer edge.
            assertEquals(0, vertical ? first.left : first.top);
        }
    }

    /**
     * Returns a cell's frame from its edges relative to the grid. The view holder exists because
     * all four cells fit inside the 1000 px layout.
     */
    private static Rect bounds(RecyclerView grid, int position) {
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        return new Rect(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
    }

    @Test
    public void thousandSeparator() {
        // Digits are grouped in threes with dots and the ".0" fraction is dropped; 950 is under a
        // thousand and gets no separator.
        assertEquals("1.234.567", Utils.INSTANCE.addThousandSeparator(1234567.0));
        assertEquals("950", Utils.INSTANCE.addThousandSeparator(950.0));
    }
}
