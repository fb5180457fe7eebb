/*
 * Runs a four-page wizard that configures a sensor over Bluetooth LE, waits for it to report over
 * MQTT, and then saves it to Firebase and the cached Devices. The pages are positioning, device
 * choice, Wi-Fi details and connecting, and the Next button both checks input and advances. On the
 * connecting page a GATT connection is opened, notifications are enabled on one characteristic,
 * and a length-framed settings string is written to another in 16-byte chunks. Each chunk after
 * the first is sent from the write callback after one second. After the last chunk BLE is closed,
 * an MQTT client subscribes to the user's topic and waits up to 90 seconds for a report whose id
 * matches the sensor.
 */
package com.galnorel.samam.fragment;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.reflect.TypeToken;
import com.qualeno.mylib.MyFragmentActivity;
import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.qualeno.mylib.ui.NonSwipeViewPager;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.BleArrayAdapter;
import com.galnorel.samam.model.Mqtt;
import com.galnorel.samam.model.SignInBody;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.devices.Sensor;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.model.profile.User;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import tgio.rncryptor.RNCryptorNative;

/**
 * The fragment acts as its own MQTT callback, so broker messages land in messageArrived below. It
 * is also the click listener for its buttons and for device rows tagged with a BluetoothDevice.
 */
public class AddSensorFragment extends MyFragment implements View.OnClickListener, MqttCallback {
    private static final String TAG = "AddSensor";
    /**
     * These four models and mqtt are parsed from JSON preferences in createItems. The mqtt field
     * can later be replaced by the Firebase copy or by the decrypted copy that getSendStr reloads.
     */
    private SignInBody signInBody;
    private Devices devices;
    private Profile profile;
    private User user;
    private Mqtt mqtt;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that creates the
     * fragment; it spaces BLE chunk writes one second apart.
     */
    private Handler handler = new Handler();
    private NonSwipeViewPager mPager;
    /**
     * Filled by MPagerAdapter.getItem. selectIndicator, onClick and onActivityResult cast entries
     * 1 and 3 to their page types, so those pages must have been created before that code runs.
     */
    private SparseArray<Fragment> mFragments = new SparseArray<>(4);
    private MyFragmentActivity activity = getAct();
    private LinearLayout indLinear;
    private Button btnNext;
    private List<String> logs = new ArrayList<>();
    //ble
    private static final int REQUEST_ENABLE_BT = 613;
    /**
     * Set either from the tag of a clicked faq_item row or by setBlDevice. ConnectingFragment gets
     * the value held when page 3 is created, and connectDevice opens GATT to it.
     */
    private BluetoothDevice blDevice;
    private TextView textTitle;

    private FirebaseAuth firebaseAuth;
    private FirebaseUser authUser;
    //DEFINE CONST FOR THE CHARACTERISTICS
    private final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");//SERVIS BASLANGIC DEGERI
    /**
     * sendData writes the framed settings string to this characteristic, held as
     * dataCharacteristic.
     */
    private final UUID CHARACTERISTIC_UUID_002 = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");; //DATA CHARACTERISITC
    /**
     * startStopWriting enables notifications on this characteristic, held as openCharacteristic.
     * onCharacteristicChanged only logs what arrives.
     */
    private final UUID CHARACTERISTIC_UUID_003 = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");;//ACC READ CHARACTERISTIC
    // switch states
    private byte OPEN = 0x01;
    private byte CLOSE = 0x02;
    //trying flags
    private String sendStr = "";
    /**
     * One-shot guard. controllCharacteristics runs once for each characteristic it finds, and this
     * flag lets only the first call that sees both of them schedule the opening write. Nothing in
     * this class sets it back to true.
     */
    private boolean isReadyWrite = true;
    /**
     * sendData sets it to "write", and onCharacteristicWrite only continues the chunk chain while
     * it holds that value.
     */
    private String dataStepStr = "";
    //define bleHandler , gatt, service
    private BluetoothGatt bluetoothGatt;
    /**
     * Filled in onServicesDiscovered. If it is null the device lacks the expected service, and the
     * transfer step is marked failed.
     */
    private BluetoothGattService service;
    //define characteristics
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic openCharacteristic;
    // mqtt objects
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy:HH:mm:ss:SSSS");
    public static final String ACTION_GATT_DISCONNECTED = "com.galnorel.samam.ACTION_GATT_DISCONNECTED";

    private RNCryptorNative rncryptor = new RNCryptorNative();

    /**
     * Captured once, when the fragment is constructed. createMqtt formats it into the client id,
     * so every MQTT client this instance builds gets the same id.
     */
    private Date dateNow = Calendar.getInstance().getTime();

    /**
     * Built in createMqtt. onDestroy disconnects it if it is connected and unregisters its
     * resources.
     */
    private MqttAndroidClient mqttAndroidClient;
    private DatabaseReference mDatabase;

    private TextView text_tittle,text_message;
    private Button btn_Ok;
    private RelativeLayout bottom_relative, rlDialog;
    private RelativeLayout rlmain;
    private String ssId, wifiPass;
    /**
     * Holds the text of the most recent MQTT message.
     */
    private String msg = new String();

    private String serverUri;

    /**
     * The 90-second wait for the sensor's MQTT report. A matching message or onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    private Button btnAddDevices;
    private Button btnGotoDevices;

    private LinearLayout finish_linear;
    /**
     * The step views handed over by connectDevice, keyed by name: pone, tone, ic_sone and ic_eone
     * for step one, and likewise for two and three. The rl_two and rl_three keys are rows revealed
     * as the steps pass. Any progress callback that runs before connectDevice would find this map
     * null.
     */
    private HashMap<String, View> viewHashMap;

    private CountDownTimer ct;
    /**
     * Set to true on every failure path shown. After that, a tap on Next opens SetupFragment.
     */
    private boolean isConnect = false;
    private Sensor sensor;
    /**
     * The same list object as devices.getSensors() at creation time. updateSensorDB appends to it
     * and writes the whole list to Firebase.
     */
    private List<Sensor> sensors;
    private int dialog;
    private ConnectingFragment connectingFragment;

    /**
     * Layout id travels in the arguments Bundle. The sensor is set straight on the field and is
     * not put in the Bundle.
     */
    public static AddSensorFragment newInstance(Sensor sensor) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.add_sensor);
        AddSensorFragment fragment = new AddSensorFragment();
        fragment.setSensor(sensor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds views and fonts, then parses the cached MQTT, sign-in, devices and profile JSON. The
     * profile and devices entries must exist, since their getters are called at once. Missing MQTT
     * settings trigger a Firebase fetch.
     */
    @Override
    public void createItems() {
        mPager = getChild(R.id.pager);
        indLinear = getChild(R.id.ind_linear);
        textTitle = getChild(R.id.pager_title);
        mDatabase = FirebaseDatabase.getInstance().getReference();

        firebaseAuth = FirebaseAuth.getInstance();
        authUser = firebaseAuth.getCurrentUser();
        for (int i = 0; i < indLinear.getChildCount(); i++) {
            TextView textView = (TextView) indLinear.getChildAt(i);
            textView.setTypeface(getTypeFaces().regular);
        }
        ((TextView) getChild(R.id.title)).setTypeface(getTypeFaces().bold);
        btnNext = getChild(R.id.btn_next);
        btnNext.setTypeface(getTypeFaces().bold);
        mPager.setPagingEnabled(false);
        // When no MQTT settings are cached the parse yields null, and control goes to
        // getCriptoMqtt, which also sets serverUri.
        mqtt = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_MQTT), Mqtt.class);
        signInBody = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_SIGN), SignInBody.class);
        devices = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_DEVICES), Devices.class);
        profile = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_USER), Profile.class);
        user = profile.getUser();
        sensors = devices.getSensors();

        if (mqtt == null) {
            getCriptoMqtt();
        } else {
           // The server host is left as %s, for createMqtt to fill in later.
           serverUri = "tcp://%s:" + mqtt.getPort();

        }

        finish_linear = getChild(R.id.finish_linear);
        btnAddDevices = getChild(R.id.add_new_device);
        btnGotoDevices = getChild(R.id.go_to_devices);
        bottom_relative = getChild(R.id.bottom_relative);
        rlDialog = getChild(R.id.rl_dialog);
        text_tittle = getChild(R.id.text_tittle);
        text_message = getChild(R.id.text_message);
        btn_Ok = getChild(R.id.bnt_Ok);
        rlmain = getChild(R.id.rlmain);
        btnNext.setOnClickListener(this);
        btnAddDevices.setOnClickListener(this);
        btnGotoDevices.setOnClickListener(this);
        btn_Ok.setOnClickListener(this);

        textTitle.setTypeface(getTypeFaces().medium);
        text_tittle.setTypeface(getTypeFaces().bold);
        text_message.setTypeface(getTypeFaces().medium);
        btn_Ok.setTypeface( getTypeFaces().bold);
        btnGotoDevices.setTypeface( getTypeFaces().bold);
        btnAddDevices.setTypeface( getTypeFaces().bold);
    }

    /**
     * loadItems uses mPager and textTitle, so the views must already be bound by this point.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadItems();
    }

    /**
     * The initial title and indicator are set by hand because the page-change listener does not
     * fire for the page shown first.
     */
    @Override
    public void loadItems() {
        mPager.setAdapter(new MPagerAdapter(getChildFragmentManager()));
        textTitle.setText(mPager.getAdapter().getPageTitle(0));
        selectIndicator(0);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                textTitle.setText(mPager.getAdapter().getPageTitle(position));
                selectIndicator(position);
            }
        });
    }

    /**
     * Always four pages. getItem records each page it builds in mFragments so the parent can call
     * into it. FragmentPagerAdapter asks for a position only when it holds no fragment for it.
     */
    class MPagerAdapter extends FragmentPagerAdapter {
        public MPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MyFragment f = null;
            switch (position) {
                case 0:
                    // The CHANGE_LANG preference picks which positioning image to show.
                    f = Positioning1Fragment.newInstance(Util.getPrefBoolean(getAct(), Constants.CHANGE_LANG) ? R.drawable.posarabic: R.drawable.pos);
                    break;
                case 1:
                    f = ConnectionsFragment.newInstance(AddSensorFragment.this);
                    break;
                case 2:
                    f = WifiInfoFragment.newInstance(AddSensorFragment.this, sensor);
                    break;
                default:
                    // Position 3 and any higher index get the connecting page, built with the
                    // current blDevice and sensor.
                    f = ConnectingFragment.newInstance(blDevice, AddSensorFragment.this, sensor);
                    break;
            }
            mFragments.append(position, f);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page 0 is titled positioning, and every other page is titled connecting.
            return position != 0 ? getString(R.string.connecting) : getString(R.string.positioning);
        }

        @Override
        public int getCount() {
            return 4;
        }
    }


    /**
     * Shrinks any dot scaled above 1 back to 1 and clears all selection. Then it scales the chosen
     * dot to 1.3 and selects it. Page 1 disables Next until updateNext re-enables it, and tells
     * the device page it is shown. Page 3 starts the connecting page with the device picked on
     * page 1.
     */
    private void selectIndicator(int position) {
        for (int i = 0; i < indLinear.getChildCount(); i++) {
            View c = indLinear.getChildAt(i);
            if (c.getScaleX() > 1F)
                c.animate().scaleX(1F).scaleY(1F).setDuration(300).start();
            c.setSelected(false);
        }
        View c = indLinear.getChildAt(position);
        c.animate().scaleX(1.3F).scaleY(1.3F).setDuration(300).start();
        c.setSelected(true);
        switch (position) {
            case 0:
                break;
            case 1:
                btnNext.setText(R.string.next);
                btnNext.setEnabled(false);
                ((ConnectionsFragment) mFragments.get(1)).selected();
                break;
            case 3:
                ((ConnectingFragment) mFragments.get(3)).selected("asd", ((ConnectionsFragment) mFragments.get(1)).getSelectedDevice());
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from this fragment's buttons and from device rows arrive here, told apart by view
        // id.
        switch (view.getId()) {
            case R.id.bnt_Ok:
                getAct().openDetail(R.id.main_container, SetupFragment.newInstance());
                break;
            case R.id.faq_item:
                // Device rows carry their BluetoothDevice in the view tag.
                blDevice = (BluetoothDevice) view.getTag();
                break;
            case R.id.btn_next:
                // No scan result has been delivered yet, for example on the positioning page, so
                // Next only advances.
                if (bleArrayAdapter == null) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                    break;
                }
                // After a failure, Next opens SetupFragment. There is no break here, so the page
                // checks below still run.
                if (isConnect) {
                    getAct().openDetail(R.id.main_container, SetupFragment.newInstance());

                }
                // The payload is built when leaving the Wi-Fi page, so it picks up the Wi-Fi
                // preferences just entered.
                if (mPager.getCurrentItem() == 2) {
                    Log.e(TAG, "wifiname " + Util.getPref(getAct(), Constants.KEY_WİFİ_NAME));
                    sendStr = getSendStr();
                }

                // If the scan found devices, Next advances, except that the Wi-Fi page also needs
                // a non-empty name and password. If the list is empty, the device page is asked to
                // scan again, matching the refresh label set by updateNext.
                if (bleArrayAdapter.getItemCount() > 0) {
                    if (mPager.getCurrentItem() == 2) {
                        if (!Util.getPref(getAct(), Constants.KEY_WİFİ_NAME).isEmpty() && !Util.getPref(getAct(), Constants.KEY_WİFİ_PASSSWORD).isEmpty()) {
                            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                        } else {
                            showErrorDialogRetry(getString(R.string.wifi_info), getString(R.string.error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
                        }
                    } else {
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                    }
                } else {
                    ((ConnectionsFragment) mFragments.get(1)).refreshingConnect();
                }
                break;
            case R.id.go_to_devices:
                // Shows the device list and tells MainActivity it is showing.
                getAct().openDetail(R.id.main_container, DevicesFragment.newInstance(devices,getAct().getBaseContext()));
                ((MainActivity)getActivity()).onDevicesFragmentCalled();
                break;
            case R.id.add_new_device:
                getAct().openDetail(R.id.main_container, SetupFragment.newInstance());
                break;
        }
    }

    /**
     * Any return from the Bluetooth-enable request restarts the device page's work, whether or not
     * the user agreed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            ((ConnectionsFragment) mFragments.get(1)).selected();
        }
    }

    /**
     * Disconnecting and closing GATT on stop ends any chunk transfer in progress; sendStr keeps
     * whatever was left unsent.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }

    /**
     * Cancels the wait timer so its onFinish cannot run against a destroyed fragment, then
     * releases the MQTT client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mqttAndroidClient != null) {
            try {
                if (mqttAndroidClient.isConnected()) {
                    mqttAndroidClient.disconnect();
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mqttAndroidClient.unregisterResources();
        }
    }

    //Cripto Keys
    private void getCriptoMqtt() {
        // Reads the MQTT node from Firebase once. It copies port, server and broker IP in plain
        // form and decrypts the user name and password with RNCryptor under a fixed password. The
        // resulting copy is cached as JSON under KEY_MQTT. The mqtt field keeps the encrypted
        // values; getSendStr later reloads the decrypted cache.
        setLoadingMessage(getString(R.string.loading));
        showLoading();
        mDatabase.child(Constants.KEY_MQTT_DB).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mqtt = dataSnapshot.getValue(Mqtt.class);
                final Mqtt mqttParam = new Mqtt();
                mqttParam.setPort(mqtt.getPort());
                mqttParam.setServer(mqtt.getServer());
                mqttParam.setBrokerIPAddress(mqtt.getBrokerIPAddress());

                // Each decrypted value is set from its callback. The null check below saves only
                // the values that have arrived by the time it runs.
                RNCryptorNative.decryptAsync(mqtt.getUserName(), "CRYPTO_PASSWORD_PLACEHOLDER", new RNCryptorNative.RNCryptorNativeCallback() {
                    @Override
                    public void done(String decrypted, Exception error) {
                        mqttParam.setUserName(decrypted);

                    }
                });
                RNCryptorNative.decryptAsync(mqtt.getPassword(), "CRYPTO_PASSWORD_PLACEHOLDER", new RNCryptorNative.RNCryptorNativeCallback() {
                    @Override
                    public void done(String decrypted, Exception error) {
                        mqttParam.setPassword(decrypted);
                    }
                });
                // Same template as in createItems, with the host left for createMqtt.
                serverUri = "tcp://%s:" + mqtt.getPort();
                // A failed decrypt gives null, and null credentials are not stored.
                if (mqttParam.getUserName() != null && mqttParam.getPassword() != null)
                    Util.savePref(getAct(), Constants.KEY_MQTT, getAct().getGson().toJson(mqttParam));
                Log.e(TAG, "Mqtt Details: " + mqttParam);
                dismissLoading();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                dismissLoading();
            }
        });
    }

    /**
     * Builds the settings string for the device. Each field is sent as a two-digit length then its
     * text, in this order: user name, password, Wi-Fi name, password and selection, user id,
     * device id, broker IP, port. The whole is prefixed with "I" and a three-digit total. Each
     * field must stay under 100 characters and the total under 1000, or the fixed-width prefixes
     * grow.
     */
    private String getSendStr() {
        //alınan mqtt bilgileri
        mqtt = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_MQTT), Mqtt.class);
        String mqtt_Cusername = mqtt.getUserName();
        String mqtt_Cpass = mqtt.getPassword();
        //kulanıcı id si (firebaseden)
        String cuserId = String.valueOf(authUser.getUid());
        //wifi bilgileri
        String cwifi_name = Util.getPref(getAct(), Constants.KEY_WİFİ_NAME);
        String cwifi_pass = Util.getPref(getAct(), Constants.KEY_WİFİ_PASSSWORD);
        String cwifi_select = Util.getPref(getAct(), Constants.KEY_WİFİ_SELECTED);
        String cdeviceId = String.valueOf(sensor.getId());
        String mqtt_CbrokerIP = mqtt.getBrokerIPAddress();
        String mqtt_CPort = mqtt.getPort();

        String cdeviceId2 = "";
        String mqtt_Cusername2 = "";
        String mqtt_Cpass2 = "";
        String cuserId2 = "";
        String cwifi_name2 = "";
        String cwifi_pass2 = "";
        String cwifi_select2 = "";

        String mqtt_CbrokerIP2 = "";
        String mqtt_CPort2 = "";

        Log.e(TAG, "deviceID = " + cdeviceId);
        // A sensor with no id renders as "null", and is sent as "0".
        if (cdeviceId.equals("null")) {
            cdeviceId = String.valueOf(0);

        }

        // Lengths under 10 get a leading zero: a 7-character name gives "07", and a 12-character
        // one gives "12". The blocks below apply the same rule to each field.
        if (mqtt_Cusername.length() < 10) {
            mqtt_Cusername2 = "0" + mqtt_Cusername.length();
        } else if (mqtt_Cusername.length() >= 10) {
            mqtt_Cusername2 = String.valueOf(mqtt_Cusername.length());
        }
        Log.e(TAG, "mqtt_Cusername : " + mqtt_Cusername2 + "\n");

        if (mqtt_Cpass.length() < 10) {
            mqtt_Cpass2 = "0" + mqtt_Cpass.length();
        } else if (mqtt_Cpass.length() >= 10) {
            mqtt_Cpass2 = String.valueOf(mqtt_Cpass.length());
        }
        Log.e(TAG, "mqtt_Cpass : " + mqtt_Cpass2 + "\n");

        if (cuserId.length() < 10) {
            cuserId2 = "0" + cuserId.length();
        } else if (cuserId.length() >= 10) {
            cuserId2 = String.valueOf(cuserId.length());
        }

        Log.e(TAG, "CuserId : " + cuserId2 + "\n");

        if (cwifi_name.length() < 10) {
            cwifi_name2 = "0" + cwifi_name.length();
        } else if (cwifi_name.length() >= 10) {
            cwifi_name2 = String.valueOf(cwifi_name.length());
        }

        Log.e(TAG, "Cwifi_name : " + cwifi_name2 + "\n");

        if (cwifi_pass.length() < 10) {
            cwifi_pass2 = "0" + cwifi_pass.length();
        } else if (cwifi_pass.length() >= 10) {
            cwifi_pass2 = String.valueOf(cwifi_pass.length());
        }

        Log.e(TAG, "Cwifi_pass : " + cwifi_pass2 + "\n");

        if (cwifi_select.length() < 10) {
            cwifi_select2 = "0" + cwifi_select.length();
        } else if (cwifi_select.length() >= 10) {
            cwifi_select2 = String.valueOf(cwifi_select.length());
        }

        Log.e(TAG, "Cwifi_select : " + cwifi_select2 + "\n");

        if (cdeviceId.length() < 10) {
            cdeviceId2 = "0" + cdeviceId.length();
        } else if (cdeviceId.length() >= 10) {
            cdeviceId2 = String.valueOf(cdeviceId.length());
        }

        Log.e(TAG, "CdeviceId : " + cdeviceId2 + "\n");

        if (mqtt_CbrokerIP.length() < 10) {
            mqtt_CbrokerIP2 = "0" + mqtt_CbrokerIP.length();
        } else if (mqtt_CbrokerIP.length() >= 10) {
            mqtt_CbrokerIP2 = String.valueOf(mqtt_CbrokerIP.length());
        }

        Log.e(TAG, "mqtt_CbrokerIP : " + mqtt_CbrokerIP2 + "\n");

        if (mqtt_CPort.length() < 10) {
            mqtt_CPort2 = "0" + mqtt_CPort.length();
        } else if (mqtt_CPort.length() >= 10) {
            mqtt_CPort2 = String.valueOf(mqtt_CPort.length());
        }

        Log.e(TAG, "mqtt_CPort : " + mqtt_CPort2 + "\n");


        // mqqt bilgilerinin string olarak eklenmesi
        sendStr = mqtt_Cusername2 + mqtt_Cusername + mqtt_Cpass2 + mqtt_Cpass + cwifi_name2 + cwifi_name + cwifi_pass2 + cwifi_pass + cwifi_select2 + cwifi_select
                + cuserId2 + cuserId + cdeviceId2 + cdeviceId + mqtt_CbrokerIP2 + mqtt_CbrokerIP + mqtt_CPort2 + mqtt_CPort;

        // The 4 counts the leading "I" and the three count digits. A 95-character body gives 99,
        // sent as "099", so the final string is 99 characters long.
        int allcount = sendStr.length() + 4;

        Log.e(TAG, "allcount : " + allcount + "\n");

        String allcountstr;

        // Pads to three digits: 99 becomes "099", while 124 stays "124".
        if (allcount < 100) {
            allcountstr = "0" + allcount;
        } else {
            allcountstr = String.valueOf(allcount);
        }

        Log.e(TAG, "allcountstr : " + allcountstr + "\n");

        sendStr = "I" + allcountstr + sendStr;

        Log.e(TAG, "sendStr length :" + sendStr.length());
        return sendStr;
    }

    public void setBlDevice(BluetoothDevice blDevice) {
        this.blDevice = blDevice;
    }

    /**
     * Stores the step views, hides Next during the transfer and opens a direct GATT connection,
     * since autoConnect is false. GATT callbacks run off the main thread, so the UI updates below
     * go through runOnUiThread.
     */
    public void connectDevice(HashMap<String, View> views) {
        viewHashMap = views;
        btnNext.setVisibility(View.GONE);
        bluetoothGatt = blDevice.connectGatt(getActivity(), false, mGattCallback);
        Log.e(TAG, "ssss");
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public void setDialog(int dialog) {
        this.dialog = dialog;
    }
    @Override
    public void connectionLost(Throwable cause) {
        // Only logs the cause. The automatic-reconnect option set in connect covers reconnection,
        // and the 90-second timer keeps running.
        if(cause != null)
            cause.printStackTrace();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception{
        try {
            Util.log("topic=%s message=%s", topic, message.toString());
            Log.e(TAG, "Messagearrived : " + message.toString());
            msg = message.toString();
            if (msg != null) {
                try {
                    String[] res = message.toString().split(",");
                    String id = res[0].split(":")[1];
                    int deviceId = Integer.valueOf( res[1].split(":")[1]);

                    if (id.equals("S") && sensor.getId() == deviceId) {
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        sensor.setGas(res[2].split(":")[1].toString());
                        sensor.setTemp(Integer.valueOf(res[3].split(":")[1]));

                        // The client disconnects before the save, so later messages do not start a
                        // second save.
                        mqttAndroidClient.disconnect();
                        updateSensorDB(sensor);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"the message came to the catch e fell.");
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Appends the sensor and overwrites the whole sensors child under the current user's devices
     * in Firebase. On success it also appends to the cached Devices, saves that JSON and shows the
     * success state; on failure it marks step three failed.
     */
    private void updateSensorDB(Sensor sensor) {
        showLoading();

        // An index equal to the size means the add appends at the end.
        sensors.add(sensors == null? 0: sensors.size(), sensor);

        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_SENSORS_DB).setValue(sensors).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dismissLoading();
                if(task.isSuccessful()){
                    Log.e(TAG,"Sensor updated");
                    try {
                        if(devices != null){
                            devices.getSensors().add(devices.getSensors() != null? devices.getSensors().size(): 0, sensor);
                        } else {
                            // Relies on a new Devices having a non-null sensor list.
                            devices = new Devices();
                            devices.getSensors().add(devices.getSensors() != null? devices.getSensors().size(): 0, sensor);
                        }
                        Util.savePref(getActivity(), Constants.KEY_DEVICES, Util.getGson().toJson(devices));
                        textTitle.setText(getString(R.string.installationsucces));
                        setupcomplete(true);
                    } catch (Exception e) {
                        Util.showToast(getContext(), e.toString());
                        e.printStackTrace();
                        Log.e(TAG, "Update sensor caught in exception.");
                    }
                }else{
                    setupcomplete(false);
                }
            }
        });
    }

    /**
     * Reports scan progress onto the UI thread and keeps the adapter for onClick. When devices are
     * found, Next is enabled. While a scan runs it is disabled and reads scanning. When a scan
     * ends with none, Next reads refresh, and a tap rescans.
     */
    public void updateNext(BleArrayAdapter mLeDeviceListAdapter, boolean mScanning) {
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBleArrayAdapter(mLeDeviceListAdapter);

                if (mLeDeviceListAdapter.getItemCount() > 0) {
                    btnNext.setText(getAct().getString(R.string.next));
                    btnNext.setEnabled(true);
                } else if(mScanning) {
                    btnNext.setEnabled(false);
                    btnNext.setText(getString(R.string.scanning));
                } else {
                    btnNext.setEnabled(true);
                    btnNext.setText(getAct().getString(R.string.refresh));
                }
            }
        });

    }


    private void createMqtt() {
        // The client id is the fixed dateNow formatted as dd:MM:yyyy:HH:mm:ss:SSSS.
        String clientId = dateFormat.format(dateNow).trim();
        Util.log("id :" + clientId);

        String mqttServerName = mqtt.getServer();
        String mqttPwd = mqtt.getPassword();

        Log.e(TAG, "username : " + mqtt.getUserName());
        Log.e(TAG, "server : " + String.format(serverUri, mqtt.getServer()));


        // Uses the mqtt field, so its credentials are whatever getSendStr last loaded.
        mqttAndroidClient = new MqttAndroidClient(getAct().getApplicationContext(), String.format(serverUri, mqtt.getServer()), clientId);
        connect(mqttPwd);
    }

    /**
     * Connects with automatic reconnect and a persistent session, so cleanSession is false and the
     * broker keeps state for this client id. Keep-alive is 120 seconds. On success it turns on an
     * in-memory offline buffer of 100 messages and subscribes. On failure it marks step three
     * failed.
     */
    private void connect(String mqttPwd) {
        MqttConnectOptions options = new MqttConnectOptions();

        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
        options.setKeepAliveInterval(120);
        options.setUserName(mqtt.getUserName());
        options.setPassword(mqttPwd.toCharArray());

        try {
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    // With deleteOldest false, a full buffer refuses new publishes instead of
                    // dropping the oldest.
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    Log.e(TAG,"mqttOnsucces");
                    subScribe();
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                    Util.log("mqtt connect fail");
                    setupcomplete(false);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            Util.log("mqtt connect exception");
        }
    }

    /**
     * Reloads devices from preferences, subscribes to the profile's single topic, and only then
     * starts the 90-second wait.
     */
    private void subScribe() {

        devices = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_DEVICES), Devices.class);
        Sensor sensor = getAct().getGson().fromJson(Util.getPref(getAct(), Constants.KEY_TEMP_SENSOR), new TypeToken<Sensor>() {}.getType());
        String[] mqttTopics = new String[1];
        Log.e(TAG, "mqttTopics : " + user.getSubscribeTopic());
        mqttTopics[0] = user.getSubscribeTopic();

        subscribeToTopics(mqttTopics);

        startTimer();
    }

    private void startTimer() {
        // 90,000 ms in total with a 1 ms tick. Ticks do nothing, and only onFinish matters.
        countDownTimer = new CountDownTimer(90000, 1) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                try {
                    Log.e(TAG, "Could not get news from mqtt.");

                    setupcomplete(false);
                    mqttAndroidClient.disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Subscribes every topic at QoS 0. The callback is set before subscribing, so messages
     * arriving right after the subscription reach messageArrived. Each loop pass subscribes the
     * whole array, which is one call for the single topic used here. If the client is not
     * connected, it calls connect and then builds and connects a fresh client through createMqtt.
     */
    private void subscribeToTopics(String[] mqttTopics) {

        try {
            if (mqttTopics.length == 0) {
                return;
            }
            int[] qos = new int[mqttTopics.length];

            for (int i = 0; i < qos.length; i++) {
                qos[i] = 0;
                if (mqttAndroidClient.isConnected()) {
                    Util.log(mqttTopics[i] + "\t" + qos[i]);
                    mqttAndroidClient.setCallback(this);
                    mqttAndroidClient.subscribe(mqttTopics, qos, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken iMqttToken) {
                            Log.e(TAG, "Onsucces");

                        }

                        @Override
                        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                        }
                    });
                    mqttAndroidClient.setCallback(this);
                } else {
                    mqttAndroidClient.connect();
                    createMqtt();

                }
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the next 16 characters of sendStr and keeps the rest. A final piece shorter than 16 is
     * padded with 'n' and sendStr is cleared. For example, 40 characters go out as 16, 16, then 8
     * plus 8 'n'. With an empty sendStr nothing is written, so no write callback follows and the
     * chain stops.
     */
    private void sendData() throws UnsupportedEncodingException {
        Log.e(TAG, "sendStr length : " + sendStr.length());
        if (sendStr.length() > 16) {
            dataStepStr = "write";
            // Characters are encoded as UTF-8, so a non-ASCII character makes a 16-character chunk
            // longer than 16 bytes.
            dataCharacteristic.setValue((sendStr.substring(0, 16)).getBytes("UTF-8"));
            sendStr = sendStr.substring(16, sendStr.length());
            Log.e(TAG, "sendStrSubStr length : " + sendStr.length());
            bluetoothGatt.writeCharacteristic(dataCharacteristic);
        } else if(sendStr.length() > 0){
            dataStepStr = "write";
            while(sendStr.length() < 16){
                sendStr = String.format("%sn",sendStr);
            }
            dataCharacteristic.setValue(sendStr.getBytes("UTF-8"));
            sendStr = "";
            bluetoothGatt.writeCharacteristic(dataCharacteristic);
        }

    }

    /**
     * Each characteristic that is found is stored and then calls controllCharacteristics. Writing
     * starts only once both the notify and data characteristics are set. If either is missing,
     * step two is marked failed.
     */
    private void startStopWriting() {
        Log.e(TAG, "startStopwriting an input");
        BluetoothGattCharacteristic accChar = this.service.getCharacteristic(CHARACTERISTIC_UUID_003);
        BluetoothGattCharacteristic dataChar = this.service.getCharacteristic(CHARACTERISTIC_UUID_002);

        if (accChar != null) {
            Log.e(TAG, "003 found");
            this.openCharacteristic = accChar;
            this.bluetoothGatt.setCharacteristicNotification(this.openCharacteristic, true);
            Log.e(TAG, "set characteristics for notification");
            // This is the standard client configuration descriptor; writing
            // ENABLE_NOTIFICATION_VALUE to it switches on notifications at the device.
            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor descriptor = this.openCharacteristic.getDescriptor(uuid);
            Log.e(TAG, "Descriptor " + descriptor.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
            Log.e(TAG, "set characteristics for descriptor");
            controllCharacteristics();
        } else { informationsend(false); }

        if (dataChar != null) {
            Log.e(TAG, "002 found");
            this.dataCharacteristic = dataChar;
            controllCharacteristics();
        } else { informationsend(false); }
    }

    /**
     * The one-second delay before the first chunk leaves room for the descriptor write issued just
     * before, since a GATT client runs one operation at a time.
     */
    private void controllCharacteristics() {
        if (this.openCharacteristic != null && this.dataCharacteristic != null && this.isReadyWrite == true) {
            Log.e(TAG, "ready to write");
            isReadyWrite = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendData();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }



    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }


    /**
     * Updates the step-one row. Success hides the spinner, shows the check and reveals step two.
     * Failure shows the error icon and sets Next to try again, which leads to SetupFragment. The
     * Boolean is unboxed, so null would throw.
     */
    public void connectcheck(Boolean ok) {

        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ok) {
                    ProgressBar p = (ProgressBar) viewHashMap.get("pone");
                    String ts = ((TextView) viewHashMap.get("tone")).getText().toString();
                    p.setVisibility(View.GONE);
                    ((TextView) viewHashMap.get("tone")).setText(getString(R.string.connectionchecked));
                    ((ImageView) viewHashMap.get("ic_sone")).setVisibility(View.VISIBLE);
                    ((RelativeLayout) viewHashMap.get("rl_two")).setVisibility(View.VISIBLE);
                }else{
                    ProgressBar p = (ProgressBar) viewHashMap.get("pone");
                    ((ProgressBar) viewHashMap.get("pone")).setVisibility(View.GONE);
                    ((TextView) viewHashMap.get("tone")).setText(getString(R.string.connectionchecked));
                    ((ImageView) viewHashMap.get("ic_sone")).setVisibility(View.GONE);
                    viewHashMap.get("ic_eone").setVisibility(View.VISIBLE);
                    btnNext.setText(getString(R.string.tryagain));
                    isConnect = true;
                    btnNext.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Same pattern for step two. Success reveals step three, and failure offers a retry.
     */
    private void informationsend(boolean ok) {
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ok) {
                    ((ProgressBar) viewHashMap.get("ptwo")).setVisibility(View.GONE);
                    ((TextView) viewHashMap.get("ttwo")).setText(getString(R.string.informationsent));
                    ((ImageView) viewHashMap.get("ic_stwo")).setVisibility(View.VISIBLE);
                    ((RelativeLayout) viewHashMap.get("rl_three")).setVisibility(View.VISIBLE);
                }else{
                    ((ProgressBar) viewHashMap.get("ptwo")).setVisibility(View.GONE);
                    ((TextView) viewHashMap.get("ttwo")).setText(getString(R.string.informationsent));
                    ((ImageView) viewHashMap.get("ic_etwo")).setVisibility(View.VISIBLE);
                    btnNext.setText(getString(R.string.tryagain));
                    isConnect = true;
                    btnNext.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Final step. Success shows a dialog leading to the updated device list. Failure shows a
     * wrong-Wi-Fi dialog leading back to SetupFragment, and also sets Next to retry.
     */
    private void setupcomplete(boolean ok) {

        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ok) {
                    ((ProgressBar) viewHashMap.get("pthree")).setVisibility(View.GONE);
                    ((TextView) viewHashMap.get("tthree")).setText(getString(R.string.setupiscomplete));
                    ((ImageView) viewHashMap.get("ic_sthree")).setVisibility(View.VISIBLE);
                    showErrorDialogRetry(getString(R.string.sensor_installed), getString(R.string.success), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getAct().openDetail(R.id.main_container, DevicesFragment.newInstance(devices,getContext()));
                            ((MainActivity)getActivity()).onDevicesFragmentCalled();
                        }
                    });
                }else{
                    ((ProgressBar) viewHashMap.get("pthree")).setVisibility(View.GONE);
                    ((TextView) viewHashMap.get("tthree")).setText(getString(R.string.setupisincomplete));
                    ((ImageView) viewHashMap.get("ic_ethree")).setVisibility(View.VISIBLE);
                    showErrorDialogRetry(getString(R.string.wrong_wifi_information), getString(R.string.error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getAct().openDetail(R.id.main_container, SetupFragment.newInstance());

                        }
                    });
                    btnNext.setText(getString(R.string.tryagain));
                    isConnect = true;
                    btnNext.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Stays null until the first updateNext, and onClick reads null as meaning no scan yet.
     */
    private BleArrayAdapter bleArrayAdapter;

    public void setBleArrayAdapter(BleArrayAdapter bleArrayAdapter) {
        this.bleArrayAdapter = bleArrayAdapter;
    }
    //CALLBACKS FOR THE GATT
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Once connected, the cached Wi-Fi name, password and selection are removed from
        // preferences, since sendStr already holds them, and then service discovery starts. A
        // disconnect or any other state closes GATT, shows retry and marks step two failed.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "status" + status);


            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(TAG, "connect device");
                AddSensorFragment.this.logs.add("\n connect devices : succes");
                getAct().dismissLoading();

                Util.removePref(getAct(), Constants.KEY_WİFİ_PASSSWORD);
                Util.removePref(getAct(), Constants.KEY_WİFİ_SELECTED);
                Util.removePref(getAct(), Constants.KEY_WİFİ_NAME);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "device disconnected");
                gatt.disconnect();
                gatt.close();
                isConnect = true;
                getAct().dismissLoading();
                getAct().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setVisibility(View.VISIBLE);
                        btnNext.setText(getString(R.string.tryagain));
                    }
                });
                informationsend(false);
            } else {
                // This branch uses the field, not the gatt argument.
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                isConnect = true;
                getAct().dismissLoading();
                getAct().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnNext.setVisibility(View.VISIBLE);
                        btnNext.setText(getString(R.string.tryagain));
                    }
                });
                informationsend(false);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            Util.log("main characteristic value=%s", characteristic.getValue()[0]);
            if (ct != null) {
                ct.cancel();
            }

            switch (dataStepStr) {
                case "write":
                    if (sendStr.equals("")) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        informationsend(true);
                        createMqtt();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // sendStr is checked again because it may have changed during the
                                // one-second wait; if it is empty by then, that counts as a
                                // failure.
                                if (sendStr.length() > 0) {
                                    try {
                                        sendData();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    bluetoothGatt.disconnect();
                                    informationsend(false);
                                }
                            }
                        }, 1000);
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e(TAG, "discovered an entry");
            service = gatt.getService(SERVICE_UUID);
            bluetoothGatt = gatt;

            if (service != null) {
            } else {
                informationsend(false);
                showErrorDialogRetry(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            connectDevice(viewHashMap);
                        }
                    }
                });
                return;
            }
            startStopWriting();
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt , final BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicRead status: " + status );
            if( status == BluetoothGatt.GATT_SUCCESS ){
                Log.e(TAG, "Characteristics value " + characteristic.getValue() );
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.e(TAG, "onCharacteristicChanged" );
            Log.e(TAG, "Characteristics value " + characteristic.getValue().toString());
            Log.e(TAG, "Characteristics value " + characteristic.getStringValue(0));
        }


    };

}
