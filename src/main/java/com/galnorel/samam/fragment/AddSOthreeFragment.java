/*
 * Third step of the setup flow, shown while a Bluetooth link to the chosen device is made.
 * createItems binds three status rows (text, progress, success and error icons), stores them in
 * viewHashMap under short keys, and creates a BluetoothChatService that reports back through the
 * ConnectionListener callbacks. selected rebinds the views, starts the service, hands the map to
 * AddSOFragment.connectDevice and then takes the payload from getSendStr. connected splits that
 * payload into pieces of 16 characters, and disconnected offers a retry dialog that calls selected
 * again.
 */
package com.galnorel.samam.fragment;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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
import com.galnorel.samam.bluetooth.BluetoothChatService;
import com.galnorel.samam.model.devices.Actuator;
import com.galnorel.samam.model.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddSOthreeFragment extends MyFragment implements ConnectionListener {
    private ImageView ic_succes_one, ic_succes_two, ic_succes_three;
    private ImageView ic_error_one, ic_error_two, ic_error_three;
    private ProgressBar progressone, progresstwo, progressthree;
    private TextView textone, texttwo, textthree;
    private RelativeLayout rl_one, rl_two, rl_three;
    /**
     * Holds the status views under short string keys so they can be passed as one object to
     * AddSOFragment.connectDevice.
     */
    private HashMap<String, View> viewHashMap = new HashMap<>();
    private BluetoothDevice bluetoothDevice;
    private Actuator actuator;
    private BluetoothDevice mDevice;
    private AddSOFragment addSOFragment;
    private String sendStr = "";
    private boolean isWrited = false;
    private String message;
    private BluetoothChatService mBlueToothService;
    private Profile profile;

    public static AddSOthreeFragment newInstance(BluetoothDevice bluetoothDevice, AddSOFragment addSOFragment, Actuator actuator) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.add_so_three);
        args.putParcelable(Constants.KEY_DEVICE, bluetoothDevice);
        AddSOthreeFragment fragment = new AddSOthreeFragment();
        fragment.setArguments(args);
        fragment.setActuator(actuator);
        fragment.setBluetoothDevice(bluetoothDevice);
        fragment.setAddSOFragment(addSOFragment);
        return fragment;
    }

    public void setActuator(Actuator actuator) {
        this.actuator = actuator;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public void createItems() {
        super.createItems();
        // mDevice comes from the arguments bundle set in newInstance; selected later overwrites it
        // with the device passed in.
        mDevice = getArguments().getParcelable(Constants.KEY_DEVICE);
        // selected calls createItems, so each selection or retry builds a new service and looks up
        // the views again.
        mBlueToothService = new BluetoothChatService(getAct(), this);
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
        textone.setTypeface(getAct().getTypeFaces().bold);
        texttwo.setTypeface(getAct().getTypeFaces().bold);
        textthree.setTypeface(getAct().getTypeFaces().bold);

        saveViewItem();
    }

    private void saveViewItem() {
        viewHashMap.put("rl_one", rl_one);
        viewHashMap.put("rl_two", rl_two);
        viewHashMap.put("rl_three", rl_three);

        viewHashMap.put("pone", progressone);
        viewHashMap.put("ptwo", progresstwo);
        viewHashMap.put("pthree", progressthree);

        viewHashMap.put("tone", textone);
        viewHashMap.put("ttwo", texttwo);
        viewHashMap.put("tthree", textthree);

        viewHashMap.put("ic_sone", ic_succes_one);
        viewHashMap.put("ic_stwo", ic_succes_two);
        viewHashMap.put("ic_sthree", ic_succes_three);

        viewHashMap.put("ic_eone", ic_error_one);
        viewHashMap.put("ic_etwo", ic_error_two);
        viewHashMap.put("ic_ethree", ic_error_three);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBaslik(getString(R.string.set_up));
    }

    /**
     * The order matters: createItems must run first so the service and map exist before start and
     * connectDevice, and sendStr is read only after connectDevice returns.
     */
    public void selected(String category, BluetoothDevice device) {
        createItems();
        this.mDevice = device;
        mBlueToothService.start();
        addSOFragment.connectDevice(viewHashMap);
        sendStr = addSOFragment.getSendStr();
    }

    public void setAddSOFragment(AddSOFragment addSOFragment) {
        this.addSOFragment = addSOFragment;
    }

    @Override
    public void connected() {
        Log.e("AddSoThree","connect");
        Util.showToast(getActivity(),"conected");
        List<String> list = new ArrayList<>();
        // Split the payload into 16-character chunks
        int i = 0;
        int len = 16;
        while (i < sendStr.length()) {
            list.add(sendStr.substring(i, Math.min(len + i, sendStr.length())));
            i = len + i;
        }
        // sendStr must not be empty here: an empty string leaves the list empty, and get(-1)
        // throws IndexOutOfBoundsException.
        String last = list.get(list.size() - 1);
        Log.e("AddSothree", last);
        // Pads the last piece with 'n' up to 16 characters; an 8-character piece gets eight 'n'
        // characters.
        while (last.length() < 16) {
            last = String.format("%sn", last);
        }
        for (String part : list) {
        }
    }

    @Override
    public void disconnected() {
        Log.e("AddSoThree", "disconnected");
        Util.showToast(getActivity(), "disconected");
        // Only the positive button retries, by calling selected with the stored device, which
        // rebuilds the service and reconnects.
        showErrorDialogRetry(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE)
                    selected(message, mDevice);

            }
        });
    }
}
