/*
 * Static helpers used across screens, holding no state except one shared Gson instance. Preference
 * calls all go through the default SharedPreferences of the given context. Writes use apply, so
 * the new value is visible to later reads at once while the disk write happens in the background.
 * Missing keys read as "" or false, so only hasPref tells an absent key from a stored empty string
 * or false.
 */
package com.qualeno.mylib;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.Gson;

/**
 * Small helpers shared by the screens: preferences, Gson, toasts, keyboard, logging.
 */
public class Util {

    private static final String TAG = "mylib";
    /**
     * Gson instances are thread-safe and reusable, so this single one is shared, and getGson hands
     * out this same object.
     */
    private static final Gson gson = new Gson();

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasPref(Context context, String key) {
        return prefs(context).contains(key);
    }

    /**
     * The stored string, or "" when the key is absent.
     */
    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * The stored boolean, or false when the key is absent.
     */
    public static boolean getPrefBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void savePref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void savePref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void removePref(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static Gson getGson() {
        return gson;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the keyboard from the focused view of the activity.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);
        hideKeyboard(activity, view);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String format, Object... args) {
        // String.format throws when the format and the args don't match, for example a %d given a
        // String.
        Log.d(TAG, String.format(format, args));
    }

    /**
     * Opens a mail app with a new message to the given addresses.
     */
    public static void composeEmail(String[] addresses, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles mailto.
            // The exception is caught and only logged, so the user sees nothing.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log("no mail app: " + e.getMessage());
        }
    }

    /**
     * An animator that hides the view with a circle shrinking into its centre.
     */
    @TargetApi(21)
    public static Animator createCenteredReveal(View view) {
        int cx = view.getWidth() / 2;
        int cy = view.getHeight() / 2;
        // The radius is the distance from the centre to a corner, so the circle starts by covering
        // the whole view. For example, a 200 by 100 view gives cx 100, cy 50 and a radius of about
        // 111.8, which then shrinks to 0.
        float radius = (float) Math.hypot(cx, cy);
        return ViewAnimationUtils.createCircularReveal(view, cx, cy, radius, 0f);
    }
}
