/*
 * Scans incoming SMS for messages mentioning "Samam" and takes the last space-separated word as a
 * one-time code. Each code is relayed in-process as an "otp" local broadcast with the extra
 * "message".
 */
package com.galnorel.samam.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final Bundle bundle = intent.getExtras();
        String message = "";

        try {
            if (bundle != null){
                // "pdus" holds one raw PDU per message part; if it is absent, the length access
                // below throws and the catch logs it.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdusObj.length];

                for(int i=0; i<msgs.length; i++){
                    msgs[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);

                    String messageWhole = msgs[i].getMessageBody().toString();
                    if (messageWhole.contains("Samam")) {
                        // the code is the last word of the message
                        String[] arr = messageWhole.split(" ");
                        // For example, "Your Samam code 4821" yields "4821"; a trailing space
                        // makes no difference, because split drops trailing empty strings.
                        message = arr[arr.length - 1];

                        // The broadcast is sent once per matching part, so a multi-part message
                        // can fire several times.
                        Intent intent2 = new Intent("otp");
                        intent2.putExtra("message",message);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
                    }
                }

            }

        }catch (Exception e){
            Log.e("SmsReceiver","Exception smsReceiver" +e);

        }
    }

}
