/*
 * Fills a list with country names and filters them by substring as the user types. The list given
 * to the constructor is the one ArrayAdapter displays, and temp keeps a copy of its original
 * contents. filter clears the displayed list and refills it from that copy, so every call starts
 * from the full set. Each row's TextView carries its Country as a tag and fires the caller's click
 * listener.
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
import com.galnorel.samam.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<Country> {
    private Context context; private View.OnClickListener listener;  private TypeFaces typeFaces = new TypeFaces();
    private List<Country> countryList = null;
    /**
     * This snapshot is taken once at construction, so entries added to the caller's list
     * afterwards never come back through filter.
     */
    private ArrayList<Country> temp;

    public CountryAdapter(@NonNull Context context, @NonNull List<Country> objects, View.OnClickListener listener) {
        super(context, R.layout.county_item, objects);
        this.context = context;
        this.countryList = objects;
        this.listener = listener;
        temp = new ArrayList<>();
        temp.addAll(countryList);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.county_item, parent, false);

            holder.item = view.findViewById(R.id.itemCountry);
            holder.item.setTypeface(typeFaces.regular);
            holder.item.setOnClickListener(listener);

            view.setTag(holder);
        } else {
            // A recycled row already holds its ViewHolder in the tag, so the view lookups and
            // listener setup are skipped.
            holder = (ViewHolder) view.getTag();
        }

        // The preference is read on every getView call, so a language change shows on the next
        // redraw without rebuilding the adapter.
        if (Util.getPrefBoolean(getContext(), Constants.CHANGE_LANG))
            holder.item.setGravity(Gravity.END);
        else
            holder.item.setGravity(Gravity.START);

        holder.item.setText(countryList.get(position).getName());
        holder.item.setTag(countryList.get(position));

        return view;
    }

    public void filter(String charText) {
        // The query and the names are both lowercased with the default locale, so matching ignores
        // case; e.g. "an" keeps Japan and Canada, and an empty query restores every country.
        charText = charText.toLowerCase(Locale.getDefault());

        countryList.clear();
        if (charText.length() == 0) {
            countryList.addAll(temp);
        }
        else
        {
            for (Country wp : temp)
            {
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    countryList.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView item;
    }
}
