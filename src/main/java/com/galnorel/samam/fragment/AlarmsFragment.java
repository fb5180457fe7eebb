/*
 * Shows the signed-in user's log entries from Firebase Realtime Database in a swipe-to-refresh
 * list. onActivityCreated sets the title, then either fetches the logs or re-binds a list it
 * already holds. getLog waits for the .info/connected flag and then reads the user's logs node
 * once. It reverses the entries into logList and hands them to loadItems, which builds a fresh
 * LogArrayAdapter. txtNotFound is shown for empty results, lost connection and failed reads, and a
 * refresh runs getLog again.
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
import android.view.View;
import android.widget.TextView;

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
import com.galnorel.samam.adapter.LogArrayAdapter;
import com.galnorel.samam.model.Log.Log;
import com.galnorel.samam.model.Log.Log_;
import com.galnorel.samam.model.SignInBody;

import java.util.ArrayList;
import java.util.List;

public class AlarmsFragment extends MyFragment implements SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView mRecyler;
	private DatabaseReference mDatabase;
	private FirebaseAuth firebaseAuth;
	private FirebaseUser authUser;
	private TextView notfound;

	private Log logs;
	/**
	 * Null until the first successful read; onActivityCreated uses that to choose between a fresh
	 * fetch and re-binding the kept list.
	 */
	private List<Log_> logList;
	private com.galnorel.samam.model.Log.Log_ log;
	private SignInBody signInBody;

	public static AlarmsFragment newInstance() {
		Bundle args = new Bundle();
		args.putInt("res_id", R.layout.recycler);
		AlarmsFragment fragment = new AlarmsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void createItems() {
		signInBody = getAct().getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_SIGN), SignInBody.class);
		swipeRefreshLayout = getChild(R.id.swiperef);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(getAct().getResources().getColor(R.color.lightness_blue), getAct().getResources().getColor(R.color.colorPrimaryDark));

		mRecyler = getChild(R.id.recycler);
		notfound = getChild(R.id.txtNotFound);
		notfound.setVisibility(View.GONE);
		notfound.setTypeface(getTypeFaces().medium);

		mRecyler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		mDatabase = FirebaseDatabase.getInstance().getReference();
		firebaseAuth = FirebaseAuth.getInstance();
		// The user is read once here and getLog uses its uid, so someone must be signed in before
		// this fragment builds its views.
		authUser = firebaseAuth.getCurrentUser();

	}

	@Override
	public void loadItems() {
		super.loadItems();

		mRecyler.setAdapter(new LogArrayAdapter(getActivity(), logList));
	}

	/**
	 * Each call adds its own connection listener, which removes itself after the first true value;
	 * a refresh therefore adds another one.
	 */
	private void getLog() {
		showLoading();

		final FirebaseDatabase database = FirebaseDatabase.getInstance();
		// ".info/connected" is Firebase's client connection flag; it reads false until the client
		// has connected, so the listener stays until it reports true and the log query runs then.
		final DatabaseReference connectedRef = database.getReference(".info/connected");
		connectedRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				boolean connected = dataSnapshot.getValue(Boolean.class);
				if (connected) {
					connectedRef.removeEventListener(this);
					android.util.Log.e("connected", "true");

					// Reads the node once for the current uid instead of listening, so later
					// changes appear only after another getLog.
					mDatabase.child(Constants.KEY_CHILD_LOGS_DB).child(authUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
							// The read can finish after the fragment has detached; a null activity
							// means there is no screen left to update.
							if (getActivity() == null) return;
							dismissLoading();
							// A fresh list on every read, so repeated refreshes do not duplicate
							// entries.
							logList = new ArrayList<>();
							// Children arrive in key order; inserting each at index 0 reverses
							// them, so children a, b, c end up as c, b, a.
							for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
								log = snapshot.getValue(Log_.class);

								// newest entries first
								logList.add(0, log);
							}
							android.util.Log.e("log", "logs: " + logList);

							if (logList != null) {
								if (logList.size() != 0) {
									notfound.setVisibility(View.GONE);
									if (getActivity() != null) {
										loadItems();
									}
								} else {
									notfound.setVisibility(View.VISIBLE);
									// the empty list replaces entries an earlier load showed
									loadItems();
								}
							} else {
								notfound.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onCancelled(@NonNull DatabaseError databaseError) {
							if (getActivity() == null) return;
							dismissLoading();
							// On a cancelled read, the positive button of the retry dialog calls
							// getLog again, which starts over from the connection check.
							showErrorDialogRetry(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									if (i == DialogInterface.BUTTON_POSITIVE) {
										getLog();
									}
								}
							});
							notfound.setVisibility(View.VISIBLE);
						}

					});
				} else if (getActivity() != null) {

					// A false flag does not remove the listener, so the same listener runs again
					// and loads the logs once the client reports that it is connected.
					dismissLoading();
					android.util.Log.e("connected", "false");
					Util.showToast(getAct().getApplicationContext(), "No network connection");
					notfound.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {
				if (getActivity() == null) return;

				dismissLoading();
				notfound.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((MainActivity) getActivity()).setBaslik(getString(R.string.alarms));
		// logList lives as long as the fragment instance, so returning to this screen re-binds the
		// kept entries instead of fetching again.
		if (logList == null) {
			getLog();
		} else
			loadItems();
	}

	@Override
	public void onRefresh() {
		// The spinner is cleared after a fixed second, whenever getLog finishes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 1000);
		getLog();
	}
}
