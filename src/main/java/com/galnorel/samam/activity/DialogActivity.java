/*
 * Shows a dialog-style screen that either asks to confirm deleting a device or asks for a new
 * device name, depending on the TYPE extra. onCreate reads the type, the device id and the title
 * name from the launching intent, then sets the message text and the OK label to match. OK returns
 * RESULT_OK with an intent holding the device id, plus the trimmed new name in input mode. Cancel
 * returns RESULT_CANCELED. Both buttons leave through onBackPressed.
 */
package com.galnorel.samam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeno.mylib.MyFragmentActivity;
import com.qualeno.mylib.Util;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;

public class DialogActivity extends MyFragmentActivity implements View.OnClickListener{

    public static final String TYPE = "TYPE";
    /**
     * Values for the TYPE extra. Any value other than DIALOG_INPUT, including the -1 default when
     * TYPE is absent, gives the delete question.
     */
    public static int DIALOG_QUESTION = 1;
    public static int DIALOG_INPUT = 2;
    private int type;
    private TextView tittle, message;
    private EditText input;
    private Button btnCancel, btnOk;
    private TextInputLayout textInputLayout;
    private int deviceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout);
        createItems();
        type = getIntent().getIntExtra(TYPE, -1);
        // getExtras() is dereferenced directly, so the launching intent must carry extras; if
        // KEY_DEVICE_ID is missing, the id read is 0.
        deviceId = getIntent().getExtras().getInt(Constants.KEY_DEVICE_ID);

        if (type == DIALOG_INPUT) {
            textInputLayout.setVisibility(View.VISIBLE);
            message.setText(R.string.change_device_name_to);
            btnOk.setText(R.string.change);
        } else {
            textInputLayout.setVisibility(View.GONE);
            message.setText(R.string.device_del_sure);
            btnOk.setText(R.string.delete);
        }

    }

    private void createItems() {
        textInputLayout = (TextInputLayout) getChild(R.id.til_text);
        input = (EditText) getChild(R.id.edit_text);
        tittle = (TextView) getChild(R.id.text_tittle);
        // The title shows the device name passed in by the caller, in both dialog types.
        tittle.setText(getIntent().getStringExtra(Constants.KEY_DEVICE_NAME));
        message = (TextView) getChild(R.id.text_message);
        btnCancel = (Button) getChild(R.id.btn_cancel);
        btnOk = (Button) getChild(R.id.btn_ok);

        textInputLayout.setTypeface(typeFaces.regular);
        input.setTypeface(typeFaces.regular);
        tittle.setTypeface(typeFaces.bold);
        message.setTypeface(typeFaces.regular);
        btnCancel.setTypeface(typeFaces.bold);
        btnOk.setTypeface(typeFaces.bold);

        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // Hides the keyboard first, whichever button was pressed.
        Util.hideKeyboard(DialogActivity.this, input);
        switch (v.getId()) {
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                onBackPressed();
                break;
            case R.id.btn_ok:
                // Set first as a default. The input branch may replace it with RESULT_CANCELED on
                // empty input, and the delete branch replaces it with a result that carries the id
                // intent.
                setResult(RESULT_OK);
                if (type ==DIALOG_INPUT) {
                    setNewName();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(Constants.KEY_DEVICE_ID, deviceId);
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
                break;
        }
    }

    private void setNewName() {
        // Whitespace-only input counts as empty. The dialog stays open with an error instead of
        // returning, and leaving it now by back cancels.
        if (input.getText().toString().trim().isEmpty()) {
            input.setError(getString(R.string.error_field_required));
            setResult(RESULT_CANCELED);
            return;
        }
        Intent intent = new Intent();
        // The text is trimmed again here, so leading and trailing spaces never reach the caller.
        intent.putExtra(Constants.KEY_DEVICE_NAME, input.getText().toString().trim());
        intent.putExtra(Constants.KEY_DEVICE_ID, deviceId);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }
}
