/*
 * Signs users in or registers them by phone number through Firebase phone auth, then opens
 * MainActivity. Boolean mode flags record which form is showing; each prepareFor method sets them
 * and switches view visibility, and onClick and onBackPressed branch on them. The main button
 * validates the fields and starts verifyPhoneNumber. The callbacks either use an auto-completed
 * credential or open an SMS dialog whose six-character code becomes a credential. Sign-in or
 * registration then reads or writes the user's Realtime Database node, stores JSON in preferences,
 * and getCriptoMqtt loads the MQTT settings before MainActivity starts.
 */
package com.galnorel.samam.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.qualeno.mylib.LocaleHelper;
import com.qualeno.mylib.MyFragmentActivity;
import com.qualeno.mylib.Splash;
import com.qualeno.mylib.Util;
import com.galnorel.samam.Constants;
import com.galnorel.samam.R;
import com.galnorel.samam.adapter.CityAdapter;
import com.galnorel.samam.adapter.CountryAdapter;
import com.galnorel.samam.model.Cities;
import com.galnorel.samam.model.Countries;
import com.galnorel.samam.model.Country;
import com.galnorel.samam.model.Log.Log_;
import com.galnorel.samam.model.Mqtt;
import com.galnorel.samam.model.Request.MobileVerificationRequest;
import com.galnorel.samam.model.Request.NewPasswordRequest;
import com.galnorel.samam.model.SignInBody;
import com.galnorel.samam.model.State;
import com.galnorel.samam.model.devices.Devices;
import com.galnorel.samam.model.devices.Sensor;
import com.galnorel.samam.model.profile.Profile;
import com.galnorel.samam.model.profile.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tgio.rncryptor.RNCryptorNative;

public class LoginActivity extends MyFragmentActivity implements View.OnClickListener, Splash.OnSplashGoneListener {

    private RNCryptorNative rncryptor = new RNCryptorNative();
    private static final String TAG = "LoginActivity";
    /**
     * Request code checked in onRequestPermissionsResult, where a refusal is only logged.
     */
    private static final int SMS_PERMISSION_REQUEST_CODE = 110;
    private TextView textTitle, textCity, textCountry;
    private Dialog dialog;
    private Button btnSend, btnSignIn, btnLogin;
    private EditText editUname, editPw, editRePw, editMobile, edtSearch, countryCode, edtAcode;
    private ImageButton btnBack;
    private TextInputLayout tInput_uname, tilPassword, tilConfirmPassword;
    private TextView textForgotPass, txtMessage, txtTitle;
    private CityAdapter cityAdapter;
    private CountryAdapter countryAdapter;
    private ScrollView scrollView;
    private ListView locationList;
    NewPasswordRequest newPasswordRequest;
    private RelativeLayout rl_location;
    private String passwordResetMobile;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Holds the full phone number (dial code plus local digits) as mail_or_token; it is serialized
     * to preferences under KEY_SIGN after a successful sign-in or registration.
     */
    private SignInBody signInBody = new SignInBody();
    /**
     * Replaced every time the city picker opens, by parsing the bundled cities JSON again.
     */
    private Cities cityList = new Cities();
    /**
     * Replaced every time the country picker opens, by parsing the bundled countries JSON again.
     */
    private Countries countriesList = new Countries();
    private Country country;
    private State city;
    private TextView txtLang;
    private final static String KEY_COUNTRY = "COUNTRY";
    private final static String KEY_CITY = "CITY";
    /**
     * Result codes compared in onActivityResult to tell a returned country from a returned city.
     */
    private final int COUNTRY_REQ_CODE = 128;
    private final int CITY_REQ_CODE = 129;
    /**
     * Profile whose user is filled during registration and saved to preferences under KEY_USER;
     * onActivityResult also writes country and city into it.
     */
    private Profile registerBody = new Profile();
    /**
     * Wraps the User read from the database on sign-in; serialized under KEY_USER.
     */
    private Profile profile = new Profile();
    /**
     * Id of the last picked country; while it is empty, prepareCity lists every state without
     * filtering.
     */
    private String country_id = "";
    /**
     * Mode flags: each prepareFor method sets exactly one of isRegister, isLogin, isForgot and
     * isNewPassword, and clears isCountry and isCity. prepareCity and prepareCountry set only the
     * picker flags and leave the form flag as it was, so a pick or Back can return to the form
     * that opened the picker.
     */
    private boolean isRegister = false;
    private boolean isLogin = false;
    private boolean isCountry = false;
    private boolean isCity = false;
    private boolean isForgot = false;
    private boolean isNewPassword = false;
    /**
     * Created only when the activity starts without extras or with KEY_SPLASH false; otherwise it
     * stays null.
     */
    private Splash splash;
    private View splash_view;
    private Context context = this;
    private MobileVerificationRequest mobileVerificationRequest;
    /**
     * SMS code carried by an auto-retrieved credential, if any.
     */
    private String code;
    private FirebaseAuth firebaseAuth;
    /**
     * Verification id from onCodeSent. verifyVerificationCode pairs it with the code the user
     * typed.
     */
    private String mVerificationId;
    /**
     * Holds this activity, so the Send button in the SMS dialog is routed to the btnSend case of
     * onClick.
     */
    private View.OnClickListener listener;
    private DatabaseReference mDatabase;
    private String data = "";
    /**
     * Trimmed dial code plus trimmed local number. It is passed to verifyPhoneNumber and is also
     * the equalTo value used to find an existing user by mobile.
     */
    private String mobile;
    private FirebaseUser authUser;
    /**
     * MQTT node exactly as stored, including the encrypted username and password.
     */
    private Mqtt mqttCred;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Log.e("Activity", "Login");
        // Missing extras, or KEY_SPLASH set to false, mean the splash is built and shown; any
        // other extras skip it.
        Bundle b = getIntent().getExtras();
        Log.e("Samsung","a");
        Log.e("Samsung",String.valueOf(Util.hasPref(this, Constants.KEY_USER)));
        if (b == null) {
            splash = new Splash(getChild(R.id.splash_bg), (ImageView) getChild(R.id.splash_image));
            // The splash image is 1/2.4 of the screen height; on a 1920 px tall screen that is 800
            // px.
            getChild(R.id.splash_image).getLayoutParams().height = (int) (getHeight() / 2.4f);
            splash_view = getChild(R.id.splash_bg);
            splash.setOnSplashGoneListener(this);
        } else {
            if (b.getBoolean(Constants.KEY_SPLASH) == false) {
                splash = new Splash(getChild(R.id.splash_bg), (ImageView) getChild(R.id.splash_image));
                getChild(R.id.splash_image).getLayoutParams().height = (int) (getHeight() / 2.4f);
                splash_view = getChild(R.id.splash_bg);
                splash.setOnSplashGoneListener(this);
            }
        }
        //Firebase init
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // A session kept from an earlier run goes straight to MainActivity. The return stops the
        // rest of the setup for an activity that is already finishing.
        firebaseAuth = FirebaseAuth.getInstance();
        authUser = firebaseAuth.getCurrentUser();
        if (authUser != null) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
            return;
        }
        // txtLang has to be found before createItems, which attaches the click listener to it.
        txtLang = (TextView) findViewById(R.id.txtLang);
        // The saved CHANGE_LANG flag picks the locale: true applies Arabic and sets the Arabic
        // label, false applies English.
        if (Util.getPrefBoolean(this, Constants.CHANGE_LANG)) {
            LocaleHelper.setLocale(this, new Locale("ar").getLanguage());
            txtLang.setText("عربي");
        } else {
            LocaleHelper.setLocale(this, Locale.ENGLISH.getLanguage());
            txtLang.setText("English");
        }
        // createItems binds the views that prepareForSignIn then fills and shows, so it must run
        // first.
        createItems();
        prepareForSignIn();
        // When the splash was not created the field is null, and the resulting exception is caught
        // and only logged.
        try {
            splash.hide();
        } catch (Exception e) {
            Log.e("SAMAM", "logout oldu extras buldu.");
        }
    }

    @Override
    public void onSplashGone() {
    }

    /**
     * Looks up the form views, applies the typefaces and hints, and registers this activity as the
     * click listener. The mobile field, dial code and city start disabled until a country is
     * chosen.
     */
    private void createItems() {
        rl_location = (RelativeLayout) findViewById(R.id.rl_location);
        scrollView = (ScrollView) findViewById(R.id.login_form);

        btnLogin    = (Button) getChild(R.id.btn_login);
        editUname   = (EditText) findViewById(R.id.u_name);
        textTitle   = (TextView) findViewById(R.id.title);
        textCity    = (TextView) findViewById(R.id.text_city);
        textCountry = (TextView) findViewById(R.id.text_country);
        countryCode = (EditText) findViewById(R.id.c_code);
        editMobile  = (EditText) findViewById(R.id.mobile_num);
        btnSignIn   = (Button) findViewById(R.id.btn_sign_in);
        btnBack     = (ImageButton) findViewById(R.id.btn_back);
        tInput_uname = (TextInputLayout) findViewById(R.id.til_uname);
        locationList = (ListView) findViewById(R.id.reycyle_location);
        edtSearch = (EditText) findViewById(R.id.edt_search);

        // The register label is parsed as HTML, so markup in the string resource is rendered
        // rather than shown as text.
        btnSignIn.setText(Html.fromHtml(getString(R.string.register_btn)));
        btnSignIn.setTypeface(typeFaces.regular);
        btnLogin.setOnClickListener(this);
        textCity.setOnClickListener(this);
        textCountry.setOnClickListener(this);
        editMobile.setOnClickListener(this);
        txtLang.setOnClickListener(this);
        editUname.setTypeface(typeFaces.regular);
        countryCode.setTypeface(typeFaces.regular);
        editMobile.setTypeface(typeFaces.regular);
        textTitle.setTypeface(typeFaces.bold);
        btnLogin.setTypeface(typeFaces.bold);
        textCity.setTypeface(typeFaces.regular);
        textCountry.setTypeface(typeFaces.regular);
        txtLang.setTypeface(typeFaces.bold);
        setTextInputLayoutsTypeFaces();
        listener = this;
        // These stay disabled until the itemCountry case enables the mobile and city fields. The
        // dial code field is never enabled and is filled only from the picked country.
        editMobile.setEnabled(false);
        countryCode.setEnabled(false);
        textCity.setEnabled(false);

        // With Arabic on, the dial code, mobile and search fields align to END, and the other
        // fields stay at START.
        if (Util.getPrefBoolean(this, Constants.CHANGE_LANG)) {
            editUname.setGravity(Gravity.START);
            textCountry.setGravity(Gravity.START);
            countryCode.setGravity(Gravity.END);
            editMobile.setGravity(Gravity.END);
            textCity.setGravity(Gravity.START);
            edtSearch.setGravity(Gravity.END);
        } else {
            editUname.setGravity(Gravity.START);
            textCountry.setGravity(Gravity.START);
            countryCode.setGravity(Gravity.START);
            editMobile.setGravity(Gravity.START);
            textCity.setGravity(Gravity.START);
            edtSearch.setGravity(Gravity.START);
        }
        // Hints are read from the string resources of whichever locale onCreate applied.
        tInput_uname.setHint(getString(R.string.u_name));
        ((TextInputLayout) getChild(R.id.til_c_code)).setHint(getString(R.string.c_code));
        textCity.setHint(getString(R.string.hint_city));
        ((TextInputLayout) getChild(R.id.til_mobile_num)).setHint(getString(R.string.mobile));
        textCountry.setHint(getString(R.string.hint_country));
        edtSearch.setHint(getString(R.string.search));
        btnLogin.setText(getString(R.string.sign_in));
    }

    /**
     * Applies the regular typeface to TextInputLayouts that are direct children of
     * email_login_form; layouts nested deeper are not reached.
     */
    private void setTextInputLayoutsTypeFaces() {
        ViewGroup g = (ViewGroup) getChild(R.id.email_login_form);
        for (int i = 0; i < g.getChildCount(); i++) {
            View view = g.getChildAt(i);
            if (view instanceof TextInputLayout) {
                ((TextInputLayout) view).setTypeface(typeFaces.regular);
            }
        }
    }

    /**
     * Shows the sign-in form: country, dial code, mobile and the register link. Coming from
     * register, forgot or new password clears the country, dial code and mobile; staying in
     * sign-in keeps them. The username and city are always cleared.
     */
    private void prepareForSignIn() {
        if (isRegister || isForgot || isNewPassword) {
            textCountry.setText("");
            countryCode.setText("");
            editMobile.setText("");
        }
        isRegister = false;
        isCity = false;
        isLogin = true;
        isCountry = false;
        isForgot = false;
        isNewPassword = false;
        textTitle.setText(R.string.sign_in);
        btnLogin.setText(R.string.sign_in);
        editUname.setText("");
        textCity.setText("");
        // Resets gravity to START, because picking a country or city right-aligns the filled field
        // in Arabic.
        if (Util.getPrefBoolean(this, Constants.CHANGE_LANG)) {
            textCountry.setGravity(Gravity.START);
            textCity.setGravity(Gravity.START);
        }
        textCountry.setError(null);
        countryCode.setError(null);
        editMobile.setError(null);
        // The mobile field is disabled only when no country is set; it is not re-enabled here.
        if (textCountry.getText().toString().isEmpty()) {
            editMobile.setEnabled(false);
        }
        scrollView.setVisibility(View.VISIBLE);
        rl_location.setVisibility(View.GONE);
        btnBack.setVisibility(View.GONE);
        editUname.setVisibility(View.GONE);
        textCountry.setVisibility(View.VISIBLE);
        countryCode.setVisibility(View.VISIBLE);
        editMobile.setVisibility(View.VISIBLE);
        textCity.setVisibility(View.GONE);
        btnSignIn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the registration form, adding the username, city and back button. No field is cleared,
     * so the country and number entered on sign-in carry over.
     */
    private void prepareForRegister() {
        isRegister = true;
        isCity = false;
        isLogin = false;
        isCountry = false;
        isForgot = false;
        isNewPassword = false;
        if (textCountry.getText().toString().isEmpty()) {
            editMobile.setEnabled(false);
        }
        textTitle.setText(R.string.register);
        btnLogin.setText(R.string.register);
        tInput_uname.setHint(getString(R.string.u_name));
        if (Util.getPrefBoolean(this, Constants.CHANGE_LANG)) {
            textCountry.setGravity(Gravity.START);
            textCity.setGravity(Gravity.START);
        }
        scrollView.setVisibility(View.VISIBLE);
        rl_location.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        editUname.setVisibility(View.VISIBLE);
        textCountry.setVisibility(View.VISIBLE);
        countryCode.setVisibility(View.VISIBLE);
        editMobile.setVisibility(View.VISIBLE);
        textCity.setVisibility(View.VISIBLE);
        btnSignIn.setVisibility(View.GONE);
    }

    /**
     * Shows the forgot-password form. The country, dial code and mobile are cleared only when
     * coming from sign-in; the send label replaces the button text.
     */
    private void prepareForForgotPassword() {
        if (isLogin) {
            textCountry.setText("");
            countryCode.setText("");
            editMobile.setText("");
        }
        isRegister = false;
        isCity = false;
        isLogin = false;
        isCountry = false;
        isForgot = true;
        isNewPassword = false;
        if (textCountry.getText().toString().isEmpty()) {
            editMobile.setEnabled(false);
        }
        btnLogin.setText(R.string.send);
        tInput_uname.setHint(getString(R.string.nameormail));
        if (Util.getPrefBoolean(this, Constants.CHANGE_LANG)) {
            textCountry.setGravity(Gravity.START);
            textCity.setGravity(Gravity.START);
        }
        scrollView.setVisibility(View.VISIBLE);
        rl_location.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        editUname.setVisibility(View.GONE);
        btnSignIn.setVisibility(View.GONE);
        editMobile.setVisibility(View.VISIBLE);
        countryCode.setVisibility(View.VISIBLE);
        textCity.setVisibility(View.GONE);
        textCountry.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the submit button and back button; every input field in this form is hidden. The
     * country fields are cleared when coming from the forgot form.
     */
    private void prepareForNewPassword() {
        if (isForgot) {
            textCountry.setText("");
            countryCode.setText("");
            editMobile.setText("");
        }
        isRegister = false;
        isCity = false;
        isLogin = false;
        isCountry = false;
        isForgot = false;
        isNewPassword = true;
        btnLogin.setText(R.string.submit);
        scrollView.setVisibility(View.VISIBLE);
        rl_location.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        editUname.setVisibility(View.GONE);
        btnSignIn.setVisibility(View.GONE);
        editMobile.setVisibility(View.GONE);
        countryCode.setVisibility(View.GONE);
        textCity.setVisibility(View.GONE);
        textCountry.setVisibility(View.GONE);
    }

    /**
     * Opens the city picker over the form. The visibility switch happens before the raw resource
     * is read, so a read failure leaves the picker showing. The JSON is read line by line into one
     * string and parsed into Cities.
     */
    private void prepareCity() throws IOException {
        isCity = true;
        isCountry = false;
        scrollView.setVisibility(View.GONE);
        rl_location.setVisibility(View.VISIBLE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.cities)));
        StringBuilder out = new StringBuilder();
        edtSearch.setText("");
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();
        cityList = getGson().fromJson(out.toString(), Cities.class);
        Log.e("city", cityList.getStates().get(0).getName());
        List<State> mCity = new ArrayList<State>();
        // With a country picked, only states whose country id equals country_id are kept; for
        // example, country_id "7" keeps states with country id "7". With none picked, all states
        // are listed.
        if (!country_id.equals("")) {
            for (int s = 0; s < cityList.getStates().size(); s++) {
                if (cityList.getStates().get(s).getCountryId().equals(country_id)) {
                    mCity.add(cityList.getStates().get(s));
                }
            }
        } else {
            for (int s = 0; s < cityList.getStates().size(); s++) {
                mCity.add(cityList.getStates().get(s));
            }
        }

        // Taps on a list row reach onClick, whose itemCity case reads the State from the view tag.
        cityAdapter = new CityAdapter(getApplicationContext(), mCity, this);
        locationList.setAdapter(cityAdapter);
        edtSearch.clearFocus();
        edtSearch.setTextColor(getResources().getColor(R.color.loginEditColor));
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The query is lowercased with the default locale before it is passed to the
                // adapter filter.
                String text = edtSearch.getText().toString().toLowerCase(Locale.getDefault());
                cityAdapter.filter(text);
            }
        });
    }

    /**
     * Opens the country picker the same way prepareCity opens the city picker, but lists every
     * country unfiltered. Row taps reach the itemCountry case of onClick, which expects a Country
     * tag.
     */
    private void prepareCountry() throws IOException {
        isCity = false;
        isCountry = true;
        scrollView.setVisibility(View.GONE);
        rl_location.setVisibility(View.VISIBLE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.countries)));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();
        countriesList = getGson().fromJson(out.toString(), Countries.class);
        Log.e("city", countriesList.getCountries().get(0).getName());
        List<Country> mCountry = new ArrayList<Country>();
        for (int s = 0; s < countriesList.getCountries().size(); s++) {
            mCountry.add(countriesList.getCountries().get(s));
        }
        edtSearch.clearFocus();
        edtSearch.setText("");
        countryAdapter = new CountryAdapter(getApplicationContext(), mCountry, this);
        locationList.setAdapter(countryAdapter);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = edtSearch.getText().toString().toLowerCase(Locale.getDefault());
                countryAdapter.filter(text);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Stays empty when the clicked view has no tag of the expected type, which blanks the
        // field it is written to.
        String item = "";
        switch (v.getId()) {
            // IOException from reading the raw JSON is only printed.
            case R.id.text_city:
                try {
                    prepareCity();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.text_country:
                try {
                    prepareCountry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;

            // Starts phone verification for whatever form is active; only sign-in and register
            // validate fields first.
            case R.id.btn_login:
                verifyPhoneFireBase();
                break;
            // Send button of the SMS dialog; the trimmed code is checked against mVerificationId.
            case R.id.btnSend:
                Util.hideKeyboard(this);
                verifyVerificationCode(getEdit(edtAcode));
                break;
            case R.id.btn_sign_in:
                Util.hideKeyboard(this);
                prepareForRegister();
                break;
            case R.id.btn_back:
                prepareForSignIn();
                break;
            // A picked city can only come from the register form, since the city field is hidden
            // in the others, so the register form is shown again and the mobile field enabled.
            case R.id.itemCity:
                Util.hideKeyboard(this);
                if (v.getTag() instanceof State) {
                    item = ((State) v.getTag()).getName();
                }
                textCity.setText(item);
                if (Util.getPrefBoolean(this, Constants.CHANGE_LANG)) {
                    textCity.setGravity(Gravity.END);
                }
                prepareForRegister();
                editMobile.setEnabled(true);
                break;
            // Stores the country id for city filtering and copies its dial code into the code
            // field.
            case R.id.itemCountry:
                Util.hideKeyboard(this);
                if (v.getTag() instanceof Country) {
                    item = ((Country) v.getTag()).getName();
                }
                country_id = v.getTag() instanceof Country ? ((Country) v.getTag()).getId() : "";
                String mob_country_code = ((Country) v.getTag()).getDialCode();
                // When a different country replaces a non-empty one, the city and mobile are
                // cleared because they belong to the old country. For example, changing Qatar to
                // Oman clears both, while picking Qatar again keeps them.
                if ((!textCountry.getText().toString().equals("") || !textCountry.getText().toString().isEmpty()) && !textCountry.getText().toString().equals(item)) {
                    textCity.setText("");
                    editMobile.setText("");
                }
                textCountry.setText(item);
                countryCode.setText(mob_country_code);
                textCountry.setError(null);
                if (Util.getPrefBoolean(this, Constants.CHANGE_LANG)) {
                    textCountry.setGravity(Gravity.END);
                }
                // Returns to the form that opened the picker; new-password mode has no branch
                // here. The city and mobile fields are enabled afterwards in every case.
                if (isRegister) {
                    prepareForRegister();
                } else if (isLogin) {
                    prepareForSignIn();
                } else if (isForgot) {
                    prepareForForgotPassword();
                }
                textCity.setEnabled(true);
                editMobile.setEnabled(true);
                break;
            case R.id.txtLang:
                showLangDialog((RelativeLayout) getChild(R.id.rlLogin), this);
                break;
            // Saves the choice, applies the locale to the application and recreates the activity,
            // so onCreate applies the matching locale, label and field gravities again.
            case R.id.txtArabic:
                Util.savePref(this, Constants.CHANGE_LANG, true);
                LocaleHelper.setLocale(getApplication(), new Locale("ar").getLanguage());
                dismissLangDialog();
                clearFields();
                recreate();
                break;
            case R.id.txtEnglish:
                Util.savePref(this, Constants.CHANGE_LANG, false);
                LocaleHelper.setLocale(getApplication(), Locale.ENGLISH.getLanguage());
                dismissLangDialog();
                clearFields();
                recreate();
                break;
        }
    }

    /**
     * Empties the name, country, dial code and mobile before a recreate; the city field is not
     * cleared here.
     */
    private void clearFields(){
        editUname.setText("");
        textCountry.setText("");
        countryCode.setText("");
        editMobile.setText("");
    }

    /**
     * Validates the active form, shows loading and asks Firebase to verify the combined number.
     * For example, dial code "+1" and mobile "5550100" give "+15550100". Modes other than sign-in
     * and register skip validation.
     */
    private void verifyPhoneFireBase() {
        Log.e(TAG, "Login: Verify phone Firebase");
        if (isLogin) {
            if (!isValidLoginFields())
                return;
            // Built from the untrimmed text, while mobile below uses the trimmed values.
            signInBody.setMail_or_token(countryCode.getText().toString() + editMobile.getText().toString());
        } else if (isRegister) {
            if (!isValidRegisterFields())
                return;
        }
        setLoadingMessage(getString(R.string.verifying_mobile));
        showLoading();
        mobile = getEdit(countryCode) + getEdit(editMobile);
        // Firebase may wait up to 60 seconds for automatic SMS retrieval, and the callbacks run on
        // the main thread.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(mobile, 60L, TimeUnit.SECONDS, TaskExecutors.MAIN_THREAD, mCallbacks);
    }

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            Log.e(TAG, "Login: phone auth callback");
            code = credential.getSmsCode();
            Log.e(TAG, "Login: code " + (code != null ? "received" : "null"));
            if (code != null) {
                edtAcode.setText(code);
            } else {
                if (isLogin) {
                    signInWithPhoneAuthCredential(credential);
                } else if (isRegister) {
                    registerWithPhoneAuthCredential(credential);
                }
            }
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.w(TAG, "onVerificationFailed", e);
            dismissLoading();
            showErrorDialogRetry(getString(R.string.err_msg), getString(R.string.error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }

        @Override
        public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
            super.onCodeSent(verificationId, token);
            Log.e(TAG, "Login: code sent");
            mVerificationId = verificationId;
            dismissLoading();
            sendSmsDialog(listener);
        }
    };

    /**
     * Builds a credential from the stored verification id and the entered code; outside sign-in
     * and register modes nothing happens.
     */
    private void verifyVerificationCode(String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
        if (isLogin) {
            signInWithPhoneAuthCredential(credential);
        } else if (isRegister) {
            registerWithPhoneAuthCredential(credential);
        }
    }

    /**
     * Closes the code dialog and signs in with the credential. It then checks that some user node
     * has this mobile number. If one does, it loads the node under the signed-in uid into
     * preferences and continues to getCriptoMqtt.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        if (dialog != null) {
            dialog.dismiss();
        }
        setLoadingMessage(getString(R.string.signing_in));
        showLoading();
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    public void onComplete(@NonNull final Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            authUser = firebaseAuth.getCurrentUser();
                            mDatabase.child(Constants.KEY_USERS_DB).orderByChild(Constants.KEY_FIELD_MOBILE_DB).equalTo(mobile)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.getValue() != null) {
                                                // The match above is searched by mobile, but the
                                                // profile loaded here is the one stored under the
                                                // current uid.
                                                mDatabase.child(Constants.KEY_USERS_DB).child(authUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        User user = dataSnapshot.getValue(User.class);
                                                        authUser = task.getResult().getUser();
                                                        Devices devices = user.getDevices();
                                                        // Missing devices, sensors or actuators are replaced
                                                        // with empty lists, so the JSON written to
                                                        // preferences always holds lists, not nulls.
                                                        if (devices == null) {
                                                            devices = new Devices();
                                                            ArrayList<Sensor> l = new ArrayList<>();
                                                            devices.setActuators(new ArrayList<>());
                                                            devices.setSensors(l);
                                                            user.setDevices(devices);
                                                        }
                                                        if (devices.getSensors() == null) {
                                                            devices.setSensors(new ArrayList<Sensor>());
                                                            user.setDevices(devices);
                                                        }
                                                        if (devices.getActuators() == null) {
                                                            devices.setActuators(new ArrayList<>());
                                                            user.setDevices(devices);
                                                        }
                                                        List<Log_> logList = user.getLogs();
                                                        // A user with no logs is stored as an empty JSON
                                                        // list.
                                                        if (logList == null) {
                                                            logList = new ArrayList<>();
                                                        }
                                                        profile.setUser(user);
                                                        signInBody.setMail_or_token(user.getMobile());
                                                        // Sign-in body, devices, profile and logs are all
                                                        // saved before the MQTT settings are fetched.
                                                        Util.savePref(LoginActivity.this, Constants.KEY_SIGN, getGson().toJson(signInBody));
                                                        Util.savePref(LoginActivity.this, Constants.KEY_DEVICES, getGson().toJson(devices));
                                                        Util.savePref(LoginActivity.this, Constants.KEY_USER, getGson().toJson(profile));
                                                        Util.savePref(LoginActivity.this, Constants.KEY_LOGS_PREF, getGson().toJson(logList));
                                                        getCriptoMqtt();
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        dismissLoading();
                                                    }
                                                });
                                            } else {
                                                // No user has this number, so the auth account just
                                                // created by the phone sign-in is deleted and an
                                                // error is shown. authUser is cleared only if the
                                                // delete succeeds.
                                                dismissLoading();
                                                authUser.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (task.isSuccessful()) {
                                                            authUser = null;
                                                        }
                                                    }
                                                });
                                                showErrorDialog(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                }, getString(R.string.unregistered_mobile));
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            dismissLoading();
                                        }
                                    });
                        } else {
                            // An invalid code reopens the code dialog for another try; any other
                            // failure shows a toast with the exception text.
                            dismissLoading();
                            Log.e(TAG, task.getException().toString());
                            String message = "Something is wrong, we will fix it soon..." + task.getException().toString();
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                message = "Invalid code entered...";
                                sendSmsDialog(listener);
                            }
                            Util.showToast(LoginActivity.this, message);
                        }
                    }
                });
    }

    /**
     * Signs in with the credential, then checks whether any user node already has this mobile. If
     * one does, the session is signed out and an error is shown; otherwise a new user node is
     * written under the uid and the flow continues to getCriptoMqtt.
     */
    private void registerWithPhoneAuthCredential(PhoneAuthCredential credential) {
        if (dialog != null) {
            dialog.dismiss();
        }
        setLoadingMessage(getString(R.string.signing_in));
        showLoading();
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    public void onComplete(@NonNull final Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            authUser = firebaseAuth.getCurrentUser();
                            mDatabase.child(Constants.KEY_USERS_DB).orderByChild(Constants.KEY_FIELD_MOBILE_DB).equalTo(mobile)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.getValue() != null) {
                                                mDatabase.child(Constants.KEY_USERS_DB).child(authUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                        // Signed out, not deleted: the account is the
                                                        // registered one, and the next start must not
                                                        // open MainActivity without its profile.
                                                        firebaseAuth.signOut();
                                                        dismissLoading();
                                                        showErrorDialogRetry(getString(R.string.registered_mobile), getString(R.string.error), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        dismissLoading();
                                                    }
                                                });

                                            } else {
                                                // The join date uses the day.month.four-digit-year
                                                // pattern.
                                                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                                                String regDate = df.format(new Date());
                                                String uId = authUser.getUid();
                                                // Requires a uid of at least 16 characters; a
                                                // shorter one would throw
                                                // StringIndexOutOfBoundsException.
                                                String bleCode = uId.substring(0, 16);
                                                Devices devices = new Devices();
                                                ArrayList<Sensor> l = new ArrayList<>();
                                                devices.setActuators(new ArrayList<>());
                                                devices.setSensors(l);
                                                registerBody.getUser().setName(editUname.getText().toString().trim());
                                                registerBody.getUser().setJoinDate(regDate);
                                                registerBody.getUser().setMobile(countryCode.getText().toString() + editMobile.getText().toString());
                                                registerBody.getUser().setCity(textCity.getText().toString());
                                                registerBody.getUser().setCountry(textCountry.getText().toString());
                                                registerBody.getUser().setBleCode(bleCode);
                                                registerBody.getUser().setDevices(devices);
                                                // Topics are the uid plus a suffix; uid "abc" gives
                                                // subscribe topic "abc:dev" and publish topic
                                                // "abc:cmd".
                                                registerBody.getUser().setSubscribeTopic(uId + ":dev");
                                                registerBody.getUser().setPublishTopic(uId + ":cmd");
                                                // The same values go into two objects: user is
                                                // written to the database, and registerBody, the
                                                // Profile wrapper, is saved to preferences. Both
                                                // share one devices instance.
                                                User user = new User();
                                                user.setName(editUname.getText().toString().trim());
                                                user.setJoinDate(regDate);
                                                user.setMobile(countryCode.getText().toString() + editMobile.getText().toString());
                                                user.setCity(textCity.getText().toString());
                                                user.setCountry(textCountry.getText().toString());
                                                user.setBleCode(bleCode);
                                                user.setDevices(devices);
                                                user.setSubscribeTopic(uId + ":dev");
                                                user.setPublishTopic(uId + ":cmd");
                                                mDatabase.child(Constants.KEY_USERS_DB).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        // Loading is hidden before the MQTT read starts, so
                                                        // that read runs without the loading view.
                                                        dismissLoading();
                                                        if (task.isSuccessful()) {
                                                            signInBody.setMail_or_token(user.getMobile());
                                                            Util.savePref(LoginActivity.this, Constants.KEY_SIGN, getGson().toJson(signInBody));
                                                            Util.savePref(LoginActivity.this, Constants.KEY_DEVICES, getGson().toJson(devices));
                                                            Util.savePref(LoginActivity.this, Constants.KEY_USER, getGson().toJson(registerBody));
                                                            getCriptoMqtt();
                                                        } else {
                                                            showErrorDialogRetry(getString(R.string.err_msg), getString(R.string.error), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    dialogInterface.dismiss();
                                                                }
                                                            });
                                                            Util.showToast(LoginActivity.this, task.getException().toString());
                                                        }
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            dismissLoading();
                                        }
                                    });
                        } else {
                            dismissLoading();
                            String message = "Something is wrong, we will fix it soon...";
                            // As in sign-in, an invalid code reopens the code dialog; other
                            // failures show a general toast.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                message = "Invalid code entered...";
                                sendSmsDialog(listener);
                            }
                            Util.showToast(LoginActivity.this, message);
                        }
                    }
                });
    }

    /**
     * Reads the shared MQTT node once. Port, server and broker address are copied as stored.
     * Username and password are stored encrypted and set on m from RNCryptor's decrypt callbacks,
     * which run before decryptAsync returns. m is then saved as MQTT_LOCAL before MainActivity
     * opens; if either decrypt failed, the user is signed out and shown an error instead.
     */
    private void getCriptoMqtt(){
        mDatabase.child(Constants.KEY_MQTT_DB).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mqttCred = dataSnapshot.getValue(Mqtt.class);
                // A new Mqtt object is filled so that the decrypted username and password, not the
                // stored ciphertext, are what reaches preferences.
                final Mqtt m = new Mqtt();
                m.setPort(mqttCred.getPort());
                m.setServer(mqttCred.getServer());
                m.setBrokerIPAddress(mqttCred.getBrokerIPAddress());
                RNCryptorNative.decryptAsync(mqttCred.getUserName(), "<MQTT_DECRYPTION_KEY>",
                        new RNCryptorNative.RNCryptorNativeCallback() {
                            @Override
                            public void done(String result, Exception error) {
                                m.setUserName(result);
                            }
                        });
                RNCryptorNative.decryptAsync(mqttCred.getPassword(), "<MQTT_DECRYPTION_KEY>",
                        new RNCryptorNative.RNCryptorNativeCallback() {
                            @Override
                            public void done(String result, Exception error) {
                                m.setPassword(result);
                            }
                        });
                dismissLoading();
                // A failed decrypt calls back with a null result.
                if (m.getUserName() == null || m.getPassword() == null) {
                    firebaseAuth.signOut();
                    showErrorDialog(null, getString(R.string.err_msg));
                    return;
                }
                // Saved under KEY_MQTT; finish removes the login screen from the back stack.
                Util.savePref(LoginActivity.this, Constants.KEY_MQTT, getGson().toJson(m));
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read only hides loading; there is no sign-out and no navigation
                // here.
                dismissLoading();
            }
        });
    }

    /**
     * Checks in this order: name, country, mobile; the first failure sets an error on its field
     * and returns false.
     */
    public boolean isValidRegisterFields() {
        if (getEdit(editUname).isEmpty()) {
            editUname.setError("Username is required");
            return false;
        }
        if (textCountry.getText().toString().equals("") || textCountry.getText().toString().isEmpty()) {
            textCountry.setError(getString(R.string.chose_country));
            return false;
        }
        if (getEdit(editMobile).isEmpty()) {
            editMobile.setError(getString(R.string.enter_phone_number));
            return false;
        } else {
            // The country name is compared as displayed, ignoring case, so the rule depends on the
            // picker text. When it matches, the trimmed mobile must have exactly 8 characters; for
            // example, "5551234" (7) fails and "55512345" passes.
            if ((textCountry.getText().toString().equalsIgnoreCase("Qatar")) && ((getEdit(editMobile).length() != 8))) {
                editMobile.setError(getString(R.string.invalid_qatar_mobile));
                return false;
            }
        }
        return true;
    }

    /**
     * Same checks as registration without the username: a country must be chosen, the mobile must
     * be non-empty, and the 8-character rule applies for Qatar.
     */
    public boolean isValidLoginFields() {
        if (textCountry.getText().toString().isEmpty()) {
            textCountry.setError(getString(R.string.chose_country));
            return false;
        }
        if (getEdit(editMobile).isEmpty()) {
            editMobile.setError(getString(R.string.enter_phone_number));
            return false;
        } else {
            if ((textCountry.getText().toString().equalsIgnoreCase("Qatar")) && ((getEdit(editMobile).length() != 8))) {
                editMobile.setError(getString(R.string.invalid_qatar_mobile));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the field text with leading and trailing whitespace removed.
     */
    private String getEdit(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Builds a new code dialog each time it is called and stores it in dialog, which the sign-in
     * and register methods dismiss. The code field, Send button and titles are rebound to the new
     * dialog's views before the watcher is attached.
     */
    private void sendSmsDialog(View.OnClickListener listener) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.smscode);
        dialog.setTitle("");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This flag is set on the activity window, not on the dialog window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        edtAcode = (EditText) dialog.findViewById(R.id.edtActivationcode);
        btnSend = (Button) dialog.findViewById(R.id.btnSend);
        txtTitle = (TextView) dialog.findViewById(R.id.txtSmscode);
        txtTitle.setTypeface(getTypeFaces().bold);
        btnSend.setTypeface(getTypeFaces().bold);
        txtMessage = (TextView) dialog.findViewById(R.id.txtPleaseenter);
        txtMessage.setTypeface(getTypeFaces().bold);
        btnSend.setOnClickListener(listener);
        setUpTextChangeListener();
        dialog.show();
    }

    /**
     * Submits automatically when the code field reaches six characters, whether typed or filled in
     * by onVerificationCompleted; Send is the manual way to submit.
     */
    public void setUpTextChangeListener() {
        edtAcode.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (edtAcode.getText().toString().length() == 6) {
                    verifyVerificationCode(getEdit(edtAcode));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With a picker open, returns to the form that opened it. Forgot, new-password and register
     * forms go back to sign-in. Sign-in sends the task to the background instead of finishing the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (isCountry || isCity) {
            if (isRegister) {
                prepareForRegister();
            } else if (isLogin) {
                prepareForSignIn();
            } else if (isForgot) {
                prepareForForgotPassword();
            }
        } else if (isForgot || isNewPassword) {
            prepareForSignIn();
        } else if (isRegister) {
            prepareForSignIn();
        } else if (isLogin) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SMS_PERMISSION_REQUEST_CODE:
                // An empty result array counts as a refusal; either way the only effect is a log
                // line.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.i("Permission", "Contact permission was NOT granted.");
                }
                break;
        }
    }

    /**
     * Handles a country or city returned by another activity. A new country clears the city in the
     * form and in registerBody, and a returned city fills the city field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COUNTRY_REQ_CODE && resultCode == RESULT_OK) {
            country = data.getParcelableExtra(KEY_COUNTRY);
            registerBody.getUser().setCountry(country.getName());
            textCountry.setText(country.getName());
            city = null;
            registerBody.getUser().setCity("");
            textCity.setText("");
        } else if (requestCode == CITY_REQ_CODE && resultCode == RESULT_OK) {
            city = data.getParcelableExtra(KEY_CITY);
            textCity.setText(city.getName());
            registerBody.getUser().setCity(city.getCountryId());
        }
    }
}
