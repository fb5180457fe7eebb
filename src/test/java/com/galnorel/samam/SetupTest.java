/*
 * Robolectric tests for the set-up wizards reached from the Set up menu: adding a sensor and
 * adding an SO valve unit. Each test walks the wizard pages with the next button and answers the
 * location permission and Bluetooth enable requests. Scan results arrive as ACTION_FOUND
 * broadcasts, and each scanned unit is a fake LE device whose RX characteristic records every
 * value written to it. The string rebuilt from those writes is split by fields and compared with
 * the signed-in user's MQTT, Wi-Fi and topic data. The sensor test then publishes to a local
 * broker and checks that only the matching message saves the sensor; other tests cover scan
 * timing, permission retries, a refused broker login and leaving a wizard while it waits.
 */
package com.galnorel.samam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.BleArrayAdapter;
import com.galnorel.samam.fragment.AddSOFragment;
import com.galnorel.samam.fragment.AddSOtwoFragment;
import com.galnorel.samam.fragment.AddSensorFragment;
import com.galnorel.samam.fragment.ConnectionsFragment;
import com.galnorel.samam.fragment.DevicesFragment;
import com.galnorel.samam.model.Mqtt;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.devices.Sensor;
import com.galnorel.samam.model.profile.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.qualeno.mylib.Util;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set up, adding a sensor and adding an SO (valve) unit: from the Set up menu item on. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * UUIDs of the fake unit: its service, the RX characteristic the app writes to, the TX
     * characteristic that notifies, and the descriptor attached to TX.
     */
    private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    /**
     * The user from signedInUser; its subscribe topic and BLE code are what the wizards must send.
     */
    private User user;
    private MainActivity activity;
    /**
     * The wizard's next button, looked up again by open each time a wizard is opened.
     */
    private Button next;
    /** Every value the app put into the unit's RX characteristic, in order. */
    private final List<String> pieces = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        user = TestSupport.signedInUser(app, "+97455507777", new Devices());
        // By default location is granted and Bluetooth is on, so the wizards scan without prompts;
        // the first sensor test and the refresh tests revoke these to go through the prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // The fragment currently in main_container, which is the wizard host while a wizard is
        // open.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Goes through Set up each time, then taps the wizard's button; next is looked up afterwards
     * so it belongs to the wizard just opened.
     */
    private void open(int button) {
        activity.findViewById(R.id.menu_setup).performClick();
        idle();
        activity.findViewById(button).performClick();
        idle();
        next = activity.findViewById(R.id.btn_next);
    }

    /** The wizard's page of this type, as a pull to refresh reaches it. */
    private <T> T page(Class<T> type) {
        // Searches the host's child fragments for the first of that type; get() fails the test
        // with NoSuchElementException if no such page is there.
        return type.cast(shown().getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    private void found(BluetoothDevice device) {
        // Delivers a scan result as the system does, as an ACTION_FOUND broadcast carrying the
        // device extra.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /**
     * An LE unit with the UART service. As on a phone, a state change reaches the app later and not
     * after close() (the shadow calls back inside disconnect(), so the sensor wizard's disconnect in
     * its own callback would recurse).
     */
    private BluetoothDevice unit(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Name and type are what the wizards filter scan results on: tests below show a
        // classic-type unit and units named for the other kind are not listed.
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Overriding setValue records each value the app puts into RX, in order, so pieces holds
        // the whole transfer.
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                pieces.add(new String(value, StandardCharsets.UTF_8));
                return super.setValue(value);
            }
        });
        // TX notifies and carries the descriptor, and the shadow gatt is told notifications on it
        // are allowed.
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        // Runs when the app connects: it adds the service for discovery and wraps the app's
        // callback.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(tx);
            // The app's own callback, kept so the wrapper can forward to it.
            BluetoothGattCallback wizard = shadowOf(gatt).getGattCallback();
            // Only three callbacks are overridden; any other, such as descriptor writes, hits the
            // empty default and never reaches the wizard.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // isClosed is checked when the posted task runs, not when the change
                        // happened, so a close in between drops the state change.
                        if (!shadowOf(g).isClosed()) wizard.onConnectionStateChange(g, status, state);
                    });
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    // Discovery and write results go straight to the wizard, on the calling
                    // thread, unlike state changes.
                    wizard.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    wizard.onCharacteristicWrite(g, c, status);
                }
            });
        });
        return device;
    }

    private void connect(BluetoothDevice device) {
        // The app must have connected by now; get(0) takes the first gatt it opened for this
        // device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // notifyConnection reports the link as up; idling 12 s of fake time lets the posted state
        // change, discovery, all the writes and any delays within that time run.
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    }

    private void clickOk() {
        // Clicks the latest alert's positive button, then lets its handling run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** The fields of a framed settings string: "I", its 3-digit length, then each field behind its 2-digit length. */
    private static List<String> fields(String framed) {
        assertEquals('I', framed.charAt(0));
        int end = Integer.parseInt(framed.substring(1, 4));
        List<String> fields = new ArrayList<>();
        for (int i = 4; i < end; ) {
            int n = Integer.parseInt(framed.substring(i, i + 2));
            fields.add(framed.substring(i + 2, i + 2 + n));
            i += 2 + n;
        }
        return fields;
    }

    private String framed() {
        for (String piece : pieces) {
            // Every write to RX must be exactly 16 bytes; anything after the declared length, such
            // as filler in the last piece, is skipped by fields.
            assertEquals(16, piece.getBytes(StandardCharsets.UTF_8).length);
        }
        return String.join("", pieces);
    }

    @Test
    public void setupButtonsOpenTheWizards() {
        open(R.id.btn_add_sensor);
        assertTrue(shown() instanceof AddSensorFragment);
        open(R.id.btn_add_so_unit);
        assertTrue(shown() instanceof AddSOFragment);
        assertEquals(activity.getString(R.string.set_up), text(activity.findViewById(R.id.text_baslik)));
    }

    @Test
    public void addSensorWritesSettingsAndSavesItOnItsFirstMessage() throws Exception {
        // Revoking location and turning Bluetooth off make the wizard ask for both, permission
        // first.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(R.id.btn_add_sensor);
        assertEquals(R.drawable.pos, shadowOf(((ImageView) activity.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());
        next.performClick();
        idle();
        // The test answers the request the way the system would: it grants the permission, then
        // passes the grant to the activity's result callback.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // With permission in place the wizard asks for Bluetooth to be enabled; answering
        // RESULT_OK after enabling the adapter starts the scan, seen as the scanning label.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        idle();
        assertEquals(activity.getString(R.string.scanning), text(next));
        // The unit named Samam Actuator is not listed by the sensor wizard, so the nRF5x unit is
        // row 0 and is already selected when it arrives.
        found(unit("11:22:33:44:55:66", "Samam Actuator"));
        BluetoothDevice sensor = unit("AA:BB:CC:DD:EE:FF", "nRF5x");
        found(sensor);
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(row.isSelected());
        // checkedPerformClick fails if the row cannot be clicked; after it, the button reads next.
        shadowOf(row).checkedPerformClick();
        assertEquals(activity.getString(R.string.next), text(next));
        next.performClick();
        idle();
        ((EditText) activity.findViewById(R.id.wifi_name)).setText("HomeNet");
        ((EditText) activity.findViewById(R.id.password)).setText("secret123");
        // The security picker is opened and WPA chosen before moving on.
        activity.findViewById(R.id.btn_wifi_sec).performClick();
        activity.findViewById(R.id.btn_wpa).performClick();
        next.performClick();
        idle();
        connect(sensor);

        // The uid is the part of the subscribe topic before the first colon; it keys the user's
        // database record and is also sent as a field.
        String uid = user.getSubscribeTopic().split(":")[0];
        List<String> f = fields(framed());
        // The app picks the device id, so it is read from field 6 and reused below.
        int id = Integer.parseInt(f.get(6));
        // Nine fields, in this order: the broker login, the Wi-Fi name and password, the value 1,
        // the uid, the new device id, then the broker host and port.
        assertEquals(Arrays.asList(TestSupport.MQTT_USER, TestSupport.MQTT_PASSWORD, "HomeNet", "secret123", "1", uid,
                String.valueOf(id), "127.0.0.1", String.valueOf(TestSupport.brokerPort())), f);

        // The test waits for the wizard to log Onsucces before publishing, so the messages below
        // go out only after that point.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("AddSensor").stream().anyMatch(l -> l.msg.equals("Onsucces")));
        MqttClient device = TestSupport.mqttClient();
        // A message for id plus one comes first and must be ignored; only the one carrying the new
        // id installs the sensor.
        device.publish(user.getSubscribeTopic(), ("device_type:S,device_id:" + (id + 1) + ",gas:Danger,temp:60,tp:1").getBytes(), 0, false);
        device.publish(user.getSubscribeTopic(), ("device_type:S,device_id:" + id + ",gas:Safe,temp:24,tp:1").getBytes(), 0, false);
        device.disconnect();
        device.close();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message(ShadowAlertDialog.getLatestAlertDialog()).equals(activity.getString(R.string.sensor_installed)));

        // The saved DEVICES preference must hold exactly the one sensor, compared through Sensor's
        // equals, and gas Safe must be stored as the text Safe , No Leak.
        Devices saved = Util.getGson().fromJson(Util.getPref(app, "DEVICES"), Devices.class);
        assertEquals(Arrays.asList(new Sensor(id)), saved.getSensors());
        assertEquals("Safe , No Leak", saved.getSensors().get(0).getGasStr());
        User[] record = new User[1];
        FirebaseDatabase.getInstance().getReference().child("USERS").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                record[0] = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // The database record under USERS/uid must list the same single sensor.
        assertEquals(Arrays.asList(new Sensor(id)), record[0].getDevices().getSensors());
        // Confirming the installed alert returns to the devices screen.
        clickOk();
        assertTrue(shown() instanceof DevicesFragment);
    }

    @Test
    public void sensorWizardStopsWithoutWifiPasswordAndOffersRefreshWhenNothingFound() {
        open(R.id.btn_add_sensor);
        // With permission and Bluetooth already on, next starts the scan at once.
        next.performClick();
        idle();
        BluetoothDevice classic = unit("AA:BB:CC:DD:EE:01", "Samam Sensor");
        // A classic-type unit is not listed, so after 16 s of fake time the scan has ended with
        // nothing: the button reads refresh and txtNotFound shows.
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found(classic);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(activity.getString(R.string.refresh), text(next));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNotFound).getVisibility());

        BluetoothDevice sensor = unit("AA:BB:CC:DD:EE:FF", "Samam Sensor");
        // Next now acts as refresh, and 3 s into the new scan the LE unit is found and listed.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        found(sensor);
        next.performClick();
        idle();
        ((EditText) activity.findViewById(R.id.wifi_name)).setText("HomeNet");
        // A Wi-Fi name without a password stops with the wifi_info alert before any connection, so
        // the unit has no gatt.
        next.performClick();
        idle();
        assertEquals(activity.getString(R.string.wifi_info), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(shadowOf(sensor).getBluetoothGatts().isEmpty());
    }

    @Test
    public void addSoUnitSendsItsSettingsAndShowsTheThreeSteps() {
        open(R.id.btn_add_so_unit);
        // Next stays disabled until the rl_amarati option is chosen.
        assertFalse(next.isEnabled());
        activity.findViewById(R.id.rl_amarati).performClick();
        next.performClick();
        idle();
        // A unit named Samam Sensor is not listed by the valve wizard, so the SAMAM ACTUATOR unit
        // is row 0 and is selected.
        found(unit("AA:BB:CC:DD:EE:01", "Samam Sensor"));
        BluetoothDevice valve = unit("AA:BB:CC:DD:EE:FF", "SAMAM ACTUATOR");
        found(valve);
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).isSelected());
        next.performClick();
        idle();
        connect(valve);

        // The valve gets only two fields: the value 1 and the user's BLE code.
        assertEquals(Arrays.asList("1", user.getBleCode()), fields(framed()));
        String[] steps = {"one", "two", "three"};
        int[] texts = {R.string.connectionchecked, R.string.informationsent, R.string.setupiscomplete};
        for (int i = 0; i < 3; i++) {
            // Step rows and their parts are found by name through id(), e.g. rl_one holding
            // progressone, ic_succes_one and textone; each must end with its spinner hidden, its
            // tick shown and its success text.
            View row = activity.findViewById(id("rl_" + steps[i]));
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals(View.GONE, row.findViewById(id("progress" + steps[i])).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(id("ic_succes_" + steps[i])).getVisibility());
            assertEquals(activity.getString(texts[i]), text(row.findViewById(id("text" + steps[i]))));
        }
        // The last step's text also appears as the closing alert, whose OK leads back to devices.
        assertEquals(activity.getString(R.string.setupiscomplete), message(ShadowAlertDialog.getLatestAlertDialog()));
        clickOk();
        assertTrue(shown() instanceof DevicesFragment);
    }

    @Test
    public void scanListReportsEveryRowChange() {
        // Only the activity is given; the test uses nothing but scanning state, addDevice and item
        // counts.
        BleArrayAdapter adapter = new BleArrayAdapter(activity, null, null);
        // rows tracks the count the observer has been told of; any change made without a matching
        // insert or remove notification leaves it different from getItemCount.
        int[] rows = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        // as the wizards drive it: a scan that finds nothing, a refresh that finds a unit, its timed stop, a refresh
        for (Runnable step : new Runnable[]{() -> adapter.setScanning(true), () -> adapter.setScanning(false),
                () -> adapter.setScanning(true), () -> adapter.addDevice(unit("AA:BB:CC:DD:EE:FF", "Samam Sensor")),
                () -> adapter.setScanning(false), () -> adapter.setScanning(true)}) {
            step.run();
            // Checked after each step, so a single missed notification fails at the step that
            // caused it.
            assertEquals(adapter.getItemCount(), rows[0]);
        }
    }

    private int id(String name) {
        // Looks up an id resource by name at run time; getIdentifier returns 0 when no id has that
        // name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    @Test
    public void sensorScanRefreshBeforeTheGrantAsksAgain() {
        // With permission denied, next asks for it. A pull-to-refresh before the answer must ask
        // again, seen as a new request object after 3 s.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open(R.id.btn_add_sensor);
        next.performClick();
        idle();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        page(ConnectionsFragment.class).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void soScanRefreshAsksPermissionFirstAndKeepsItsOwnWindow() {
        // The valve wizard does the same: a refresh 2 s after the first request must ask again.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open(R.id.btn_add_so_unit);
        activity.findViewById(R.id.rl_amarati).performClick();
        next.performClick();
        idle();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        page(AddSOtwoFragment.class).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The first request is answered with a grant, so the first scan starts.
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Five more seconds pass, so the first scan is still running when the refresh starts the
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        page(AddSOtwoFragment.class).onRefresh();
        // the first scan's stop is due at 10 s; the refreshed scan runs until 16 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(activity.getString(R.string.scanning), text(next));
        found(unit("AA:BB:CC:DD:EE:FF", "SAMAM ACTUATOR"));
        // A unit found in the refreshed scan is listed, and the button turns to next.
        assertEquals(activity.getString(R.string.next), text(next));
    }

    /** Through the sensor wizard up to the settings written to the unit, then to the broker. */
    private void sensorToBroker() {
        // The same path as the first sensor test, but with permission and Bluetooth already
        // granted and no security chosen.
        open(R.id.btn_add_sensor);
        next.performClick();
        idle();
        BluetoothDevice sensor = unit("AA:BB:CC:DD:EE:FF", "nRF5x");
        found(sensor);
        next.performClick();
        idle();
        ((EditText) activity.findViewById(R.id.wifi_name)).setText("HomeNet");
        ((EditText) activity.findViewById(R.id.password)).setText("secret123");
        next.performClick();
        idle();
        connect(sensor);
    }

    @Test
    public void sensorSetupReportsABrokerThatRefuses() throws Exception {
        // The stored MQTT_LOCAL settings get a wrong password before the wizard runs, so the
        // broker refuses the login and the wizard must report wrong_wifi_information.
        Mqtt mqtt = Util.getGson().fromJson(Util.getPref(app, "MQTT_LOCAL"), Mqtt.class);
        mqtt.setPassword("wrong");
        Util.savePref(app, "MQTT_LOCAL", Util.getGson().toJson(mqtt));
        sensorToBroker();
        // The check is a condition handed to waitFor, not a single assertion at this moment.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message(ShadowAlertDialog.getLatestAlertDialog()).equals(activity.getString(R.string.wrong_wifi_information)));
    }

    @Test
    public void leavingTheSensorSetupWhileItWaitsEndsTheWait() throws Exception {
        sensorToBroker();
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("AddSensor").stream().anyMatch(l -> l.msg.equals("Onsucces")));
        // Switching to Set up after the wizard has logged Onsucces leaves the sensor set-up.
        activity.findViewById(R.id.menu_setup).performClick();
        // 91 s of fake time then pass, and the wizard must not log that it could not get news from
        // mqtt, so leaving the screen must end the pending wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertFalse(ShadowLog.getLogsForTag("AddSensor").stream().anyMatch(l -> l.msg.equals("Could not get news from mqtt.")));
    }
}
