/*
 * Binds a list of Actuator objects to RecyclerView rows and appends one blank white footer row
 * after them. Each row shows the actuator's name, a background chosen by its closed code, a
 * progress spinner, and a battery bar with a text level. onBind renders the row and also updates
 * the Actuator itself. Depending on state, it may rewrite the closed, working, clicked and
 * expected codes, and it increments the timer on every bind. Clicks on the edit, delete and state
 * views go to the caller's listener, with the bound Actuator set as each view's tag.
 */
package com.galnorel.samam.adapter;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.qualeno.mylib.Util;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.model.devices.Actuator;

import java.util.List;

public class ActuatorsArrayAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {

    private List<Actuator> actuators;
    private View.OnClickListener onClickListener;
    private LayoutInflater inflater;
    private View footer;
    private SwipeRevealLayout swipeRevealLayout;
    private RelativeLayout rl_behind;
    private Activity activity;
    private boolean swipeLeft = false;

    public ActuatorsArrayAdapter(Activity activity, List<Actuator> actuators, View.OnClickListener onClickListener) {
        super(activity);
        this.actuators = actuators;
        inflater = activity.getLayoutInflater();
        this.onClickListener = onClickListener;
        footer = new View(activity);
        // The footer height is 11/75 of getWidth(); for example, a width of 984 gives 984 * 11 /
        // 75 = 144.32, cast to 144 px.
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getWidth() * (11f / 75f))));
        this.activity = activity;
        footer.setBackgroundColor(activity.getResources().getColor(R.color.white));
        // Read once here, so a later change to the flag shows only in adapters created afterwards.
        swipeLeft = Util.getPrefBoolean(getContext(), Constants.KEY_SWIPE_LEFT_ARROW);
    }

    @Override
    public int getItemCount() {
        // One extra slot is added for the footer. Three actuators give 4 items, with the footer at
        // position 3, and a null list gives 0 items and no footer.
        return actuators == null ? 0 : actuators.size() + 1;
    }

    public Actuator getItem(int positon) {
        return actuators.get(positon);
    }

    @Override
    public long getItemId(int position) {
        // Valid only for positions below actuators.size(); the last position is the footer and has
        // no Actuator behind it.
        return getItem(position).getId();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer row has nothing to bind, because its view is the single footer View made in
        // the constructor.
        if (position == getItemCount() - 1) return;
        ((VH) holder).onBind(position);
    }

    @Override
    public int getItemViewType(int position) {
        // View type -1 marks the footer and 0 marks an actuator row; onCreateViewHolder branches
        // on exactly these values.
        return position == getItemCount() - 1 ? -1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType != -1 ? new VH(inflater.inflate(R.layout.actuator_item, parent, false))
                : new SensorsArrayAdapter.VHFooter(footer);
    }

    class VH extends RecyclerView.ViewHolder {
        private TextView textDevName, text_battery;
        private ImageView btnDel;
        private ImageView btnEdit, ivSwipeLeftArrow;
        private RelativeLayout rl_owc, rl_behind;
        private ProgressBar progressWork, rl_battery;

        public VH(View view) {
            super(view);
            swipeRevealLayout = (SwipeRevealLayout) getChild(R.id.swiperef);
            textDevName = (TextView) getChild(R.id.text_device_name);
            progressWork = (ProgressBar) getChild(R.id.progresswork);
            btnDel = (ImageView) getChild(R.id.btn_device_del);
            btnEdit = (ImageView) getChild(R.id.btn_device_edit);
            rl_owc = (RelativeLayout) getChild(R.id.rl_owc);
            rl_behind = (RelativeLayout) getChild(R.id.rl_behind);
            rl_battery = (ProgressBar) getChild(R.id.rl_battery);
            ivSwipeLeftArrow = (ImageView) getChild(R.id.iv_swipe_arrow);
            text_battery = (TextView) getChild(R.id.text_battery);

            textDevName.setTypeface(typeFaces.medium);
            text_battery.setTypeface(typeFaces.medium);
            btnEdit.setOnClickListener(onClickListener);
            btnDel.setOnClickListener(onClickListener);
            rl_owc.setOnClickListener(onClickListener);
            // Below API 23, the battery bar's padding is replaced by 10 px at the bottom only; on
            // newer versions the layout's padding stays.
            if (Build.VERSION.SDK_INT < 23) {
                rl_battery.setPadding(0, 0, 0, 10);
            }
            // A maximum of 100 lets getBattery() be set directly as the bar's progress.
            rl_battery.setMax(100);
        }

        public void onBind(int position) {

            Actuator dev = getItem(position);
            textDevName.setText(dev.getName());
            // Selected state follows closed code 1, which getBackgroundResource maps to the open
            // drawable.
            rl_owc.setSelected(dev.getClosed() == 1);
            // A working actuator whose ssecode is not 2 goes through the four inner branches.
            // Otherwise, closed codes 2, 4 and 5 show the spinner and every other code hides it.
            if (dev.isWorking() && dev.getSsecode() != 2) {
                // A clicked actuator is moved to closed code 2, with its expected code also 2. It
                // shows the spinner and the default working background.
                if (dev.isClicked()) {
                    Util.log("clicked:" + dev.isClicked());
                    dev.setClosed(2);
                    dev.setWorking(true);
                    dev.setClicked(true);
                    dev.setSoExpectedCode(dev.getClosed());
                    progressWork.setVisibility(View.VISIBLE);
                    rl_owc.setBackgroundResource(getBackgroundResource(2));
                } else if (dev.getSsecode() == dev.getClosed() && dev.isMessageArrived()) {
                    dev.setSsecode(2);
                    dev.setWorking(false);
                    dev.setClicked(false);
                    dev.setMessageArrived(false);
                    dev.setSoExpectedCode(dev.getClosed());
                    progressWork.setVisibility(View.GONE);
                    rl_owc.setBackgroundResource(getBackgroundResource(dev.getClosed()));
                } else if (dev.getClosed() == 0 || dev.getClosed() == 1) {
                    Util.log("clicked:" + dev.isClicked());
                    dev.setClosed(dev.getClosed());
                    dev.setWorking(true);
                    dev.setClicked(false);
                    dev.setSoExpectedCode(dev.getClosed());
                    progressWork.setVisibility(View.GONE);
                    rl_owc.setBackgroundResource(getBackgroundResource(dev.getClosed()));
                } else {
                    Util.log("clicked:" + dev.isClicked());
                    dev.setClosed(dev.getClosed());
                    dev.setWorking(true);
                    dev.setClicked(true);
                    dev.setSoExpectedCode(dev.getClosed());
                    progressWork.setVisibility(View.VISIBLE);
                    rl_owc.setBackgroundResource(getBackgroundResource(dev.getClosed()));
                }
            } else if (dev.getClosed() == 2 || dev.getClosed() == 4 || dev.getClosed() == 5) {
                dev.setClosed(dev.getClosed());
                dev.setSoExpectedCode(dev.getClosed());
                progressWork.setVisibility(View.VISIBLE);
                rl_owc.setBackgroundResource(getBackgroundResource(dev.getClosed()));
            } else {
                dev.setClosed(dev.getClosed());
                dev.setSoExpectedCode(dev.getClosed());
                progressWork.setVisibility(View.GONE);
                rl_owc.setBackgroundResource(getBackgroundResource(dev.getClosed()));
            }
            // The timer counts binds, not time. Every bind of this row, including rebinds after
            // scrolling or a notifyItemChanged, adds 1.
            dev.setTimer(dev.getTimer()+1);
            Log.e("mylib", "ssecode : " + String.valueOf(dev.getSsecode()));
            Log.e("mylib", "closed : " + dev.getClosed());
            Log.e("mylib", "soexpectedcode" + String.valueOf(dev.getSoExpectedCode()));
            Log.e("mylib", "working" + String.valueOf(dev.isWorking()));
            Log.e("mylib", "timer :" + String.valueOf(dev.getTimer()));
            if (swipeLeft) {
                ivSwipeLeftArrow.setVisibility(View.GONE);
            }
            // The Actuator is the tag, so the single shared listener tells rows apart by reading
            // getTag() on the clicked view.
            btnDel.setTag(dev);
            btnEdit.setTag(dev);
            rl_owc.setTag(dev);

            rl_battery.setProgress(dev.getBattery());
            // Battery text bands are 0 for Disconnected, 1 to 25 for Low, 26 to 75 for Medium and
            // above 75 for High; for example, 40 shows Battery Medium. A negative value matches no
            // band and leaves the text the view already had.
            if (dev.getBattery() == 0) {
                text_battery.setText("Disconnected");
            }
            if (dev.getBattery() > 0 && dev.getBattery() <= 25) {
                text_battery.setText("Battery Low");
            }
            if (dev.getBattery() > 25 && dev.getBattery() <= 75) {
                text_battery.setText("Battery Medium");
            }
            if (dev.getBattery() > 75) {
                text_battery.setText("Battery High");
            }
        }

        /**
         * Codes 0, 1 and 3 have their own drawables, and every other code, such as 2, 4 or 5,
         * falls to the working drawable. When the CHANGE_LANG flag is set, each case switches to
         * its alternate drawable.
         */
        private int getBackgroundResource(Integer closed) {
            switch (closed) {
                case 0:
                    return !Util.getPrefBoolean(activity, Constants.CHANGE_LANG) ? R.drawable.closed : R.drawable.closedar1;

                case 1:
                    return !Util.getPrefBoolean(activity, Constants.CHANGE_LANG) ? R.drawable.open : R.drawable.openar1;
                case 3:
                    return !Util.getPrefBoolean(activity, Constants.CHANGE_LANG) ? R.drawable.disconneted : R.drawable.disconnetedar;
                default:
                    return !Util.getPrefBoolean(activity, Constants.CHANGE_LANG) ? R.drawable.work : R.drawable.workingar;
            }
        }

        private View getChild(int id) {
            return itemView.findViewById(id);
        }
    }
}
