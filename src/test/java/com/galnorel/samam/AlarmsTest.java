/*
 * Robolectric tests for the Alarms screen, each starting from a signed-in user with no devices.
 * They seed entries under LOGS/<uid> in the Firebase database, open the screen from the main menu,
 * and check the list rows, the not-found text and the offline toast. openAlarms clicks the menu
 * entry and idles the main looper, so database callbacks and view work run before the assertions.
 */
package com.galnorel.samam;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.model.devices.Devices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Alarms screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signedInUser(RuntimeEnvironment.getApplication(), "+97455501234", new Devices());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void openAlarms() {
        activity.findViewById(R.id.menu_alarms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one log entry as a map with the keys id, action, time and type, the shape written to
     * the database. Time uses yyyy-MM-dd HH:mm:ss, and type S or A selects the sensor or the other
     * device icon.
     */
    private static Map<String, Object> log(int id, String action, String time, String type) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("action", action);
        m.put("time", time);
        m.put("type", type);
        return m;
    }

    @Test
    public void logsNewestFirstWithDateAndIcon() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference().child("LOGS").child(uid).setValue(Arrays.asList(
                log(1, "Gas leak", "2024-03-05 14:07:00", "S"),
                log(2, "Valve closed", "2024-03-06 09:30:00", "A")));
        openAlarms();
        assertEquals(activity.getString(R.string.alarms), ((TextView) activity.findViewById(R.id.text_baslik)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        // The RecyclerView creates child rows only once it is measured and laid out, so it gets an
        // exact 1080 by 1920 size before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The expected order is the reverse of insertion because entry 2 has the later time. Times
        // show as dd.MM.yyyy, a space, a line break, a space, then HH:mm, with the seconds
        // dropped.
        String[] actions = {"Valve closed", "Gas leak"};
        String[] dates = {"06.03.2024 \n 09:30", "05.03.2024 \n 14:07"};
        int[] icons = {R.drawable.souniticon, R.drawable.sensoricon};
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(actions[i], ((TextView) row.findViewById(R.id.text_faq_tit)).getText().toString());
            assertEquals(dates[i], ((TextView) row.findViewById(R.id.text_date)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.deviceicon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.txtNotFound).getVisibility());
    }

    @Test
    public void emptyShowsNotFoundAndOfflineToasts() {
        openAlarms();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNotFound).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // Writing false to .info/connected marks the database as offline. Reopening Alarms then
        // shows the network toast while the list stays empty.
        FirebaseDatabase.getInstance().getReference(".info/connected").setValue(false);
        activity.findViewById(R.id.menu_alarms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNotFound).getVisibility());
    }

    @Test
    public void logsLoadOnceTheDatabaseConnects() {
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference(".info/connected").setValue(false);
        db.getReference().child("LOGS").child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .setValue(Arrays.asList(log(1, "Gas leak", "2024-03-05 14:07:00", "S")));
        openAlarms();
        // Logs are seeded while offline and the screen opens before going online. The list must
        // fill only after connected turns true and the looper idles.
        db.getReference(".info/connected").setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.txtNotFound).getVisibility());
    }
}
