/*
 * Runs LoginActivity through its splash, language switch, country and city pickers, and the phone
 * sign-in and registration flows, against the backend set up by TestSupport. Helpers drive the
 * form. pick filters a picker and taps its first row, requestCode types a number and presses
 * login, and enterCode types the SMS code into the latest dialog and idles; the tests expect that
 * alone to finish the flow. Outcomes are read from the next started activity, alert and toast
 * shadows, saved preferences, and Firebase paths fetched through read. Several cases seed a
 * registered user and then sign out, so only the activity's own flow signs back in.
 */
package com.galnorel.samam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnorel.samam.activity.LoginActivity;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.model.Mqtt;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.devices.Sensor;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, language, country/city pickers, sign-in and registration by phone. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The +974 country code joined with the local number 55512345 that the tests type.
     */
    private static final String MOBILE = "+97455512345";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();
    private ActivityController<LoginActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private LoginActivity start() {
        // setup runs through visible; the first test drives the lifecycle steps by hand instead,
        // so it can see the splash.
        controller = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the picker of the field, searches and taps the first row. */
    private static void pick(Activity a, int field, String search, int item) {
        // Opens the field's picker, filters by the search text, and clicks the item view the
        // adapter builds for row 0, so the first match after filtering is chosen.
        a.findViewById(field).performClick();
        ((EditText) a.findViewById(R.id.edt_search)).setText(search);
        ListView list = a.findViewById(R.id.reycyle_location);
        list.getAdapter().getView(0, null, list).findViewById(item).performClick();
    }

    private static void requestCode(Activity a, String number) {
        ((EditText) a.findViewById(R.id.mobile_num)).setText(number);
        a.findViewById(R.id.btn_login).performClick();
        idle();
    }

    private static EditText codeField() {
        // The code goes into the most recent dialog, which is the one shown after requestCode.
        return ShadowDialog.getLatestDialog().findViewById(R.id.edtActivationcode);
    }

    private static void enterCode(String code) {
        codeField().setText(code);
        idle();
    }

    private static void assertOpensMain(Activity a) {
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Reads any Firebase path once and casts the value to type. The answer arrives during idle,
     * and the result stays null when the path is empty or the read is cancelled.
     */
    private static <T> T read(String path, Class<T> type) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return type.cast(value[0]);
    }

    @Test
    public void startShowsSplashThenSignInForm_signedInUserGoesToMain() {
        // Only create runs here, so the splash can be checked before start and resume.
        controller = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).create();
        LoginActivity a = controller.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_bg).getVisibility());
        controller.start().postCreate(null).resume().visible();
        // One second of looper time lets the splash give way to the sign-in form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, a.findViewById(R.id.splash_bg).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
        assertEquals("Sign In", text(a, R.id.title));
        // u_name belongs to registration; sign-in mode hides it.
        assertEquals(View.GONE, a.findViewById(R.id.u_name).getVisibility());

        // Once a user is signed in, a fresh start goes straight to MainActivity and finishes.
        TestSupport.signIn(MOBILE);
        assertOpensMain(start());
    }

    @Test
    public void languageDialogSwitchesToArabicAndBack() {
        LoginActivity a = start();
        a.findViewById(R.id.txtLang).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtArabic).performClick();
        idle();
        // The activity is fetched from the controller again after the switch, before its texts are
        // read.
        a = controller.get();
        assertTrue(Util.getPrefBoolean(app, "CHANGE_LANGUAGE"));
        assertEquals("عربي", text(a, R.id.txtLang));
        assertEquals("تسجيل الدخول", text(a, R.id.title));
        // the next start of the process: App applies the saved language
        RuntimeEnvironment.setQualifiers("en");
        ((App) app).onCreate();
        assertEquals("تسجيل الدخول", app.getString(R.string.sign_in));

        a.findViewById(R.id.txtLang).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txtEnglish).performClick();
        idle();
        a = controller.get();
        assertFalse(Util.getPrefBoolean(app, "CHANGE_LANGUAGE"));
        assertEquals("English", text(a, R.id.txtLang));
        assertEquals("Sign In", text(a, R.id.title));
    }

    @Test
    public void countryAndCityPickersSearchAndFill() {
        LoginActivity a = start();
        a.findViewById(R.id.btn_sign_in).performClick();
        // In registration mode, the number field stays disabled until a country is chosen.
        assertFalse(a.findViewById(R.id.mobile_num).isEnabled());
        a.findViewById(R.id.text_country).performClick();
        ListView list = a.findViewById(R.id.reycyle_location);
        // The country picker lists 6 entries unfiltered; searching "AR" narrows it to 3.
        assertEquals(6, list.getAdapter().getCount());
        ((EditText) a.findViewById(R.id.edt_search)).setText("AR");
        assertEquals(3, list.getAdapter().getCount());
        pick(a, R.id.text_country, "qat", R.id.itemCountry);
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
        assertEquals("Qatar", text(a, R.id.text_country));
        // Choosing Qatar fills the dial code and enables the number and city fields.
        assertEquals("+974", text(a, R.id.c_code));
        assertTrue(a.findViewById(R.id.mobile_num).isEnabled());
        assertTrue(a.findViewById(R.id.text_city).isEnabled());

        a.findViewById(R.id.text_city).performClick();
        // The city picker lists 4 entries for Qatar.
        assertEquals(4, list.getAdapter().getCount());
        pick(a, R.id.text_city, "wak", R.id.itemCity);
        assertEquals("Al Wakrah", text(a, R.id.text_city));
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void signInWithCodeWritesPrefsAndOpensMain() throws Exception {
        Devices devices = new Devices();
        devices.getSensors().add(new Sensor(123));
        TestSupport.signedInUser(app, MOBILE, devices);
        FirebaseAuth.getInstance().signOut();
        // Preferences are cleared, so every value checked below must have been written by this
        // sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();

        LoginActivity a = start();
        pick(a, R.id.text_country, "qat", R.id.itemCountry);
        requestCode(a, "55512345");
        enterCode(TestSupport.smsCode());
        assertOpensMain(a);
        // SIGN holds the number as mail_or_token JSON, DEVICES the user's devices, USER the
        // profile, LOGS an empty list, and MQTT_LOCAL the broker user, password and address.
        assertEquals("{\"mail_or_token\":\"" + MOBILE + "\"}", Util.getPref(app, "SIGN"));
        assertEquals(123, (int) gson.fromJson(Util.getPref(app, "DEVICES"), Devices.class).getSensors().get(0).getId());
        assertEquals("Test User", gson.fromJson(Util.getPref(app, "USER"), Profile.class).getUser().getName());
        assertEquals("[]", Util.getPref(app, "LOGS"));
        Mqtt mqtt = gson.fromJson(Util.getPref(app, "MQTT_LOCAL"), Mqtt.class);
        assertEquals(TestSupport.MQTT_USER, mqtt.getUserName());
        assertEquals(TestSupport.MQTT_PASSWORD, mqtt.getPassword());
        assertEquals("127.0.0.1", mqtt.getBrokerIPAddress());
    }

    @Test
    public void signInWithUnencryptedBrokerPasswordShowsErrorAndSignsOut() throws Exception {
        TestSupport.signedInUser(app, MOBILE, new Devices());
        FirebaseAuth.getInstance().signOut();
        // Overwrites the stored broker password with the plain value. Sign-in then shows err_msg,
        // starts nothing and leaves no user signed in.
        FirebaseDatabase.getInstance().getReference().child("MQTT").child("password").setValue(TestSupport.MQTT_PASSWORD);
        LoginActivity a = start();
        pick(a, R.id.text_country, "qat", R.id.itemCountry);
        requestCode(a, "55512345");
        enterCode(TestSupport.smsCode());
        assertEquals(a.getString(R.string.err_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInFieldErrorsAndWrongCode() {
        LoginActivity a = start();
        // Pressing login before choosing a country puts chose_country on the country field.
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(a.getString(R.string.chose_country), ((TextView) a.findViewById(R.id.text_country)).getError().toString());
        pick(a, R.id.text_country, "qat", R.id.itemCountry);
        requestCode(a, "");
        EditText mobile = a.findViewById(R.id.mobile_num);
        assertEquals(a.getString(R.string.enter_phone_number), mobile.getError().toString());
        // Seven digits are rejected as invalid_qatar_mobile; the next request uses eight digits.
        requestCode(a, "5551234");
        assertEquals(a.getString(R.string.invalid_qatar_mobile), mobile.getError().toString());

        requestCode(a, "55512345");
        Dialog first = ShadowDialog.getLatestDialog();
        // A wrong code sent with btnSend: the toast reports it, a new code dialog replaces the
        // first, and no activity starts.
        codeField().setText("00000");
        first.findViewById(R.id.btnSend).performClick();
        idle();
        assertEquals("Invalid code entered...", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void signInUnregisteredNumberShowsErrorAndDeletesAuthUser() {
        // Nothing was seeded for this number, so sign-in shows unregistered_mobile and leaves no
        // signed-in user.
        LoginActivity a = start();
        pick(a, R.id.text_country, "qat", R.id.itemCountry);
        requestCode(a, "55512345");
        enterCode(TestSupport.smsCode());
        assertEquals(a.getString(R.string.unregistered_mobile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registerWritesUserRecordAndOpensMain() {
        LoginActivity a = start();
        // btn_sign_in switches the form to registration, where u_name is used.
        a.findViewById(R.id.btn_sign_in).performClick();
        ((EditText) a.findViewById(R.id.u_name)).setText("Ali");
        pick(a, R.id.text_country, "qat", R.id.itemCountry);
        pick(a, R.id.text_city, "doh", R.id.itemCity);
        requestCode(a, "55512345");
        enterCode(TestSupport.smsCode());
        assertOpensMain(a);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User user = read("USERS/" + uid, User.class);
        assertEquals("Ali", user.getName());
        // joinDate is stored as the current date in dd.MM.yyyy form.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), read("USERS/" + uid + "/joinDate", String.class));
        assertEquals(MOBILE, user.getMobile());
        assertEquals("Doha", user.getCity());
        assertEquals("Qatar", user.getCountry());
        // The BLE code is the first 16 characters of the uid. The topics are the uid plus :dev for
        // subscribing and :cmd for publishing.
        assertEquals(uid.substring(0, 16), user.getBleCode());
        assertEquals(uid + ":dev", user.getSubscribeTopic());
        assertEquals(uid + ":cmd", user.getPublishTopic());
        // A new user has either no devices node or one without sensors or actuators.
        assertTrue(user.getDevices() == null || !user.getDevices().hasSensorOrActuator());
        assertEquals("Ali", gson.fromJson(Util.getPref(app, "USER"), Profile.class).getUser().getName());
        assertEquals(TestSupport.MQTT_USER, gson.fromJson(Util.getPref(app, "MQTT_LOCAL"), Mqtt.class).getUserName());
    }

    @Test
    public void registerNeedsUsernameAndRefusesRegisteredNumber() throws Exception {
        TestSupport.signedInUser(app, MOBILE, new Devices());
        FirebaseAuth.getInstance().signOut();
        LoginActivity a = start();
        a.findViewById(R.id.btn_sign_in).performClick();
        pick(a, R.id.text_country, "qat", R.id.itemCountry);
        requestCode(a, "55512345");
        // Without a username, the code request stops with the error on u_name.
        assertEquals("Username is required", ((EditText) a.findViewById(R.id.u_name)).getError().toString());

        ((EditText) a.findViewById(R.id.u_name)).setText("Ali");
        requestCode(a, "55512345");
        enterCode(TestSupport.smsCode());
        // Registering a number that already has a record shows registered_mobile, starts nothing
        // and signs out.
        assertEquals(a.getString(R.string.registered_mobile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
