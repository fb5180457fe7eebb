/*
 * First step of a setup flow, where the user picks one of two options by tapping its layout. The
 * pick is marked by swapping the two backgrounds and is reported to the parent AddSOFragment as a
 * category. The host activity's next button is disabled in createItems and enabled only after a
 * pick: rl_qatari reports category 0 and rl_amarati reports category 1.
 */
package com.galnorel.samam.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.R;
import com.galnorel.samam.model.devices.Actuator;

public class AddSOoneFragment extends MyFragment implements View.OnClickListener{
    private RelativeLayout rl_qatari,rl_amarati;
    private Actuator actuator;
    private int soId ;
    private AddSOFragment addSOFragment;
    private TextView txtChooseValf;

    /**
     * addSO must not be null, because onClick calls it on every pick.
     */
    public static AddSOoneFragment newInstance(AddSOFragment addSO,Actuator actuator,int id) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.add_so_one);
        AddSOoneFragment fragment = new AddSOoneFragment();
        fragment.setActuator(actuator);
        fragment.setSoId(id);
        fragment.setAddSOFragment(addSO);
        fragment.setArguments(args);
        return fragment;
    }

    public void setActuator(Actuator actuator) {
        this.actuator = actuator;
    }

    public void setSoId(int soId) {
        this.soId = soId;
    }

    public void setAddSOFragment(AddSOFragment addSOFragment) {
        this.addSOFragment = addSOFragment;
    }

    @Override
    public void createItems() {
        rl_amarati = getChild(R.id.rl_amarati);
        rl_qatari = getChild(R.id.rl_qatari);
        txtChooseValf = getChild(R.id.txtChoosevalf);

        // The next button belongs to the hosting activity, so disabling it here blocks moving on
        // until one option is chosen.
        getAct().getChild(R.id.btn_next).setEnabled(false);
        txtChooseValf.setTypeface(getTypeFaces().medium);
        rl_qatari.setOnClickListener(this);
        rl_amarati.setOnClickListener(this);
    }

    @Override
    public void loadItems() {
        super.loadItems();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_qatari:
                updateRL(true,false);
                addSOFragment.setCategory(0);
                break;
            case R.id.rl_amarati:
                updateRL(false, true);
                addSOFragment.setCategory(1);
                break;
        }

    }
    /**
     * The first true flag wins, so passing true for both selects qatari; passing false for both
     * changes nothing and leaves the next button as it was.
     */
    private void updateRL(boolean qatary, boolean amaratiSelect) {
        if (qatary) {
            rl_qatari.setBackground(getResources().getDrawable(R.drawable.selected_so));
            rl_amarati.setBackground(getResources().getDrawable(R.drawable.unselected_so));

            getAct().getChild(R.id.btn_next).setEnabled(true);
        } else if (amaratiSelect) {
            rl_qatari.setBackground(getResources().getDrawable(R.drawable.unselected_so));
            rl_amarati.setBackground(getResources().getDrawable(R.drawable.selected_so));
            getAct().getChild(R.id.btn_next).setEnabled(true);
        }
    }
}
