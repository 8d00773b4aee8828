/*
 * Robolectric tests for MainActivity's drawer and the empty device list. Each drawer entry must
 * swap the fragment in main_frame and the toolbar title, the back stack must hold one entry after
 * switching, and back on the device screen must go to the home screen rather than pop. An empty
 * list shows an add button that opens Wi-Fi setup.
 */
package com.zensanor.wifirelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 13: the drawer menu, back on the last screen, and the empty device list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void end() {
        AppHost.endMain();
    }

    static void open(MainActivity main, int position) {
        // Drawer clicks commit fragment transactions through the looper, so idleFor(0) runs them
        // before the test checks.
        shadowOf((ListView) main.findViewById(R.id.list_menu)).performItemClick(position);
        AppHost.idleFor(0);
    }

    static Object shown(MainActivity main) {
        // The fragment now in the main frame, of whatever type.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    @Test
    public void drawerSwitchesScreenAndTitleAndBackOnTheLastScreenGoesHome() {
        AppHost.signIn(AppHost.EMAIL, "Lan", null);
        MainActivity main = AppHost.startMain();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(shown(main) instanceof FragmentControl);
        assertEquals("Thiết bị của tôi", toolbar.getTitle());

        open(main, 1);
        assertTrue(shown(main) instanceof FragmentWifiConfig);
        assertEquals("Cấu hình WiFi", toolbar.getTitle());
        open(main, 2);
        assertTrue(shown(main) instanceof FragmentAccount);
        assertEquals("Tài khoản", toolbar.getTitle());
        open(main, 0);
        assertTrue(shown(main) instanceof FragmentControl);
        assertEquals("Thiết bị của tôi", toolbar.getTitle());
        // Three switches leave a single back stack entry.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        main.onBackPressed();
        // Back starts a home category intent instead of popping, and the shown fragment stays.
        Intent home = shadowOf(AppHost.app()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shown(main) instanceof FragmentControl);
    }

    @Test
    public void emptyListAddButtonOpensTheWifiConfigScreen() {
        AppHost.signIn(AppHost.EMAIL, "Lan", null);
        MainActivity main = AppHost.startMain();
        View add = main.findViewById(R.id.btn_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        AppHost.idleFor(0);
        assertTrue(shown(main) instanceof FragmentWifiConfig);
    }
}
