package com.qualeno.mylib.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnorel.samam.R;
import com.qualeno.mylib.MyFragmentActivity;
import com.qualeno.mylib.objects.TypeFaces;

/**
 * Base fragment: inflates the layout given in the "res_id" argument and then calls createItems(),
 * so the views are looked up before onActivityCreated. loadItems() is a hook for the subclasses.
 */
public class MyFragment extends Fragment {

    private View root;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(getArguments().getInt("res_id"), container, false);
        createItems();
        return root;
    }

    /**
     * Looks up the views; called once the layout is inflated.
     */
    public void createItems() {
    }

    public void loadItems() {
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getChild(int id) {
        return (T) root.findViewById(id);
    }

    public View getRoot() {
        return root;
    }

    /**
     * The host activity, or null before the fragment is attached.
     */
    public MyFragmentActivity getAct() {
        return (MyFragmentActivity) getActivity();
    }

    public TypeFaces getTypeFaces() {
        return getAct().getTypeFaces();
    }

    public void showLoading() {
        getAct().showLoading();
    }

    public void dismissLoading() {
        getAct().dismissLoading();
    }

    public void setLoadingMessage(String message) {
        getAct().setLoadingMessage(message);
    }

    /**
     * A general error with Retry (positive) and Cancel (negative); both go to the listener.
     */
    public void showErrorDialogRetry(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mylib_error)
                .setMessage(R.string.mylib_error_message)
                .setPositiveButton(R.string.mylib_retry, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    public void showErrorDialogRetry(String message, String title, DialogInterface.OnClickListener listener) {
        getAct().showErrorDialogRetry(message, title, listener);
    }

    /**
     * Screen width in pixels.
     */
    public int getWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen density (pixels per dp).
     */
    public float getScale() {
        return getResources().getDisplayMetrics().density;
    }
}
