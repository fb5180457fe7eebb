/*
 * Hosts the signed-in app. onCreate attaches this activity as click listener to the menu button
 * and to each entry of MENU_IDS, fills the user name from the stored profile, and places
 * DevicesFragment in main_container. onClick sends each menu entry through openMenu, which swaps
 * the fragment and then moves the highlight through selectMenu. Setup buttons and FAQ rows open
 * detail screens through openDetail, which leaves the highlight alone. Device data is reread from
 * the DEVICES preference whenever a screen needs it, so each new Devices screen sees what was last
 * saved.
 */
package com.galnorel.samam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.qualeno.mylib.MyFragmentActivity;
import com.qualeno.mylib.Util;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.fragment.AboutFragment;
import com.galnorel.samam.fragment.AddSOFragment;
import com.galnorel.samam.fragment.AddSensorFragment;
import com.galnorel.samam.fragment.AlarmsFragment;
import com.galnorel.samam.fragment.DevicesFragment;
import com.galnorel.samam.fragment.FaqDetailFragment;
import com.galnorel.samam.fragment.FaqsFragment;
import com.galnorel.samam.fragment.ProfileFragment;
import com.galnorel.samam.fragment.SetupFragment;
import com.galnorel.samam.model.Faq;
import com.galnorel.samam.model.devices.Actuator;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.devices.Sensor;
import com.galnorel.samam.model.profile.Profile;

import java.util.Random;

/**
 * Main screen after sign-in: a side menu and one container (main_container) for the screens.
 * Devices is shown first. Clicks of the setup buttons and of the FAQ rows come here too.
 */
public class MainActivity extends MyFragmentActivity implements View.OnClickListener {
    /**
     * The seven side-menu entries. onCreate uses this array to attach the click listener, and
     * selectMenu walks it to highlight one entry, so a new entry must be added here to get both.
     * selectMenu casts each id to TextView, so every id here must be a TextView in activity_main.
     */
    private static final int[] MENU_IDS = {R.id.menu_devices, R.id.menu_setup, R.id.menu_alarms,
            R.id.menu_help, R.id.menu_profile, R.id.menu_about, R.id.menu_logout};
    /**
     * Side menu container; the menu button, onClick and onBackPressed all open or close it at the
     * START edge.
     */
    private DrawerLayout drawerLayout;
    /**
     * textBaslik is set by screens through setBaslik; textUserName is refreshed by
     * onProfileChange.
     */
    private TextView textBaslik, textUserName;
    /**
     * One random source shared by every newSensorId call.
     */
    private Random r = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getChild results are cast directly, so each id must exist in activity_main with the
        // matching view type.
        drawerLayout = (DrawerLayout) getChild(R.id.drawer_layout);
        textBaslik = (TextView) getChild(R.id.text_baslik);
        textUserName = (TextView) getChild(R.id.text_user_name);
        textBaslik.setTypeface(getTypeFaces().bold);
        textUserName.setTypeface(getTypeFaces().bold);
        // The menu button and the menu entries share one listener; onClick tells them apart by
        // view id.
        getChild(R.id.btn_menu).setOnClickListener(this);
        for (int id : MENU_IDS) {
            getChild(id).setOnClickListener(this);
        }
        // Fills the name before the first screen shows; with no stored profile the name stays
        // empty.
        onProfileChange();
        // LINK comes from a notification; "actuator" opens Devices on the actuators tab.
        openDetail(R.id.main_container, DevicesFragment.newInstance(getDevices(), this, getIntent().getStringExtra(Constants.KEY_LINK)));
        // openDetail does not touch the menu highlight, so the Devices entry is selected here by
        // hand.
        onDevicesFragmentCalled();
    }

    /**
     * Parses the DEVICES preference with Gson. If the parse yields null, an empty Devices is
     * returned, so callers never get null.
     */
    private Devices getDevices() {
        Devices devices = getGson().fromJson(Util.getPref(this, Constants.KEY_DEVICES), Devices.class);
        return devices != null ? devices : new Devices();
    }

    public void setBaslik(String baslik) {
        textBaslik.setText(baslik);
    }

    /**
     * For screens that open Devices themselves, as AddSOFragment does after setup, so the
     * highlight follows the screen.
     */
    public void onDevicesFragmentCalled() {
        selectMenu(R.id.menu_devices);
    }

    /**
     * Same as above for the Setup entry; AddSOFragment calls it when Try again returns to Setup.
     */
    public void onSetUpFragmentCalled() {
        selectMenu(R.id.menu_setup);
    }

    /**
     * Exactly one entry ends up selected, bold and lightness_blue; every other entry is reset to
     * regular and colorPrimaryDark. An id that is not in MENU_IDS leaves all entries reset.
     */
    private void selectMenu(int menuId) {
        for (int id : MENU_IDS) {
            TextView item = (TextView) getChild(id);
            item.setSelected(id == menuId);
            item.setTypeface(id == menuId ? getTypeFaces().bold : getTypeFaces().regular);
            item.setTextColor(getResources().getColor(id == menuId ? R.color.lightness_blue : R.color.colorPrimaryDark));
        }
    }

    /**
     * Rereads the USER preference on each call; a missing preference, profile or user shows an
     * empty name instead of failing.
     */
    public void onProfileChange() {
        Profile profile = getGson().fromJson(Util.getPref(this, Constants.KEY_USER), Profile.class);
        textUserName.setText(profile != null && profile.getUser() != null ? profile.getUser().getName() : "");
    }

    /**
     * Signs out, forgets the stored user and opens the sign-in form without the splash.
     */
    public void logOut() {
        // Firebase sign-out comes first, then every account preference (user, sign-in id, devices,
        // logs, MQTT) is removed so the next sign-in starts empty.
        FirebaseAuth.getInstance().signOut();
        Util.removePref(this, Constants.KEY_USER);
        Util.removePref(this, Constants.KEY_SIGN);
        Util.removePref(this, Constants.KEY_DEVICES);
        Util.removePref(this, Constants.KEY_LOGS_PREF);
        Util.removePref(this, Constants.KEY_MQTT);
        Intent intent = new Intent(this, LoginActivity.class);
        // LoginActivity builds its splash only when SPLASH is absent or false.
        intent.putExtra(Constants.KEY_SPLASH, true);
        startActivity(intent);
        // finish() removes this activity from the back stack, so Back from the sign-in form does
        // not return to the menu.
        finish();
    }

    /**
     * A new sensor id in 100..1000 (the range DevicesFragment uses) that no stored device has.
     */
    private int newSensorId() {
        // Loads the stored devices once, then redraws until the id clashes with no sensor and no
        // actuator. contains relies on each type's equals; Actuator.equals compares ids only.
        Devices devices = getDevices();
        int id;
        do {
            // nextInt(901) gives 0..900, so the id falls in 100..1000 inclusive: a draw of 0 gives
            // 100, and a draw of 900 gives 1000.
            id = r.nextInt(901) + 100;
        } while (devices.getSensors().contains(new Sensor(id)) || devices.getActuators().contains(new Actuator(id)));
        return id;
    }

    /**
     * Swaps the screen first, then moves the highlight, so the menu always matches what is shown.
     */
    private void openMenu(int menuId, Fragment fragment) {
        openDetail(R.id.main_container, fragment);
        selectMenu(menuId);
    }

    @Override
    public void onClick(View view) {
        // Cases that break go on to close the drawer at the end. The menu button returns early
        // because it toggles the drawer itself, and logout returns early because the activity is
        // finishing.
        switch (view.getId()) {
            case R.id.btn_menu:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                return;
            case R.id.menu_devices:
                // Reads the devices fresh each time, so changes saved by other screens show up.
                openMenu(R.id.menu_devices, DevicesFragment.newInstance(getDevices(), this));
                break;
            case R.id.menu_setup:
                openMenu(R.id.menu_setup, SetupFragment.newInstance());
                break;
            case R.id.menu_alarms:
                openMenu(R.id.menu_alarms, AlarmsFragment.newInstance());
                break;
            case R.id.menu_help:
                openMenu(R.id.menu_help, FaqsFragment.newInstance());
                break;
            case R.id.menu_profile:
                openMenu(R.id.menu_profile, ProfileFragment.newInstance());
                break;
            case R.id.menu_about:
                openMenu(R.id.menu_about, AboutFragment.newInstance());
                break;
            case R.id.menu_logout:
                logOut();
                return;
            case R.id.btn_add_sensor:
                // The new sensor gets an unused id before its form opens.
                openDetail(R.id.main_container, AddSensorFragment.newInstance(new Sensor(newSensorId())));
                break;
            case R.id.btn_add_so_unit:
                openDetail(R.id.main_container, AddSOFragment.newInstance());
                break;
            case R.id.faq_item:
                // A FAQ row carries its Faq as the view tag; a row without one opens nothing and
                // only closes the drawer.
                if (view.getTag() instanceof Faq) {
                    openDetail(R.id.main_container, FaqDetailFragment.newInstance((Faq) view.getTag()));
                }
                break;
        }
        // Reached by every case that breaks, and by any unmatched id, since the switch has no
        // default.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open side menu first; only when the menu is closed does Back leave the
        // screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
