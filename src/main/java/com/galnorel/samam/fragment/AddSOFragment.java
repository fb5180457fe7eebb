/*
 * Runs a three-page wizard in a pager that changes pages only from code: category, scan, then
 * connect. The pages report back through setCategory, setBlDevice and updateNext, and the connect
 * page calls connectDevice. connectDevice opens a GATT link. The callback then marks the link,
 * discovers services and writes the settings string from getSendStr in 16-character pieces, one
 * per confirmed write. Each step's progress row, taken from the map passed to connectDevice, is
 * updated on the UI thread. The flags linked and finished decide which row shows a failure and
 * stop late callbacks from reporting twice.
 */
package com.galnorel.samam.fragment;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.qualeno.mylib.ui.NonSwipeViewPager;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.BleArrayAdapter;
import com.galnorel.samam.model.devices.Actuator;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.profile.Profile;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Wizard that sets up an SO (valve) unit: choose the category, scan for the unit, then connect
 * over GATT and write the settings string to it.
 */
public class AddSOFragment extends MyFragment implements View.OnClickListener {
    private static final String TAG = "AddSO";
    /**
     * Request code that onActivityResult matches to forward the Bluetooth-enable answer to page 1.
     */
    private static final int REQUEST_ENABLE_BT = 613;
    /**
     * Service and characteristic that receive the settings; onServicesDiscovered fails the setup
     * when either one is missing on the unit.
     */
    private final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private final UUID CHARACTERISTIC_UUID_002 = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private NonSwipeViewPager mPager;
    /**
     * Pages by position, filled as the pager builds them in getItem. selectPage and onClick cast
     * entries 1 and 2, so those must be AddSOtwoFragment and AddSOthreeFragment.
     */
    private SparseArray<Fragment> mFragments = new SparseArray<>(3);
    private Button btnNext;
    private TextView textTitle;
    /**
     * The same object is passed to pages 0 and 2, so both work on one set of values.
     */
    private Actuator actuator = new Actuator();
    /**
     * Set through setCategory; sent as a decimal string in getSendStr and handed to page 2 in
     * selectPage.
     */
    private int category;
    private BluetoothDevice blDevice;
    private BleArrayAdapter bleArrayAdapter;
    private HashMap<String, View> viewHashMap;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic dataCharacteristic;
    /**
     * The part of the settings string still to be written; sendData cuts up to 16 characters off
     * the front on each call, and an empty string means every piece has gone out.
     */
    private String sendStr = "";
    // linked: the GATT link came up; finished: a result (success or failure) is already shown.
    private boolean linked = false;
    private boolean finished = false;

    public static AddSOFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.add_so);
        AddSOFragment fragment = new AddSOFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createItems() {
        mPager = getChild(R.id.pager);
        textTitle = getChild(R.id.pager_title);
        btnNext = getChild(R.id.btn_next);
        textTitle.setTypeface(getTypeFaces().medium);
        btnNext.setTypeface(getTypeFaces().bold);
        btnNext.setOnClickListener(this);
        // With swiping off, the page changes only through setCurrentItem in onClick.
        mPager.setPagingEnabled(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadItems();
    }

    @Override
    public void loadItems() {
        mPager.setAdapter(new MPagerAdapter(getChildFragmentManager()));
        // onPageSelected does not fire for the first page, so its title is set here by hand.
        textTitle.setText(mPager.getAdapter().getPageTitle(0));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                textTitle.setText(mPager.getAdapter().getPageTitle(position));
                selectPage(position);
            }
        });
    }

    class MPagerAdapter extends FragmentPagerAdapter {
        public MPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MyFragment f;
            switch (position) {
                case 0:
                    f = AddSOoneFragment.newInstance(AddSOFragment.this, actuator, actuator.getId());
                    break;
                case 1:
                    f = AddSOtwoFragment.newInstance(AddSOFragment.this);
                    break;
                default:
                    // The pager can build page 2 before a device is chosen, while page 1 is
                    // showing, so selectPage passes blDevice again when page 2 appears.
                    f = AddSOthreeFragment.newInstance(blDevice, AddSOFragment.this, actuator);
                    break;
            }
            // If the pager builds a position again, the new page replaces the old entry, because
            // SparseArray.append falls back to put for an existing key.
            mFragments.append(position, f);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page 0 shows the add title; pages 1 and 2 both show the connecting title.
            return position != 0 ? getString(R.string.connecting) : getString(R.string.add_so_unit);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * On page 1, Next is disabled until updateNext reports a device, and the page is told it was
     * shown. Page 2 starts with the category and the chosen device. Page 0 needs nothing here.
     */
    private void selectPage(int position) {
        switch (position) {
            case 1:
                btnNext.setText(R.string.next);
                btnNext.setEnabled(false);
                ((AddSOtwoFragment) mFragments.get(1)).selected();
                break;
            case 2:
                ((AddSOthreeFragment) mFragments.get(2)).selected(String.valueOf(category), blDevice);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the Next button is handled; what it does depends on the page shown.
        if (view.getId() != R.id.btn_next) return;
        switch (mPager.getCurrentItem()) {
            case 0:
                mPager.setCurrentItem(1);
                break;
            case 1:
                // Moves on only when the scan list has at least one entry and a device was chosen;
                // otherwise Next acts as Refresh and asks page 1 to refresh.
                if (bleArrayAdapter != null && bleArrayAdapter.getItemCount() > 0 && blDevice != null) {
                    mPager.setCurrentItem(2);
                } else {
                    ((AddSOtwoFragment) mFragments.get(1)).refreshingConnect();
                }
                break;
            default:
                // Shown as "try again" after a failed step: back to the setup screen.
                getAct().openDetail(R.id.main_container, SetupFragment.newInstance());
                ((MainActivity) getActivity()).onSetUpFragmentCalled();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scan page asks to enable Bluetooth through this fragment; its answer goes back there.
        if (requestCode == REQUEST_ENABLE_BT && mFragments.get(1) != null) {
            mFragments.get(1).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // bluetoothGatt stays null until connectDevice has run; leaving the screen disconnects the
        // link and closes the client.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setBlDevice(BluetoothDevice blDevice) {
        this.blDevice = blDevice;
    }

    /**
     * Runs the button update through runOnUiThread, so it can be called from any thread. There are
     * three outcomes. A found device gives an enabled Next. No device while scanning gives a
     * disabled Scanning. No device after the scan gives an enabled Refresh.
     */
    public void updateNext(BleArrayAdapter mLeDeviceListAdapter, boolean mScanning) {
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept so onClick can check the list has entries before moving to page 2.
                bleArrayAdapter = mLeDeviceListAdapter;
                if (mLeDeviceListAdapter.getItemCount() > 0) {
                    btnNext.setText(getAct().getString(R.string.next));
                    btnNext.setEnabled(true);
                } else if (mScanning) {
                    btnNext.setEnabled(false);
                    btnNext.setText(getString(R.string.scanning));
                } else {
                    btnNext.setEnabled(true);
                    btnNext.setText(getAct().getString(R.string.refresh));
                }
            }
        });
    }

    /**
     * The settings for the unit: "I", the 3-digit total length, then each field behind its 2-digit
     * length: the category and the user's bleCode.
     */
    public String getSendStr() {
        // The USER preference must hold a profile with a user; a null profile or user throws here.
        Profile profile = getAct().getGson().fromJson(Util.getPref(getAct(), Constants.KEY_USER), Profile.class);
        String fields = field(String.valueOf(category)) + field(profile.getUser().getBleCode());
        // The +4 counts "I" and the three digits, so the number is the whole string's length. For
        // category 1 and bleCode "ABCD", fields are "011"+"04ABCD" (9 characters), giving "I013" +
        // "01104ABCD". %03d only pads, so a length above 999 takes four digits.
        return "I" + String.format(Locale.US, "%03d", fields.length() + 4) + fields;
    }

    private String field(String value) {
        // "ABCD" becomes "04ABCD"; a value of 100 or more characters gets a three-digit prefix,
        // since %02d only pads.
        return String.format(Locale.US, "%02d", value.length()) + value;
    }

    public void connectDevice(HashMap<String, View> views) {
        // views must hold every key that connectcheck, informationsend and setupcomplete look up,
        // or those throw NullPointerException on the UI thread.
        viewHashMap = views;
        // Both flags are reset so a retry starts clean, and Next stays hidden until showTryAgain
        // or success.
        linked = false;
        finished = false;
        btnNext.setVisibility(View.GONE);
        // The whole settings string is fixed before connecting; sendData then consumes it piece by
        // piece.
        sendStr = getSendStr();
        // autoConnect false makes one direct connection attempt. GATT callbacks arrive on a binder
        // thread, which is why every UI change they cause goes through runOnUiThread.
        bluetoothGatt = blDevice.connectGatt(getActivity(), false, mGattCallback);
    }

    // Writes the next 16-character piece; the last one is padded with 'n'.
    private void sendData(BluetoothGatt gatt) {
        // A 13-character string goes out as one piece padded with three 'n's; a 20-character
        // string goes out as 16 characters, then 4 characters plus twelve 'n's.
        String piece = sendStr.substring(0, Math.min(16, sendStr.length()));
        sendStr = sendStr.substring(piece.length());
        while (piece.length() < 16) {
            piece = piece + "n";
        }
        // Pieces are counted in characters; for ASCII text each write is 16 bytes.
        dataCharacteristic.setValue(piece.getBytes(Charset.forName("UTF-8")));
        // Only one write starts here. The next piece is sent from onCharacteristicWrite once this
        // one is confirmed, since a GATT client runs one operation at a time.
        gatt.writeCharacteristic(dataCharacteristic);
    }

    /**
     * First progress row. pone is hidden in both cases. Success shows the check and reveals the
     * second row; failure shows the error mark and Try again.
     */
    private void connectcheck(boolean ok) {
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewHashMap.get("pone").setVisibility(View.GONE);
                if (ok) {
                    ((TextView) viewHashMap.get("tone")).setText(getString(R.string.connectionchecked));
                    viewHashMap.get("ic_sone").setVisibility(View.VISIBLE);
                    viewHashMap.get("rl_two").setVisibility(View.VISIBLE);
                } else {
                    viewHashMap.get("ic_eone").setVisibility(View.VISIBLE);
                    showTryAgain();
                }
            }
        });
    }

    /**
     * Second progress row, with the same pattern as connectcheck; success reveals the third row.
     */
    private void informationsend(boolean ok) {
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewHashMap.get("ptwo").setVisibility(View.GONE);
                if (ok) {
                    ((TextView) viewHashMap.get("ttwo")).setText(getString(R.string.informationsent));
                    viewHashMap.get("ic_stwo").setVisibility(View.VISIBLE);
                    viewHashMap.get("rl_three").setVisibility(View.VISIBLE);
                } else {
                    viewHashMap.get("ic_etwo").setVisibility(View.VISIBLE);
                    showTryAgain();
                }
            }
        });
    }

    /**
     * Marks the third row done and shows a dialog. Its button reopens Devices with freshly read
     * devices (empty when none are saved) and moves the menu highlight to Devices.
     */
    private void setupcomplete() {
        getAct().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewHashMap.get("pthree").setVisibility(View.GONE);
                ((TextView) viewHashMap.get("tthree")).setText(getString(R.string.setupiscomplete));
                viewHashMap.get("ic_sthree").setVisibility(View.VISIBLE);
                showErrorDialogRetry(getString(R.string.setupiscomplete), getString(R.string.success), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Devices devices = getAct().getGson().fromJson(Util.getPref(getAct(), Constants.KEY_DEVICES), Devices.class);
                        getAct().openDetail(R.id.main_container, DevicesFragment.newInstance(devices != null ? devices : new Devices(), getContext()));
                        ((MainActivity) getActivity()).onDevicesFragmentCalled();
                    }
                });
            }
        });
    }

    /**
     * Next reappears as Try again; on page 2, onClick's default case takes it back to Setup.
     */
    private void showTryAgain() {
        btnNext.setText(getString(R.string.tryagain));
        btnNext.setEnabled(true);
        btnNext.setVisibility(View.VISIBLE);
    }

    /**
     * finished is set first, so the disconnect that follows is not reported again. The second row
     * is blamed if the link had come up, otherwise the first: a missing service after a good
     * connect gives informationsend(false). The STATE_DISCONNECTED callback then closes gatt.
     */
    private void fail(BluetoothGatt gatt) {
        finished = true;
        if (linked) {
            informationsend(false);
        } else {
            connectcheck(false);
        }
        gatt.disconnect();
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "status " + status + " state " + newState);
            // A connect that arrives after a result is shown is ignored. Otherwise the first row
            // passes and service discovery starts, with its answer in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && !finished) {
                linked = true;
                connectcheck(true);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!finished) {
                    fail(gatt);
                }
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A missing service or characteristic fails the setup; otherwise the first piece is
            // written.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            dataCharacteristic = service != null ? service.getCharacteristic(CHARACTERISTIC_UUID_002) : null;
            if (dataCharacteristic == null) {
                fail(gatt);
                return;
            }
            sendData(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Ignored once a result is shown, for example a write confirmed after a failure.
            if (finished) return;
            // A failed write fails the setup. A good write sends the next piece while any text
            // remains; a 13-character string is done after one write.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(gatt);
            } else if (sendStr.length() > 0) {
                sendData(gatt);
            } else {
                // finished is set before disconnect, so the STATE_DISCONNECTED callback only
                // closes.
                finished = true;
                informationsend(true);
                setupcomplete();
                gatt.disconnect();
            }
        }
    };
}
