package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import destination.id.android.core.DateUtils;
import destination.id.android.core.Preferences;
import destination.id.android.core.Sync;
import destination.id.android.core.Utils;
import destination.id.android.core.Validator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CoreRulesTest {

    @Test
    public void dateUtilsRules() {
        // The server's times are unix seconds.
        assertEquals(86400000L, DateUtils.fromUnixTime(86400).getTime());
        // A date sent as an ISO string comes back as the same instant.
        Calendar picked = Calendar.getInstance();
        picked.set(1990, Calendar.AUGUST, 17, 10, 30, 0);
        picked.set(Calendar.MILLISECOND, 0);
        Date date = picked.getTime();
        assertEquals(date, DateUtils.fromDateString(DateUtils.toISOString(date)));
        assertEquals(DateUtils.toDisplayString(date), DateUtils.toDisplayString(DateUtils.fromDateString("1990-08-17")));
        assertNull(DateUtils.fromDateString("kemarin"));
        assertTrue(DateUtils.toDisplayString(date).contains("1990"));
    }

    @Test
    public void validatorRules() {
        EditText text = new EditText(RuntimeEnvironment.getApplication());
        text.setText("  ab ");
        assertTrue(Validator.INSTANCE.validateMinLength(text, 2));
        assertFalse(Validator.INSTANCE.validateMinLength(text, 3));
        text.setText("budi@example.com");
        assertTrue(Validator.INSTANCE.validateEmail(text));
        text.setText("budi@");
        assertFalse(Validator.INSTANCE.validateEmail(text));
    }

    @Test
    public void preferencesArraysAndSyncTimes() throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.set("ids", new JSONArray("[3,\"5\",8]"));
        assertEquals(Arrays.asList(3, 5, 8), preferences.getIntegerArray("ids"));
        preferences.set("ids", new JSONArray());
        assertTrue(preferences.getIntegerArray("ids").isEmpty());

        assertTrue(Sync.INSTANCE.isNeeded(RuntimeEnvironment.getApplication(), "news", 60));
        Sync.INSTANCE.setSyncTime(RuntimeEnvironment.getApplication(), "news");
        assertFalse(Sync.INSTANCE.isNeeded(RuntimeEnvironment.getApplication(), "news", 60));
        preferences.set("news", System.currentTimeMillis() - 61 * 60000L);
        assertTrue(Sync.INSTANCE.isNeeded(RuntimeEnvironment.getApplication(), "news", 60));
    }

    @Test
    public void thousandSeparator() {
        assertEquals("1.234.567", Utils.INSTANCE.addThousandSeparator(1234567.0));
        assertEquals("950", Utils.INSTANCE.addThousandSeparator(950.0));
    }
}
