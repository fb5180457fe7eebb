/*
 * Lists scanned BluetoothDevice objects in a RecyclerView, with every row showing the same fixed
 * label. While scanning is on and at least one device is listed, a ProgressBar row is added at the
 * end. addDevice and setScanning change the list and the scanning flag and send the matching
 * item-level notifications, and selectItem moves the single highlighted row. Row clicks go to the
 * caller's listener, with the BluetoothDevice as the view's tag.
 */
package com.galnorel.samam.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnorel.samam.R;

import java.util.ArrayList;
import java.util.List;

public class BleArrayAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {

    private List<BluetoothDevice> devices;
    private View.OnClickListener listener;
    private LayoutInflater inflater;
    private int selectPos = -1;
    private boolean scanning = false;
    private View footer;
    private int pad;

    public BleArrayAdapter(Activity activity, List<BluetoothDevice> devices, View.OnClickListener listener) {
        super(activity);
        this.devices = devices;
        // A null list is replaced by a new empty one, so the other methods use devices without a
        // null check.
        if (this.devices == null) this.devices = new ArrayList<>();
        inflater = activity.getLayoutInflater();
        this.listener = listener;
        footer = new View(activity);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getWidth() * (11f / 75f))));
        footer.setBackgroundColor(activity.getResources().getColor(R.color.white));
        // Vertical row padding is ten times getScale(); for example, a scale of 3 gives 30 px.
        pad = (int) (getScale() * 10);
    }

    @Override
    public int getItemCount() {
        // With no devices, the spinner row is hidden even while scanning. With 2 devices and
        // scanning on, the count is 3.
        if (devices.size() == 0) return 0;
        return scanning ? devices.size() + 1 : devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the spinner row, which appears only at the last position and only while
        // scanning; every other position is type 1, a device row.
        return position == getItemCount() - 1 && scanning ? 0 : 1;
    }

    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The spinner holder has nothing to bind.
        if (holder instanceof VH) ((VH) holder).onBind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 0)
            return new VH(inflater.inflate(R.layout.bluetooth_item, parent, false));
        return new VHFooter(new ProgressBar(getContext()));
    }

    public void selectItem(BluetoothDevice device) {

        int pos = this.selectPos;
        // Selection is kept as a list position. The old row, if any, and the new one are both
        // rebound, so only one shows as selected.
        this.selectPos = devices.indexOf(device);
        if (pos > -1) notifyItemChanged(pos);
        notifyItemChanged(this.selectPos);
    }

    /**
     * Cihaz Ekleme
     */
    public void addDevice(BluetoothDevice device) {
        devices.add(device);
        int pos = devices.indexOf(device);
        if (pos == 1) notifyItemChanged(0);
        notifyItemInserted(pos);
        // The first device brings the spinner row with it while scanning.
        if (devices.size() == 1 && scanning) notifyItemInserted(1);
    }

    public void setScanning(boolean is) {
        // The spinner row comes or goes only when scanning changes while devices are listed.
        boolean changed = scanning != is && devices.size() > 0;
        scanning = is;
        if (!is) {
            // After the flag is cleared, getItemCount() equals devices.size(), which was the
            // spinner's position; for example, with 4 devices, position 4 is removed.
            if (changed) notifyItemRemoved(getItemCount());
        } else if (changed) {
            // The spinner goes in right after the last device, for example at position 4 when
            // there are 4 devices.
            notifyItemInserted(devices.size());
        }
    }


    class VH extends RecyclerView.ViewHolder {
        private TextView textTit, textIsDetected;

        public VH(View view) {
            super(view);
            textTit = (TextView) getChild(R.id.text_ble_name);
            textIsDetected = (TextView) getChild(R.id.text_is_detected);

            textTit.setTypeface(typeFaces.medium);
            textIsDetected.setTypeface(typeFaces.medium);
            view.setBackgroundResource(R.drawable.bootm_line_selector);
            view.findViewById(R.id.btn_go).setVisibility(View.GONE);
            view.setEnabled(true);
            view.setOnClickListener(listener);
            view.setPadding(view.getPaddingLeft(), pad, view.getPaddingRight(), pad);
        }

        public void onBind(int position) {
            BluetoothDevice device = getItem(position);
            // Every device row shows the same fixed label; the BluetoothDevice is kept as the tag
            // for the click listener.
            textTit.setText("Samam Sensor");
            itemView.setTag(device);
            // The highlight follows selectPos, which selectItem keeps current.
            itemView.setSelected(position == selectPos);
        }

        private View getChild(int id) {
            return itemView.findViewById(id);
        }
    }

    static class VHFooter extends RecyclerView.ViewHolder {

        public VHFooter(View view) {
            super(view);
        }
    }


}
