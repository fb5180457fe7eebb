/*
 * Shows and edits the signed-in user's profile (name, country, city and mobile number), backed by
 * a Firebase Realtime Database record and Firebase phone authentication. createItems binds the
 * views and starts getUserData, which checks the .info/connected flag before loading the user
 * record; the stored mobile is then split into dial code and local number using the bundled
 * countries JSON. The country and city pickers hide the form and show a searchable list, and a tap
 * on a list item comes back through onClick. Saving writes straight to the database when the
 * combined number is unchanged. Otherwise it runs SMS verification, changes the account's phone
 * number, rewrites the record, refreshes the cached sign-in and profile JSON in preferences, and
 * logs out.
 */
package com.galnorel.samam.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.qualeno.mylib.Util;
import com.qualeno.mylib.fragments.MyFragment;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.activity.MainActivity;
import com.galnorel.samam.adapter.CityAdapter;
import com.galnorel.samam.adapter.CountryAdapter;
import com.galnorel.samam.model.Cities;
import com.galnorel.samam.model.Countries;
import com.galnorel.samam.model.Country;
import com.galnorel.samam.model.SignInBody;
import com.galnorel.samam.model.State;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.model.profile.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener. onClick handles the form buttons, the list items with ids
 * R.id.itemCountry and R.id.itemCity (whose tags carry a Country or State), and the SMS dialog's
 * send button, all told apart by view id.
 */
public class ProfileFragment extends MyFragment
        implements View.OnClickListener{


    /**
     * Matched in both onRequestPermissionsResult and onActivityResult. Either success path only
     * records the combined form number in newPhone.
     */
    private static final int SMS_PERMISSION_REQUEST_CODE = 110;
    private EditText editName, editRePw, editPw
            , editCCode, editMobile, editCurPw, edtAcode, edtSearch;
    private TextView editCountry, textChangePw, editCity;
    private ImageButton btnBack;
    private Button btnUpdate,btnSend;
    /**
     * Database copy of the profile, loaded asynchronously by getUserData and null until that load
     * completes. isFieldsChanged treats a null user as "no change".
     */
    private User user;
    /**
     * Parsed from the KEY_USER preference JSON. Its nested user is kept in step with saved edits
     * and written back under the same key.
     */
    private Profile registerBody;
    private DatabaseReference mDatabase;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;
    private static final String TAG = "Profile";
    /**
     * Both lists are replaced by whatever the raw JSON resources parse to, each time a picker or
     * getCCode runs.
     */
    private Cities cityList = new Cities();
    private Countries countriesList = new Countries();
    /**
     * Id of the chosen country. It is set from a Country tag in onClick or, in prepareCity, looked
     * up from the displayed name when no country list was opened. An empty value means the city
     * list is not filtered.
     */
    private String country_id = "";
    private boolean isCity = false;
    /**
     * Set once a country list has been opened. prepareCity then uses country_id as stored instead
     * of looking it up from the country text.
     */
    private boolean isCountry=false;
    /**
     * Parsed from KEY_SIGN. Its mail_or_token is set to the phone number after each successful
     * save.
     */
    private SignInBody signInBody;
    private String tempPhone="";
    /**
     * Builds the fragment with its layout id stored in the arguments under "res_id".
     */
    public static ProfileFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("res_id", R.layout.profile);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Binds every view, applies fonts, sets up the Firebase handles and starts the asynchronous
     * profile load. The loading indicator shown first is dismissed by getUserData's callbacks.
     */
    @Override
    public void createItems() {
        getAct().showLoading();
        listView = getChild(R.id.reycyle_location);
        scrollView = getChild(R.id.scrollView);
        rl_location = getChild(R.id.rl_location);
        editName = getChild(R.id.u_name);
        edtSearch = getChild(R.id.edt_search);
        editCountry = getChild(R.id.text_country);
        editCity = getChild(R.id.text_city);
        editCurPw = getChild(R.id.cur_password);
        editCCode = getChild(R.id.c_code);
        editMobile = getChild(R.id.mobile_num);
        editPw = getChild(R.id.password);
        editRePw = getChild(R.id.re_password);
        btnUpdate = getChild(R.id.btn_save);
        textChangePw = getChild(R.id.text_pw_tit);
        btnBack = getChild(R.id.btn_back);
        llUserDetails = getChild(R.id.ll_user_details);
        llUserPassword = getChild(R.id.ll_user_password);

        editName.setTypeface(getTypeFaces().regular);
        editCountry.setTypeface(getTypeFaces().regular);
        editCity.setTypeface(getTypeFaces().regular);
        editCurPw.setTypeface(getTypeFaces().regular);
        editPw.setTypeface(getTypeFaces().regular);
        editRePw.setTypeface(getTypeFaces().regular);
        textChangePw.setTypeface(getTypeFaces().medium);
        btnUpdate.setTypeface(getTypeFaces().bold);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        // Captured once here. It is replaced only after a successful phone number update in
        // updatePhone.
        firebaseUser = firebaseAuth.getCurrentUser();
        // Only starts the load; the fields are filled later, in the database callback.
        getUserData();

        // Both cached bodies are parsed from stored JSON. After a successful database write they
        // are updated in place and saved back to the same preference keys.
        signInBody = Util.getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_SIGN), SignInBody.class);
        registerBody = Util.getGson().fromJson(Util.getPref(getActivity(), Constants.KEY_USER), Profile.class);

        btnUpdate.setOnClickListener(this);
        editCity.setOnClickListener(this);
        editCountry.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        // Passed to sendSmsDialog so that the dialog's send button reports to onClick.
        listener=this;


        // The SMS code dialog is built with this context.
        context=getContext();
        // Save only acts while isProfile is true, so the fragment starts in details mode.
        isProfile = true;
        isChangePassword = false;



        // The dial code cannot be typed; it changes only when a country is picked from the list.
        editCCode.setEnabled(false);
        isArabic =Util.getPrefBoolean(getAct(),Constants.CHANGE_LANG);

        // Read before getUserData's callback fills the fields, so it holds only the layout's
        // initial text.
        tempPhone= editCCode.getText().toString() + editMobile.getText().toString();

        // On every API level except 23 (M), text alignment follows the CHANGE_LANG preference: END
        // when it is set, START otherwise. The search box is realigned only in the END case.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
        {
            if(Util.getPrefBoolean(getAct(),Constants.CHANGE_LANG))
            {
                editName.setGravity(Gravity.END);
                editCountry.setGravity(Gravity.END);
                editCCode.setGravity(Gravity.END);
                editMobile.setGravity(Gravity.END);
                editCity.setGravity(Gravity.END);
                editCurPw.setGravity(Gravity.END);
                editPw.setGravity(Gravity.END);
                editRePw.setGravity(Gravity.END);
                edtSearch.setGravity(Gravity.END);
            }
            else
            {
                editName.setGravity(Gravity.START);
                editCountry.setGravity(Gravity.START);
                editCCode.setGravity(Gravity.START);
                editMobile.setGravity(Gravity.START);
                editCity.setGravity(Gravity.START);
                editCurPw.setGravity(Gravity.START);
                editPw.setGravity(Gravity.START);
                editRePw.setGravity(Gravity.START);
            }
        }



    }
    /**
     * Reads .info/connected once before touching the user record at KEY_USERS_DB/<uid>. When
     * connected, the record is read once, loading is dismissed and the form is filled. When not
     * connected, a network error dialog is shown. Every callback returns early once the fragment
     * has no activity.
     */
    private void getUserData() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A callback that comes after the fragment has left its activity does nothing.
                if (getActivity() == null) return;
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Log.e("connected", "true");
                    mDatabase.child(Constants.KEY_USERS_DB).child(firebaseUser.getUid())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    if (getActivity() == null) return;
                                    dismissLoading();
                                    user = dataSnapshot.getValue(User.class);
                                    // Full stored number, dial code plus local part. onClick
                                    // compares the combined form fields with it to choose between
                                    // a plain write and SMS verification.
                                    currentPhone = user.getMobile();
                                    editName.setText(user.getName());
                                    editCity.setText(user.getCity());
                                    editCountry.setText(user.getCountry());
                                    // getPhoneNumber and getCCode each reread and parse the
                                    // countries resource. getCCode also sets country_code and
                                    // phone as side effects.
                                    editMobile.setText(getPhoneNumber());
                                    try {
                                        editCCode.setText(getCCode());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    if (getActivity() == null) return;
                                    dismissLoading();
                                    showErrorDialogRetry(getString(R.string.databse_error), getString(R.string.error), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                }

                            });

                } else {
                    dismissLoading();
                    showErrorDialogRetry(getString(R.string.net_err_msg), getString(R.string.error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                if (getActivity() == null) return;
                dismissLoading();
            }
        });
    }

    /**
     * Reads the whole countries raw resource, parses it as Countries and scans every entry. For
     * each entry whose name matches the user's country ignoring case, it records that dial code
     * and the stored mobile with that many leading characters removed; the last match wins. For
     * example, dial code "+974" and mobile "+97455551234" give phone "55551234" and return "+974".
     * With no match, the previous country_code (initially empty) is returned.
     */
    private String getCCode() throws IOException {
        StringBuilder sb = null;
        String line = "";

        BufferedReader reader=null;
        reader = new BufferedReader(
                new InputStreamReader(this.getResources().openRawResource(R.raw.countries)));
        // do reading, usually loop until end of file reading
        sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        countriesList = Util.getGson().fromJson(sb.toString(), Countries.class);
        for(int j=0; j< countriesList.getCountries().size();j++)
        {
            if(countriesList.getCountries().get(j).getName().toUpperCase().equals(user.getCountry().toUpperCase()))
            {
                int u_code_len =countriesList.getCountries().get(j).getDialCode().length();
                // Removes as many characters as the dial code has, without checking that the
                // mobile actually starts with that code.
                String num = user.getMobile().substring(u_code_len,user.getMobile().length());
                country_code = countriesList.getCountries().get(j).getDialCode();
                phone = num;
            }
        }
        return  country_code;
    }

    private String getPhoneNumber() {
        // The stored number less the dial code getCCode finds for the user's country, whatever
        // the length of either. For example, "+971501234567" gives "501234567".
        String code = "";
        try {
            code = getCCode();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If getCCode throws, code stays empty and the whole stored number is returned.
        return  user.getMobile().substring(code.length(), user.getMobile().length());
    }

    /**
     * Casts the host to MainActivity to set the title, so this fragment has to be hosted by
     * MainActivity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setBaslik(getString(R.string.profile));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Discards unsaved edits: every field is reloaded from user and the details layout
                // is shown again.
                prepareForProfile();
                break;

            case R.id.btn_save:
                // Save acts only in profile mode. In the mode set by prepareForChangePassword this
                // case does nothing.
                if (isProfile)
                {
                    // Nothing differs from the loaded record, including the case where it has not
                    // loaded yet, so a "did you change" dialog is shown instead of saving.
                    if (!isFieldsChanged()) {
                        getAct().showErrorDialog(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE){
                                    dialog.dismiss();
                                }
                            }
                        },(getAct().getString(R.string.didyouchange)));
                        return;
                    }

                    if (!isValidFields()) {
                        return;
                    }

                    // If the combined number equals the stored one (for example "+974" and
                    // "55551234" against "+97455551234"), only name, city or country changed and
                    // no SMS check is needed. Any other number goes through phone verification
                    // first.
                    if (currentPhone.equals(editCCode.getText().toString() + editMobile.getText().toString())) {
                        updateNotPhoneRealTimeDB();
                    } else {
                        verifyPhoneFireBase();
                    }

                }
                break;
            case R.id.text_country:
                // Picking a country enables the city field.
                editCity.setEnabled(true);
                try {
                    // KEY_CC is stored as "true" while a picker list is open and reset to "false"
                    // when an item is picked.
                    Util.savePref(getAct(), Constants.KEY_CC, "true");
                    prepareCountry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.text_city:
                try {
                    Util.savePref(getAct(), Constants.KEY_CC, "true");
                    prepareCity();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // Name and id fall back to empty unless the tag is a Country. The dial code line casts
            // the tag directly, so this branch expects a Country tag.
            case R.id.itemCountry:
                Util.savePref(getAct(), Constants.KEY_CC, "false");
                String country_name = "";
                if(v.getTag() instanceof Country){
                    country_name = ((Country)v.getTag()).getName();
                }

                country_id = "";
                if(v.getTag() instanceof Country){
                    country_id =((Country)v.getTag()).getId();
                }
                String c_code = "";
                c_code =((Country)v.getTag()).getDialCode();

                // When a country was already shown and a different one is picked, the city and
                // local number are cleared because they belonged to the old country. Picking the
                // same country keeps them.
                if(!editCountry.getText().toString().equals("")||!editCountry.getText().toString().isEmpty())
                {
                    if(!editCountry.getText().toString().equals(country_name)) {
                        editCity.setText("");
                        editMobile.setText("");
                    }
                }

                // The dial code field always takes the picked country's code. Then the list closes
                // and the form returns.
                editCCode.setText(c_code);
                editCountry.setText(country_name);
                rl_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                break;
            case R.id.itemCity:
                Util.savePref(getAct(), Constants.KEY_CC, "false");
                String city_name = "";
                // A tag that is not a State leaves the city empty.
                if(v.getTag() instanceof State){
                    city_name = ((State)v.getTag()).getName();
                }
                editCity.setText(city_name);
                rl_location.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                break;
            case R.id.btnSend:
                // Verifies whatever code the dialog holds, trimmed, even if it has fewer than six
                // characters.
                verifyVerificationCode(getEdit(edtAcode));
                break;
        }
    }

    /**
     * Restores the form from user, clearing the password fields and showing the details layout.
     * user must already be loaded, and getCCode and getPhoneNumber each reread the countries
     * resource.
     */
    private void prepareForProfile() {
        isProfile = true;
        isChangePassword = false;
        editCurPw.setText("");
        editPw.setText("");
        editRePw.setText("");
        editName.setText(user.getName());
        editCity.setText(user.getCity());
        editCountry.setText(user.getCountry());
        editMobile.setText(getPhoneNumber());
            try {
                editCCode.setText(getCCode());
            } catch (IOException e) {
                e.printStackTrace();
            }
        btnUpdate.setText(R.string.save);
        llUserDetails.setVisibility(View.VISIBLE);
        llUserPassword.setVisibility(View.GONE);
    }

    /**
     * Switches to password mode. With isProfile false, the btn_save case in onClick takes no
     * action.
     */
    private void prepareForChangePassword() {
        isProfile = false;
        isChangePassword = true;
        btnUpdate.setText(R.string.update);
        llUserDetails.setVisibility(View.GONE);
        llUserPassword.setVisibility(View.VISIBLE);
    }

    /**
     * Overwrites the whole node at KEY_USERS_DB/<uid> with user, after copying the form's name,
     * city and country into it. The mobile and dial code stay as loaded. On success both cached
     * preference bodies are refreshed and the host is told the profile changed.
     */
    private void updateNotPhoneRealTimeDB() {
        setLoadingMessage(getString(R.string.updating));
        showLoading();
        // Write a message to the database
        user.setName(getEdit(editName));
        // City and country are taken as raw text, while name is trimmed by getEdit.
        user.setCity(editCity.getText().toString());
        user.setCountry(editCountry.getText().toString());
        // Write a message to the database
        mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                dismissLoading();
                if (task.isSuccessful()) {
                    // The phone number is unchanged on this path, so the sign-in identifier stays
                    // currentPhone. Name, city and country come from the form. The dial code is
                    // copied from user as it stands.
                    signInBody.setMail_or_token(currentPhone);
                    registerBody.getUser().setName(user.getName());
                    registerBody.getUser().setCountry(user.getCountry());
                    registerBody.getUser().setCcode(user.getCcode());
                    registerBody.getUser().setCity(user.getCity());
                    Util.savePref(getAct(), Constants.KEY_SIGN, Util.getGson().toJson(signInBody));
                    Util.savePref(getAct(), Constants.KEY_USER, Util.getGson().toJson(registerBody));
                    Log.d(TAG,"registerBody: "+ new Gson().toJson(registerBody));
                    Log.d(TAG,"signInBody: "+ new Gson().toJson(signInBody));
                    ((MainActivity) getActivity()).onProfileChange();
                    Util.showToast(getContext(), getString(R.string.profile_update_success));
                } else {
                    showErrorDialogRetry(getString(R.string.err_msg), getString(R.string.error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // Besides the dialog, the raw exception text is shown as a toast.
                    Util.showToast(getAct(), task.getException().toString());
                }
            }
        });
    }

    /**
     * Starts Firebase phone verification for the trimmed dial code plus local number, with a
     * 60-second timeout. Results go to mCallbacks on the main thread, which either sends the code
     * to the SMS dialog or applies the credential.
     */
    private void verifyPhoneFireBase() {
        setLoadingMessage(getString(R.string.verifying_mobile));
        showLoading();
        mobile = getEdit(editCCode) + getEdit(editMobile);
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobile,60, TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, mCallbacks);
    }

    /**
     * Pairs mVerificationId, stored by onCodeSent, with the typed code. It therefore depends on
     * onCodeSent having run for the current number.
     */
    private void verifyVerificationCode(String code) {
        PhoneAuthCredential credential=null;
        //creating the credential
        credential = PhoneAuthProvider.getCredential(mVerificationId, code);
        updatePhone(credential);
    }

    /**
     * Closes any SMS dialog, then asks Firebase Auth to change the account's phone number. On
     * success it copies the form into both user and registerBody and writes user to the database.
     * After that write succeeds it saves both cached bodies, shows a notice and logs out through
     * MainActivity. On failure the exception type picks the message, and an invalid code reopens
     * the SMS dialog.
     */
    private void updatePhone(PhoneAuthCredential credential) {
        if (dialog != null)
        dialog.dismiss();
        setLoadingMessage(getString(R.string.signing_in));
        showLoading();
        //updating the user's phone number
        if (firebaseUser != null)
        firebaseUser.updatePhoneNumber(credential).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    //refreshing the current user
                    firebaseUser = firebaseAuth.getCurrentUser();
                    registerBody.getUser().setName(getEdit(editName));
                    registerBody.getUser().setCountry(editCountry.getText().toString());
                    // The new number is built the same way verifyPhoneFireBase built the number it
                    // verified: trimmed dial code plus trimmed local part.
                    registerBody.getUser().setMobile(getEdit(editCCode) + getEdit(editMobile));
                    registerBody.getUser().setCity(editCity.getText().toString());
                    user.setName(getEdit(editName));
                    user.setCountry(editCountry.getText().toString());
                    user.setMobile(getEdit(editCCode) + getEdit(editMobile));
                    user.setCity(editCity.getText().toString());
                    mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            dismissLoading();
                            if (task.isSuccessful()) {
                                // The stored sign-in identifier becomes the new number, so the
                                // next sign-in uses it.
                                signInBody.setMail_or_token(user.getMobile());
                                Util.savePref(getAct(), Constants.KEY_SIGN, Util.getGson().toJson(signInBody));
                                Util.savePref(getAct(), Constants.KEY_USER, Util.getGson().toJson(registerBody));
                                Log.d(TAG,"registerBody: "+ new Gson().toJson(registerBody));
                                Log.d(TAG,"signInBody: "+ new Gson().toJson(signInBody));
                                Util.showToast(getActivity(), getString(R.string.sign_in_changed));
                                ((MainActivity) getActivity()).logOut();
                            } else {
                                //display some message here
                                Util.showToast(getContext(), task.getException().toString());
                            }
                        }
                    });
                } else {
                    dismissLoading();
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        // Wrong SMS code: a new SMS dialog opens so the user can type the code
                        // again. The earlier mVerificationId is reused.
                        sendSmsDialog(listener);
                        //verification unsuccessful.. display an error message
                        Util.showToast(getContext(), "Invalid code entered...");
                    } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        showErrorDialogRetry(getString(R.string.registered_mobile), getString(R.string.error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        editMobile.setText(getPhoneNumber());
                    } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                        Util.showToast(getContext(), "This number has disabled by Firebase. It is no longer available.");
                    } else {
                        showErrorDialogRetry(getString(R.string.err_msg), getString(R.string.error), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Trims surrounding whitespace, so "55551234 " and "55551234" compare equal wherever this is
     * used.
     */
    private String getEdit(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Compares the form with the loaded user in this order: trimmed dial code plus local number,
     * trimmed name, raw country text, raw city text. The first difference returns true. For
     * example, a name typed as "Sam " against a stored "Sam" counts as unchanged, while a city
     * with a trailing space counts as changed.
     */
    public boolean isFieldsChanged() {
        if (user == null) {
            return false;
        }

        String phoneNumber = getEdit(editCCode) + getEdit(editMobile);
        if (!phoneNumber.equals(user.getMobile())) {
            return true;
        }

        String name = getEdit(editName);
        if (!name.equals(user.getName())) {
            return true;
        }

        String country = editCountry.getText().toString();
        if (!country.equals(user.getCountry())) {
            return true;
        }

        String city = editCity.getText().toString();
        if (!city.equals(user.getCity())) {
            return true;
        }

        return false;
    }

    /**
     * The first failing check puts an inline error on its field and returns false. The name and
     * local number must not be empty after trimming. When the country text is "Qatar" in any
     * letter case, the local number must be exactly 8 characters, so "5555123" fails. Other
     * countries have no length rule.
     */
    private boolean isValidFields() {
        if (getEdit(editName).isEmpty()) {
            editName.setError(getString(R.string.usernameleftblank));
            return false;
        }

        if (getEdit(editMobile).isEmpty()) {
            editMobile.setError(getString(R.string.enter_phone_number));
            return false;
        }

        if (editCountry.getText().toString().equalsIgnoreCase("Qatar")
                && getEdit(editMobile).length() != 8) {
            editMobile.setError(getString(R.string.invalid_qatar_mobile));
            return false;
        }
        return true;
    }

    /**
     * true shows the form and hides the picker; false does the reverse.
     */
    public void changeVisibility(boolean isFocus)
    {
        if (isFocus)
        {
            scrollView.setVisibility(View.VISIBLE);
            rl_location.setVisibility(View.GONE);
        }else
        {
            scrollView.setVisibility(View.GONE);
            rl_location.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the form, shows the picker and fills it with the cities whose country id equals
     * country_id, or with every city when country_id is empty. If a country list was opened
     * earlier (isCountry), country_id is used as stored. Otherwise the countries resource is
     * parsed first and country_id is taken from the country whose name exactly matches the
     * displayed text.
     */
    private void prepareCity() throws IOException {
        isCity = true;
        scrollView.setVisibility(View.GONE);
        rl_location.setVisibility(View.VISIBLE);
        StringBuilder sb = null;
        String line = "";

        BufferedReader reader=null;
        // The cities reader is opened before the branch, and both branches read it to the end.
        reader = new BufferedReader(
                new InputStreamReader(this.getResources().openRawResource(R.raw.cities)));
        // do reading, usually loop until end of file reading
        sb = new StringBuilder();

        // Clears the previous query before a new adapter is attached.
        edtSearch.setText("");
        if(isCountry)
        {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            cityList = Util.getGson().fromJson(sb.toString(), Cities.class);
            Log.e(TAG,"city: "+cityList.getStates().get(0).getName());
            List<State> stateList= new ArrayList();
            if(!country_id.equals("")&&country_id!= null) {
                for (int j = 0; j < cityList.getStates().size(); j++) {
                    if (cityList.getStates().get(j).getCountryId().equals(country_id)) {
                        stateList.add(cityList.getStates().get(j));
                    }
                }
            }else{
                for(int j=0; j < cityList.getStates().size(); j++){
                    stateList.add(cityList.getStates().get(j));
                }
            }
            // The adapter gets this fragment, and onClick handles item views with id itemCity.
            cityAdapter = new CityAdapter(getAct().getApplicationContext(), stateList,this);
            listView.setAdapter(cityAdapter);
            edtSearch.clearFocus();
            edtSearch.setTextColor(getResources().getColor(R.color.loginEditColor));
            // The watcher lowercases the query with the default locale and passes it to the city
            // adapter's filter.
            edtSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = edtSearch.getText().toString().toLowerCase(Locale.getDefault());
                    cityAdapter.filter(text);
                }
            });
        }else{

            BufferedReader reader2=null;
            reader2 = new BufferedReader(
                    new InputStreamReader(this.getResources().openRawResource(R.raw.countries)));
            // do reading, usually loop until end of file reading
            StringBuilder sb2 = new StringBuilder();
            while ((line = reader2.readLine()) != null) {
                sb2.append(line).append("\n");
            }
            reader2.close();
            countriesList = Util.getGson().fromJson(sb2.toString(), Countries.class);
            Log.e(TAG,"city: "+countriesList.getCountries().get(0).getName());
            List<Country> conList= new ArrayList();
            for(int j=0; j < countriesList.getCountries().size(); j++){
                conList.add(countriesList.getCountries().get(j));
            }
            // Exact, case-sensitive match against the displayed country. The last match wins, and
            // with no match country_id keeps its previous value.
            for(int u=0;u<conList.size();u++)
            {
                if(editCountry.getText().toString().equals(conList.get(u).getName())){
                    country_id = conList.get(u).getId();
                }
            }
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            cityList = Util.getGson().fromJson(sb.toString(), Cities.class);
            Log.e(TAG,"city: "+cityList.getStates().get(0).getName());
            List<State> stateList= new ArrayList();
            if(!country_id.equals("")&&country_id!= null) {
                for (int j = 0; j < cityList.getStates().size(); j++) {
                    if (cityList.getStates().get(j).getCountryId().equals(country_id)) {
                        stateList.add(cityList.getStates().get(j));
                    }
                }
            }else{
                for(int j=0; j < cityList.getStates().size(); j++){
                    stateList.add(cityList.getStates().get(j));
                }
            }
            cityAdapter = new CityAdapter(getAct().getApplicationContext(), stateList,this);
            listView.setAdapter(cityAdapter);
            edtSearch.clearFocus();
            edtSearch.setTextColor(getResources().getColor(R.color.loginEditColor));
            edtSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = edtSearch.getText().toString().toLowerCase(Locale.getDefault());
                    cityAdapter.filter(text);
                }
            });
        }
    }

    /**
     * Records that a country list was opened, shows the picker and fills it with every country
     * from the countries resource. Typing in the search box filters that list. Choosing an item
     * reaches the itemCountry case of onClick.
     */
    private void prepareCountry() throws IOException {
        isCountry=true;
        editCity.setHint(getString(R.string.hint_city));
        scrollView.setVisibility(View.GONE);
        rl_location.setVisibility(View.VISIBLE);
        StringBuilder sb = null;
        String line = "";

        BufferedReader reader=null;
        reader = new BufferedReader(
                new InputStreamReader(this.getResources().openRawResource(R.raw.countries)));
        // do reading, usually loop until end of file reading
        sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        countriesList = Util.getGson().fromJson(sb.toString(), Countries.class);
        Log.e(TAG,"city: "+countriesList.getCountries().get(0).getName());
        // This local list shadows the field, so the loop reads the parsed data through
        // this.countriesList.
        List<Country> countriesList= new ArrayList();
        for(int j=0; j < this.countriesList.getCountries().size(); j++){
            countriesList.add(this.countriesList.getCountries().get(j));
        }
        edtSearch.clearFocus();
        edtSearch.setText("");
        countryAdapter = new CountryAdapter(getAct().getApplicationContext(), countriesList,this);
        listView.setAdapter(countryAdapter);
        edtSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = edtSearch.getText().toString().toLowerCase(Locale.getDefault());
                    countryAdapter.filter(text);
                }
            });

    }

    /**
     * Receives the outcomes of verifyPhoneFireBase. The code is either sent, so the SMS dialog
     * opens, or retrieved automatically, or verification fails with a dialog or toast chosen by
     * exception type.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // When Firebase supplies the SMS code itself, the code is put into edtAcode, and that
            // field's watcher verifies it once it has six characters. When no code is supplied,
            // the credential itself is applied.
            code = phoneAuthCredential.getSmsCode();
            //sometimes the code is not detected automatically.
            if (code != null) {
                edtAcode.setText(code);
            } else {
                //verification successful we will start the activation
                updatePhone(phoneAuthCredential);
            }
        }
        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.w(TAG, "onVerificationFailed", e);
            dismissLoading();
            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                showErrorDialogRetry(getString(R.string.invalid_mobile), getString(R.string.error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            } else if (e instanceof FirebaseAuthInvalidUserException) {
                Util.showToast(getContext(), "This number has disabled by Firebase. It is no longer available.");
            } else {
                showErrorDialogRetry(getString(R.string.err_msg), getString(R.string.error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        }
        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            super.onCodeSent(verificationId, token);
            //storing the verification id that is sent to the user
            mVerificationId = verificationId;
            dismissLoading();
            sendSmsDialog(listener);
        }
    };

    /**
     * Records newPhone only when the first result is granted. An empty result array, as on a
     * cancelled request, takes the else branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SMS_PERMISSION_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    newPhone = getEdit(editCCode) + getEdit(editMobile);
                } else {
                    Log.i("Permission", "Contact permission was NOT granted.");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SMS_PERMISSION_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                newPhone = getEdit(editCCode) + getEdit(editMobile);
            }
        }
    }

    /**
     * Written by the permission and activity result handlers.
     */
    private String newPhone;
    private String phone;
    /**
     * The exact number passed to verifyPhoneNumber.
     */
    private String mobile;
    /**
     * SMS code supplied by onVerificationCompleted; it may be null.
     */
    private String code;
    /**
     * The latest SMS dialog. updatePhone dismisses it before the phone number update.
     */
    private Dialog dialog;
    private TextView txtMessage,txtTitle;
    private String mVerificationId;
    /**
     * Last dial code found by getCCode; it stays empty until a country matches.
     */
    private String country_code = "";
    private View.OnClickListener listener = this;
    private boolean isArabic = false;

    /**
     * Builds a new SMS code dialog on each call and rebinds edtAcode and btnSend to the new views.
     * The send button's clicks go to listener, which is this fragment, and its btnSend case
     * verifies the typed code.
     */
    private void sendSmsDialog(View.OnClickListener listener) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.smscode);
        dialog.setTitle("");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // Sets FLAG_NOT_FOCUSABLE on the activity window, not on the dialog, while the dialog
        // shows.
        getAct().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissing the dialog clears the flag again, so the activity window can take
                // focus.
                getAct().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
        edtAcode = dialog.findViewById(R.id.edtActivationcode);
        btnSend = dialog.findViewById(R.id.btnSend);
        txtTitle = dialog.findViewById(R.id.txtSmscode);
        txtTitle.setTypeface(getTypeFaces().bold);
        btnSend.setTypeface(getTypeFaces().bold);
        txtMessage = dialog.findViewById(R.id.txtPleaseenter);
        txtMessage.setTypeface(getTypeFaces().bold);
        btnSend.setOnClickListener(listener);
        btnSend.setTag(dialog);
        // Must run after edtAcode is bound to the new dialog's field, because the watcher is
        // attached to whichever view edtAcode holds.
        setUpTextChangeListener();
        dialog.show();
    }

    public void setUpTextChangeListener(){
        edtAcode.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // verify automatically once the full six-digit code is entered
                if(edtAcode.getText().toString().length()==6)
                {
                    verifyVerificationCode(getEdit(edtAcode));
                }
            }
        });
    }

    /**
     * Empty until getUserData fills it. The comparison in onClick is reached only after
     * isFieldsChanged has found a loaded user.
     */
    private String currentPhone = "";
    /**
     * Form mode. prepareForProfile and prepareForChangePassword always set the two flags to
     * opposite values.
     */
    private boolean isProfile = false, isChangePassword = false;
    private LinearLayout llUserDetails, llUserPassword;
    private Context context;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shown in place of scrollView while a country or city list is open. It is hidden again when
     * an item is picked or changeVisibility(true) runs.
     */
    private RelativeLayout rl_location;
    private ListView listView;
    private ScrollView scrollView;
    /**
     * Each picker call replaces this adapter, and the search watchers filter whichever adapter is
     * held here at the time of typing.
     */
    private CityAdapter cityAdapter;
    private CountryAdapter countryAdapter;
}
