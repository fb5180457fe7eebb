/*
 * Shows the about screen: contact text views and social buttons, each of which launches an outside
 * intent. createItems binds the views, sets fonts and click listeners, and aligns the text by the
 * stored language flag. onClick maps each tapped id to a dial, map, email or browser intent, and
 * reads the phone number and address from the text shown on screen. onTouch records where each
 * touch went down into point.
 */
package com.galnorel.samam.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;

public class AboutFragment extends MyFragment implements View.OnClickListener, View.OnTouchListener {

    private TextView textAdres, textTel, textEmail;
    private ImageButton btnFb, btnTwit, btnInsta;
    private LinearLayout telLinear;
    private Point point = new Point();

    public static AboutFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.about);
        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createItems() {
        textAdres = getChild(R.id.text_adres_about);
        textTel = getChild(R.id.text_tel_about);
        textEmail = getChild(R.id.text_email_about);
        btnFb = getChild(R.id.btn_fb);
        btnTwit = getChild(R.id.btn_twit);
        btnInsta = getChild(R.id.btn_insta);
        telLinear = getChild(R.id.tel_linear);
        TextView subolText = getChild(R.id.text_subol_about);
        textAdres.setTypeface(getTypeFaces().regular);
        textTel.setTypeface(getTypeFaces().regular);
        textEmail.setTypeface(getTypeFaces().regular);
        subolText.setTypeface(getTypeFaces().medium);

        textAdres.setOnClickListener(this);
        textTel.setOnClickListener(this);
        textEmail.setOnClickListener(this);

        btnFb.setOnClickListener(this);
        btnTwit.setOnClickListener(this);
        btnInsta.setOnClickListener(this);
        getChild(R.id.img_adres_about).setOnClickListener(this);
        getChild(R.id.img_tel_about).setOnClickListener(this);
        getChild(R.id.img_email_about).setOnClickListener(this);
        telLinear.setOnClickListener(this);
        getChild(R.id.email_linear).setOnClickListener(this);

        // Only the phone views record touch positions, and onTouch does not consume the event, so
        // their clicks still fire.
        textTel.setOnTouchListener(this);
        telLinear.setOnTouchListener(this);
        getChild(R.id.img_tel_about).setOnTouchListener(this);
        // Gravity is set on every version except API 23, where the layout's own gravity is kept.
        // With CHANGE_LANG true, the phone and email text align END and the address stays START.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            if (Util.getPrefBoolean(getAct(), Constants.CHANGE_LANG)) {
                textTel.setGravity(Gravity.END);
                textAdres.setGravity(Gravity.START);
                textEmail.setGravity(Gravity.END);
            } else {
                textTel.setGravity(Gravity.START);
                textAdres.setGravity(Gravity.START);
                textEmail.setGravity(Gravity.START);
            }
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBaslik(getString(R.string.about));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                point.set((int) event.getX(), (int) event.getY());
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fb:
                // The page URI needs an installed app that handles it; if startActivity throws,
                // the web address is opened in the browser instead.
                try {
                    Uri uri = Uri.parse("fb://page/" + "000000000000000");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Uri uri = Uri.parse("http://www.facebook.com/examplebrand");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                break;
            case R.id.btn_twit:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.twitter.com/examplebrand")));
                break;
            case R.id.btn_insta:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://instagram.com/_u/examplebrand")));
                break;
            case R.id.email_linear:
            case R.id.img_email_about:
            case R.id.text_email_about:
                Util.composeEmail(new String[]{getString(R.string.email)}, getActivity());
                break;
            case R.id.tel_linear:
            case R.id.img_tel_about:
            case R.id.text_tel_about:
                // The number dialed is whatever the text view shows; ACTION_DIAL only opens the
                // dialer with the number filled in and needs no call permission.
                String tel = textTel.getText().toString();
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", tel))));
                break;
            case R.id.img_adres_about:
            case R.id.text_adres_about:
                String adres = textAdres.getText().toString();
                // The address text is encoded into a geo query with 0,0 coordinates, so the map
                // app searches by text; for example, spaces become %20.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(adres))));
                break;
        }
    }
}
