/*
 * Lists sensors in a RecyclerView with name, temperature and gas readings, animated status images,
 * and edit and delete buttons, followed by one blank footer row. The footer takes the position
 * after the last sensor: getItemCount adds one, getItemViewType marks that position -1,
 * onCreateViewHolder wraps the prebuilt footer view for it, and onBindViewHolder skips it. Both
 * buttons share the caller's click listener and carry their Sensor as a tag. The swipe-arrow
 * preference is read once at construction, while the language preference is read on every bind to
 * choose between the raw gas text and the replacement from getArabian.
 */
package com.galnorel.samam.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.qualeno.mylib.Util;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.model.devices.Sensor;

import java.util.List;

public class SensorsArrayAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {

    private List<Sensor> sensors;
    private LayoutInflater inflater;
    private View footer;
    private View.OnClickListener listener;
    private int counter = 0;
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private Integer imageRes;
    private boolean swipeLeft = false;
    private Activity context;

    public SensorsArrayAdapter(Activity context, List<Sensor> sensors, View.OnClickListener listener) {
        super(context);
        this.sensors = sensors;
        this.inflater = context.getLayoutInflater();
        this.listener = listener;
        this.context = context;
        footer = new View(context);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(getWidth() * 11f / 75f)));
        footer.setBackgroundColor(context.getResources().getColor(R.color.white));
        swipeLeft = Util.getPrefBoolean(getContext(), Constants.KEY_SWIPE_LEFT_ARROW);

    }

    @Override
    public int getItemCount() {
        // With three sensors the count is 4: positions 0 to 2 are sensor rows and position 3 is
        // the footer. A null list gives 0 and no footer.
        return sensors == null ? 0 : sensors.size() + 1;
    }

    public Sensor getItem(int position) {
        return sensors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId().intValue();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer has nothing to bind, and getItem at this position would be past the end of
        // the list.
        if(position == getItemCount() - 1)
            return;
        ((VH) holder).onBind(position);
    }

    @Override
    public int getItemViewType(int position) {
        if(position == getItemCount() - 1)
            return -1;
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer view is created once in the constructor and reused for the footer holder.
        return viewType == -1 ? new VHFooter(footer) : new VH(inflater.inflate(R.layout.sensor_item, parent, false));
    }

    public void setImageRes(Integer imageRes) {
        this.imageRes = imageRes;
    }

    /**
     * Maps three fixed gas status strings to replacement text and anything else to an empty
     * string. The word must be non-null, since a switch on a null String throws
     * NullPointerException.
     */
    private String getArabian(String word){
        switch (word){
            case "Safe , No Leak":
                return "آمن , لايوجد تسريب";
            case "Danger , Leaking":
                return "خطر , يوجد تسريب";
            case "alert":
                return "تنبيه";
                default:
                    return "";
        }

    }

    static class VHFooter extends RecyclerView.ViewHolder{
        public VHFooter(View view) {
            super(view);
        }
    }

    class VH extends RecyclerView.ViewHolder {

        private TextView textDevName, textTempTit, textTemp, textGasTit, textGas;
        private ImageView ivSwipeLeftArrow, btnEdit, btnDel;
        private View tempImage, gasImage;

        public VH(View itemView) {
            super(itemView);
            textDevName = (TextView) getChild(R.id.text_device_name);
            textTempTit = (TextView) getChild(R.id.text_temp_tit);
            textTemp = (TextView) getChild(R.id.text_temp);
            textGasTit = (TextView) getChild(R.id.text_gas_tit);
            textGas = (TextView) getChild(R.id.text_gas);
            ivSwipeLeftArrow = (ImageView) getChild(R.id.iv_swipe_arrow);
            btnDel = (ImageView) getChild(R.id.btn_device_del);
            btnEdit = (ImageView) getChild(R.id.btn_device_edit);
            tempImage = getChild(R.id.temp_image);
            gasImage = getChild(R.id.gas_image);

            textDevName.setTypeface(typeFaces.medium);
            textTempTit.setTypeface(typeFaces.regular);
            textGasTit.setTypeface(typeFaces.regular);
            textTemp.setTypeface(typeFaces.bold);
            textGas.setTypeface(typeFaces.bold);
            btnEdit.setOnClickListener(listener);
            btnDel.setOnClickListener(listener);
        }

        public void onBind(int position) {

            Sensor sensor = getItem(position);
            textDevName.setText(sensor.getName());
            textTemp.setText(sensor.getTempStr());
            textGas.setText(Util.getPrefBoolean(context, Constants.CHANGE_LANG) ? getArabian(sensor.getGasStr()) : sensor.getGasStr());
            tempImage.setBackgroundResource(sensor.getTempRes());
            gasImage.setBackgroundResource(sensor.getGasRes());
            // swipeLeft is fixed for the adapter's lifetime, so either every row hides the arrow
            // or none does, and the arrow never needs to be made visible again.
            if(swipeLeft)
                ivSwipeLeftArrow.setVisibility(View.GONE);
            // The tags let the shared listener tell which sensor's edit or delete button was
            // tapped.
            btnDel.setTag(sensor);
            btnEdit.setTag(sensor);
            animateBgs(sensor);
        }

        private View getChild(int id) {
            return itemView.findViewById(id);
        }

        /**
         * The resources from getTempRes and getGasRes must be animation drawables, because both
         * backgrounds are cast to AnimationDrawable and started. onBind sets these backgrounds
         * just before calling this method.
         */
        private void animateBgs(Sensor sensor){
            AnimationDrawable animationDrawable = (AnimationDrawable) tempImage.getBackground();
            animationDrawable.start();

            animationDrawable = (AnimationDrawable) gasImage.getBackground();
            animationDrawable.start();
        }
    }

}
