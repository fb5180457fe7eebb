/*
 * Shows one FAQ entry taken from the fragment's arguments. If the entry has a link, the page loads
 * in a WebView with JavaScript and DOM storage enabled, and the text layout is hidden. If not, the
 * question and the HTML answer are shown in two TextViews with bold and regular typefaces.
 */
package com.galnorel.samam.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.model.Faq;

public class FaqDetailFragment extends MyFragment {

    /**
     * The Faq goes into the arguments as a Parcelable, so it survives a rebuild of the fragment,
     * unlike values kept only in fields.
     */
    public static FaqDetailFragment newInstance(Faq faq){

        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.faq_detail);
        args.putParcelable(Constants.KEY_FAQ, faq);
        FaqDetailFragment faqDetailFragment = new FaqDetailFragment();
        faqDetailFragment.setArguments(args);

        return faqDetailFragment;
    }

    @Override
    public void createItems() {
        Faq faq = getArguments().getParcelable(Constants.KEY_FAQ);
        WebView webView = getChild(R.id.webView);
        LinearLayout ll_faq_detail = getChild(R.id.ll_faq_detail);
        TextView text_tit = getChild(R.id.text_tit);
        TextView text_content = getChild(R.id.text_content);
        // Any non-null link takes the web path, including an empty string. Only a null link shows
        // the question and answer text.
        if(faq.getLink()!=null){
            Log.e("FAQ", "Link: "+faq.getLink());
            webView.setVisibility(View.VISIBLE);
            ll_faq_detail.setVisibility(View.GONE);
            // With a WebViewClient set, links the page follows load inside this WebView instead of
            // being handed to another app.
            webView.setWebViewClient(new WebViewClient());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.loadUrl(faq.getLink());
        }else{

            webView.setVisibility(View.GONE);
            ll_faq_detail.setVisibility(View.VISIBLE);

            text_tit.setTypeface(getTypeFaces().bold);
            text_content.setTypeface(getTypeFaces().regular);
            text_tit.setText(faq.getQuestion());
            // API 24 and up render the FAQ's answer with its images. Older versions show the
            // answer with Html's generic image in place of each picture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text_content.setText(Html.fromHtml(faq.getAnswer(),
                        new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                int id;

                                // Each img src is taken as a drawable resource name in this
                                // package. Any other src, such as a web address, gives id 0 and
                                // no drawable, and Html shows its generic image in its place.
                                id = getAct().getResources().getIdentifier(source,
                                        "drawable", getAct().getPackageName());
                                // getIdentifier returns 0 for a name with no drawable resource, so
                                // null is returned for it.
                                if (id == 0)
                                    return null;
                                Drawable d = getAct().getResources().getDrawable(id);
                                // Html needs bounds to lay out the image, and the intrinsic width
                                // and height keep the drawable at its natural size.
                                d.setBounds(0, 0, d.getIntrinsicWidth(),
                                        d.getIntrinsicHeight());
                                return d;
                            }

                        }, null));
            } else {
                // On these versions no ImageGetter is passed, so each img tag shows Html's generic
                // image.
                text_content.setText(Html.fromHtml(faq.getAnswer()));
            }
        }

    }
}
