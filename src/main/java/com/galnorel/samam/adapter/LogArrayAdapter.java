/*
 * Shows log entries as RecyclerView rows with the action text, a reformatted timestamp and an icon
 * chosen by entry type. Each row carries its Log_ entry as the view tag and reports taps to the
 * hosting activity, which must implement View.OnClickListener for the constructor's cast to
 * succeed. Binding is wrapped in a catch-all, so an entry that fails part-way leaves the row with
 * whatever was set before the failure.
 */
package com.galnorel.samam.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnorel.samam.R;
import com.galnorel.samam.model.Log.Log_;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LogArrayAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {

    private List<Log_> log;
    private LayoutInflater inflater;
    private View footer;
    private View.OnClickListener listener;

    public LogArrayAdapter(Activity context, List<Log_> log) {
        super(context);
        this.log = log;
        this.inflater = context.getLayoutInflater();
        this.listener = (View.OnClickListener) context;
        footer = new View(context);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(getWidth() * 11f / 75f)));
        footer.setBackgroundColor(context.getResources().getColor(R.color.white));
    }

    @Override
    public int getItemCount() {
        return log == null ? 0 : log.size();
    }

    public Log_ getItem(int position) {
        return log.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The entry id is narrowed to int before it is returned as a long.
        return getItem(position).getId().intValue();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((VH) holder).onBind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only VH holders are created, so the cast in onBindViewHolder holds for every position.
        return new VH(inflater.inflate(R.layout.log_item, parent, false));
    }

    static class VHFooter extends RecyclerView.ViewHolder{
        public VHFooter(View view) {
            super(view);
        }
    }

    class VH extends RecyclerView.ViewHolder {

        private TextView textTit, textDate, textTime;
        private ImageView deviceIcon;

        public VH(View view) {
            super(view);
            textTit = (TextView) getChild(R.id.text_faq_tit);
            textTit.setTypeface(typeFaces.bold);
            textDate = (TextView) getChild(R.id.text_date);
            textDate.setTypeface(typeFaces.regular);
            deviceIcon = (ImageView) getChild(R.id.deviceicon);
            view.setOnClickListener(listener);
            textTit.setGravity(2);
        }

        public void onBind(int position) {
            try {
                Log_ f = getItem(position);
                textTit.setText(f.getAction());
                // The tag is set before the date and icon steps, so it is in place even if those
                // steps fail.
                itemView.setTag(f);

                // When the time is null or fails to parse, textDate stays empty.
                textDate.setText("");
                if (f.getTime() != null) {
                    // The input is expected as yyyy-MM-dd HH:mm:ss and is rewritten as
                    // day.month.year, then a line break, then hours:minutes. Text that does not
                    // match this pattern throws ParseException and leaves the date empty.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = null;
                    try {
                        date = formatter.parse(f.getTime());
                        textDate.setText(new SimpleDateFormat("dd.MM.yyyy \n HH:mm").format(date));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Type "A" selects souniticon and any other non-null type selects sensoricon; with
                // a null type the holder keeps its previous icon or the one from the layout.
                if (f.getType() != null)
                    deviceIcon.setImageResource(f.getType().equals("A") ? R.drawable.souniticon : R.drawable.sensoricon);
            }catch (Exception e){}
        }

        private View getChild(int id) {
            return itemView.findViewById(id);
        }
    }
}
