/*
 * Robolectric tests that call MyFirebaseMessagingService.onMessageReceived directly with built
 * RemoteMessage objects and read back what it posts through the shadow NotificationManager. They
 * check the title, the text taken from the device data entry or from the body, and whether big
 * text is set. They also check the LINK extra on the intent behind the notification's tap, and the
 * log line onNewToken writes.
 */
package com.galnorel.samam;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.fcm.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message handed to the service becomes a notification that opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The shadow of the application's notification service records each posted notification;
        // receive reads them back from it.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Hands one message to the service and returns the first notification the shadow holds, or
     * null when nothing has been posted.
     */
    private Notification receive(Map<String, String> data, String body) {
        service.onMessageReceived(new RemoteMessage("/topics/alarms", data, body));
        return notifications.size() == 0 ? null : notifications.getAllNotifications().get(0);
    }

    private static Intent opens(Notification n) {
        // contentIntent is a PendingIntent; its shadow keeps the Intent it was made from, so the
        // target class and extras can be checked.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void messageBecomesNotificationOpeningMainActivity() {
        String text = "Gas leak detected by sensor Kitchen";
        // With a null body the shown text comes from the device data entry, and the word sensor in
        // it must lead to LINK sensor.
        Notification n = receive(Collections.singletonMap("device", text), null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Here the text is also set as big text; the next test expects none for the short body
        // text.
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent intent = opens(n);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sensor", intent.getStringExtra("LINK"));
    }

    @Test
    public void linkFollowsTheDeviceAndShortTextIsPlain() {
        // Each row pairs a device value with the expected LINK. null stands for data with no
        // device key at all, sent as other=x, which must still give LINK main.
        String[][] cases = {{"global alarm", "main"}, {"actuator 12", "actuator"}, {null, "main"}};
        for (String[] c : cases) {
            Notification n = receive(Collections.singletonMap(c[0] == null ? "other" : "device", c[0] == null ? "x" : c[0]), "Valve closed");
            // The body text is what is shown in every case, even when a device entry is present.
            assertEquals("Valve closed", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertNull(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            assertEquals(c[1], opens(n).getStringExtra("LINK"));
        }
    }

    @Test
    public void noTextPostsNothing() {
        // Neither an empty data map nor an empty device string with no body may post a
        // notification.
        assertNull(receive(Collections.<String, String>emptyMap(), null));
        assertNull(receive(Collections.singletonMap("device", ""), null));
    }

    @Test
    public void onNewTokenReadsTheToken() {
        service.onNewToken("pushed-token");
        // The expected log line uses the token FirebaseInstanceId reports, not the one passed in,
        // so the test passes only if the service logs that token under tag MyFirebaseMsgService.
        String token = FirebaseInstanceId.getInstance().getToken();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMsgService")) {
            logged |= item.msg.equals("Refreshed token: " + token);
        }
        assertTrue(logged);
    }
}
