/*
 * Hosts a navigation drawer whose list picks one of three fragments shown in main_frame, plus a
 * toolbar menu item whose icon follows the MQTT connection state. Drawer clicks go through
 * onItemClick to loadFragment, which keeps at most one back-stack entry per fragment class and
 * sets both the checked list row and the title. The drawer toggle reads that checked row back to
 * restore the title when the drawer closes. The MQTT helper is built in onCreate, its client
 * resources are registered on each resume, and onDestroy releases them and disconnects.
 */
package com.zensanor.wifirelay;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensanor.wifirelay.menu.MenuAdapter;
import com.zensanor.wifirelay.menu.MenuItems;
import com.zensanor.wifirelay.menu.MenuObject;
import com.zensanor.wifirelay.mqtt.MqttHelper;

import java.util.List;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle actionBarDrawerToggle;
    ListView listView;
    List<MenuObject> menuItems;
    Fragment fragment;
    FragmentTransaction fragmentTransaction;
    MqttHelper mqttHelper;
    /**
     * Stays null until onCreateOptionsMenu assigns it; the MQTT connect listener changes its icon.
     */
    private MenuItem connectedStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer);

        // The two string ids are only the drawer's open and close content descriptions. The
        // overrides below clear the toolbar title while the drawer is open.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                // code here will execute once the drawer is opened
                super.onDrawerOpened(drawerView);
                setTitle("");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // code here will execute once drawer is closed
                super.onDrawerClosed(drawerView);
                // The checked row, set by loadFragment, indexes menuItems, so the title returns to
                // the name of the fragment last loaded.
                setTitle(menuItems.get(listView.getCheckedItemPosition()).getMenuName());
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        listView = findViewById(R.id.list_menu);

        menuItems = MenuItems.getMenuItems();

        MenuAdapter adapter = new MenuAdapter(MainActivity.this, menuItems);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        mqttHelper = new MqttHelper(getApplicationContext());
        // Swaps the toolbar icon on each connection change, relying on connectedStatus having been
        // assigned once the options menu was created.
        mqttHelper.setOnMqttConnectedChange(new MqttHelper.ConnectListener() {
            @Override
            public void onConnectedChange(boolean state) {
                if (state) {
                    connectedStatus.setIcon(R.drawable.connected);
                } else {
                    connectedStatus.setIcon(R.drawable.disconnected);
                }
            }
        });

        loadFragment(0);     //load fragment home khi mới chạy vào app
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mqttHelper.getMQTTClient().registerResources(this.getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("Destroy", "...");
        // Drops the client resources registered in onPostResume, then the device subscriptions,
        // then the connection.
        mqttHelper.getMQTTClient().unregisterResources();
        mqttHelper.unsubscribeAllDevice();
        mqttHelper.mqttDisconnect();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has restored view state, so the drawer indicator matches the
        // drawer's restored open or closed state.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();

        // With one entry left, popping would undo the first replace and leave main_frame empty.
        // Instead the home screen is started and this activity is left in place.
        if (count == 1) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        loadFragment(pos);
    }

    /**
     * Position 0, 1 or 2 picks the control, Wi-Fi config or account fragment; any other id reuses
     * the fragment from the previous call.
     */
    void loadFragment(final int id) {
        final FragmentManager fm = getSupportFragmentManager();

        switch (id) {
            case 0:
                fragment = new FragmentControl();
                break;

            case 1:
                fragment = new FragmentWifiConfig();
                break;

            case 2:
                fragment = new FragmentAccount();
                break;
        }

        // The class name is both the back-stack name and the fragment tag, so each fragment type
        // gets a single entry.
        String backStateName = fragment.getClass().getName();

        // If an entry with this name exists, everything above it is popped and the new instance is
        // discarded. Example: loading 0 then 1 gives the stack Control, WifiConfig. Loading 0
        // again pops WifiConfig, returns true and commits nothing, leaving a count of 1.
        boolean fragmentPopped = fm.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped && fm.findFragmentByTag(backStateName) == null) {
            fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.main_frame, fragment, backStateName);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.addToBackStack(backStateName);
            fragmentTransaction.commit();

        }
        // onDrawerClosed reads this checked row to set the title, so it must track the fragment
        // shown.
        listView.setItemChecked(id, true);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }

        setTitle(menuItems.get(id).getMenuName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);


        // Kept so the MQTT connect listener can change this item's icon later.
        connectedStatus = menu.findItem(R.id.connect_status);

        return true;
    }
}
