/*
 * Drives MainActivity under Robolectric against seeded Firebase data and an MQTT broker reached
 * through TestSupport, then checks what the Devices screen shows and sends. Each scenario builds a
 * Devices record and calls start. start signs in a fresh user and launches the activity. When
 * devices exist, it also waits for the screen's subscription log before connecting the test's own
 * MqttClient, which acts as the device. publish sends device reports to the user's subscribe
 * topic, and the listener collects whatever the app sends on the publish topic into commands.
 * Assertions read the laid-out RecyclerView rows, the Firebase devices node through record, and
 * the latest dialogs and toasts.
 */
package com.galnorel.samam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.ActuatorsArrayAdapter;
import com.galnorel.samam.fragment.DevicesFragment;
import com.galnorel.samam.model.devices.Actuator;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.devices.Sensor;
import com.galnorel.samam.model.profile.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.qualeno.mylib.Util;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Devices screen as MainActivity opens it, live values over the test broker, and the row actions. */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {

    /** A new user per test: the app's MQTT clients of earlier tests disconnect only after their test. */
    private static int number = 55512000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private User user;
    /**
     * The test's own broker connection, acting as the device. It stays null unless start saw at
     * least one sensor or actuator, and tearDown checks for that.
     */
    private MqttClient device;
    /**
     * Payloads the app published on the user's publish topic, in arrival order. It is a
     * CopyOnWriteArrayList because the MQTT callback thread appends while the test thread polls
     * and reads it.
     */
    private final List<String> commands = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every test begins from TestSupport.reset, and every later seed or sign-in in the test
        // builds on top of it.
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null when a test never launches MainActivity, as in
        // awaitedValveReportedOpenStaysOpenOnRebind, which builds the adapter on its own.
        if (controller != null) {
            // Takes the activity through its shutdown callbacks in lifecycle order rather than
            // jumping straight to destroy.
            controller.pause().stop().destroy();
        }
        // device is null when start found no devices or was never called.
        if (device != null) {
            // Paho's close refuses a client that is still connected, so disconnect has to come
            // first.
            device.disconnect();
            device.close();
        }
    }

    /**
     * A Sensor with only an id and a name; every other field keeps its constructor default.
     */
    private static Sensor sensor(int id, String name) {
        Sensor s = new Sensor(id);
        s.setName(name);
        return s;
    }

    /**
     * Battery is fixed at 80, and the nrf id is "N" plus the id, so 201 gives "N201", the nrf_id
     * the app echoes in its commands. closed carries the state the tests depend on: 1 shows as
     * open (rl_owc selected), 0 as closed and 3 as disconnected.
     */
    private static Actuator actuator(int id, String name, int closed) {
        Actuator a = new Actuator(id);
        a.setName(name);
        a.setClosed(closed);
        a.setBattery(80);
        a.setNrfId("N" + id);
        return a;
    }

    /** Signs in with these devices, opens MainActivity and waits until Devices has subscribed. */
    private void start(Devices devices) throws Exception {
        // Each call takes the next number from the static counter, e.g. +97455512000 then
        // +97455512001. No two starts in a run share a user or its MQTT topics.
        user = TestSupport.signedInUser(app, "+974" + number++, devices);
        // setup runs create, start, postCreate, resume and visible, so the Devices fragment is
        // attached before the looper is drained.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the main-thread tasks posted during launch, so the first render is complete before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The subscription wait and the device client are only set up when at least one device
        // exists; emptyStatesPerTab starts with none.
        if (devices.hasSensorOrActuator()) {
            // Blocks until the Devices tag logs "Subscribed to topic", so that reports published
            // later are not sent before the app listens.
            TestSupport.waitFor(() -> ShadowLog.getLogsForTag("Devices").stream().anyMatch(l -> l.msg.equals("Subscribed to topic")));
            device = TestSupport.mqttClient();
            // Records every payload the app publishes from here on as text; commands sent before
            // this subscription are not captured.
            device.subscribe(user.getPublishTopic(), (topic, m) -> commands.add(m.toString()));
        }
    }

    private void publish(String message) throws Exception {
        // QoS 0 and not retained: the report reaches only current subscribers, which is why it
        // must follow start's subscription wait.
        device.publish(user.getSubscribeTopic(), message.getBytes(), 0, false);
    }

    /**
     * Measures and lays the list out at a fixed 1080 by 1920 so RecyclerView binds its visible
     * rows as children. Each call lays it out again, so rows reflect the adapter's current data.
     */
    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String rowText(int row, int id) {
        // row is the on-screen child index, which matches the adapter position here because each
        // list is laid out from the top and holds only a few rows.
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Reads USERS/<uid>/devices for the signed-in user once and returns it as Devices, or null
     * when the node is absent. The answer comes during the following looper idle, so the
     * one-element array carries it out of the callback; a cancelled read leaves null.
     */
    private Devices record() {
        Devices[] d = new Devices[1];
        FirebaseDatabase.getInstance().getReference().child("USERS").child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .child("devices").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        d[0] = snapshot.getValue(Devices.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return d[0];
    }

    private void tabActuators() {
        // Switches to the actuators tab and drains the looper, so the list and empty panels
        // reflect the tab before the caller reads them.
        activity.findViewById(R.id.btn_actuators).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int row, int id) {
        // Drains the looper after the click so any dialog or toast the click posts exists before
        // the caller asserts on it.
        list().getChildAt(row).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void emptyStatesPerTab() throws Exception {
        // With an empty record, each tab shows only its own empty panel: the sensor panel first,
        // then the actuator panel after switching tabs.
        start(new Devices());
        assertEquals(activity.getString(R.string.devices), ((TextView) activity.findViewById(R.id.text_baslik)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_empty_sensor));
        assertEquals(View.GONE, visibility(activity, R.id.rl_empty_actuator));
        tabActuators();
        assertEquals(View.GONE, visibility(activity, R.id.rl_empty_sensor));
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_empty_actuator));
    }

    @Test
    public void sensorMessageUpdatesRowAndTp9RemovesIt() throws Exception {
        Devices devices = new Devices();
        devices.getSensors().add(sensor(101, "Kitchen"));
        devices.getSensors().add(sensor(102, "Hall"));
        start(devices);
        // Rows keep insertion order, so Kitchen (101) is row 0 before any report arrives.
        assertEquals("Kitchen", rowText(0, R.id.text_device_name));
        // A tp:0 report updates the row whose id matches device_id. temp 23 is rendered as "23 °C"
        // and gas Danger as "Danger , Leaking".
        publish("device_type:S,device_id:101,gas:Danger,temp:23,tp:0");
        // The report is handled off the test thread, so the test polls the row text instead of
        // asserting at once.
        TestSupport.waitFor(() -> rowText(0, R.id.text_temp).equals("23 °C"));
        assertEquals("Danger , Leaking", rowText(0, R.id.text_gas));
        // tp:9 for a known sensor removes it. The app answers with an R command whose
        // device_id_len is the digit count of the id (3 for 101), the record drops to one sensor,
        // and Hall becomes row 0.
        publish("device_type:S,device_id:101,gas:Safe,temp:23,tp:9");
        TestSupport.waitFor(() -> commands.size() == 1);
        assertEquals("device_type:S,device_id_len:3,device_id:101,cmd:R", commands.get(0));
        assertEquals(1, record().getSensors().size());
        assertEquals("Hall", rowText(0, R.id.text_device_name));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.GONE, visibility(activity, R.id.rl_empty_sensor));
    }

    @Test
    public void actuatorMessageUpdatesStateAndWarnsOfLowBattery() throws Exception {
        Devices devices = new Devices();
        devices.getActuators().add(actuator(201, "Main valve", 1));
        start(devices);
        // Actuator rows live on the second tab.
        tabActuators();
        // closed 1 shows as a selected rl_owc control.
        assertTrue(list().getChildAt(0).findViewById(R.id.rl_owc).isSelected());
        // status:0 with battery 3 is expected to deselect the control, show "Battery Low" and
        // raise the low_battery_so alert.
        publish("device_type:A,device_id:201,status:0,battery:3,nrf_id:N201,tp:0");
        // Waits on the battery text; the selection and the alert are then read without waiting.
        TestSupport.waitFor(() -> rowText(0, R.id.text_battery).equals("Battery Low"));
        assertFalse(list().getChildAt(0).findViewById(R.id.rl_owc).isSelected());
        assertEquals(activity.getString(R.string.low_battery_so), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unknownActuatorIsNamedAndAdded() throws Exception {
        Devices devices = new Devices();
        devices.getActuators().add(actuator(201, "Main valve", 1));
        start(devices);
        tabActuators();
        // Id 777 is not in the record, so the report opens a naming dialog instead of updating a
        // row.
        publish("device_type:A,device_id:777,status:1,battery:90,nrf_id:N777,tp:0");
        // Polls until the latest dialog is the one carrying dialog_button, which marks it as the
        // naming dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.dialog_edittext);
        // Pressing the button with an empty name sets name_error on the field and adds nothing.
        dialog.findViewById(R.id.dialog_button).performClick();
        assertEquals(activity.getString(R.string.name_error), name.getError().toString());
        name.setText("Garden valve");
        // With a name entered, the actuator is saved after Main valve (index 1), appears as row 1,
        // and the so_unit_installed alert follows.
        dialog.findViewById(R.id.dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Actuator added = record().getActuators().get(1);
        assertEquals(777, added.getId());
        assertEquals("Garden valve", added.getName());
        assertEquals("Garden valve", rowText(1, R.id.text_device_name));
        assertEquals(activity.getString(R.string.so_unit_installed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void openValveTapPublishesCommandClosedOrDisconnectedWarns() throws Exception {
        Devices devices = new Devices();
        devices.getActuators().add(actuator(201, "Open valve", 1));
        devices.getActuators().add(actuator(202, "Closed valve", 0));
        devices.getActuators().add(actuator(203, "Lost valve", 3));
        start(devices);
        tabActuators();
        // Row 1 has closed 0: tapping it warns with openmanuallytext.
        click(1, R.id.rl_owc);
        assertEquals(activity.getString(R.string.openmanuallytext), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Row 2 has closed 3: tapping it warns with so_disconnected.
        click(2, R.id.rl_owc);
        assertEquals(activity.getString(R.string.so_disconnected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first entry in commands must be the C command for 201 with nrf_id N201, which also
        // shows the two earlier taps published nothing.
        click(0, R.id.rl_owc);
        TestSupport.waitFor(() -> commands.size() > 0);
        assertEquals("device_type:A,device_id_len:3,device_id:201,cmd:C,nrf_id:N201", commands.get(0));
    }

    @Test
    public void awaitedValveReportedOpenStaysOpenOnRebind() {
        // Exercises the adapter directly, without MainActivity or MQTT: the valve is marked
        // working with ssecode 0 and closed 1.
        Actuator valve = actuator(201, "Main valve", 1);
        valve.setWorking(true);
        valve.setSsecode(0);
        ActuatorsArrayAdapter adapter = new ActuatorsArrayAdapter(Robolectric.setupActivity(Activity.class), Arrays.asList(valve), null);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        // The second bind repeats a rebind of the same row. Afterwards the valve must still report
        // closed 1 and the progress view must be hidden.
        adapter.onBindViewHolder(row, 0);
        assertEquals(1, valve.getClosed());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.progresswork).getVisibility());
    }

    /**
     * Opens the row's rename dialog, types the name into til_text, presses OK and drains the
     * looper. It returns the dialog so callers can check whether it stays open.
     */
    private Dialog openRename(int row, String name) {
        click(row, R.id.btn_device_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.til_text)).getEditText().setText(name);
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void renameSensor() throws Exception {
        Devices devices = new Devices();
        devices.getSensors().add(sensor(101, "Kitchen"));
        start(devices);
        openRename(0, "Garage");
        assertEquals(activity.getString(R.string.device_update_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Garage", record().getSensors().get(0).getName());
        assertEquals("Garage", rowText(0, R.id.text_device_name));
    }

    @Test
    public void renameEmptyNameToastsNameInUseAsks() throws Exception {
        Devices devices = new Devices();
        devices.getSensors().add(sensor(101, "Kitchen"));
        devices.getSensors().add(sensor(102, "Hall"));
        start(devices);
        // An empty name toasts err_add_sensor_name and leaves the dialog showing.
        Dialog dialog = openRename(0, "");
        assertEquals(activity.getString(R.string.err_add_sensor_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((TextInputLayout) dialog.findViewById(R.id.til_text)).getEditText().setText("Hall");
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button drops the rename: the devices container is at full opacity and
        // Kitchen keeps its name in the record.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, activity.findViewById(R.id.rl_devices).getAlpha(), 0f);
        assertEquals("Kitchen", record().getSensors().get(0).getName());
        // Repeating the rename and confirming with the positive button stores the duplicate name
        // in both the record and the row.
        openRename(0, "Hall");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hall", record().getSensors().get(0).getName());
        assertEquals("Hall", rowText(0, R.id.text_device_name));
    }

    @Test
    public void deleteActuatorAfterCancelledRename() throws Exception {
        Devices devices = new Devices();
        devices.getActuators().add(actuator(201, "Main valve", 1));
        devices.getActuators().add(actuator(202, "Garden valve", 1));
        start(devices);
        tabActuators();
        // a rename given up first must not turn the delete into a rename
        click(0, R.id.btn_device_edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // The delete dialog uses the same layout with til_text hidden and delete_device as its
        // message.
        click(0, R.id.btn_device_del);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_device), ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.til_text).getVisibility());
        // Confirming removes 201 from the record and from row 0, and sends the device an R command
        // that carries its nrf id.
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, record().getActuators().size());
        assertEquals(202, record().getActuators().get(0).getId());
        assertEquals("Garden valve", rowText(0, R.id.text_device_name));
        TestSupport.waitFor(() -> commands.size() > 0);
        assertEquals("device_type:A,device_id_len:3,device_id:201,cmd:R,nrf_id:N201", commands.get(0));
    }

    @Test
    public void withoutStoredCredentialsOnlyDecryptedOnesAreKeptAndUsed() throws Exception {
        Devices devices = new Devices();
        devices.getSensors().add(sensor(101, "Kitchen"));
        // Seeds and signs in without start, so there is no device client and no wait for a
        // subscription; the stored MQTT_LOCAL preference is dropped before launch.
        TestSupport.signedInUser(app, "+974" + number++, devices);
        Util.removePref(app, "MQTT_LOCAL");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // the seed's node does not open under this screen's key: nothing is stored or connected
        assertFalse(Util.hasPref(app, "MQTT_LOCAL"));
        // With nothing connected, the screen reports mqtt_connection_failure in an alert.
        assertEquals(activity.getString(R.string.mqtt_connection_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tp9OfTheOtherKindLeavesTheShownTabWithoutAnEmptyPanel() throws Exception {
        Devices devices = new Devices();
        devices.getSensors().add(sensor(101, "Kitchen"));
        devices.getActuators().add(actuator(201, "Main valve", 1));
        start(devices);
        // Removes the only actuator while the sensors tab is shown. The record loses its
        // actuators, but the actuator empty panel must stay hidden while its tab is not selected.
        publish("device_type:A,device_id:201,status:1,battery:90,nrf_id:N201,tp:9");
        TestSupport.waitFor(() -> record().getActuators().isEmpty());
        assertEquals(View.GONE, visibility(activity, R.id.rl_empty_actuator));
        tabActuators();
        // The panel appears only once the actuators tab is selected.
        assertEquals(View.VISIBLE, visibility(activity, R.id.rl_empty_actuator));
        // Removing the last sensor empties the whole devices node, so record returns null. The
        // sensor panel stays hidden because the actuators tab is the one shown.
        publish("device_type:S,device_id:101,gas:Safe,temp:23,tp:9");
        TestSupport.waitFor(() -> record() == null);
        assertEquals(View.GONE, visibility(activity, R.id.rl_empty_sensor));
    }

    @Test
    public void rebuiltScreenNamesAnUnknownActuator() throws Exception {
        Devices devices = new Devices();
        devices.getActuators().add(actuator(201, "Main valve", 1));
        start(devices);
        // as the system rebuilds it after rotation: from its class and arguments only
        Fragment rebuilt = Fragment.instantiate(activity, DevicesFragment.class.getName(), DevicesFragment.newInstance(devices, activity).getArguments());
        // commitNow swaps the fragment synchronously, so the rebuilt one starts before the wait
        // below.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, rebuilt).commitNow();
        // A count of 2 means one subscription log from the first fragment and one from the rebuilt
        // one.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("Devices").stream().filter(l -> l.msg.equals("Subscribed to topic")).count() == 2);
        tabActuators();
        publish("device_type:A,device_id:777,status:1,battery:90,nrf_id:N777,tp:0");
        // The null check covers the time before any dialog exists; the rebuilt fragment must still
        // open the naming dialog for an unknown id.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button) != null);
    }
}
