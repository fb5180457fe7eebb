/*
 * Robolectric tests that sign in a user with no devices, open the About entry of the main screen
 * and check the intent each link starts. The tap helper clicks a view and pops the next
 * started-activity intent recorded by the shadow. Each tap must therefore start exactly one
 * activity, or the following assertion reads null or a leftover intent.
 */
package com.galnorel.samam;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.model.devices.Devices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The About screen, opened from the main menu: map, dialer, mail and social pages. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signedInUser(app, "+97455501234", new Devices());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_about).performClick();
        // Idling the main looper runs the work posted by the menu click before any About view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void addressPhoneMailAndSocialOpenTheirApps() {
        assertEquals(activity.getString(R.string.about), ((TextView) activity.findViewById(R.id.text_baslik)).getText().toString());
        // Both the text and the icon of each link are tapped, since each must start the same
        // intent.
        for (int id : new int[]{R.id.text_tel_about, R.id.img_tel_about}) {
            Intent dial = tap(id);
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + activity.getString(R.string.phone_number), dial.getDataString());
        }
        for (int id : new int[]{R.id.text_adres_about, R.id.img_adres_about}) {
            Intent map = tap(id);
            assertEquals(Intent.ACTION_VIEW, map.getAction());
            // The address is URI-encoded into the query of a geo URI at 0,0, so for example spaces
            // become %20.
            assertEquals("geo:0,0?q=" + Uri.encode(activity.getString(R.string.address)), map.getDataString());
        }
        Intent mail = tap(R.id.text_email_about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{activity.getString(R.string.email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        String[] pages = {"fb://page/000000000000000", "http://www.twitter.com/examplebrand", "http://instagram.com/_u/examplebrand"};
        int[] buttons = {R.id.btn_fb, R.id.btn_twit, R.id.btn_insta};
        for (int i = 0; i < buttons.length; i++) {
            Intent page = tap(buttons[i]);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }

    @Test
    public void facebookWithoutItsAppOpensTheWebPage() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplebrand"));
        // Registering a handler only for the web URL and turning on checkActivities makes
        // startActivity fail for any intent without a registered handler. The first social
        // button's app URI has none, so it must fall back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        assertEquals(web.getDataString(), tap(R.id.btn_fb).getDataString());
    }
}
