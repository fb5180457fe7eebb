/*
 * Shows State names in a list through an ArrayAdapter and filters them by a search query. Rows are
 * rendered from stateList, the same list object that is passed to the superclass. temp keeps a
 * separate copy of every entry, taken at construction. filter clears and refills the caller's list
 * from that copy, then refreshes the view. Each row's TextView carries its State as the tag and
 * sends clicks to the caller's listener.
 */
package com.galnorel.samam.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeno.mylib.Util;
import com.qualeno.mylib.objects.TypeFaces;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.model.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CityAdapter extends ArrayAdapter<State> {
    private Context context;
    private List<State> stateList = null;
    private View.OnClickListener listener;
    private TypeFaces typeFaces = new TypeFaces();
    private ArrayList<State> temp;

    public CityAdapter(@NonNull Context context, @NonNull List<State> objects, View.OnClickListener onClickListener) {
        super(context, R.layout.city_item, objects);
        this.context = context;
        stateList = objects;
        listener = onClickListener;
        temp = new ArrayList<>();
        // This copy is taken once, so states added to the caller's list later are not in it and
        // are gone after the next filter call.
        temp.addAll(objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        if(convertView == null) {
            holder = new ViewHolder();

            // inflate the layout
            LayoutInflater inflater = LayoutInflater.from(parent.getContext() );

            v = inflater.inflate(R.layout.city_item, parent, false);
            // well set up the ViewHolder
            holder.item = v.findViewById(R.id.itemCity);
            holder.item.setTypeface(typeFaces.regular);
            // The listener is set once per inflated view, and the tag set on each bind tells it
            // which State was clicked.
            holder.item.setOnClickListener(listener);
            // store the holder with the view.
            v.setTag(holder);

        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            holder = (ViewHolder) convertView.getTag();
        }
        // The flag is read on every getView, so rows bound after it changes get the new alignment.
        if (Util.getPrefBoolean(getContext(),Constants.CHANGE_LANG)) {
            holder.item.setGravity(Gravity.END);
        } else {
            holder.item.setGravity(Gravity.START);
        }
        holder.item.setText(stateList.get(position).getName());
        holder.item.setTag(stateList.get(position));

        return v;
    }


    private static class ViewHolder {
        TextView item;
    }

    // Rebuilds stateList from the full list, keeping names that contain the query
    public void filter(String query) {
    // Both the query and each name are lower-cased with the default locale, so matching ignores
    // case; for example, the query "ER" matches "Bern".
    query = query.toLowerCase(Locale.getDefault());
        stateList.clear();
    // An empty query restores every state from temp. The query is not trimmed, so a single space
    // matches only names that contain a space.
    if(query.length() == 0) {
       stateList.addAll(temp);
    } else {
        for(State state: temp) {
            if(state.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                stateList.add(state);
            }
        }
    }
    // One full refresh follows the rebuild, whatever the number of matches.
    notifyDataSetChanged();
}
}
