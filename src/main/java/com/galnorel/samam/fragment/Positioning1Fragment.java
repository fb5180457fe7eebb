/*
 * Shows one drawable inside a NestedScrollView, with a "scroll down" text and an arrow over it.
 * newInstance puts the drawable id in the KEY_POS argument, and createItems reads it back. The
 * first scroll event hides the text. The arrow hides once the content's bottom edge lines up with
 * the bottom of the viewport.
 */
package com.galnorel.samam.fragment;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;

public class Positioning1Fragment extends MyFragment {
    private static final String TAG = "Positioning";
    private NestedScrollView nsvImage;
    private ImageView ivArrow;
    private TextView tvScrollDown;

    /**
     * imageRes is passed to setImageResource, so it must be a drawable resource id.
     */
    public static Positioning1Fragment newInstance(int imageRes) {
        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.positioning);
        args.putInt(Constants.KEY_POS, imageRes);
        Positioning1Fragment fragment = new Positioning1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createItems() {
        // The arguments come from newInstance. getInt returns 0 when the key is absent.
        int imageRes = getArguments().getInt(Constants.KEY_POS);
        ((ImageView) getChild(R.id.iv_image)).setImageResource(imageRes);
        nsvImage= getChild(R.id.sv_image);
        ivArrow= getChild(R.id.iv_arrow);
        tvScrollDown= getChild(R.id.tv_sroll_down);
        nsvImage.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any scroll event, however small, hides the hint, and nothing in this class shows
                // it again.
                tvScrollDown.setVisibility(View.GONE);
                // A NestedScrollView hosts a single direct child, so the last child is the
                // scrolled content.
                View view = nsvImage.getChildAt(nsvImage.getChildCount() - 1);

                // Zero means the bottom of the content has been reached
                int diff = (view.getBottom() - (nsvImage.getHeight() + nsvImage
                        .getScrollY()));

                // Example: content bottom 2000, viewport height 800, scrollY 1200 gives 2000 -
                // 2000 = 0, so the arrow hides. At scrollY 1100 the difference is 100 and the
                // arrow stays.
                if (diff == 0) {
                    ivArrow.setVisibility(View.GONE);
                }

            }
        });
    }



}
