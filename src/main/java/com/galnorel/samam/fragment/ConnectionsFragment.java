/*
 * Finds the sensor over Bluetooth for the add-sensor flow and reports the chosen device to the
 * parent AddSensorFragment. selected starts the chain: the coarse location permission is checked,
 * then the adapter, then listDevices starts discovery if Bluetooth is on, or the enable request is
 * raised if not. An ACTION_FOUND receiver keeps only LE devices whose name matches exactly, and it
 * adds and selects the first one. A tap on a list item can also choose a device, and updateNext
 * tells the parent whether a scan is in progress. A swipe refresh waits 2000 ms and then scans
 * again. On the first refresh it may turn Bluetooth off and ask for it to be enabled again.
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
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.R;
import com.galnorel.samam.adapter.BleArrayAdapter;

/**
 * Acts as the click listener for list items, which carry the faq_item id, and as the swipe-refresh
 * listener.
 */
public class ConnectionsFragment extends MyFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{
    /**
     * Matched in onActivityResult, where a RESULT_OK for this code starts a scan.
     */
    private static final int REQUEST_ENABLE_BT = 613;
    /**
     * 15 * 1000 gives 15000 ms, the delay before the scheduled stop of a discovery run.
     */
    private static final int SCAN_PERIOD = 15 * 1000;
    /**
     * Matched in onRequestPermissionsResult to resume bluetoothConnection after the location
     * prompt.
     */
    private static final int LOCATION_PERMISSION = 10;

    /**
     * Stays null until bluetoothConnection runs, and listDevices uses that null to send the call
     * through bluetoothConnection first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Mirrored into the list adapter through setScanning each time a scan starts or stops.
     */
    private boolean mScanning;
    /**
     * Bound to the looper of the thread that creates the fragment. It carries the delayed stop,
     * which is cleared before each new scan and in onDestroy.
     */
    private Handler mHandler = new Handler();
    private BleArrayAdapter mLeDeviceListAdapter;
    private BluetoothManager bluetoothManager;
    private RecyclerView mRecycler;

    /**
     * Set either by a tap in onClick or by the receiver's automatic pick, and passed on to the
     * parent through setBlDevice each time.
     */
    private BluetoothDevice selectedDevice;
    private AddSensorFragment addSensorFragment;

    /**
     * The parent reference is kept only in a field, so createItems takes it back from
     * getParentFragment when the fragment is rebuilt.
     */
    public static ConnectionsFragment newInstance(AddSensorFragment addSensorFragment) {

        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.recycler);
        ConnectionsFragment connectionsFragment = new ConnectionsFragment();
        connectionsFragment.setArguments(args);
        connectionsFragment.setAddSensorFragment(addSensorFragment);

        return connectionsFragment;
    }
    private SwipeRefreshLayout swipeRefreshLayout ;

    @Override
    public void createItems() {
        if (addSensorFragment == null) {
            addSensorFragment = (AddSensorFragment) getParentFragment();
        }
        swipeRefreshLayout = getChild(R.id.swiperef);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getAct().getResources().getColor(R.color.lightness_blue), getAct().getResources().getColor(R.color.colorPrimaryDark));
        mRecycler = getChild(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The list starts with no devices, and this fragment becomes the click target for its
        // rows.
        mLeDeviceListAdapter = new BleArrayAdapter(getActivity(), null, this);
        mRecycler.setAdapter(mLeDeviceListAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The steps run in order: permission, then adapter, then scan. A missing permission returns at
     * once, and onRequestPermissionsResult calls back here if it is granted. A null adapter or one
     * that is turned off leads to the enable request, sent through the parent fragment.
     */
    private void bluetoothConnection() {
        if(!checkPermission()){
            return;
        }
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getParentFragment().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            listDevices(true);
        }
    }

    /**
     * With enable true, this starts discovery and schedules its stop SCAN_PERIOD later. With
     * false, it stops at once. Both paths unregister the receiver and show the not-found text only
     * when the adapter has no items. Before bluetoothConnection has found the adapter, that runs
     * instead.
     */
    public void listDevices(boolean enable){
        if (mBluetoothAdapter == null) {
            bluetoothConnection();
            return;
        }
        // Registered again on each call. The stop paths below unregister it, and a failed
        // unregister only prints a stack trace.
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Both branches run on the UI thread, and runOnUiThread runs them at once when the caller
        // is already on that thread.
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    // This fires after 15000 ms even if a device was already found. It cancels
                    // discovery, unregisters the receiver and updates the not-found text; any
                    // failure there is ignored. A pending stop of an earlier scan is dropped.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAct().dismissLoading();
                            mScanning = false;
                            mLeDeviceListAdapter.setScanning(mScanning);
                            mBluetoothAdapter.cancelDiscovery();
                          unregisterReceiver();
                            try {
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setTypeface(getAct().typeFaces.bold);
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setText(getAct().getString(R.string.devicenotfound));
                                addSensorFragment.updateNext(mLeDeviceListAdapter, false);
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setVisibility(mLeDeviceListAdapter != null && mLeDeviceListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }catch (Exception ex){}
                        }
                    }, SCAN_PERIOD);

                    // Order of the start: show loading, mark the scan, start classic discovery,
                    // then tell the parent with true that a scan is running.
                    getAct().showLoading();
                    mScanning = true;
                    mLeDeviceListAdapter.setScanning(mScanning);
                    mBluetoothAdapter.startDiscovery();
                    addSensorFragment.updateNext(mLeDeviceListAdapter, true);

                } else {
                    // An immediate stop: discovery is cancelled and the parent gets false. The
                    // not-found text shows only when the list is empty, for example 0 items gives
                    // VISIBLE and 1 item gives GONE.
                    mScanning = false;
                    mBluetoothAdapter.cancelDiscovery();
                    addSensorFragment.updateNext(mLeDeviceListAdapter, false);
                  unregisterReceiver();
                    try {
                        getAct().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setTypeface(getAct().typeFaces.bold);
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setText(getAct().getString(R.string.devicenotfound));
                                ((TextView) getAct().getChild(R.id.txtNotFound)).setVisibility(mLeDeviceListAdapter !=null && mLeDeviceListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                        });
                      }catch (Exception ex){}
                }
            }
        });

    }
    /**
     * Only RESULT_OK for REQUEST_ENABLE_BT starts a scan. If the user declines, the list stays as
     * it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK){
            listDevices(true);
        }
    }

    /**
     * Entry point that starts the permission, adapter and scan sequence.
     */
    public void selected(){
        bluetoothConnection();
    }

    /**
     * Each row's tag holds its BluetoothDevice. A tap marks that row in the adapter, hands the
     * device to the parent and enables the activity's btn_next.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.faq_item){
          selectedDevice = (BluetoothDevice) view.getTag();
          addSensorFragment.setBlDevice(selectedDevice);
          mLeDeviceListAdapter.selectItem(selectedDevice);
          getActivity().findViewById(R.id.btn_next).setEnabled(true);
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.showToast(getAct(), "cihaz="+device.getName());
                            mLeDeviceListAdapter.addDevice(device);
                        }
                    });
                }
            };


    @Override
    public void onStart() {
        super.onStart();
        // Ties the receiver to the visible lifetime of the fragment. The try blocks turn a second
        // register, or an unregister of a receiver that is not registered, into a printed stack
        // trace only.
        registerReceiver();
    }
    @Override
    public void onStop() {
        super.onStop();
       unregisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending scan stop, so it cannot touch the views or the adapter after the
        // fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
    private void registerReceiver() {
        try{
            getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void unregisterReceiver() {
        try {
            getActivity().unregisterReceiver(mReceiver);
        }catch (Exception e){e.printStackTrace();}
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If Bluetooth is off when a broadcast arrives, the enable prompt is raised again from
            // the parent fragment.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                getParentFragment().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            // Only ACTION_FOUND broadcasts go further, and each one carries the found device as
            // EXTRA_DEVICE.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {

                // Get the BluetoothDevice object from the Intent
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("Device", new Gson().toJson(device));

                // Classic, dual-mode and unknown device types all return here, so only
                // DEVICE_TYPE_LE can be listed.
                if(device.getType()!=BluetoothDevice.DEVICE_TYPE_LE){
                    return;
                }

               try{
                   // The name must equal one of the two strings exactly, with the same case. A
                   // device with no name throws NullPointerException on getName().equals, and the
                   // empty catch below swallows it, so such devices are skipped.
                   if(device.getName().equals("Samam Sensor") || device.getName().equals("nRF5x") ){


                       if(mLeDeviceListAdapter == null){
                           return;
                       }
                       // Only the first match is kept. Once the list holds an item, for example a
                       // second matching sensor found later in the same scan, any later match is
                       // ignored.
                       if(mLeDeviceListAdapter.getItemCount()>0){
                           return;
                       }

                       // The device is added to the list and selected. Then loading is hidden
                       // and updateNext gets false.
                       getAct().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               selectedDevice = device;
                               addSensorFragment.setBlDevice(selectedDevice);
                               mLeDeviceListAdapter.addDevice(device);
                               mLeDeviceListAdapter.selectItem(selectedDevice);

                               getAct().dismissLoading();
                               addSensorFragment.updateNext(mLeDeviceListAdapter, false);
                           }
                       });
                   }
               }catch (Exception ex){

              }
            }
        }
    };

    /**
     * Returns true only when coarse location is already granted. Otherwise it shows the prompt and
     * returns false, and the flow resumes in onRequestPermissionsResult.
     */
    private boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION);
            return false;
        }
       return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case LOCATION_PERMISSION:
                // An empty grantResults, as on an interrupted prompt, counts as a denial and shows
                // the rationale toast.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    bluetoothConnection();
                }else{
                    Util.showToast(getActivity(), getString(R.string.permission_rationale));
                }

                break;

        }

    }

    public BluetoothDevice getSelectedDevice() {
        return selectedDevice;
    }

    public void setAddSensorFragment(AddSensorFragment addSensorFragment) {
        this.addSensorFragment = addSensorFragment;
    }


    /**
     * The spinner shows at once and is hidden after 2000 ms. onRefresh then does its own work
     * after a further 2000 ms delay.
     */
    public void refreshingConnect() {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            } }, 2000);
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * Counts refresh callbacks over the fragment's life. Only when it equals 1 can the Bluetooth
     * reset in onRefresh happen.
     */
    private int refreshcounter = 0;
    @Override
    public void onRefresh() {
        final boolean[] sensorFound = {false};
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                refreshcounter++;

                // The index runs from 0 to getItemCount()-2, so with 3 items it visits 0 and 1,
                // and with 0 or 1 items the loop body never runs. Each pass calls
                // listDevices(true) again.
                for (int i = 0; i < mLeDeviceListAdapter.getItemCount()-1; i++) {
                    if((mLeDeviceListAdapter.getItem(i).getName()!=null) &&(mLeDeviceListAdapter.getItem(i).getName().contains("Samam Sensor")||mLeDeviceListAdapter.getItem(i).getName().contains("nRF5x")) ){
                        sensorFound[0] = true;
                    }
                    // On the first refresh only, an index checked before any name has matched
                    // turns Bluetooth off, checks the permission and asks through the parent for
                    // Bluetooth to be enabled.
                    if (!sensorFound[0] && refreshcounter==1 ) {
                        mBluetoothAdapter.disable();
                        checkPermission();
                        getParentFragment().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
                    }

                    listDevices(true);

                    swipeRefreshLayout.setRefreshing(false);

                }

                // After the loop a scan is started in every case, the spinner is stopped and the
                // not-found text is hidden until a scan stop shows it again.
                listDevices(true);
                swipeRefreshLayout.setRefreshing(false);
                ((TextView) getAct().getChild(R.id.txtNotFound)).setVisibility(View.GONE);
          }
        }, 2000);
   }

}
