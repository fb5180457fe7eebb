/*
 * Shows the signed-in user's sensors and actuators in one RecyclerView and keeps them live over
 * MQTT. The view switches between a sensor adapter and an actuator adapter. Device lists come from
 * the fragment arguments and are mirrored to shared preferences through saveDevices after most
 * changes. On rename, delete or add they are written back to the Firebase Realtime Database as
 * whole lists. MQTT credentials are read from preferences, or fetched and decrypted from the
 * database; then setupMqtt builds the client, connect opens it, and a successful connect leads to
 * subScribe, after which messageArrived updates, deletes or registers devices. Whichever adapter
 * is attached decides which list a dialog, result or message acts on, and the field b decides
 * whether the shared OK button renames or deletes.
 */
package com.galnorel.samam.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.DialogActivity;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.ActuatorsArrayAdapter;
import com.galnorel.samam.adapter.SensorsArrayAdapter;
import com.galnorel.samam.model.Mqtt;
import com.galnorel.samam.model.SignInBody;
import com.galnorel.samam.model.devices.Actuator;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.devices.Sensor;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.model.profile.User;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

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
 * Acts as the click listener for tabs, list rows, swipe actions and the inline dialog buttons. It
 * is also the MQTT callback that receives broker messages and the pull-to-refresh listener that
 * reconnects the client.
 */
public class DevicesFragment extends MyFragment implements View.OnClickListener, MqttCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned from mDevices at the start of each sensor update or delete, then passed whole to
     * setValue so the database node is replaced by the full list.
     */
    private List<Sensor> sensors;
    /**
     * Assigned from mDevices by the actuator update, delete and add methods, then written whole to
     * the actuators node of the user's devices.
     */
    private List<Actuator> actuators;
    private static final String TAG = "Devices";
    private Button btnSensors, btnActuators, btnOk, btnCancel;
    private RecyclerView mRecyler;
    private SwipeRevealLayout sp;
    /**
     * margin is the top offset of the inactive tab button and marginq that of the active one, so
     * the selected tab sits higher. At a scale of 2.0, margin is 26, marginq is 0 and marginN is
     * -50.
     */
    private int margin, marginq, marginN;
    private EditText input;
    private TextInputLayout textInputLayout;
    /**
     * id holds the device chosen from a delete swipe and editId the one chosen from an edit swipe;
     * the OK branch of onClick reads whichever one b selects.
     */
    private int id, editId;
    private TextView tittle, message;
    private Devices mDevices;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SignInBody signInBody;
    private AppCompatButton add_sensor_btn;
    private RelativeLayout rlEmptySensor, rlEmptySO, rl_dialog, rl_devices, btnsLayout;
    private AppCompatButton add_so_btn;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser authUser;
    private DatabaseReference mDatabase;
    /**
     * ct is shared by two uses: the 2-second timer started after a successful subscribe and the
     * 3-second save timer started after each message. messageArrived cancels whichever one is
     * pending. tıkCt is the 10-second fallback after an actuator tap, and countDownTimer is the
     * 85-second registration timer.
     */
    private CountDownTimer countDownTimer, ct, tıkCt;
    /**
     * Its output for dateNow becomes the MQTT client id. dateNow is fixed when the fragment object
     * is created, so every setupMqtt call on the same instance uses the same id.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yyyy:HH:mm:ss:SSSS");
    private Date dateNow = new Date();
    private String msg = new String();
    private User user;
    private RNCryptorNative rncryptor = new RNCryptorNative();
    private Mqtt mqttCred;
    private MqttAndroidClient mqttAndroidClient;
    private String serverUri;
    private Calendar dnow = Calendar.getInstance();
    private int newActId;
    private Actuator actuator;
    /**
     * Set to true when an actuator row is tapped. The next actuator message copies it onto the
     * item with setClicked and then sets it back to false.
     */
    private boolean isClicked = false;
    /**
     * When this equals "actuator", createItems opens the actuator tab first and onActivityCreated
     * does not show the empty-sensor panel; any other non-null value keeps the sensor tab.
     */
    private String link = "";
    /**
     * Stores the password that setupMqtt last used, so onRefresh can call connect again without
     * reading the credentials.
     */
    private String glblpass = "";
    /**
     * Selects the action of the inline OK button: true renames the device held in editId, false
     * deletes the device held in id.
     */
    private Boolean b = false;
    private Context context;
    /**
     * Read from preferences in createItems; when it is true, both tab buttons get a text size of
     * 15.
     */
    private boolean changeLang = true;
    /**
     * Source of the candidate ids in generateActuatorId.
     */
    private Random r = new Random();

    /**
     * Puts the layout id and the devices into the arguments Bundle. The context is set directly on
     * the new instance, so it is not part of the arguments.
     */
    public static DevicesFragment newInstance(Devices devices, Context context) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.devices);
        args.putParcelable(Constants.KEY_DEVICES, devices);
        DevicesFragment fragment = new DevicesFragment();
        fragment.setContext(context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory but also stores link. A link of "actuator" makes createItems open
     * the actuator tab first.
     */
    public static Fragment newInstance(Devices mDevices, Context context, String link) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.devices);
        args.putParcelable(Constants.KEY_DEVICES, mDevices);
        DevicesFragment fragment = new DevicesFragment();
        fragment.setContext(context);
        fragment.setArguments(args);
        fragment.setLink(link);
        return fragment;
    }

    /**
     * Reads the user, sign-in body and cached MQTT credentials from preferences with Gson, binds
     * all views and listeners, and shows the sensor list by default. It then applies the link
     * choice. Loading is shown here and is dismissed later by the MQTT callbacks or by
     * onActivityCreated.
     */
    @Override
    public void createItems() {
        getAct().showLoading();
        // Profile JSON is stored under KEY_USER; only its nested user is kept, and it supplies the
        // publish and subscribe topics used later.
        user = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_USER), Profile.class).getUser();
        signInBody = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_SIGN), SignInBody.class);
        // Null here when no credentials are cached, which makes onActivityCreated fetch them from
        // the database instead.
        mqttCred = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_MQTT), Mqtt.class);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        authUser = firebaseAuth.getCurrentUser();
        changeLang = Util.getPrefBoolean(getContext(), Constants.CHANGE_LANG);
        btnSensors = getChild(R.id.btn_sensors);
        btnActuators = getChild(R.id.btn_actuators);
        rlEmptySensor = getChild(R.id.rl_empty_sensor);
        add_sensor_btn = getChild(R.id.btn_add_sensor);
        rlEmptySO = getChild(R.id.rl_empty_actuator);
        add_so_btn = getChild(R.id.btn_add_so_unit);
        // The actuator button's parent is the tab bar. Its height is then set from the view width
        // so the bar keeps a fixed aspect ratio.
        btnsLayout = (RelativeLayout) btnActuators.getParent();
        // Height is width × 110 / 750, truncated; for a width of 1080, this gives 118800 / 750 =
        // 158.4, so 158 pixels.
        btnsLayout.getLayoutParams().height = (int) (getWidth() * 110f / 750f);
        btnSensors.setOnClickListener(this);
        btnActuators.setOnClickListener(this);
        add_so_btn.setOnClickListener(this);
        add_sensor_btn.setOnClickListener(this);
        add_so_btn.setTypeface(getAct().getTypeFaces().bold);
        add_sensor_btn.setTypeface(getAct().getTypeFaces().bold);
        // The devices passed to newInstance become the working copy, and saveDevices mirrors them
        // to preferences at once so later reads see the same lists.
        mDevices = getArguments().getParcelable(Constants.KEY_DEVICES);
        saveDevices();
        swipeRefreshLayout = getChild(R.id.swiperef);
        swipeRefreshLayout.setOnRefreshListener(this);
        mRecyler = getChild(R.id.recycler);
        mRecyler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        margin = (int) (13 * getScale());
        marginq = (int) (0 * getScale());
        marginN = -(int) (25 * getScale());
        ((ViewGroup.MarginLayoutParams) btnActuators.getLayoutParams()).topMargin = margin;
        btnActuators.setAlpha(0.75f);
        mRecyler.setAdapter(new SensorsArrayAdapter(getActivity(), mDevices.getSensors(), this));
        //alert dialog start
        textInputLayout = getChild(R.id.til_text);
        input = getChild(R.id.edit_text);
        tittle = getChild(R.id.text_tittle);
        message = getChild(R.id.text_message);
        btnCancel = getChild(R.id.btn_cancel);
        btnOk = getChild(R.id.btn_ok);
        textInputLayout.setTypeface(getTypeFaces().regular);
        input.setTypeface(getTypeFaces().regular);
        tittle.setTypeface(getTypeFaces().bold);
        message.setTypeface(getTypeFaces().regular);
        btnCancel.setTypeface(getTypeFaces().bold);
        btnOk.setTypeface(getTypeFaces().bold);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        rl_dialog = getChild(R.id.dialog);
        rl_devices = getChild(R.id.rl_devices);
        if (changeLang) {
            btnSensors.setTextSize(15);
            btnActuators.setTextSize(15);
        }
        // Every actuator's timer is set to 0 so no countdown carries over from the stored copy;
        // clickActuators repeats this whenever that tab opens.
        if (mDevices != null && mDevices.getActuators() != null) {
            for (int i = 0; i < mDevices.getActuators().size(); i++) {
                mDevices.getActuators().get(i).setTimer(0);
            }
        }
        // A link of "actuator" switches to actuators through the overload that does not call
        // showLoading again; any other value leaves the sensor tab.
        if (link != null) {
            if (link.equals("actuator")) {
                clickActuators(false);
            } else {
                System.out.print("sens");
            }
        }
    }

    /**
     * Runs after createItems has bound the views. It sets the title and, when there is at least
     * one device, starts MQTT either from the cached credentials or by fetching them; otherwise it
     * dismisses loading and shows only the empty-sensor panel.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBaslik(getString(R.string.devices));
        if (mDevices.hasSensorOrActuator()) {
            if (mqttCred == null) {
                getCriptoMqtt();
            } else {
                // The port is fixed into the URI here, and the server is filled in later by
                // setupMqtt through the %s slot.
                serverUri = "tcp://%s:" + mqttCred.getPort();
                setupMqtt();
            }
            // An empty sensor list shows the empty panel unless the fragment was opened on the
            // actuator tab.
            if (mDevices.getSensors().size() == 0 && !"actuator".equals(link)) {
                rlEmptySensor.setVisibility(View.VISIBLE);
            }
        } else {
            getAct().dismissLoading();
            rlEmptySensor.setVisibility(View.VISIBLE);
            rlEmptySO.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new client and connects, then simulates a tap on the sensor tab so onClick updates
     * the empty panels and attaches the sensor adapter.
     */
    @Override
    public void loadItems() {
        setupMqtt();
        btnSensors.performClick();
    }

    /**
     * Reads the user's devices node once. It replaces a missing object or missing lists with empty
     * ArrayLists so later size and indexOf calls have a list to work on, saves to preferences,
     * then redraws whichever tab the current adapter belongs to.
     */
    private void getDevices() {
        mDatabase.child(Constants.KEY_USERS_DB).child(authUser.getUid()).child(Constants.KEY_CHILD_DEVICES_DB).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                mDevices = snapshot.getValue(Devices.class);
                if (mDevices == null) {
                    mDevices = new Devices();
                    ArrayList<Sensor> sensors = new ArrayList<>();
                    ArrayList<Actuator> actuators = new ArrayList<Actuator>();
                    mDevices.setActuators(actuators);
                    mDevices.setSensors(sensors);
                }
                if (mDevices.getSensors() == null) {
                    ArrayList<Sensor> sensors = new ArrayList<>();
                    mDevices.setSensors(sensors);
                }
                if (mDevices.getActuators() == null) {
                    ArrayList<Actuator> actuators = new ArrayList<Actuator>();
                    mDevices.setActuators(actuators);
                }
                saveDevices();
                // Keeps the user on the same tab: a sensor adapter leads to clickSensor and
                // anything else to clickActuators, both of which build a new adapter over the
                // fresh lists.
                if (mRecyler.getAdapter() instanceof SensorsArrayAdapter) {
                    clickSensor();
                } else {
                    clickActuators();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                dismissLoading();
            }
        });
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Reads the MQTT node once and copies port, server and broker address into a new Mqtt. It
     * decrypts the stored user name and password into that copy and, when both decrypt, caches the
     * copy under KEY_MQTT and connects. The next onActivityCreated then takes the cached branch.
     */
    private void getCriptoMqtt() {
        setLoadingMessage(getString(R.string.loading));
        showLoading();
        mDatabase.child(Constants.KEY_MQTT_DB).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                mqttCred = snapshot.getValue(Mqtt.class);
                final Mqtt mqtt = new Mqtt();

                // mqttCred still holds the raw database values at this point; the encrypted user
                // name and password are read from it below.
                mqtt.setPort(mqttCred.getPort());
                mqtt.setServer(mqttCred.getServer());
                mqtt.setBrokerIPAddress(mqttCred.getBrokerIPAddress());

                rncryptor.decryptAsync(mqttCred.getUserName(), "DECRYPTION_KEY_PLACEHOLDER", new RNCryptorNative.RNCryptorNativeCallback() {
                    @Override
                    public void done(String result, Exception exception) {
                        mqtt.setUserName(result);
                    }
                });
                rncryptor.decryptAsync(mqttCred.getPassword(), "DECRYPTION_KEY_PLACEHOLDER", new RNCryptorNative.RNCryptorNativeCallback() {
                    @Override
                    public void done(String result, Exception exception) {
                        mqtt.setPassword(result);
                    }
                });
                // Both callbacks have run when decryptAsync returns; a failed decrypt gives null.
                if (mqtt.getUserName() == null || mqtt.getPassword() == null) {
                    dismissLoading();
                    showErrorDialogRetry(getString(R.string.mqtt_connection_failure), getString(R.string.warning), null);
                    return;
                }
                serverUri = "tcp://%s:" + mqttCred.getPort();
                // The cached JSON holds the decrypted user name and password, which setupMqtt and
                // connect read directly.
                Util.savePref(getAct(), Constants.KEY_MQTT, getAct().getGson().toJson(mqtt));
                mqttCred = mqtt;
                dismissLoading();
                setupMqtt();
            }

            // A cancelled read only removes the loading indicator; no client is built.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                dismissLoading();
            }
        });
    }

    /**
     * Needs mqttCred and serverUri to be set first. Every call replaces mqttAndroidClient with a
     * new client on the application context and hands the password to connect, so callers such as
     * the tab methods and onFinish handlers get a fresh connection attempt.
     */
    public void setupMqtt() {
        dateFormat.format(dateNow).trim();
        final String pass = mqttCred.getPassword();
        // The password is kept for onRefresh, which reconnects without going through setupMqtt.
        glblpass = pass;
        Util.log("username :\t" + mqttCred.getUserName());
        Util.log("server :\t" + String.format(serverUri, mqttCred.getServer()));
        Util.log("id:\t" + dateFormat.format(dateNow));
        mqttAndroidClient = new MqttAndroidClient(getActivity().getApplicationContext(),
                String.format(serverUri, mqttCred.getServer()),
                dateFormat.format(dateNow));
        connect(pass);
    }

    /**
     * Decrypts one value and returns what the callback stored in the one-element array. The result
     * is only non-null if the callback ran before the return.
     */
    private String getCriptoPass(String pass) {
        final String[] returnData = new String[1];
        rncryptor.decryptAsync(pass, "DECRYPTION_KEY_PLACEHOLDER", new RNCryptorNative.RNCryptorNativeCallback() {
            @Override
            public void done(String result, Exception exception) {
                returnData[0] = result;
            }
        });
        return returnData[0];
    }

    /**
     * Connects with automatic reconnect, a persistent session (cleanSession false, so the broker
     * can keep the subscription between connections) and a 120-second keep-alive. Below Android O
     * it always connects; from O on it connects only when isAppForeground reports a foreground
     * process, otherwise it just dismisses loading.
     */
    private void connect(String pass) {
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(false);
        options.setKeepAliveInterval(120);
        options.setUserName(mqttCred.getUserName());
        options.setPassword(pass.toCharArray());
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        // After connecting, up to 100 outgoing messages are buffered while offline
                        // and persisted. Because deleteOldestMessages is false, old entries are
                        // not dropped to make room when the buffer is full.
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(true);
                        disconnectedBufferOptions.setDeleteOldestMessages(false);
                        mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                        // Subscribing happens only after a successful connect; subScribe also sets
                        // this fragment as the callback that receives messages.
                        subScribe();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // Failure dismisses loading and shows a retry-style dialog. Any exception
                        // from a fragment that is no longer attached, such as from getString, is
                        // caught and ignored.
                        try {
                            getAct().dismissLoading();
                            Log.e(TAG, "Mqtt Exception: " + exception.getLocalizedMessage());
                            showErrorDialogRetry(getString(R.string.mqtt_connection_failure), getString(R.string.warning), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                });
            } else {
                // On newer Android versions, only connect while the app is in the foreground
                if (isAppForeground()) {
                    // Same success and failure handling as the pre-O branch above; only the
                    // foreground check differs.
                    mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                            disconnectedBufferOptions.setBufferEnabled(true);
                            disconnectedBufferOptions.setBufferSize(100);
                            disconnectedBufferOptions.setPersistBuffer(true);
                            disconnectedBufferOptions.setDeleteOldestMessages(false);
                            mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                            subScribe();
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            try {
                                getAct().dismissLoading();
                                Log.e(TAG, "Mqtt Exception: " + exception.getLocalizedMessage());
                                showErrorDialogRetry(getString(R.string.mqtt_connection_failure), getString(R.string.warning), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    });
                } else {
                    getAct().dismissLoading();
                    Util.log("mqtt not connected, app in background");
                }
            }

        } catch (MqttException e) {
            e.printStackTrace();
            getAct().dismissLoading();
            Util.log("mqtt connect exception");
        }
    }

    /**
     * Returns true when any process reported by ActivityManager has IMPORTANCE_FOREGROUND. The
     * loop does not stop early, but a single match is enough to make the result true.
     */
    private boolean isAppForeground() {
        boolean foregroundApp = false;
        ActivityManager mActivityManager = (ActivityManager) getAct().getSystemService(Context
                .ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : mActivityManager.getRunningAppProcesses()) {
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                foregroundApp = true;
            }
        }
        return foregroundApp;
    }

    /**
     * Single dispatcher for every clickable view that the adapters and layout register with this
     * fragment. The adapters pass the Sensor or Actuator as the view tag, and the inline dialog
     * passes its Dialog as the tag of OK and Cancel.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Switching to actuators always hides the empty-sensor panel. The empty-actuator panel
            // is made visible only when the actuator list is empty or mDevices is null; it is not
            // hidden when actuators exist.
            case R.id.btn_actuators:
                if (mDevices != null) {
                    if (mDevices.getActuators().size() != 0) {
                        rlEmptySensor.setVisibility(View.GONE);
                    } else {
                        rlEmptySensor.setVisibility(View.GONE);
                        rlEmptySO.setVisibility(View.VISIBLE);
                    }
                } else {
                    rlEmptySensor.setVisibility(View.GONE);
                    rlEmptySO.setVisibility(View.VISIBLE);
                }
                clickActuators();
                break;
            // Mirror of the actuator case: the empty-sensor panel is shown only for an empty list
            // or null devices, and the empty-actuator panel is always hidden.
            case R.id.btn_sensors:
                if (mDevices != null) {
                    if (mDevices.getSensors().size() != 0) {
                        rlEmptySO.setVisibility(View.GONE);
                    } else {
                        rlEmptySensor.setVisibility(View.VISIBLE);
                        rlEmptySO.setVisibility(View.GONE);
                    }
                } else {
                    rlEmptySensor.setVisibility(View.VISIBLE);
                    rlEmptySO.setVisibility(View.GONE);
                }
                clickSensor();
                break;
            // Tap on an actuator row. It refuses closed states 3 and 0 with a dialog, otherwise
            // starts a 10-second fallback timer and, if the row is selected, publishes the command
            // and marks the item as waiting.
            case R.id.rl_owc:
                Log.e("mylib", "rl_owc :  clicked");
                try {
                    final RelativeLayout rl = (RelativeLayout) view;
                    final Actuator item = (Actuator) view.getTag();
                    // closed 3 shows the disconnected message and closed 0 shows the open-manually
                    // message; neither case publishes or starts the timer.
                    if (item.getClosed() == 3) {
                        showErrorDialogRetry(getString(R.string.so_disconnected), getString(R.string.warning), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                    if (item.getClosed() == 0) {
                        Log.e("mylib", "closed 2 ye girdi");
                        showErrorDialogRetry(getString(R.string.openmanuallytext), getString(R.string.warning), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }
                    // Fallback for a missing reply. The tick interval of 1 ms only logs, and
                    // messageArrived cancels this timer when a matching reply comes in.
                    tıkCt = new CountDownTimer(10000, 1) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            Log.e("saliseler", String.valueOf(millisUntilFinished));
                        }

                        @Override
                        public void onFinish() {
                            try {
                                // If no matching reply came within 10 seconds, a disconnected
                                // client is rebuilt and the actuator is forced to working, closed
                                // 2 and ssecode 2 so it stops waiting. Any failure inside, such as
                                // an id no longer in the list, is ignored.
                                if (!mqttAndroidClient.isConnected()) {
                                    setupMqtt();
                                }
                                int pos1 = getActuators().indexOf(new Actuator(item.getId()));

                                Actuator act = getActuators().get(pos1);
                                act.setWorking(true);
                                act.setClosed(2);
                                act.setSsecode(2);
                                mDevices.getActuators().set(pos1, act);
                                saveDevices();
                            } catch (Exception e) {

                            }
                        }
                    }.start();
                    // The command is only published when the row view is selected. For an actuator
                    // with id 345, it is
                    // "device_type:A,device_id_len:3,device_id:345,cmd:C,nrf_id:" followed by its
                    // nrf id.
                    if (rl.isSelected()) {
                        isClicked = true;
                        String message = "device_type:A,device_id_len:" + String.valueOf(item.getId()).length() + ",device_id:" + item.getId() + ",cmd:C,nrf_id:" + item.getNrfId();
                        Log.e(TAG, "message: " + message);
                        Util.log("message : " + message);
                        Util.log("selected-false");
                        // ssecode 0 marks the item as waiting; messageArrived applies a reply only
                        // when its sc equals this value or when the item is back at ssecode 2.
                        item.setSsecode(0);
                        // Published to the user's publish topic with QoS 0 and no retain flag.
                        mqttAndroidClient.publish(user.getPublishTopic(), message.getBytes(), 0, false);
                        int pos = getActuators().indexOf(new Actuator(item.getId()));

                        // Takes the adapter item at the position found in mDevices, so the adapter
                        // list and mDevices' actuator list must be in the same order.
                        Actuator act = ((ActuatorsArrayAdapter) mRecyler.getAdapter()).getItem(pos);
                        act.setWorking(true);
                        act.setClosed(2);
                        act.setSsecode(0);
                        mDevices.getActuators().set(pos, act);
                    }
                    isClicked = true;
                    ((ActuatorsArrayAdapter) mRecyler.getAdapter()).notifyDataSetChanged();
                    saveDevices();
                } catch (Exception e) {
                    Log.e("Publish", e.getMessage());
                }
                break;
            // Both add buttons open the same SetupFragment in the main container and notify
            // MainActivity.
            case R.id.btn_add_sensor:
                getAct().openDetail(R.id.main_container, SetupFragment.newInstance());
                ((MainActivity) getActivity()).onSetUpFragmentCalled();
                break;
            case R.id.btn_add_so_unit:
                getAct().openDetail(R.id.main_container, SetupFragment.newInstance());
                ((MainActivity) getActivity()).onSetUpFragmentCalled();
                break;
            // Delete swipe: b is set to false so OK deletes, and id comes from the tag, which is
            // either a Sensor or an Actuator. The swipe hint preference is marked and the
            // confirmation dialog opens over rl_devices. The row's SwipeRevealLayout is two
            // parents up from the button and is closed with animation.
            case R.id.btn_device_del:
                b = false;
                Util.savePref(getActivity(), Constants.KEY_SWIPE_LEFT_ARROW, true);
                id = view.getTag() instanceof Sensor ? ((Sensor) view.getTag()).getId() : ((Actuator) view.getTag()).getId();
                String name = view.getTag() instanceof Sensor ? ((Sensor) view.getTag()).getName() : ((Actuator) view.getTag()).getName();
                getAct().removeEditDialog(name, getAct().getString(R.string.delete_device),
                        getChild(R.id.rl_devices), this, false);
                ((SwipeRevealLayout) view.getParent().getParent()).close(true);
                break;
            // Edit swipe: same as delete but b becomes true and the id goes to editId, so OK
            // renames instead.
            case R.id.btn_device_edit:
                b = true;
                Util.savePref(getActivity(), Constants.KEY_SWIPE_LEFT_ARROW, true);
                String name2 = view.getTag() instanceof Sensor ? ((Sensor) view.getTag()).getName() : ((Actuator) view.getTag()).getName();
                editId = view.getTag() instanceof Sensor ? ((Sensor) view.getTag()).getId() : ((Actuator) view.getTag()).getId();
                getAct().removeEditDialog(name2, getAct().getString(R.string.change_device_name_to),
                        getChild(R.id.rl_devices), this, true);
                ((SwipeRevealLayout) view.getParent().getParent()).close(true);
                break;
            // The Dialog comes from the button's tag. The attached adapter decides whether the
            // sensor or actuator list is used, and b decides between rename and delete.
            case R.id.btn_ok: //alert dialog ok button
                final Dialog dialog = (Dialog) view.getTag();
                if (b) {
                    if (mRecyler.getAdapter() instanceof SensorsArrayAdapter) {
                        try {
                            // Finds the sensor by building a probe with only the id and using
                            // indexOf, so the match depends on Sensor.equals. If there is no
                            // match, get(-1) throws and the empty catch below ends the click
                            // silently.
                            Sensor sen = new Sensor(editId);
                            final Sensor fin = mDevices.getSensors().get(mDevices.getSensors().indexOf(sen));
                            // An empty name only shows a toast and returns, leaving the dialog
                            // open for another try.
                            if (((TextInputLayout) dialog.findViewById(R.id.til_text)).getEditText().getText().toString().isEmpty()) {
                                Util.showToast(getContext(), getString(R.string.err_add_sensor_name));
                                return;
                            } else {
                                final String DeviceName = ((TextInputLayout) dialog.findViewById(R.id.til_text)).getEditText().getText().toString();
                                showLoading();
                                // Looks for a sensor of this user with exactly the new name. A
                                // match asks the user to continue anyway; no match renames
                                // straight away.
                                mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_SENSORS_DB).orderByChild(Constants.KEY_FIELD_NAME_DB).equalTo(DeviceName).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        dismissLoading();
                                        if (dataSnapshot.getValue() != null) {
                                            getAct().showAlert(getString(R.string.alert), getString(R.string.sensor_name_exist), getString(R.string.Continue), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int isYes) {
                                                    dialogInterface.dismiss();
                                                    switch (isYes) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            fin.setName(DeviceName);
                                                            updateSensorDB(fin);
                                                            rl_dialog.setVisibility(View.GONE);
                                                            rl_devices.setAlpha(1);
                                                            b = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                        } else {
                                            fin.setName(DeviceName);
                                            updateSensorDB(fin);
                                            rl_dialog.setVisibility(View.GONE);
                                            rl_devices.setAlpha(1);
                                            b = false;
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        dismissLoading();
                                    }
                                });

                                // The dialog closes right after the query starts, before its
                                // result, so the duplicate prompt appears on its own.
                                dialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        try {
                            Actuator act = new Actuator(editId);
                            // Same probe-and-indexOf lookup for actuators; an id not in the list
                            // ends the click through the empty catch.
                            final Actuator finAct = mDevices.getActuators().get(mDevices.getActuators().indexOf(act));
                            if (((TextInputLayout) dialog.findViewById(R.id.til_text)).getEditText().getText().toString().isEmpty()) {
                                Util.showToast(getContext(), getString(R.string.err_add_actuator_name));
                                return;
                            } else {
                                final String DeviceName2 = ((TextInputLayout) dialog.findViewById(R.id.til_text)).getEditText().getText().toString();
                                showLoading();
                                // The duplicate check runs against the user's actuator names.
                                // Unlike the sensor branch, confirming does not hide rl_dialog; it
                                // only restores the alpha of rl_devices.
                                mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_ACTUATORS_DB).orderByChild(Constants.KEY_FIELD_NAME_DB).equalTo(DeviceName2).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        dismissLoading();
                                        if (dataSnapshot.getValue() != null) {
                                            getAct().showAlert(getString(R.string.alert), getString(R.string.so_name_exist), getString(R.string.Continue), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int isYes) {
                                                    dialogInterface.dismiss();
                                                    switch (isYes) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            finAct.setName(DeviceName2);
                                                            updateActuatorDB(finAct);
                                                            rl_devices.setAlpha(1);
                                                            b = false;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                        } else {
                                            finAct.setName(DeviceName2);
                                            updateActuatorDB(finAct);
                                            rl_devices.setAlpha(1);
                                            b = false;
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                        dismissLoading();
                                    }
                                });

                                dialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                    }
                } else {
                    // Delete path: the dialog closes first, then the matching device is removed
                    // from the list, the database and the screen by the delete method with UI
                    // updates on.
                    dialog.dismiss();
                    if (mRecyler.getAdapter() instanceof SensorsArrayAdapter) {
                        try {
                            Sensor sen = new Sensor(id);
                            Sensor fin = mDevices.getSensors().get(mDevices.getSensors().indexOf(sen));
                            deleteSensorDB(fin, true);
                            rl_dialog.setVisibility(View.GONE);
                            rl_devices.setAlpha(1);
                        } catch (Exception e) {

                        }

                    } else {
                        try {
                            Actuator act = new Actuator(id);
                            Actuator finAct = mDevices.getActuators().get(mDevices.getActuators().indexOf(act));
                            deleteActuatorDB(finAct, true);
                            rl_dialog.setVisibility(View.GONE);
                            rl_devices.setAlpha(1);
                        } catch (Exception e) {

                        }
                    }
                }
                break;

            // Cancel only closes the dialog and restores full opacity of the device area; b and
            // the stored ids stay as they were.
            case R.id.btn_cancel://alert dialog cancel button
                ((Dialog) view.getTag()).dismiss();
                rl_devices.setAlpha(1);
                break;
        }
    }

    /**
     * Resets every actuator timer to 0 and raises and brightens the actuator tab while lowering
     * and fading the sensor tab. It attaches a new actuator adapter and, if a client exists but is
     * disconnected, shows loading and rebuilds it.
     */
    private void clickActuators() {
        for (int i = 0; i < mDevices.getActuators().size(); i++) {
            mDevices.getActuators().get(i).setTimer(0);
        }
        ((ViewGroup.MarginLayoutParams) btnActuators.getLayoutParams()).topMargin = marginq;
        btnActuators.setAlpha(1f);
        ((ViewGroup.MarginLayoutParams) btnSensors.getLayoutParams()).topMargin = margin;
        btnSensors.setAlpha(0.75f);
        mRecyler.setAdapter(new ActuatorsArrayAdapter(getActivity(), mDevices.getActuators(), this));
        btnsLayout.requestLayout();
        if (mqttAndroidClient != null) {
            if (!mqttAndroidClient.isConnected()) {
                getAct().showLoading();
                setupMqtt();
            }
        }
    }

    /**
     * Same as the other clickActuators, except that it does not call showLoading before
     * reconnecting.
     */
    private void clickActuators(boolean b) {
        for (int i = 0; i < mDevices.getActuators().size(); i++) {
            mDevices.getActuators().get(i).setTimer(0);
        }
        ((ViewGroup.MarginLayoutParams) btnActuators.getLayoutParams()).topMargin = marginq;
        btnActuators.setAlpha(1f);
        ((ViewGroup.MarginLayoutParams) btnSensors.getLayoutParams()).topMargin = margin;
        btnSensors.setAlpha(0.75f);
        mRecyler.setAdapter(new ActuatorsArrayAdapter(getActivity(), mDevices.getActuators(), this));
        btnsLayout.requestLayout();
        if (mqttAndroidClient != null) {
            if (!mqttAndroidClient.isConnected()) {
                setupMqtt();
            }
        }
    }

    /**
     * Sensor counterpart of clickActuators without the timer reset: it swaps tab offsets and
     * alpha, attaches a new sensor adapter and reconnects with loading if the client is
     * disconnected.
     */
    private void clickSensor() {
        ((ViewGroup.MarginLayoutParams) btnSensors.getLayoutParams()).topMargin = marginq;
        btnSensors.setAlpha(1f);
        ((ViewGroup.MarginLayoutParams) btnActuators.getLayoutParams()).topMargin = margin;
        btnActuators.setAlpha(0.75f);
        mRecyler.setAdapter(new SensorsArrayAdapter(getActivity(), mDevices.getSensors(), this));
        btnsLayout.requestLayout();
        if (mqttAndroidClient != null) {
            if (!mqttAndroidClient.isConnected()) {
                getAct().showLoading();
                setupMqtt();
            }
        }
    }

    /**
     * Handles a result from DialogActivity that carries a device id. DIALOG_INPUT renames using
     * the returned name, and any other request code deletes; the attached adapter decides between
     * sensors and actuators.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null && data.getExtras().containsKey(Constants.KEY_DEVICE_ID)) {
                if (mRecyler.getAdapter() instanceof SensorsArrayAdapter) {
                    Sensor sen = new Sensor(data.getIntExtra(Constants.KEY_DEVICE_ID, -1));
                    Sensor fin = mDevices.getSensors().get(mDevices.getSensors().indexOf(sen));
                    if (requestCode == DialogActivity.DIALOG_INPUT) {
                        fin.setName(data.getStringExtra(Constants.KEY_DEVICE_NAME));
                        updateSensorDB(fin);
                    } else {
                        deleteSensorDB(fin, true);
                    }
                } else {
                    Actuator act = new Actuator(data.getIntExtra(Constants.KEY_DEVICE_ID, -1));
                    Actuator finAct = mDevices.getActuators().get(mDevices.getActuators().indexOf(act));
                    if (requestCode == DialogActivity.DIALOG_INPUT) {
                        finAct.setName(data.getStringExtra(Constants.KEY_DEVICE_NAME));
                        updateActuatorDB(finAct);
                    } else {
                        deleteActuatorDB(finAct, true);
                    }
                }
            }
        }
    }

    /**
     * Subscribes with QoS 0 for every topic. For each index it subscribes the whole topic array
     * when connected; when not connected it calls connect with default options and then setupMqtt,
     * which builds and connects a new client.
     */
    public void subscribeToTopics(String[] subscriptionTopics) {
        Util.log("subscriptionTopics : " + subscriptionTopics[0]);
        try {
            if (subscriptionTopics.length == 0) {
                return;
            }

            int[] qos = new int[subscriptionTopics.length];

            for (int i = 0; i < qos.length; i++) {
                qos[i] = 0;
                if (mqttAndroidClient.isConnected()) {
                    Util.log(subscriptionTopics[i] + "\t" + qos[i]);
                    mqttAndroidClient.setCallback(this);
                    mqttAndroidClient.subscribe(subscriptionTopics, qos, null, new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {
                                    // After a successful subscribe, loading stays up for 2 more
                                    // seconds. The first incoming message cancels this timer and
                                    // dismisses loading earlier.
                                    ct = new CountDownTimer(2000, 1) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                            Log.e(TAG, "Time: " + millisUntilFinished / 1);
                                        }

                                        @Override
                                        public void onFinish() {
                                            try {
                                                getAct().dismissLoading();
                                            } catch (Exception e) {
                                                Log.e(TAG, "dismiss loading null");
                                            }
                                        }
                                    }.start();
                                    Log.e(TAG, "Subscribed to topic");
                                    Util.log("Onsucces");
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    getAct().dismissLoading();
                                }
                            }
                    );
                    // The callback is set both before and after subscribe so messageArrived is
                    // attached to this client.
                    mqttAndroidClient.setCallback(this);
                } else {
                    mqttAndroidClient.connect();
                    setupMqtt();
                }
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to the single topic stored on the user. Only when both device lists are null does
     * it skip subscribing and show the empty-actuator panel instead.
     */
    private void subScribe() {
        String[] subscribe = {user.getSubscribeTopic()};
        if (mDevices.getSensors() == null && mDevices.getActuators() == null) {
            dismissLoading();
            rlEmptySensor.setVisibility(View.GONE);
            rlEmptySO.setVisibility(View.VISIBLE);
        } else {
            subscribeToTopics(subscribe);
        }

    }

    private List<Sensor> getSensors() {
        return mDevices.getSensors();
    }

    private List<Actuator> getActuators() {
        return mDevices.getActuators();
    }

    /**
     * Mirrors mDevices to preferences as JSON under KEY_DEVICES; any exception, for example when
     * no activity is attached, is ignored.
     */
    private void saveDevices() {
        try {
            Util.savePref(getActivity(), Constants.KEY_DEVICES, Util.getGson().toJson(mDevices));
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the new name into mDevices, then replaces the user's whole sensors node with the
     * list. On success it redraws that row, saves to preferences and clears the inline input; on
     * failure a retry dialog's positive button calls this method again with the same sensor.
     */
    private void updateSensorDB(final Sensor sensor) {
        setLoadingMessage(getString(R.string.updating));
        showLoading();
        sensors = mDevices.getSensors();
        sensors.get(sensors.indexOf(sensor)).setName(sensor.getName());
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_SENSORS_DB).setValue(sensors).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dismissLoading();
                if (task.isSuccessful()) {
                    Util.showToast(getActivity(), getString(R.string.device_update_success));
                    // The index is looked up again after the write because the list can change
                    // while the write is running.
                    int index = mDevices.getSensors().indexOf(sensor);
                    mDevices.getSensors().get(index).setName(sensor.getName());
                    mRecyler.getAdapter().notifyItemChanged(index);
                    Util.savePref(getActivity(), Constants.KEY_DEVICES, Util.getGson().toJson(mDevices));
                    textInputLayout.getEditText().setText("");
                } else {
                    showErrorDialogRetry(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    updateSensorDB(sensor);
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Removes the sensor locally first and writes the shortened list. On success it tells the
     * device to reset and, when b is true, updates the screen; on failure the sensor goes back at
     * its old position. b is false for deletions caused by messages while the sensor tab is not
     * shown.
     */
    private void deleteSensorDB(final Sensor sensor, boolean b) {
        setLoadingMessage(getString(R.string.del_sensor));
        showLoading();
        sensors = mDevices.getSensors();
        // pos is taken before removal so it can be used both for notifyItemRemoved and for putting
        // the sensor back after a failed write.
        final int pos = sensors.indexOf(sensor);
        sensors.remove(pos);
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_SENSORS_DB).setValue(sensors).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dismissLoading();
                if (task.isSuccessful()) {
                    // For sensor id 42 the message is
                    // "device_type:S,device_id_len:2,device_id:42,cmd:R"; a publish failure is
                    // only printed and does not undo the deletion.
                    String message = "device_type:S,device_id_len:" + String.valueOf(sensor.getId()).length() + ",device_id:" + sensor.getId() + ",cmd:R";
                    Log.e(TAG, "message: " + message);
                    try {
                        mqttAndroidClient.publish(user.getPublishTopic(), message.getBytes(), 0, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    // With no sensors left, the empty panel is shown only when b is true. If
                    // actuators are empty too, the device stops listening to the per-user FCM
                    // topic that postSODB subscribes to.
                    if (mDevices.getSensors().size() == 0) {
                        if (b) {
                            rlEmptySensor.setVisibility(View.VISIBLE);
                        }
                        try {
                            if (mDevices.getActuators().size() == 0) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + authUser.getUid());
                            }
                        } catch (Exception e) {
                            try {
                                Log.e(TAG, "not found firebase topics: /topics/" + mDevices.getSensors().get(pos).getId() + "_sensor");
                            } catch (Exception e2) {
                                Log.e(TAG, "not found firebase topics");
                            }
                        }
                    }
                    if (b) {
                        mRecyler.getAdapter().notifyItemRemoved(pos);
                    }
                    Util.savePref(getActivity(), Constants.KEY_DEVICES, Util.getGson().toJson(mDevices));

                } else {
                    // The rollback puts the sensor back in the shared list, so a retry from the
                    // dialog removes it again from the same position.
                    sensors.add(pos, sensor);
                    showErrorDialogRetry(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    deleteSensorDB(sensor, b);
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Actuator counterpart of updateSensorDB: it renames in mDevices, writes the whole actuators
     * list, and on success redraws the row and saves. It does not clear the inline input, and on
     * failure it offers a retry.
     */
    private void updateActuatorDB(final Actuator actuator) {
        setLoadingMessage(getString(R.string.updating));
        showLoading();
        actuators = mDevices.getActuators();
        actuators.get(actuators.indexOf(actuator)).setName(actuator.getName());
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_ACTUATORS_DB).setValue(actuators).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dismissLoading();
                if (task.isSuccessful()) {
                    Util.showToast(getActivity(), getString(R.string.device_update_success));
                    int index = mDevices.getActuators().indexOf(actuator);
                    mDevices.getActuators().get(index).setName(actuator.getName());
                    mRecyler.getAdapter().notifyItemChanged(index);
                    Util.savePref(getActivity(), Constants.KEY_DEVICES, Util.getGson().toJson(mDevices));
                } else {
                    showErrorDialogRetry(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    updateActuatorDB(actuator);
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Actuator counterpart of deleteSensorDB. It removes locally, writes the list, and on success
     * publishes a reset command including the nrf id and handles the empty panel and FCM topic. On
     * failure it puts the actuator back at pos and offers a retry with the same b.
     */
    private void deleteActuatorDB(final Actuator actuator, boolean b) {
        setLoadingMessage(getString(R.string.del_actuator));
        showLoading();
        actuators = mDevices.getActuators();
        int pos = actuators.indexOf(actuator);
        actuators.remove(pos);
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_ACTUATORS_DB).setValue(actuators).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dismissLoading();
                if (task.isSuccessful()) {
                    // For actuator id 345 this is
                    // "device_type:A,device_id_len:3,device_id:345,cmd:R,nrf_id:" followed by its
                    // nrf id.
                    String message = "device_type:A,device_id_len:" + String.valueOf(actuator.getId()).length() + ",device_id:" + actuator.getId() + ",cmd:R,nrf_id:" + actuator.getNrfId();
                    Log.e(TAG, "message: " + message);
                    try {
                        mqttAndroidClient.publish(user.getPublishTopic(), message.getBytes(), 0, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    if (mDevices.getActuators().size() == 0) {
                        if (b) {
                            rlEmptySO.setVisibility(View.VISIBLE);
                        }
                        try {
                            if (mDevices.getSensors().size() == 0) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + authUser.getUid());
                            }
                        } catch (Exception e) {

                        }
                    }
                    if (b) {
                        mRecyler.getAdapter().notifyItemRemoved(pos);
                    }
                    Util.savePref(getActivity(), Constants.KEY_DEVICES, Util.getGson().toJson(mDevices));
                } else {
                    actuators.add(pos, actuator);
                    showErrorDialogRetry(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    deleteActuatorDB(actuator, b);
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Only prints the cause. Reconnecting is left to the automatic reconnect option set in
     * connect.
     */
    @Override
    public void connectionLost(Throwable cause) {
        if (cause != null) {
            cause.printStackTrace();
        }
    }

    /**
     * Parses each broker message as comma-separated key:value fields. Field 0's value S marks a
     * sensor and anything else an actuator, and field 1 gives the device id. The handling then
     * splits on the device kind and on whether the matching adapter is on screen: tp 0 updates, tp
     * 9 deletes, and an unknown actuator id opens the add dialog.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Log.e(TAG, "messageArrived : " + message.toString());
        // The first message ends any pending ct timer, whether it is the post-subscribe wait or
        // the previous save timer, and removes the loading indicator.
        if (ct != null) {
            ct.cancel();
            getAct().dismissLoading();
        }
        msg = message.toString();
        final String[] values = msg.split(",");
        int deviceId = 0;

        try {
            // NumberFormat parses the leading number of the value after the colon, so "42" gives
            // 42. A value with no leading number throws the ParseException caught at the end.
            deviceId = NumberFormat.getInstance().parse(values[1].split(":")[1]).intValue();
            boolean isSensor = values[0].split(":")[1].equals("S");

            // Sensor message while the sensor list is shown: tp is read from field 4. tp 0 updates
            // the visible row and tp 9 deletes with screen updates; an unknown id is ignored.
            if (isSensor && mRecyler.getAdapter() instanceof SensorsArrayAdapter) {
                int tp = NumberFormat.getInstance().parse(values[4].split(":")[1]).intValue();
                if (tp == 0) {
                    int pos = getSensors().indexOf(new Sensor(deviceId));
                    if (pos == -1) {
                        return;
                    }
                    final Sensor item = ((SensorsArrayAdapter) mRecyler.getAdapter()).getItem(pos);
                    item.setValues(values);
                    mRecyler.getItemAnimator();
                    mRecyler.getAdapter().notifyItemChanged(pos);
                }

                if (tp == 9) {
                    int pos = getSensors().indexOf(new Sensor(deviceId));
                    if (pos == -1) {
                        return;
                    }
                    deleteSensorDB(getSensors().get(pos), true);
                }
            } else if (!isSensor && mRecyler.getAdapter() instanceof ActuatorsArrayAdapter) {
                int tp = NumberFormat.getInstance().parse(values[5].split(":")[1]).intValue();
                if (deviceIdExist(deviceId)) {
                    if (tp == 0) {
                        int pos = getActuators().indexOf(new Actuator(deviceId));
                        if (pos == -1) {
                            return;
                        }
                        final Actuator item = getActuators().get(pos);
                        // sc comes from field 2, ss from field 3, and the id is parsed again from
                        // field 1 to compare with the item.
                        int sc = NumberFormat.getInstance().parse(values[2].split(":")[1]).intValue();
                        int messageDeviceId = NumberFormat.getInstance().parse(values[1].split(":")[1]).intValue();
                        int ss = NumberFormat.getInstance().parse(values[3].split(":")[1]).intValue();
                        String value[] = msg.split(",");
                        // Any message with ss of 5 or less, for example 5, raises the low-battery
                        // alert, while 6 does not. The check runs on every such message, so
                        // repeated messages show it repeatedly.
                        if (ss <= 5) {
                            showErrorDialogRetry(getString(R.string.low_battery_so), getString(R.string.alert), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        if (item.getId() == messageDeviceId) {
                            // Example: after a tap the item has ssecode 0. A reply with sc 0 is
                            // applied, marks the item not waiting (ssecode 2) and cancels the
                            // 10-second fallback. A reply with sc 1 while still waiting matches
                            // neither branch and changes nothing.
                            if (sc == item.getSsecode()) {
                                Log.e("mylib", "MA closed : " + value[1]);
                                Log.e("mylib", "MA isClicked = " + isClicked);
                                item.setValues(values);
                                item.setClicked(isClicked);
                                item.setMessageArrived(true);
                                item.setSsecode(2);
                                mRecyler.getAdapter().notifyItemChanged(pos);
                                isClicked = false;
                                if(tıkCt != null){
                                    tıkCt.cancel();
                                }
                            } else if (item.getSsecode() == 2) {
                                item.setValues(values);
                                item.setClicked(isClicked);
                                item.setMessageArrived(true);
                                item.setSsecode(2);
                                mRecyler.getAdapter().notifyItemChanged(pos);
                                isClicked = false;

                            }
                        }
                        Log.e(TAG, "(Message Arrived) Devices, " + mDevices.getActuators().toString());
                        System.out.print("(Message Arrived) Devices, " + mDevices.getActuators().toString());
                        // The item is written back at the same position and the lists are saved,
                        // even when neither branch applied the message.
                        mDevices.getActuators().set(pos, item);
                        saveDevices();
                    }
                    if (tp == 9) {
                        int pos = getActuators().indexOf(new Actuator(deviceId));
                        if (pos == -1) {
                            return;
                        }
                        deleteActuatorDB(getActuators().get(pos), true);
                    }
                } else {
                    // An unknown id means a unit that is not in the list yet: sc, ss and the nrf
                    // id from field 4 are handed to addSO together with all fields.
                    int sc = NumberFormat.getInstance().parse(values[2].split(":")[1]).intValue();
                    int ss = NumberFormat.getInstance().parse(values[3].split(":")[1]).intValue();
                    String nrf = values[4].split(":")[1];
                    addSO(deviceId, nrf, sc, ss, values);
                }
            } else if (isSensor) {
                int tp = NumberFormat.getInstance().parse(values[4].split(":")[1]).intValue();
                if (tp == 0) {
                    int pos = getSensors().indexOf(new Sensor(deviceId));
                    if (pos == -1) {
                        return;
                    }
                    getSensors().get(pos).setValues(msg.split(","));
                }
                if (tp == 9) {
                    int pos = getSensors().indexOf(new Sensor(deviceId));
                    if (pos == -1) {
                        return;
                    }
                    deleteSensorDB(getSensors().get(pos), false);
                }
            } else {
                int tp = NumberFormat.getInstance().parse(values[5].split(":")[1]).intValue();
                if (deviceIdExist(deviceId)) {
                    if (tp == 0) {
                        int pos = getActuators().indexOf(new Actuator(deviceId));
                        if (pos == -1) {
                            return;
                        }
                        String[] val = msg.split(",");
                        int ss = NumberFormat.getInstance().parse(values[3].split(":")[1]).intValue();

                        if (ss <= 5) {
                            showErrorDialogRetry(getString(R.string.low_battery_so), getString(R.string.alert), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        Log.e("mylib", "MA closed one: " + val[1]);
                        Log.e("mylib", "MA isClicked one = " + isClicked);

                        getActuators().get(pos).setValues(msg.split(","));
                        getActuators().get(pos).setClicked(isClicked);
                        getActuators().get(pos).setMessageArrived(true);
                        isClicked = false;
                    }
                    if (tp == 9) {
                        int pos = getActuators().indexOf(new Actuator(deviceId));
                        if (pos == -1) {
                            return;
                        }
                        deleteActuatorDB(getActuators().get(pos), false);
                    }
                } else {
                    int sc = NumberFormat.getInstance().parse(values[2].split(":")[1]).intValue();
                    int ss = NumberFormat.getInstance().parse(values[3].split(":")[1]).intValue();
                    String nrf = values[4].split(":")[1];
                    addSO(deviceId, nrf, sc, ss, values);
                }
            }
            // A new 3-second timer replaces ct and saves again when it ends, so changes made by
            // other methods shortly after this message are also saved.
            ct = new CountDownTimer(3000, 1) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    saveDevices();
                }
            }.start();
            saveDevices();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog asking for a name for a newly reported actuator. After the name is checked
     * against the user's existing actuator names, updateSoDB adds it with the id, nrf id, sc, ss
     * and message fields captured from the message.
     */
    private void addSO(final int deviceId, final String nrf, final int sc, final int ss, final String[] str) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sensor);
        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText(getString(R.string.add_so_unit));
        TextView subTitle = dialog.findViewById(R.id.dialog_sub_title);
        subTitle.setVisibility(View.VISIBLE);
        subTitle.setText(R.string.new_so_unit);
        Button ok = dialog.findViewById(R.id.dialog_button);
        final EditText dialog_edt = dialog.findViewById(R.id.dialog_edittext);
        dialog_edt.setHint(getString(R.string.enter_so));
        dialog.getWindow().getAttributes().windowAnimations = android.R.anim.fade_in;
        title.setTypeface(getTypeFaces().bold);
        dialog_edt.setTypeface(getTypeFaces().regular);
        ok.setTypeface(getTypeFaces().regular);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hides the soft keyboard first; any failure to reach the input method manager
                    // is ignored.
                    getAct().getImm().hideSoftInputFromWindow(dialog_edt.getWindowToken(), 0);
                } catch (Exception e) {

                }
                // An empty name keeps the dialog open and shows an error on the field instead of
                // querying.
                if (dialog_edt.getText().toString().equals("")) {
                    dialog_edt.setError(getString(R.string.name_error));
                    return;
                } else {
                    dialog.dismiss();
                    final String newSOName = dialog_edt.getText().toString();
                    showLoading();
                    mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_ACTUATORS_DB).orderByChild(Constants.KEY_FIELD_NAME_DB).equalTo(newSOName).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            dismissLoading();
                            // A duplicate name only asks for confirmation; continuing still adds
                            // the unit under the same name.
                            if (dataSnapshot.getValue() != null) {
                                getAct().showAlert("", getString(R.string.sensor_name_exist), getString(R.string.Continue), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int isYes) {
                                        dialogInterface.dismiss();
                                        switch (isYes) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                updateSoDB(newSOName, deviceId, nrf, sc, ss, str);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                            } else {
                                updateSoDB(newSOName, deviceId, nrf, sc, ss, str);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            dismissLoading();
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    /**
     * Queries the user's sensors for this exact name once and sets the local flag b[0] when a
     * match exists; onCancelled only dismisses loading.
     */
    private void isNameExist(String name) {
        final boolean[] b = {false};
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_SENSORS_DB).orderByChild(Constants.KEY_FIELD_NAME_DB).equalTo(name).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    b[0] = true;
                } else {
                    b[0] = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                dismissLoading();
            }
        });
    }

    /**
     * Picks a random candidate id and checks it against both the sensor ids and the actuator ids
     * stored for this user. If either query finds a match, it calls itself again with a new
     * candidate; only an id free in both goes on to postSODB.
     */
    private void generateActuatorId() {
        setLoadingMessage(getString(R.string.installing));
        showLoading();
        // nextInt(901) gives 0 to 900, so the id ranges from 100 to 1000; for example, 0 gives 100
        // and 900 gives 1000.
        newActId = r.nextInt(901) + 100;
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_SENSORS_DB).orderByChild(Constants.KEY_FIELD_ID_DB).equalTo(newActId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    generateActuatorId();
                } else {
                    mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_ACTUATORS_DB).orderByChild(Constants.KEY_FIELD_ID_DB).equalTo(newActId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                generateActuatorId();
                            } else {
                                postSODB();
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            dismissLoading();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                dismissLoading();
            }
        });
    }

    /**
     * Linear scan of mDevices' actuators that stops at the first id match; messageArrived uses it
     * to tell known units from new ones.
     */
    private boolean deviceIdExist(int deviceId) {
        boolean b = false;
        for (int i = 0; i < mDevices.getActuators().size(); i++) {
            if (mDevices.getActuators().get(i).getId() == deviceId) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Prepares a pending actuator with the generated id, battery 0 and closed 2, and stores it and
     * its id in preferences. It subscribes to the per-user FCM topic and starts the 85-second
     * timer that reports failure if nothing cancels it.
     */
    private void postSODB() {
        actuator = new Actuator();
        actuator.setId(newActId);
        actuator.setBattery(0);
        actuator.setClosed(2);
        Log.e("actuatorid", "Actuator Id: " + actuator.getId());
        String topic = "/topics/" + authUser.getUid();
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        Util.savePref(getAct(), Constants.KEY_TEMP_ACTUATOR, Util.getGson().toJson(actuator));
        Util.savePref(getAct(), Constants.KEY_DEVICE_ID, String.valueOf(actuator.getId()));
        startTimer();
    }

    /**
     * Adds the named actuator to the end of the list and writes the whole list to the database.
     * The actuator starts with battery 0 and closed 2 and is stored as the temporary actuator in
     * preferences first. Only after a successful write does it take ss as battery, sc as closed
     * and the message fields as values.
     */
    private void updateSoDB(final String newSOName, final int deviceId, final String nrf, final int sc, final int ss, final String[] str) {
        setLoadingMessage(getString(R.string.adding));
        showLoading();
        try {
            actuator = new Actuator();
            actuator.setId(deviceId);
            actuator.setName(newSOName);
            actuator.setBattery(0);
            actuator.setClosed(2);
            actuator.setNrfId(nrf);
        } catch (Exception e) {

        }
        // KEY_TEMP_ACTUATOR and KEY_DEVICE_ID hold the unit being added, the same keys postSODB
        // writes.
        Util.savePref(getAct(), Constants.KEY_TEMP_ACTUATOR, Util.getGson().toJson(actuator));
        Util.savePref(getAct(), Constants.KEY_DEVICE_ID, String.valueOf(actuator.getId()));
        actuators = mDevices.getActuators();
        actuators.add(actuators != null ? actuators.size() : 0, actuator);
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(Constants.KEY_CHILD_DEVICES_DB).child(Constants.KEY_CHILD_ACTUATORS_DB).setValue(actuators).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dismissLoading();
                if (task.isSuccessful()) {
                    actuator.setBattery(ss);
                    actuator.setClosed(sc);
                    actuator.setValues(str);
                    Util.savePref(getActivity(), Constants.KEY_DEVICES, Util.getGson().toJson(mDevices));
                    mRecyler.getAdapter().notifyDataSetChanged();
                    // When the actuator list is shown, the new item is found again by id and its
                    // values are reapplied before its row is redrawn; a missing id returns before
                    // the panel and dialog updates.
                    if (mRecyler.getAdapter() instanceof ActuatorsArrayAdapter) {
                        int pos = getActuators().indexOf(new Actuator(actuator.getId()));
                        if (pos == -1) {
                            return;
                        }
                        Actuator item = getActuators().get(pos);
                        item.setValues(str);
                        mRecyler.getAdapter().notifyItemChanged(pos);
                        mDevices.getActuators().set(pos, item);
                    }
                    rlEmptySO.setVisibility(View.GONE);
                    // Confirms the installation in a one-button dialog with an empty title.
                    showErrorDialogRetry(getString(R.string.so_unit_installed), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs for 85 seconds and ignores its 1 ms ticks. When it ends it dismisses loading and shows
     * the registration failure dialog.
     */
    private void startTimer() {
        countDownTimer = new CountDownTimer(85000, 1) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.e(TAG, "Could not get news from mqtt.");
                dismissLoading();
                showErrorDialogRetry(getString(R.string.actuator_register_fails), getString(R.string.error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Disconnects only a connected client and logs the state afterwards; any exception, including
     * a client that was never built, is printed and ignored.
     */
    private void disconnectMqtt() {
        try {
            if (mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }
            Log.e("mylib ", String.valueOf(mqttAndroidClient.isConnected()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The refresh spinner is turned off 5 seconds later whatever happens. Meanwhile the existing
     * client reconnects with the password saved by setupMqtt; if no client exists yet, nothing
     * reconnects.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 5000);
        if (mqttAndroidClient != null) {
            connect(glblpass);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The stored link preference is removed whenever the fragment pauses, so it does not carry
        // over to a later opening.
        Util.removePref(getAct(), Constants.KEY_LINK);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The MQTT connection is closed only when the fragment is destroyed, not on pause or stop.
        disconnectMqtt();
    }

    /**
     * Delivery confirmations for published commands are not used.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

}
