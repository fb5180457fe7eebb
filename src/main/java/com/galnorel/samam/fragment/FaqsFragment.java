/*
 * Shows a list of FAQs in a RecyclerView, read from the Firebase Realtime Database under one of
 * two nodes chosen by the CHANGE_LANG preference. createItems wires the views, the Firebase
 * handles and swipe-to-refresh. onActivityCreated fetches only when no list is held yet, and
 * otherwise rebinds the held list. Each fetch first reads .info/connected once, then reads the
 * chosen node ordered by the id field, replaces faqList and rebinds through loadItems. Offline and
 * failed reads show the not-found text, and a failed node read also offers a retry dialog.
 */
package com.galnorel.samam.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.FAQArrayAdapter;
import com.galnorel.samam.model.Faq;
import com.galnorel.samam.model.Faqs;
import com.galnorel.samam.model.SignInBody;

import java.util.ArrayList;
import java.util.List;

public class FaqsFragment extends MyFragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView mRecyler;
    /**
     * Starts true but is overwritten from the CHANGE_LANG preference in createItems. When true,
     * onActivityCreated and onRefresh read KEY_FAQS_AR_DB; when false, they read KEY_FAQS_DB.
     */
    private boolean changeLang = true;
    private TextView notfound;

    /**
     * Stays null until a node read succeeds. onActivityCreated treats null as "fetch from the
     * database" and non-null as "rebind what is already held".
     */
    private List<Faq> faqList;
    private Faqs faqs;
    private SignInBody signInBody;

    /**
     * The layout is passed as the res_id argument. createItems looks up the recycler, txtNotFound
     * and swiperef ids inside it.
     */
    public static FaqsFragment newInstance() {

        Bundle args = new Bundle();
        args.putInt("res_id", R.layout.recycler);
        FaqsFragment fragment = new FaqsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private DatabaseReference mDatabase;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;

    @Override
    public void createItems() {
        signInBody = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_SIGN), SignInBody.class);
        mRecyler = getChild(R.id.recycler);
        mRecyler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        notfound = getChild(R.id.txtNotFound);
        notfound.setVisibility(View.GONE);
        notfound.setTypeface(getTypeFaces().medium);
        // Read here each time the view is built, so a changed preference takes effect on the next
        // createItems rather than in a running screen.
        changeLang = Util.getPrefBoolean(getContext(), Constants.CHANGE_LANG);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        // This is null when no user is signed in.
        firebaseUser= firebaseAuth.getCurrentUser();
        swipeRefreshLayout=getChild(R.id.swiperef) ;
        swipeRefreshLayout.setOnRefreshListener(this);
        // Sets the two colours the refresh spinner cycles through while it is shown.
        swipeRefreshLayout.setColorSchemeColors(getAct().getResources().getColor(R.color.lightness_blue),
                getAct().getResources().getColor(R.color.colorPrimaryDark));
    }

    @Override
    public void loadItems() {
        // A new adapter is built on every call, so faqList must be non-null here. All callers
        // ensure that: the fetches after filling the list, onActivityCreated after a null check.
        mRecyler.setAdapter(new FAQArrayAdapter(getActivity(), faqList));
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // setBaslik is called on the host cast to MainActivity, so this fragment must be attached
        // to a MainActivity or the cast throws.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBaslik(getString(R.string.help_center));


        // A held list is rebound without any network access. Only the first show of this instance,
        // or one before any successful read, goes to Firebase.
        if (faqList == null) {
            if (changeLang) {
                getFaqsArDb();
            } else {
                getFaqsDb();
            }
        } else {
            loadItems();

        }


    }
    /**
     * Registers a lasting listener, so it toasts the state every time .info/connected changes, not
     * just once.
     */
    private void checkConnection(){

        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                if (connected) {
                    Toast.makeText(getAct(),"connected",Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getAct(),"not connected",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getAct(),"Listener was cancelled",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the loading indicator, reads .info/connected once, and reads FAQS only when connected.
     * Every outcome path calls dismissLoading; a callback that comes after the fragment has left
     * its activity does nothing.
     */
    private void getFaqsDb() {

        // Every path out of both callbacks below calls dismissLoading.
        showLoading();
        // Check the Firebase connection state before reading the FAQ list
        FirebaseDatabase.getInstance().getReference(".info/connected").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (getActivity() == null) return;
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {

                    Log.e("connected","true");
                    // Reads the node once, ordered by the id field. getChildren then returns the
                    // children in that order, so the list shows ascending ids.
                    mDatabase.child(Constants.KEY_FAQS_DB).orderByChild(Constants.KEY_FIELD_ID_DB).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (getActivity() == null) return;
                            dismissLoading();
                            // A fresh list replaces the old one, so a refresh never appends to
                            // entries from an earlier read.
                            faqList=new ArrayList<>();
                            Faq faq;
                            for (DataSnapshot data : snapshot.getChildren()) {
                                // Firebase maps each child onto Faq by matching field names. An
                                // empty node leaves the list empty, which takes the not-found
                                // branch below.
                                faq=  data.getValue(Faq.class);
                                faqList.add(faq);


                            }

                            Log.e("faq", "Faqs: " + faqList);
                            if (faqList != null) {
                                // An empty node shows the faq_not_found text, and loadItems then
                                // clears any list an earlier read showed.
                                if (faqList.size() != 0) {
                                    notfound.setVisibility(View.GONE);
                                    loadItems();

                                } else {
                                    notfound.setText(getString(R.string.faq_not_found));
                                    notfound.setVisibility(View.VISIBLE);
                                    loadItems();
                                }
                            } else {
                                notfound.setText(getString(R.string.faq_not_found));
                                notfound.setVisibility(View.VISIBLE);
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            if (getActivity() == null) return;
                            dismissLoading();
                                    // Only the positive button retries. The retry runs getFaqsDb
                                    // from the top again, including showLoading and the connection
                                    // check.
                                    showErrorDialogRetry(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                getFaqsDb();
                                            }
                                        }
                                    });
                                    // Set behind the dialog. The adapter from any earlier read is
                                    // left in place, so old entries can still be visible.
                                    notfound.setText(getString(R.string.faq_not_found));
                                    notfound.setVisibility(View.VISIBLE);
                                }

                        });
                    }
                 else {
                    // Offline: nothing is read from the node, and faqList and the adapter keep
                    // whatever they held before.
                    dismissLoading();
                    Log.e("connected","false");
                    // Uses the application context, so the toast does not depend on the fragment's
                    // activity.
                    Util.showToast(getAct().getApplicationContext(),"No network connection");
                    notfound.setText(getString(R.string.faq_not_found));
                    notfound.setVisibility(View.VISIBLE);
                }
                }

            // The connection check itself failed. Unlike a failed node read, this shows no retry
            // dialog, so only a swipe refresh tries again.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (getActivity() == null) return;
                dismissLoading();
                notfound.setText(getString(R.string.faq_not_found));
                notfound.setVisibility(View.VISIBLE);
            }
        });




    }

    /**
     * Same flow as getFaqsDb against the KEY_FAQS_AR_DB node, without the list log line. A change
     * to one flow must be made to both for the two settings to behave alike.
     */
    private void getFaqsArDb() {

        showLoading();
        // Check the Firebase connection state before reading the Arabic FAQ list
        FirebaseDatabase.getInstance().getReference(".info/connected").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (getActivity() == null) return;
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {

                    Log.e("connected","true");
                    // Same ordering by the id field as the other node, so both lists come out in
                    // ascending id order.
                    mDatabase.child(Constants.KEY_FAQS_AR_DB).orderByChild(Constants.KEY_FIELD_ID_DB).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (getActivity() == null) return;
                            dismissLoading();
                            faqList=new ArrayList<>();
                            Faq faq;
                            for (DataSnapshot data : snapshot.getChildren()) {
                                faq=  data.getValue(Faq.class);
                                faqList.add(faq);


                            }
                            if (faqList != null) {
                                if (faqList.size() != 0) {
                                    notfound.setVisibility(View.GONE);
                                    loadItems();

                                } else {
                                    notfound.setText(getString(R.string.faq_not_found));
                                    notfound.setVisibility(View.VISIBLE);
                                    loadItems();
                                }
                            } else {
                                notfound.setText(getString(R.string.faq_not_found));
                                notfound.setVisibility(View.VISIBLE);
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {
                            if (getActivity() == null) return;
                            dismissLoading();
                            // The retry button re-enters getFaqsArDb, never getFaqsDb, so a retry
                            // stays on the node first chosen.
                            showErrorDialogRetry(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        getFaqsArDb();
                                    }
                                }
                            });
                            notfound.setText(getString(R.string.faq_not_found));
                            notfound.setVisibility(View.VISIBLE);
                        }

                    });
                }
                else {
                    // Offline branch: the earlier list and adapter stay as they were, with the
                    // not-found text shown over them.
                    dismissLoading();
                    Log.e("connected","false");
                    Util.showToast(getAct().getApplicationContext(),"No network connection");
                    notfound.setText(getString(R.string.faq_not_found));
                    notfound.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (getActivity() == null) return;
                dismissLoading();
                notfound.setText(getString(R.string.faq_not_found));
                notfound.setVisibility(View.VISIBLE);
            }
        });




    }
    /**
     * The spinner is stopped on a fixed timer, independent of the read. Read progress is shown by
     * showLoading and dismissLoading inside the fetch.
     */
    @Override
    public void onRefresh() {

        // new Handler() binds to the calling thread's looper. Refresh callbacks arrive on the main
        // thread, so the runnable runs there 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        },1000);
        // Uses changeLang as read in createItems, so a refresh re-reads the same node the screen
        // first loaded.
        if (changeLang) {
            getFaqsArDb();
        } else {
            getFaqsDb();
        }

    }


}
