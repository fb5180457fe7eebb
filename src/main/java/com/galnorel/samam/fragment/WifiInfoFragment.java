/*
 * Collects the Wi-Fi name, password and security type for adding a sensor, saving each to
 * preferences as it changes. When the view is built, the security code is reset to 2, the same
 * code the btn_wpa2 option saves. If the device is on Wi-Fi, loadItems fills the name from the
 * current network. The security options sit in a panel toggled by btn_wifi_sec. Each option sets
 * the button label and a numeric code under KEY_WİFİ_SELECTED. Any click other than the toggle
 * closes the panel.
 */
package com.galnorel.samam.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.model.devices.Sensor;

import java.util.HashMap;

public class WifiInfoFragment extends MyFragment implements View.OnClickListener {
    private Button btnEditWifiSec;
    private View sugView;
    private String wifiName;
    private String wifiSelect;
    private String wifiPass;
    private Sensor sensor;
    private EditText editName, editPass;
    private AddSensorFragment addSensorFragment;
    private HashMap map = new HashMap();

    /**
     * The two references are held only in fields set by the setters, not in the arguments Bundle,
     * so they are not part of the saved arguments.
     */
    public static WifiInfoFragment newInstance(AddSensorFragment addSensorFragment,Sensor sensor) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.wifi_info);
        WifiInfoFragment fragment = new WifiInfoFragment();
        fragment.setArguments(args);
        fragment.setAddSensorFragment(addSensorFragment);
        fragment.setSensor(sensor);
        return fragment;
    }

    public void setAddSensorFragment(AddSensorFragment addSensorFragment) {
        this.addSensorFragment = addSensorFragment;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public void createItems() {
        editName = getChild(R.id.wifi_name);
        editPass = getChild(R.id.password);
        btnEditWifiSec = getChild(R.id.btn_wifi_sec);
        sugView = getChild(R.id.wsec_sug_lin);
        editName.setTypeface(getTypeFaces().regular);
        editPass.setTypeface(getTypeFaces().regular);
        // Every view in the layout, the edit fields included, now reports clicks to onClick. Ids
        // with no case fall to default, and the line after the switch closes the security panel.
        setOnClicks((ViewGroup) getRoot());
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved trimmed on every edit.
                Util.savePref(getAct(), Constants.KEY_WİFİ_NAME,editName.getText().toString().trim());

            }
        });
        editPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The password is trimmed before saving, so leading and trailing spaces are not
                // kept.
                Util.savePref(getAct(), Constants.KEY_WİFİ_PASSSWORD,editPass.getText().toString().trim());

            }
        });
        // Runs on every view creation, so an earlier choice in preferences is overwritten. The
        // button label is not changed here.
        Util.savePref(getAct(), Constants.KEY_WİFİ_SELECTED, String.valueOf(2));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after createItems, so editName and its watcher exist. A detected SSID set into
        // editName fires afterTextChanged, which saves it to preferences.
        loadItems();
    }

    @Override
    public void loadItems() {
        final ConnectivityManager connectivity =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return;
        }
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active. On mobile data or offline,
        // the name field keeps whatever it already holds.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }

        final WifiManager wifiManager = (WifiManager)
                getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return;
        }
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        if (connectionInfo != null) {
            // The SSID is reported wrapped in quotes
            String name = connectionInfo.getSSID().replace("\"", "");
            editName.setText(name);
        }
    }

    // Registers this fragment as click listener on the whole view tree
    private void setOnClicks(ViewGroup root) {
        root.setOnClickListener(this);

        // Recursion first covers the nested group's own children, then gives the group itself the
        // listener, so every view in the tree ends up with it.
        for (int i = 0; i < root.getChildCount(); ++i) {
            View vwChild = root.getChildAt(i);
            if (vwChild instanceof ViewGroup) {
                setOnClicks((ViewGroup) vwChild);
            }
            vwChild.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_open:
                btnEditWifiSec.setText(R.string.wopen);
                Util.savePref(getAct(), Constants.KEY_WİFİ_SELECTED, String.valueOf(4));
                break;
            case R.id.btn_wep:
                btnEditWifiSec.setText(R.string.wep);
                Util.savePref(getAct(), Constants.KEY_WİFİ_SELECTED, String.valueOf(3));
                // wifiSelect is assigned only in this case. The other security options leave it
                // unchanged.
                setWifiSelect(btnEditWifiSec.getText().toString());

                break;
            case R.id.btn_wpa:
                btnEditWifiSec.setText(R.string.wpa);
                Util.savePref(getAct(), Constants.KEY_WİFİ_SELECTED, String.valueOf(1));
                break;
            case R.id.btn_wpa2:
                btnEditWifiSec.setText(R.string.wpa_wpa2);
                Util.savePref(getAct(), Constants.KEY_WİFİ_SELECTED, String.valueOf(2));
                break;
            case R.id.btn_wifi_sec:
                // Toggles the panel. The return skips the closing line below, which would
                // otherwise hide the panel straight after opening it.
                sugView.setVisibility(sugView.isShown() ? View.GONE : View.VISIBLE);
                return;
            default:
                break;
        }
        // Reached after any option and after clicks on views with no case, so tapping elsewhere on
        // the screen closes the panel.
        getChild(R.id.wsec_sug_lin).setVisibility(View.GONE);
    }

    public String getWifiSelect() {
        return wifiSelect;
    }

    public void setWifiSelect(String wifiSelect) {
        this.wifiSelect = wifiSelect;
    }

    /**
     * wifiName and wifiPass change only through their setters. The text watchers write the typed
     * values to preferences, not to these fields.
     */
    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPass() {
        return wifiPass;
    }

    public void setWifiPass(String wifiPass) {
        this.wifiPass = wifiPass;
    }
}
