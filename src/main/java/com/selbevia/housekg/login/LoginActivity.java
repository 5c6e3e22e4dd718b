package com.selbevia.housekg.login;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;

/**
 * Sign-in. Optional String extra "entry_message" (why sign-in is asked). Step A
 * (LoginStepAFragment) checks a phone or email and calls goToLoginStepB, which shows step B
 * (LoginStepBFragment: password or one-time code). On success the screen returns RESULT_OK
 * (callers start it for result 1 or plainly).
 */
public class LoginActivity extends RootActivity implements LoginStepAItemsFragment.OnFragmentInteractionListener {

    private final FragmentManager fragmentManager = getSupportFragmentManager();
    private String entry_message = "";
    public String loginMode, loginValue;
    public boolean isUserExists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_login);
        setTitle(getResources().getString(R.string.login));

        Intent intent = getIntent();
        if (intent.hasExtra("entry_message"))
            entry_message = intent.getStringExtra("entry_message");

        if (savedInstanceState == null)
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_layout, new LoginStepAFragment(entry_message), "loginStepAFragment")
                    .commit();
        else {
            // A restored step B reads the login that step A checked.
            loginMode = savedInstanceState.getString("loginMode");
            loginValue = savedInstanceState.getString("loginValue");
            isUserExists = savedInstanceState.getBoolean("isUserExists");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("loginMode", loginMode);
        outState.putString("loginValue", loginValue);
        outState.putBoolean("isUserExists", isUserExists);
    }

    /**
     * Called by step A after /public/sso/user_check: mode is "phone" or "email", login the value
     * entered, status true when the user already exists.
     */
    @Override
    public void goToLoginStepB(String mode, String login, boolean status) {
        loginMode = mode;
        loginValue = login;
        isUserExists = status;
        // Back returns to step A.
        fragmentManager.beginTransaction()
                .replace(R.id.frame_layout, new LoginStepBFragment(), "loginStepBFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Signs in with the token that step B got: stores it, loads the self info and asks the
     * cabinet and favourites to reload.
     */
    public void loginUser(String token) {
        app.loginUser(token, getContentResolver());
        app.getSelfInfo();
        SharedData.refreshUserCabinet = true;
        SharedData.refreshFavoritesCabinet = true;
    }

    public void finishLogin() {
        setResult(RESULT_OK);
        finish();
    }
}
