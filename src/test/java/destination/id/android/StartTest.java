/*
 * Launches MainActivity and checks its startup state: the bottom bar on the home tab, a
 * HomeFragment in the content container, and the text Bali somewhere in the window.
 */
package destination.id.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;

import destination.id.android.activities.HomeFragment;
import destination.id.android.activities.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest extends AppTest {

    @Test
    public void launcherSyncsAndOpensHomeTab() {
        MainActivity main = launch();
        BottomNavigationView bar = main.findViewById(R.id.bottomNavigationView);
        assertEquals(R.id.home_tab, bar.getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof HomeFragment);
        List<String> shown = texts(main.getWindow().getDecorView());
        // The collected texts are printed and also used as the assertion message, so a missing
        // Bali shows what was on screen instead.
        System.out.println(shown);
        assertTrue(shown.toString(), shown.contains("Bali"));
    }
}
