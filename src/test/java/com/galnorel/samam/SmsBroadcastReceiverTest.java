/*
 * Checks the app's SMS handling end to end under Robolectric. It builds raw SMS PDUs, sends them
 * as SMS_RECEIVED system broadcasts, and records the "message" extra of every local "otp"
 * broadcast. The local receiver must be registered before the sends. The main looper must be idled
 * after each send, since the broadcasts are delivered on it.
 */
package com.galnorel.samam;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** An SMS with "Samam" becomes a local "otp" broadcast holding its last word. */
@RunWith(RobolectricTestRunner.class)
public class SmsBroadcastReceiverTest {

    /** A GSM SMS-DELIVER PDU from +97455 with the text in UCS-2. */
    private static byte[] pdu(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The last header byte is the body length in bytes: UTF-16BE uses two bytes per character,
        // so the 38-character Samam text gives 76.
        byte[] head = {0x00, 0x04, 0x05, (byte) 0x91, 0x79, 0x54, (byte) 0xF5, 0x00, 0x08, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Test
    public void samamSmsGivesOtpBroadcastWithItsLastWord() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> codes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("otp"));
        // The first text lacks "Samam", so it must yield no broadcast.
        for (String text : new String[]{"Your bank code is 111111", "Your Samam verification code is 123456"}) {
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(text)}));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one code, the last word of the second text, proves both cases at once.
        assertEquals(Collections.singletonList("123456"), codes);
    }
}
