/*
 * Lists Bluetooth devices as tappable rows in a RecyclerView, showing each device's name or, when
 * that is null, its address. The caller's list is held by reference, or a new empty list is used
 * when it is null, and addDevice appends to it and notifies the view of the insertion. Every row
 * shares one click listener and carries its BluetoothDevice as the view tag, so the listener can
 * read the tapped device with getTag().
 */
package com.galnorel.samam.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnorel.samam.R;

import java.util.ArrayList;
import java.util.List;

public class ConnectingArrayAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {

    private List<BluetoothDevice> devices;
    private LayoutInflater inflater;
    private View footer;
    private View.OnClickListener listener;
    private int pad;

    public ConnectingArrayAdapter(Activity context, List<BluetoothDevice> devices, View.OnClickListener listener) {
        super(context);
        this.devices = devices;
        // Replacing null with an empty list lets addDevice and getItem run without a null check.
        if (this.devices == null) {
            this.devices = new ArrayList<>();
        }
        this.inflater = context.getLayoutInflater();
        this.listener = listener;
        footer = new View(context);
        // The footer height is 11/75 of getWidth(); if that returned 750, the height would be 110
        // pixels.
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(getWidth() * 11f / 75f)));
        footer.setBackgroundColor(context.getResources().getColor(R.color.white));
        // The vertical row padding is ten times getScale(), e.g. 20 for a scale of 2.0.
        pad = (int) (getScale() * 10f);
    }

    @Override
    public int getItemCount() {
        return devices == null ? 0 : devices.size();
    }

    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((VH) holder).onBind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(inflater.inflate(R.layout.faq_item, parent, false));
    }

    static class VHFooter extends RecyclerView.ViewHolder{
        public VHFooter(View view) {
            super(view);
        }
    }

    class VH extends RecyclerView.ViewHolder {

        private TextView textTit;

        public VH(View view) {
            super(view);
            textTit = (TextView) getChild(R.id.text_faq_tit);
            textTit.setTypeface(typeFaces.medium);
            view.setBackgroundResource(R.drawable.bootm_line_selector);
            // The row reuses the FAQ item layout, so its go button is hidden and pad replaces its
            // top and bottom padding.
            view.findViewById(R.id.btn_go).setVisibility(View.GONE);
            view.setOnClickListener(listener);
            view.setPadding(view.getPaddingLeft(), pad, view.getPaddingRight(), pad);
        }

        public void onBind(int position) {
            BluetoothDevice b = getItem(position);
            textTit.setText(b.getName() != null ? b.getName() : b.getAddress());
            itemView.setTag(b);
        }

        private View getChild(int id) {
            return itemView.findViewById(id);
        }

    }

    public void addDevice(BluetoothDevice d){
        devices.add(d);
        // indexOf returns the first equal entry, so the notified position is the end of the list
        // only when d was not already present.
        notifyItemInserted(devices.indexOf(d));
    }
}
