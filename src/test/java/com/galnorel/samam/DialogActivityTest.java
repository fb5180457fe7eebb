/*
 * Launches DialogActivity with a mode in TYPE plus device id 101 and name Kitchen, presses its
 * buttons, and reads the result it finishes with through the Robolectric shadow. Input mode
 * returns a trimmed name with the id, or stays open with an error when the name is blank. Question
 * mode hides the text field and returns only the id.
 */
package com.galnorel.samam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnorel.samam.activity.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DialogActivity started with TYPE, DEVICE_ID and DEVICE_NAME. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /**
     * Every test passes the same extras, so results can be checked against id 101; setup takes the
     * activity from create through visible.
     */
    private static DialogActivity start(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class)
                .putExtra(DialogActivity.TYPE, type).putExtra("DEVICE_ID", 101).putExtra("DEVICE_NAME", "Kitchen");
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    @Test
    public void inputModeReturnsTrimmedNameAndId() {
        DialogActivity activity = start(DialogActivity.DIALOG_INPUT);
        assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.text_tittle)).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_text)).setText("  Garage ");
        activity.findViewById(R.id.btn_ok).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("Garage", shadow.getResultIntent().getStringExtra("DEVICE_NAME"));
        assertEquals(101, shadow.getResultIntent().getIntExtra("DEVICE_ID", -1));
    }

    @Test
    public void inputModeEmptyNameStaysOpenWithError() {
        DialogActivity activity = start(DialogActivity.DIALOG_INPUT);
        EditText input = activity.findViewById(R.id.edit_text);
        // Spaces alone count as empty after trimming: the field gets error_field_required and the
        // activity keeps running.
        input.setText("   ");
        activity.findViewById(R.id.btn_ok).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_field_required), input.getError().toString());
        // Leaving with back after the error finishes with RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void questionModeReturnsId() {
        DialogActivity activity = start(DialogActivity.DIALOG_QUESTION);
        assertEquals(View.GONE, activity.findViewById(R.id.til_text).getVisibility());
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(101, shadowOf(activity).getResultIntent().getIntExtra("DEVICE_ID", -1));
    }
}
