/*
 * Runs the connection screen of the add-sensor flow for one chosen Bluetooth device, showing three
 * steps that each have a text, progress bar and success and error icons. newInstance puts the
 * layout and device into the arguments and also sets fields. createItems binds every view and
 * gathers the step-two and step-three views into viewHashMap. selected rebuilds those views, then
 * hands the map to AddSensorFragment.connectDevice, which drives the connection with it. On
 * disconnect a toast and a retry dialog appear, and the retry calls selected again with the last
 * device.
 */
package com.galnorel.samam.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeno.mylib.Util;
import com.qualeno.mylib.customListeners.ConnectionListener;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.model.SignInBody;
import com.galnorel.samam.model.devices.Sensor;

import java.util.HashMap;

/**
 * Reacts to connection events as a ConnectionListener. connected does nothing here, and
 * disconnected offers a retry.
 */
public class ConnectingFragment extends MyFragment implements ConnectionListener{
    private Sensor sensor;
    private AddSensorFragment addSensorFragment;
    private BluetoothDevice device;

    private TextView textone,
            texttwo,
            textthree;
    private boolean isWrited = false;
    private ProgressBar progressone,
            progresstwo,
            progressthree;

    private RelativeLayout rl_one,
    rl_two,
    rl_three;

    private ImageView ic_succes_one,
            ic_succes_two,
            ic_succes_three,
            ic_error_one,
            ic_error_two,
            ic_error_three;

    private SignInBody signInBody;
    /**
     * Filled by saveViewItem. Because selected calls createItems again, each key is overwritten
     * with the newest view rather than added twice.
     */
    private HashMap<String, View> viewHashMap = new HashMap<>();
    /**
     * Only the layout id and DEVICE go into the arguments. sensor and addSensorFragment live only
     * in fields, so an instance rebuilt from its arguments alone has no sensor; createItems takes
     * addSensorFragment back from the parent fragment.
     */
    public static ConnectingFragment newInstance(BluetoothDevice device, AddSensorFragment addSensorFragment, Sensor sensor){

        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.connecting);
        args.putParcelable(Constants.KEY_DEVICE, device);
        ConnectingFragment connectingFragment = new ConnectingFragment();
        connectingFragment.setArguments(args);
        connectingFragment.setSensor(sensor);
        connectingFragment.setDevice(device);
        connectingFragment.setAddSensorFragment(addSensorFragment);

        return connectingFragment;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setAddSensorFragment(AddSensorFragment addSensorFragment) {
        this.addSensorFragment = addSensorFragment;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    /**
     * Taken from the DEVICE argument in createItems, then replaced by the device passed to
     * selected. The retry in disconnected sends this value back into selected.
     */
    private BluetoothDevice mDevice;
    @Override
    public void createItems() {
        // After the fragment is rebuilt from its arguments, this is the only place the device can
        // come from.
        mDevice = getArguments().getParcelable(Constants.KEY_DEVICE);
        if (addSensorFragment == null) {
            addSensorFragment = (AddSensorFragment) getParentFragment();
        }
        textone = getChild(R.id.textone);
        texttwo = getChild(R.id.texttwo);
        textthree = getChild(R.id.textthree);
        progressone = getChild(R.id.progressone);
        progresstwo = getChild(R.id.progresstwo);
        progressthree = getChild(R.id.progressthree);

        rl_one = getChild(R.id.rl_one);
        rl_two = getChild(R.id.rl_two);
        rl_three = getChild(R.id.rl_three);

        ic_succes_one = getChild(R.id.ic_succes_one);
        ic_succes_two = getChild(R.id.ic_succes_two);
        ic_succes_three = getChild(R.id.ic_succes_three);

        ic_error_one = getChild(R.id.ic_error_one);
        ic_error_two = getChild(R.id.ic_error_two);
        ic_error_three = getChild(R.id.ic_error_three);

        // Each of the three step labels gets the activity's bold typeface.
        textone.setTypeface(getAct().getTypeFaces().bold);
        texttwo.setTypeface(getAct().getTypeFaces().bold);
        textthree.setTypeface(getAct().getTypeFaces().bold);

       saveViewItem();
    }

    /**
     * Step one's views are not stored. Keys are fixed strings, such as "ptwo" for progresstwo and
     * "ic_ethree" for ic_error_three, and whatever reads the map must use these exact strings.
     */
    private void saveViewItem() {
        viewHashMap.put("rl_two", rl_two);
        viewHashMap.put("rl_three", rl_three);

        viewHashMap.put("ptwo", progresstwo);
        viewHashMap.put("pthree", progressthree);

        viewHashMap.put("ttwo", texttwo);
        viewHashMap.put("tthree", textthree);

        viewHashMap.put("ic_stwo", ic_succes_two);
        viewHashMap.put("ic_sthree", ic_succes_three);

        viewHashMap.put("ic_etwo", ic_error_two);
        viewHashMap.put("ic_ethree", ic_error_three);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBaslik(getString(R.string.set_up));

    }
    private String message;
    @Override
    public void connected() {
    }


    /**
     * Views are rebound before connectDevice is called, so the map handed over points at the
     * current views and not at ones from an earlier layout.
     */
    public void selected(String msg, BluetoothDevice device) {
        createItems();
        mDevice = device;
        addSensorFragment.connectDevice(viewHashMap);
        // The stored flag is read under KEY_WRİTED_SENSOR after the connection has been started.
        isWrited = Util.getPrefBoolean(getAct(), Constants.KEY_WRİTED_SENSOR);

    }

    /**
     * Only the positive button of the not-connected dialog acts: it opens SetupFragment in
     * main_container, and any other button does nothing here.
     */
    public void showAlert() {
        getAct().showNotConnectDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getAct().openDetail(R.id.main_container, SetupFragment.newInstance());
                }
            }
        });
    }

    @Override
    public void disconnected() {
        Util.showToast(getActivity(), "disconnected");
        showErrorDialogRetry(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A retry runs the full selected sequence again: it rebinds the views and
                    // starts a new connectDevice with the last known device.
                    selected(message, mDevice);
                }
            }
        });
    }
}
