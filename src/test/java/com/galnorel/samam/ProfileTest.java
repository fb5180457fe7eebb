/*
 * Robolectric tests for the profile screen reached from the main menu. They edit the name, pick
 * country and city from a searchable list, and save, then read the USERS/uid record from the
 * Firebase database, the USER preference and the toast. Validation covers an unchanged form, a
 * blank name and a short Qatar number. A new number must pass an SMS code dialog and then signs
 * the user out. setUp leaves the profile screen open for the same seeded user each time, and the
 * helpers idle the main looper so posted UI work and database callbacks run before assertions.
 */
package com.galnorel.samam;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnorel.samam.activity.LoginActivity;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.model.profile.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.qualeno.mylib.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Profile screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Application app;
    private MainActivity activity;
    private String uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signedInUser(app, "+97455501234", new Devices());
        // The signed-in user's uid keys the database record that record() reads.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test starts on the profile screen, opened as a user would from the menu.
        activity.findViewById(R.id.menu_profile).performClick();
        idle();
    }

    /**
     * Runs everything queued on the main looper, so posted click handling and database listeners
     * have run before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Unlike click, type does not idle the looper; any work that setText posts waits for the next
     * click or idle.
     */
    private void type(int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Opens a picker and taps the entry with that name; returns how many entries it listed. */
    private int pick(int field, int item, String search, String name) {
        click(field);
        // Clicking the field must show the picker panel in place of the form.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_location).getVisibility());
        type(R.id.edt_search, search);
        ListView list = activity.findViewById(R.id.reycyle_location);
        // The count is taken after the search text is set, so it is the filtered number of
        // entries, e.g. 1 for WAK in the city list.
        int count = list.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Each row is built fresh from the adapter with getView and its name TextView clicked
            // when it matches; every matching row is clicked, not only the first.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(item);
            if (row.getText().toString().equals(name)) {
                row.performClick();
                idle();
            }
        }
        // After a pick the picker closes and the form's scroll view is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollView).getVisibility());
        return count;
    }

    private User record() {
        // A one-element array lets the anonymous listener hand the value out; it stays null if the
        // listener has not fired by the time idle returns.
        final User[] user = new User[1];
        FirebaseDatabase.getInstance().getReference().child("USERS").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                user[0] = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The test relies on the single-value listener having fired during this idle.
        idle();
        return user[0];
    }

    @Test
    public void savesNameAndCityFromThePicker() {
        assertEquals(activity.getString(R.string.profile), text(R.id.text_baslik));
        // The seeded sign-in shows as Qatar, with dial code +974 split off the stored number, the
        // 8-digit local part 55501234, and Doha as city.
        assertEquals("Test User", text(R.id.u_name));
        assertEquals("Qatar", text(R.id.text_country));
        assertEquals("+974", text(R.id.c_code));
        assertEquals("55501234", text(R.id.mobile_num));
        assertEquals("Doha", text(R.id.text_city));

        type(R.id.u_name, "New Name");
        // Searching WAK leaves exactly one city, Al Wakrah, so the search ignores case.
        assertEquals(1, pick(R.id.text_city, R.id.itemCity, "WAK", "Al Wakrah"));
        assertEquals("Al Wakrah", text(R.id.text_city));
        click(R.id.btn_save);

        // The save must reach both the database record and the stored USER preference, which holds
        // Profile JSON wrapping the user.
        User saved = record();
        assertEquals("New Name", saved.getName());
        assertEquals("Al Wakrah", saved.getCity());
        User pref = new Gson().fromJson(Util.getPref(app, "USER"), Profile.class).getUser();
        assertEquals("New Name", pref.getName());
        assertEquals("Al Wakrah", pref.getCity());
        assertEquals(activity.getString(R.string.profile_update_success), ShadowToast.getTextOfLatestToast());
        // The user name text outside the profile screen must follow the new name too.
        assertEquals("New Name", text(R.id.text_user_name));
    }

    @Test
    public void countryPickerSetsDialCodeAndLimitsCities() {
        // With an empty search the country list holds 6 entries. Picking United Arab Emirates sets
        // the dial code to +971 and clears city and mobile, so no Qatar city or number stays with
        // the new country.
        assertEquals(6, pick(R.id.text_country, R.id.itemCountry, "", "United Arab Emirates"));
        assertEquals("+971", text(R.id.c_code));
        assertEquals("", text(R.id.text_city));
        assertEquals("", text(R.id.mobile_num));
        // The city list is then limited to that country's 3 cities.
        assertEquals(3, pick(R.id.text_city, R.id.itemCity, "", "Dubai"));
        assertEquals("Dubai", text(R.id.text_city));
    }

    @Test
    public void unchangedEmptyNameAndShortQatarNumberAreRefused() {
        // Saving with nothing changed shows an alert with the didyouchange message instead of
        // saving.
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.didyouchange), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A name that is only a space is refused as blank, shown as an error on the field.
        type(R.id.u_name, " ");
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.usernameleftblank), ((EditText) activity.findViewById(R.id.u_name)).getError().toString());

        type(R.id.u_name, "Test User");
        // Seven digits is one short of a Qatar local number such as 55501234, so the field gets
        // invalid_qatar_mobile and the stored mobile keeps its seeded value.
        type(R.id.mobile_num, "5550123");
        click(R.id.btn_save);
        assertEquals(activity.getString(R.string.invalid_qatar_mobile), ((EditText) activity.findViewById(R.id.mobile_num)).getError().toString());
        assertEquals("+97455501234", record().getMobile());
    }

    @Test
    public void newNumberGoesThroughSmsCodeThenLogsOut() {
        // A valid changed number is not saved at once; it starts SMS verification, and TestSupport
        // reports the code that was sent.
        type(R.id.mobile_num, "55509876");
        click(R.id.btn_save);
        String code = TestSupport.smsCode();
        Dialog sms = ShadowDialog.getLatestDialog();
        ((EditText) sms.findViewById(R.id.edtActivationcode)).setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        // No button is clicked; setting the text is enough for the dialog to check the code.
        idle();
        assertEquals("Invalid code entered...", ShadowToast.getTextOfLatestToast());
        // The dialog is fetched again and must still be showing, so a wrong code leaves room to
        // retry.
        sms = ShadowDialog.getLatestDialog();
        assertTrue(sms.isShowing());

        ((EditText) sms.findViewById(R.id.edtActivationcode)).setText(code);
        idle();
        // With the right code the new number is written to the record, then the user is signed
        // out, sent to LoginActivity, and the activity finishes.
        assertEquals("+97455509876", record().getMobile());
        assertEquals(activity.getString(R.string.sign_in_changed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longLocalNumberIsShownWholeAndKept() {
        // The country and a UAE number are written straight into the database, then Profile is
        // opened again from the menu, so the screen loads them fresh.
        FirebaseDatabase.getInstance().getReference().child("USERS").child(uid).child("country").setValue("United Arab Emirates");
        FirebaseDatabase.getInstance().getReference().child("USERS").child(uid).child("mobile").setValue("+971501234567");
        click(R.id.menu_profile);
        assertEquals("+971", text(R.id.c_code));
        // The local part is everything after the four-character dial code: 9 digits here, more
        // than Qatar's 8, shown whole.
        assertEquals("501234567", text(R.id.mobile_num));
        type(R.id.u_name, "New Name");
        click(R.id.btn_save);
        assertEquals("New Name", record().getName());
        // A name-only save must keep the stored number, so the longer local part survives being
        // joined back to the dial code.
        assertEquals("+971501234567", record().getMobile());
    }

    @Test
    public void closingTheSmsDialogLeavesTheFormFocusable() {
        type(R.id.mobile_num, "55509876");
        click(R.id.btn_save);
        // Cancelling the SMS dialog must leave the activity window without FLAG_NOT_FOCUSABLE, so
        // the form can take input again.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
