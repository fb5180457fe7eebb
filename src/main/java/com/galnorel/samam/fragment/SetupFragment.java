/*
 * Builds a setup screen with two sections, each made of a title, a description and an add button.
 * It applies the medium, regular and bold typefaces and aligns the texts to the start edge. Both
 * button clicks are handed to the hosting activity, which must implement View.OnClickListener.
 * onActivityCreated sets the set_up string as the title on the host, which must be a MainActivity.
 */
package com.galnorel.samam.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;

public class SetupFragment extends MyFragment {
    private boolean changeLang = true;

    public static SetupFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.setup);
        SetupFragment fragment = new SetupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createItems() {
        ((TextView) getChild(R.id.text_sens_tit)).setTypeface(getTypeFaces().medium);
        ((TextView) getChild(R.id.text_sens_desc)).setTypeface(getTypeFaces().regular);
        ((AppCompatButton) getChild(R.id.btn_add_sensor)).setTypeface(getTypeFaces().bold);
        ((TextView) getChild(R.id.text_so_tit)).setTypeface(getTypeFaces().medium);
        ((TextView) getChild(R.id.text_so_desc)).setTypeface(getTypeFaces().regular);
        ((AppCompatButton) getChild(R.id.btn_add_so_unit)).setTypeface(getTypeFaces().bold);
        // Stored in the field as well as used below. Nothing else in this class reads it.
        changeLang = Util.getPrefBoolean(getContext(), Constants.CHANGE_LANG);
        // Gravity.START resolves to the left or the right edge according to the view's layout
        // direction. Both branches apply that same value, so the alignment follows the layout
        // direction under either setting.
        if (changeLang) {
            ((TextView) getChild(R.id.text_sens_tit)).setGravity(Gravity.START);
            ((TextView) getChild(R.id.text_sens_desc)).setGravity(Gravity.START);
            ((TextView) getChild(R.id.text_so_tit)).setGravity(Gravity.START);
            ((TextView) getChild(R.id.text_so_desc)).setGravity(Gravity.START);
        } else {
            ((TextView) getChild(R.id.text_sens_tit)).setGravity(Gravity.START);
            ((TextView) getChild(R.id.text_sens_desc)).setGravity(Gravity.START);
            ((TextView) getChild(R.id.text_so_tit)).setGravity(Gravity.START);
            ((TextView) getChild(R.id.text_so_desc)).setGravity(Gravity.START);
        }
        // The activity is cast to View.OnClickListener. A host that does not implement it throws
        // ClassCastException here. The host receives both buttons and can only tell them apart by
        // the clicked view.
        getChild(R.id.btn_add_so_unit).setOnClickListener((View.OnClickListener) getActivity());
        getChild(R.id.btn_add_sensor).setOnClickListener((View.OnClickListener) getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The cast to MainActivity requires that host class, as the title is set through its
        // setBaslik.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBaslik(getString(R.string.set_up));

    }

}
