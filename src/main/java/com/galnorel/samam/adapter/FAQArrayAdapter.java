/*
 * Shows FAQ questions as RecyclerView rows, each carrying its Faq as the view tag for a click
 * listener taken from the hosting activity. Whether the right-to-left layout is in use is read
 * from the CHANGE_LANG preference once, in the constructor. Each bind then shows exactly one of
 * two arrow icons to match it.
 */
package com.galnorel.samam.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeno.mylib.Util;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.model.Faq;

import java.util.List;

public class FAQArrayAdapter extends MyRecyclerAdapter<RecyclerView.ViewHolder> {

    private List<Faq> faqs;
    private LayoutInflater inflater;
    private View footer;
    private View.OnClickListener listener;
    private boolean changeLang = true;

    public FAQArrayAdapter(Activity context, List<Faq> faqs) {
        super(context);
        this.faqs = faqs;
        this.inflater = context.getLayoutInflater();
        // The activity itself must implement View.OnClickListener, or this cast throws
        // ClassCastException while the adapter is being built.
        this.listener = (View.OnClickListener) context;
        footer = new View(context);
        footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(getWidth() * 11f / 75f)));
        footer.setBackgroundColor(context.getResources().getColor(R.color.white));
        // Because it is read only here, a preference change affects only adapters created after
        // it.
        changeLang = Util.getPrefBoolean(getContext(), Constants.CHANGE_LANG);
    }

    @Override
    public int getItemCount() {
        return faqs == null ? 0 : faqs.size();
    }

    public Faq getItem(int position) {
        return faqs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The Faq id is narrowed to int and then widened to the long that RecyclerView expects.
        return getItem(position).getId().intValue();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((VH) holder).onBind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only VH holders are created, so the cast in onBindViewHolder holds for every position.
        return new VH(inflater.inflate(R.layout.faq_item, parent, false));
    }

    static class VHFooter extends RecyclerView.ViewHolder{
        public VHFooter(View view) {
            super(view);
        }
    }

    class VH extends RecyclerView.ViewHolder {

        private TextView textTit;
        private ImageView btnRightArrow, btnLeftArrow;

        public VH(View view) {
            super(view);
            textTit = (TextView) getChild(R.id.text_faq_tit);
            btnRightArrow = (ImageView) getChild(R.id.btn_go);
            btnLeftArrow = view.findViewById(R.id.btn_go_arabic);
            view.setOnClickListener(listener);
        }

        public void onBind(int position) {
            Faq f = getItem(position);
            textTit.setText(f.getQuestion());
            itemView.setTag(f);
            // Exactly one arrow is visible per row: btn_go_arabic when changeLang is true, and
            // btn_go otherwise.
            if(changeLang){
                btnLeftArrow.setVisibility(View.VISIBLE);
                btnRightArrow.setVisibility(View.GONE);
            } else{
                btnLeftArrow.setVisibility(View.GONE);
                btnRightArrow.setVisibility(View.VISIBLE);
            }
        }

        private View getChild(int id) {
            return itemView.findViewById(id);
        }
    }
}
