/*
 * Launches the app the way the home screen would under Robolectric and prints the visible texts of
 * its first screen to standard output. The start test resolves the launcher activity and builds it
 * through its lifecycle. It then advances the main looper two seconds so that delayed work runs,
 * and hands the window's root view to print, which walks the tree depth-first.
 */
package com.galnorel.samam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (see README): resolves the launcher activity from the
 * manifest, starts it as Android would, lets the splash finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Returns null when no launcher activity is declared, and the next line then throws a
        // NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An input prints as "[hint] text" and then returns, so its inner EditText, itself a
        // TextView, is not printed a second time.
        if (view instanceof TextInputLayout) {
            TextInputLayout input = (TextInputLayout) view;
            if (input.getEditText() != null && input.getEditText().getVisibility() == View.VISIBLE) {
                System.out.println("[" + input.getHint() + "] " + input.getEditText().getText());
            }
            return;
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + (text.getHint() == null ? "" : text.getHint()) + "]";
            // A TextView with neither text nor hint yields "[]" and prints nothing.
            if (!shown.equals("[]")) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
