/*
 * Hosts a bottom navigation bar and swaps one of four fragments into the content container when a
 * tab is selected. onCreate installs the selection listener and turns off shifting mode. It then
 * selects the home tab, or the tab passed in the "initial" extra. Each selection goes through the
 * listener to setFragment, which replaces the current fragment.
 */
package destination.id.android.activities

import android.os.Bundle
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.menu.MenuItemImpl
import android.view.MenuItem

import destination.id.android.R
import destination.id.android.activities.destinations.DestinationIndexFragment
import destination.id.android.activities.moments.MomentIndexFragment
import destination.id.android.activities.profiles.ProfileFragment

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    val aku = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Returning false tells the view not to mark the item as selected itself, so the item is
        // checked by hand after the fragment is swapped.
        val listener: BottomNavigationView.OnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener{
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                setFragment(menuItem.itemId)
                menuItem.setChecked(true)
                return false
            }
        }

        // The listener must be set before selectedItemId below, because setting that id calls the
        // listener, and that call loads the first fragment.
        bottomNavigationView.setOnNavigationItemSelectedListener(listener)
        disableShiftMode()

        bottomNavigationView.selectedItemId = R.id.home_tab

        // 0 means no extra was sent, so home stays selected. Otherwise, for example with
        // R.id.moment_tab, a second selection replaces the home fragment with MomentIndexFragment.
        var initialTab = intent.getIntExtra("initial", 0)
        if (initialTab != 0) {
            bottomNavigationView.selectedItemId = initialTab
        }
    }

    //Fragment Setter Called On Tab Click
    fun setFragment(menuItemSelectedID: Int) {
        var fragment: Fragment
        // Any id other than the first three, including an unknown one, falls through to
        // ProfileFragment.
        if (menuItemSelectedID == R.id.home_tab) {
            fragment = HomeFragment()
        } else if (menuItemSelectedID == R.id.destination_tab) {
            fragment = DestinationIndexFragment()
        } else if (menuItemSelectedID == R.id.moment_tab) {
            fragment = MomentIndexFragment()
        }  else {
           fragment = ProfileFragment()
        }
        // A new fragment is built on every call, and replace removes whatever sits in
        // R.id.content, so returning to a tab shows a fresh instance.
        var transaction : FragmentTransaction = getSupportFragmentManager().beginTransaction()
        transaction.replace(R.id.content, fragment)
        transaction.commit()
    }

    //Used to Disable Shifting Mode
    fun disableShiftMode() {
        var menuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        try {
            // Reaches the menu view's private mShiftingMode flag by reflection; if the field is
            // missing or can't be set, the catch blocks end the method quietly.
            var shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            for (i in 0..menuView.childCount - 1) {
                val iconMenu : BottomNavigationItemView = menuView.getChildAt(i) as BottomNavigationItemView
                iconMenu.setShiftingMode(false)
                val itemData : MenuItemImpl = iconMenu.itemData
                // Re-applying each item's current checked state refreshes its display under the
                // new non-shifting mode.
                iconMenu.setChecked(itemData.isChecked)
            }
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }
    }
}
