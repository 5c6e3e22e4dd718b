package com.selbevia.housekg.userprofile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the signed-in user, opened from the user settings. No extras, no result.
 * The new password is typed twice; the save item of the menu sends it.
 */
public class UserChangePasswordActivity extends RootActivity {

    private EditText newpassword_txt, renewpassword_txt;
    private TextInputLayout etRePasswordLayout;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_change_password);
        setTitle(getResources().getString(R.string.change_password));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        newpassword_txt = findViewById(R.id.newpassword_txt);
        renewpassword_txt = findViewById(R.id.renewpassword_txt);
        etRePasswordLayout = findViewById(R.id.etRePasswordLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_save) {
            savePassword();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void savePassword() {
        String password = newpassword_txt.getText().toString();
        etRePasswordLayout.setError(null);
        if (password.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.check_entered_values));
            return;
        }
        if (!password.equals(renewpassword_txt.getText().toString())) {
            etRePasswordLayout.setError(getResources().getString(R.string.passwords_not_match));
            return;
        }

        RequestParams params = new RequestParams();
        params.put("password", password);
        params.put("source", 1);
        progressDialog.show();
        ApiRestClient.postEncodedWithToken("/self/password", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        Utilities.showToastMsg(UserChangePasswordActivity.this, getResources().getString(R.string.edit_ad_success_msg));
                        finish();
                    } else {
                        Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.error_message));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.hide();
                JSONObject data = errorResponse == null ? null : errorResponse.optJSONObject("data");
                Utilities.showDialog(UserChangePasswordActivity.this, data != null && data.has("user_message")
                        ? data.optString("user_message") : getResources().getString(R.string.no_connection));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.hide();
                Utilities.showDialog(UserChangePasswordActivity.this, getResources().getString(R.string.error_message));
            }
        });
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }
}
