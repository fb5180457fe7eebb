/*
 * Robolectric tests that build MainActivity for a user signed in through TestSupport and check
 * what the main screen shows. A LINK extra of actuator opens the devices screen on its actuator
 * list. Each menu entry swaps the fragment in main_container and sets the title text and the
 * entry's selected state. The logout entry signs out of Firebase, removes the stored preferences,
 * finishes the activity and starts LoginActivity showing its form rather than its splash.
 */
package com.galnorel.samam;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galnorel.samam.activity.LoginActivity;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.ActuatorsArrayAdapter;
import com.galnorel.samam.adapter.SensorsArrayAdapter;
import com.galnorel.samam.fragment.AboutFragment;
import com.galnorel.samam.fragment.AlarmsFragment;
import com.galnorel.samam.fragment.DevicesFragment;
import com.galnorel.samam.fragment.FaqsFragment;
import com.galnorel.samam.fragment.ProfileFragment;
import com.galnorel.samam.fragment.SetupFragment;
import com.galnorel.samam.model.devices.Actuator;
import com.galnorel.samam.model.devices.Devices;
import com.google.firebase.auth.FirebaseAuth;
import com.qualeno.mylib.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's menu and LINK, and log out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application instance, used as the context for stored preferences and for
     * building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Called before the sign-in, so anything reset clears cannot undo the user set up on the
        // next line.
        TestSupport.reset();
        // Every test starts signed in with an empty device list; the first test signs in again
        // with a number and devices of its own.
        TestSupport.signedInUser(app, "+97455577777", new Devices());
    }

    /**
     * Reads a TextView's current text as a String, so it can be compared with the strings returned
     * by getString.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void linkOpensActuatorsTab_menuOpensEachScreenWithItsTitle() throws Exception {
        // One actuator with id 201 replaces the empty list from setUp, so the devices screen has a
        // row to show and the empty-sensor placeholder must stay GONE.
        Devices devices = new Devices();
        devices.getActuators().add(new Actuator(201));
        TestSupport.signedInUser(app, "+97455577778", devices);
        // The value actuator matches what MyFirebaseMessagingServiceTest expects the messaging
        // service to put on notifications for actuator messages.
        Intent intent = new Intent(app, MainActivity.class).putExtra("LINK", "actuator");
        // setup() runs create, start, resume and makes the activity visible, so the LINK handling
        // is done before anything is checked.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof DevicesFragment);
        assertEquals(a.getString(R.string.devices), text(a, R.id.text_baslik));
        assertEquals("Test User", text(a, R.id.text_user_name));
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getAdapter() instanceof ActuatorsArrayAdapter);
        assertEquals(View.GONE, a.findViewById(R.id.rl_empty_sensor).getVisibility());

        // The three arrays are parallel: index i pairs a menu button with the fragment class and
        // the title string it must bring up. Devices comes last, so the loop ends back on the
        // devices screen.
        int[] menus = {R.id.menu_setup, R.id.menu_alarms, R.id.menu_help, R.id.menu_profile, R.id.menu_about, R.id.menu_devices};
        Class<?>[] screens = {SetupFragment.class, AlarmsFragment.class, FaqsFragment.class, ProfileFragment.class, AboutFragment.class, DevicesFragment.class};
        int[] titles = {R.string.set_up, R.string.alarms, R.string.help_center, R.string.profile, R.string.about, R.string.devices};
        for (int i = 0; i < menus.length; i++) {
            a.findViewById(menus[i]).performClick();
            // The click's fragment transaction is posted, so the main looper is idled before the
            // container is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], a.getSupportFragmentManager().findFragmentById(R.id.main_container).getClass());
            assertEquals(a.getString(titles[i]), text(a, R.id.text_baslik));
            // The clicked entry itself must show as selected, so the menu marks the current
            // screen.
            assertTrue(a.findViewById(menus[i]).isSelected());
        }
        // Reopened from the menu, the devices screen shows the sensor list, not the actuator list
        // that LINK chose at start.
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getAdapter() instanceof SensorsArrayAdapter);
    }

    @Test
    public void logOutSignsOutClearsUserAndOpensLoginWithoutSplash() {
        // Built without extras, so this run takes the default path with no LINK.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.menu_logout).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Each of these preference keys must be gone after logout; the key is passed as the
        // assertion message, so a failure names it.
        for (String key : new String[]{"USER", "SIGN", "DEVICES", "LOGS", "MQTT_LOCAL"}) {
            assertFalse(key, Util.hasPref(app, key));
        }
        assertTrue(a.isFinishing());
        // The shadow keeps the intent the activity fired, so its component shows which screen
        // logout leads to.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is reused, so whatever it carries decides the splash and form
        // visibility checked below; only create() is run.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).create().get();
        assertEquals(View.GONE, login.findViewById(R.id.splash_bg).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(login.getString(R.string.sign_in), ((TextView) login.findViewById(R.id.title)).getText().toString());
    }
}
