package com.selbevia.housekg.userprofile;

import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * Changes the password of the signed-in user, opened from the user settings. No extras, no result.
 */
public class UserChangePasswordActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_change_password);
        setTitle(getResources().getString(R.string.change_password));
    }
}
