/*
 * Finds a Bluetooth device for the add flow and records the choice in the parent AddSOFragment
 * step. A call to selected(), or a refresh, reaches bluetoothConnection. That method requires
 * coarse location permission and an enabled adapter, and asks for whichever is missing.
 * listDevices then registers mReceiver and runs classic discovery for SCAN_PERIOD. The receiver
 * keeps the first LE device whose name equals the fixed actuator name, adds it to the list,
 * selects it and hands it to the parent. updateNext tells the parent whether a scan is running. A
 * tap on a list row goes through onClick to the same selection calls.
 */
package com.galnorel.samam.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.R;
import com.galnorel.samam.adapter.BleArrayAdapter;

/**
 * Step of the add flow that discovers the actuator over Bluetooth and lets the user select it.
 */
public class AddSOtwoFragment extends MyFragment implements View.OnClickListener , SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for the enable-Bluetooth prompt, which is started on the parent fragment;
     * onActivityResult here matches on the same value.
     */
    private static final int REQUEST_ENABLE_BT = 613;
    /**
     * Length of one discovery run in milliseconds (10 seconds), after which the delayed stop in
     * listDevices fires.
     */
    private static final int SCAN_PERIOD = 10000;

    private RecyclerView mRecycler;

    /**
     * Set true when discovery starts and false on either stop path, and passed to the list adapter
     * through setScanning.
     */
    private boolean mScanning;
    /**
     * Created with the fragment and used only for the timed discovery stop, so
     * removeCallbacksAndMessages(null) in listDevices clears just that pending stop.
     */
    private Handler mHandler = new Handler();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Last device picked, either by a row tap or by the receiver's auto-selection; null until one
     * of those happens, and returned by getSelectedDevice.
     */
    private BluetoothDevice selectedDevice;
    private BleArrayAdapter mLeDeviceListAdapter;
    private static final int LOCATION_PERMISSION = 10;
    /**
     * Parent step that receives the chosen device and is told through updateNext whether a scan is
     * running; set by newInstance or recovered in createItems.
     */
    private AddSOFragment addSOFragment;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Counts onRefresh runs over the fragment's life; only the first run may take the
     * disable-and-re-enable path.
     */
    private int refreshcounter = 0;

    /**
     * The layout goes through the "res_id" argument; the parent step is held as a plain field,
     * which createItems takes back from the parent fragment when the system rebuilt this one.
     */
    public static AddSOtwoFragment newInstance(AddSOFragment addSOFragment) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.recycler);
        AddSOtwoFragment fragment = new AddSOtwoFragment();
        fragment.setArguments(args);
        fragment.setAddSOfragment(addSOFragment);
        return fragment;
    }

    /**
     * Rows carry their BluetoothDevice as the view tag; a tap on a faq_item row makes that device
     * the selection in the list and in the parent step, and enables the activity's btn_next. Any
     * other view id is ignored.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.faq_item){
             selectedDevice = (BluetoothDevice) view.getTag();
            addSOFragment.setBlDevice(selectedDevice);
            mLeDeviceListAdapter.selectItem(selectedDevice);
            getActivity().findViewById(R.id.btn_next).setEnabled(true);
        }
    }

    /**
     * Builds the swipe-to-refresh and recycler views; the adapter starts with null data and this
     * fragment as its click listener, so row taps reach onClick. No scan starts here.
     */
    @Override
    public void createItems() {
        if (addSOFragment == null) {
            addSOFragment = (AddSOFragment) getParentFragment();
        }
        swipeRefreshLayout = getChild(R.id.swiperef);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getAct().getResources().getColor(R.color.lightness_blue), getAct().getResources().getColor(R.color.colorPrimaryDark));


        mRecycler = getChild(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mLeDeviceListAdapter = new BleArrayAdapter(getActivity(), null,this);
        mRecycler.setAdapter(mLeDeviceListAdapter);
    }

    /**
     * Runs before any scan. Without location permission it asks for it and returns, and
     * onRequestPermissionsResult calls it again on a grant. A missing or disabled adapter triggers
     * an enable request from the parent fragment; only an enabled adapter leads on to
     * listDevices(true).
     */
    private void bluetoothConnection() {
        if(!checkPermission()){
            return ;
        }

        bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getParentFragment().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }else{
            listDevices(true);
        }
    }

    /**
     * With enable true, this starts classic discovery and a timed stop after SCAN_PERIOD. With
     * false, it stops at once. The receiver is registered on every call in both cases;
     * unregisterReceiver() catches the exception thrown when it is not registered. Before
     * bluetoothConnection has found the adapter, that runs instead.
     */
    private void listDevices(final boolean enable) {
        if (mBluetoothAdapter == null) {
            bluetoothConnection();
            return;
        }
        // Registering before the run below means ACTION_FOUND broadcasts from the discovery
        // started there reach mReceiver; the stop paths unregister it again.
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Starting and stopping touch views and the parent step, so both branches run on the UI
        // thread.
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(enable) {
                    // Timed stop: ends discovery, drops the receiver, and shows the not-found text
                    // only if the list is still empty. A pending stop of an earlier scan is dropped.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScanning = false;
                            mLeDeviceListAdapter.setScanning(false);
                            mBluetoothAdapter.cancelDiscovery();
                            unregisterReceiver();
                            try {
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setTypeface(getAct().typeFaces.bold);
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setText(getAct().getString(R.string.devicenotfound));
                                addSOFragment.updateNext(mLeDeviceListAdapter,false);
                                ((TextView)getAct().getChild(R.id.txtNotFound)).setVisibility(mLeDeviceListAdapter != null && mLeDeviceListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                getAct().dismissLoading();
                            }catch (Exception e){

                            }

                        }
                    }, SCAN_PERIOD);


                    // The loading indicator stays until the receiver accepts a device or the timed
                    // stop dismisses it.
                    getAct().showLoading();
                    mScanning = true;
                    mLeDeviceListAdapter.setScanning(mScanning);
                    mBluetoothAdapter.startDiscovery();
                    // true tells the parent that a scan is in progress; the stop paths and the
                    // receiver pass false.
                    addSOFragment.updateNext(mLeDeviceListAdapter,true);
                } else {
                    // Unlike the timed stop, this path leaves the adapter's scanning flag and the
                    // loading indicator as they are.
                    mScanning = false;
                    mBluetoothAdapter.cancelDiscovery();
                    addSOFragment.updateNext(mLeDeviceListAdapter,false);
                    unregisterReceiver();
                    try {
                        ((TextView) getAct().getChild(R.id.txtNotFound)).setTypeface(getAct().typeFaces.bold);
                        ((TextView) getAct().getChild(R.id.txtNotFound)).setText(getAct().getString(R.string.devicenotfound));
                        ((TextView)getAct().getChild(R.id.txtNotFound)).setVisibility(mLeDeviceListAdapter != null && mLeDeviceListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }catch(Exception e){

                    }
                }

            }
        });

    }

    /**
     * Handles ACTION_FOUND from classic discovery. It first asks again for Bluetooth if the
     * adapter is gone or off. It then drops non-LE devices, devices whose name differs from the
     * fixed actuator name, and every device once the list holds one. A device with no name throws
     * inside the try and is dropped by the empty catch.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                getParentFragment().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(bluetoothDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE){
                    return;
                }
                try {
                    if(!bluetoothDevice.getName().equals("SAMAM ACTUATOR")){
                        return;
                    }
                    if(mLeDeviceListAdapter != null){
                        int count = mLeDeviceListAdapter.getItemCount();
                        // Only one device is ever accepted here: at a count of 1 or more, each
                        // later broadcast returns, even one for another matching device.
                        if(count > 0){
                            return;
                        }
                        selectedDevice = bluetoothDevice;
                        addSOFragment.setBlDevice(selectedDevice);
                        mLeDeviceListAdapter.addDevice(bluetoothDevice);
                        mLeDeviceListAdapter.selectItem(selectedDevice);
                        getAct().dismissLoading();
                        addSOFragment.updateNext(mLeDeviceListAdapter,false);
                    }

                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Posts each reported device to the UI thread, where its name is shown in a toast and it is
     * added to the list.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showToast(getAct(),"device = "+device.getName());
                    mLeDeviceListAdapter.addDevice(device);
                }
            });
        }
    };

    /**
     * RESULT_OK for REQUEST_ENABLE_BT restarts the scan through listDevices(true); any other
     * result only logs and shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK){
                Log.e("AddSo","connected");
                Util.showToast(getActivity(),"connected");
                listDevices(true);
            } else {
                Log.e("AddSo","bağlanmadı");
                Util.showToast(getActivity(),"bağlanmadı");
            }
        }
    }

    /**
     * Can be called when mReceiver is not registered: the IllegalArgumentException is caught and
     * printed, so the stop paths and onStop can each call it.
     */
    private void unregisterReceiver() {
        try {
            getActivity().unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the refresh spinner, runs the same path as a user swipe, and hides the spinner after
     * 2000 ms; onRefresh also clears it after its own 1000 ms delay.
     */
    public void refreshingConnect(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 2000);
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();


    }
    /**
     * Returns true only when coarse location is already granted; otherwise it starts the request
     * and returns false, and onRequestPermissionsResult handles the answer.
     */
    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bluetoothConnection();
            } else {
                Util.showToast(getActivity(), getString(R.string.permission_rationale));
            }
        }
    }

    public BluetoothDevice getSelectedDevice(){
        return selectedDevice;
    }

    /**
     * Drops the receiver when the fragment stops, so discovery broadcasts no longer reach it.
     */
    @Override
    public void onStop(){
        super.onStop();
        unregisterReceiver();
    }

    /**
     * Public entry into the permission, adapter and scan sequence in bluetoothConnection.
     */
    public void selected(){
        bluetoothConnection();
    }

    public void setAddSOfragment(AddSOFragment addSOFragment) {
        this.addSOFragment = addSOFragment;
    }

    /**
     * After one second, looks through the list for a name containing the actuator name and then
     * restarts discovery. The loop runs to getItemCount()-1, so with 0 or 1 items its body never
     * runs and only the trailing listDevices(true) does. With 3 items it checks indexes 0 and 1
     * and calls listDevices(true) in each pass, then once more after the loop.
     */
    @Override
    public void onRefresh() {
        // A one-element array so the Runnable can set the flag; a captured local boolean could not
        // be assigned from the inner class.
        final boolean[] actuatorFound = {false};
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshcounter++;
                for (int i=0 ; i< mLeDeviceListAdapter.getItemCount()-1 ; i++){
                    if(mLeDeviceListAdapter.getItem(i).getName()!=null){
                        if(mLeDeviceListAdapter.getItem(i).getName().contains("SAMAM ACTUATOR") ){
                            actuatorFound[0] = true;
                        }
                    }
                    if(!actuatorFound[0]){
                    	// Only on the first refresh: turns the adapter off and asks the user to
                    	// enable it again.
                    	if(refreshcounter == 1){
                    		mBluetoothAdapter.disable();
                    		checkPermission();
	                        getParentFragment().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                    	}
                    }
                    listDevices(true);
                    swipeRefreshLayout.setRefreshing(false);
                }
                listDevices(true);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }
}
