package com.galnorel.samam;

import android.content.Context;
import android.os.Looper;

import com.galnorel.samam.model.Mqtt;
import com.galnorel.samam.model.SignInBody;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.model.profile.User;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.qualeno.mylib.Util;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: a clean in-memory Firebase, a real MQTT broker on 127.0.0.1 that accepts the
 * seed's credentials, and a signed-in user whose prefs are those that sign-in writes.
 */
public final class TestSupport {

    public static final String MQTT_USER = "samam";
    public static final String MQTT_PASSWORD = "samam-broker";
    private static int brokerPort;

    private TestSupport() {
    }

    /** Clean database and auth; the seed's MQTT node points at the test broker. */
    public static void reset() throws Exception {
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().child("MQTT").child("port").setValue(String.valueOf(brokerPort()));
    }

    /** Starts the broker once per JVM and returns its port. */
    public static synchronized int brokerPort() throws Exception {
        if (brokerPort == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                brokerPort = socket.getLocalPort();
            }
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(brokerPort));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            p.setProperty("allow_anonymous", "false");
            p.setProperty("data_path", Files.createTempDirectory("moquette").toString());
            IAuthenticator auth = (clientId, user, password) ->
                    MQTT_USER.equals(user) && password != null && MQTT_PASSWORD.equals(new String(password));
            new Server().startServer(new MemoryConfig(p), null, null, auth, null);
        }
        return brokerPort;
    }

    /** A plain MQTT client of the broker, as a device or the cloud would be. */
    public static MqttClient mqttClient() throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + brokerPort(), MqttClient.generateClientId(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(MQTT_USER);
        options.setPassword(MQTT_PASSWORD.toCharArray());
        client.connect(options);
        return client;
    }

    /** Runs the main looper and waits until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The code the stand-in phone sign-in "sent" last, read from the log. */
    public static String smsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    /** Signs the number in through the stand-in and returns the uid. */
    public static String signIn(String mobile) {
        final String[] id = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobile, 60L, TimeUnit.SECONDS, Runnable::run,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }
                });
        return FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], smsCode())).getResult().getUser().getUid();
    }

    /**
     * A registered, signed-in user with these devices: USERS/uid as registration writes it, and the
     * prefs SIGN, DEVICES, USER, LOGS and MQTT_LOCAL as sign-in writes them.
     */
    public static User signedInUser(Context context, String mobile, Devices devices) throws Exception {
        String uid = signIn(mobile);
        User user = new User();
        user.setName("Test User");
        user.setMobile(mobile);
        user.setCity("Doha");
        user.setCountry("Qatar");
        user.setBleCode(uid.substring(0, 16));
        user.setSubscribeTopic(uid + ":dev");
        user.setPublishTopic(uid + ":cmd");
        user.setDevices(devices);
        FirebaseDatabase.getInstance().getReference().child("USERS").child(uid).setValue(user);
        Profile profile = new Profile();
        profile.setUser(user);
        SignInBody sign = new SignInBody();
        sign.setMail_or_token(mobile);
        Mqtt mqtt = new Mqtt();
        mqtt.setServer("127.0.0.1");
        mqtt.setBrokerIPAddress("127.0.0.1");
        mqtt.setPort(String.valueOf(brokerPort()));
        mqtt.setUserName(MQTT_USER);
        mqtt.setPassword(MQTT_PASSWORD);
        Gson gson = new Gson();
        Util.savePref(context, "SIGN", gson.toJson(sign));
        Util.savePref(context, "DEVICES", gson.toJson(devices));
        Util.savePref(context, "USER", gson.toJson(profile));
        Util.savePref(context, "LOGS", gson.toJson(new ArrayList<>()));
        Util.savePref(context, "MQTT_LOCAL", gson.toJson(mqtt));
        return user;
    }
}
