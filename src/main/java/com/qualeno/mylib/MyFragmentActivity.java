package com.qualeno.mylib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnorel.samam.R;
import com.google.gson.Gson;
import com.qualeno.mylib.objects.TypeFaces;

/**
 * Base activity of the app's screens: typefaces, one loading dialog, the common alert dialogs and
 * fragment switching. Dialog buttons call back with the DialogInterface button codes
 * (BUTTON_POSITIVE = -1, BUTTON_NEGATIVE = -2).
 */
public class MyFragmentActivity extends AppCompatActivity {

    public TypeFaces typeFaces = new TypeFaces();
    private ProgressDialog loading;
    private String loadingMessage;
    private Dialog langDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language is applied before the subclass inflates its layout.
        LocaleHelper.onCreate(this);
    }

    public TypeFaces getTypeFaces() {
        return typeFaces;
    }

    public View getChild(int id) {
        return findViewById(id);
    }

    public Gson getGson() {
        return Util.getGson();
    }

    /**
     * Screen height in pixels.
     */
    public int getHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public InputMethodManager getImm() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * The message of the loading dialog; it stays until set again.
     */
    public void setLoadingMessage(String message) {
        loadingMessage = message;
        if (loading != null)
            loading.setMessage(message);
    }

    public void showLoading() {
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setCancelable(false);
        }
        loading.setMessage(loadingMessage != null ? loadingMessage : getString(R.string.mylib_loading));
        if (!loading.isShowing() && !isFinishing())
            loading.show();
    }

    public void dismissLoading() {
        if (loading != null && loading.isShowing())
            loading.dismiss();
    }

    /**
     * An error with the given message and an OK (positive) button.
     */
    public void showErrorDialog(DialogInterface.OnClickListener listener, String message) {
        showErrorDialogRetry(message, getString(R.string.mylib_error), listener);
    }

    /**
     * A message under the given title with an OK (positive) button.
     */
    public void showErrorDialogRetry(String message, String title, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * A question with the given button words; both buttons go to the listener.
     */
    public void showAlert(String title, String message, String positive, String negative, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }

    /**
     * Tells that the device could not be connected: OK (positive) and Cancel (negative).
     */
    public void showNotConnectDialog(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mylib_not_connected)
                .setMessage(R.string.mylib_not_connected_message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /**
     * The language choice (txtArabic, txtEnglish); their clicks go to listener. The parent is
     * dimmed while the dialog is open.
     */
    public void showLangDialog(RelativeLayout parent, View.OnClickListener listener) {
        langDialog = dimmingDialog(R.layout.dialog_lang, parent);
        TextView arabic = (TextView) langDialog.findViewById(R.id.txtArabic);
        TextView english = (TextView) langDialog.findViewById(R.id.txtEnglish);
        arabic.setTypeface(typeFaces.medium);
        english.setTypeface(typeFaces.medium);
        arabic.setOnClickListener(listener);
        english.setOnClickListener(listener);
        langDialog.show();
    }

    public void dismissLangDialog() {
        if (langDialog != null)
            langDialog.dismiss();
    }

    /**
     * The delete / rename dialog (layout dialog_layout): name as title, message, the name field
     * only when edit. btn_ok and btn_cancel go to listener and carry the Dialog as their tag. The
     * parent is dimmed while the dialog is open.
     */
    public void removeEditDialog(String name, String message, RelativeLayout parent, View.OnClickListener listener, boolean edit) {
        Dialog dialog = dimmingDialog(R.layout.dialog_layout, parent);
        TextView title = (TextView) dialog.findViewById(R.id.text_tittle);
        TextView text = (TextView) dialog.findViewById(R.id.text_message);
        TextInputLayout til = (TextInputLayout) dialog.findViewById(R.id.til_text);
        View ok = dialog.findViewById(R.id.btn_ok);
        View cancel = dialog.findViewById(R.id.btn_cancel);
        title.setTypeface(typeFaces.bold);
        text.setTypeface(typeFaces.regular);
        title.setText(name);
        text.setText(message);
        til.setVisibility(edit ? View.VISIBLE : View.GONE);
        ok.setTag(dialog);
        cancel.setTag(dialog);
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * A dialog without title showing layout that dims parent; however the dialog closes (a button
     * or the back key), the parent is lit again.
     */
    private Dialog dimmingDialog(int layout, final View parent) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        parent.setAlpha(0.5f);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                parent.setAlpha(1f);
            }
        });
        return dialog;
    }

    /**
     * Shows fragment in the container, in place of the one there.
     */
    public void openDetail(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }
}
