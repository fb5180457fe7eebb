/*
 * Signs in a user with no devices, opens MainActivity, taps the help menu entry, and reads the FAQ
 * list and the answer panel. Each test first edits the FAQS or FAQS_AR nodes in Firebase. openHelp
 * then launches a new MainActivity, so the screen loads the edited data. The cases cover ordering
 * by id, text and web answers, the Arabic list and its empty state, and leaving the screen while
 * it still loads.
 */
package com.galnorel.samam;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.model.devices.Devices;
import com.google.firebase.database.FirebaseDatabase;
import com.qualeno.mylib.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Help center, opened from the main menu; a tap on a question opens its answer. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signedInUser(app, "+97455501234", new Devices());
    }

    private RecyclerView openHelp() {
        // Builds a new activity on every call, so a second openHelp in a test sees data changed
        // after the first.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.menu_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays the list out at a fixed 1080 by 1920 so its rows exist as children that getChildAt
        // can reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String question(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.text_faq_tit)).getText().toString();
    }

    private void tap(RecyclerView list, int i) {
        // Taps the whole row and drains the looper so the answer screen is shown before the caller
        // reads it.
        list.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void faqsByIdAndTheirAnswers() {
        // Gives the first stored FAQ the id 9. The expected order below follows ids, so the raised
        // entry moves after the others.
        FirebaseDatabase.getInstance().getReference().child("FAQS/0/id").setValue(9);
        RecyclerView list = openHelp();
        assertEquals(activity.getString(R.string.help_center), ((TextView) activity.findViewById(R.id.text_baslik)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("How do I open or close a valve?", question(list, 0));
        assertEquals("Where can I read the user guide?", question(list, 1));
        assertEquals("How do I add a sensor?", question(list, 2));

        // A text answer keeps the web view hidden and fills text_tit and text_content with the
        // question and the answer.
        tap(list, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals("How do I open or close a valve?", ((TextView) activity.findViewById(R.id.text_tit)).getText().toString());
        assertEquals("On Devices, open the SO units tab and tap the valve. A closed or disconnected valve shows a warning instead.",
                ((TextView) activity.findViewById(R.id.text_content)).getText().toString().trim());

        // The list is reopened because the detail view replaced it. The second answer is a link:
        // the web view loads that URL and the text detail panel is hidden.
        list = openHelp();
        tap(list, 1);
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_faq_detail).getVisibility());
        assertEquals("https://example.com/help/guide", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void arabicReadsFaqsArAndEmptyShowsNotFound() {
        // With CHANGE_LANGUAGE saved as true, the screen reads FAQS_AR and each row shows
        // btn_go_arabic.
        Util.savePref(app, "CHANGE_LANGUAGE", true);
        RecyclerView list = openHelp();
        assertEquals("كيف أضيف حساسًا؟", question(list, 0));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_go_arabic).getVisibility());

        // Deleting FAQS_AR leaves the Arabic list empty, so the next screen shows txtNotFound with
        // faq_not_found.
        FirebaseDatabase.getInstance().getReference().child("FAQS_AR").setValue(null);
        openHelp();
        TextView notFound = activity.findViewById(R.id.txtNotFound);
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals(activity.getString(R.string.faq_not_found), notFound.getText().toString());
    }

    @Test
    public void webImageInAnAnswerAndLeavingBeforeTheReadEnds() {
        FirebaseDatabase.getInstance().getReference().child("FAQS/0/answer").setValue("<p>See <img src=\"https://example.com/a.png\"> here</p>");
        tap(openHelp(), 0);
        // The img tag is rendered as the object replacement character U+FFFC, and the words around
        // it are kept.
        assertEquals("See \uFFFC here", ((TextView) activity.findViewById(R.id.text_content)).getText().toString().trim());

        // Help and then About are opened back to back, with transactions executed at once, so help
        // is left before its read finishes; the title must end on About.
        activity.findViewById(R.id.menu_help).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.menu_about).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.about), ((TextView) activity.findViewById(R.id.text_baslik)).getText().toString());
    }
}
