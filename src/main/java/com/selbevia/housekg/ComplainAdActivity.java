/*
 * Lets a user report an ad. onCreate builds eight radio buttons from the string resources
 * complaint_reason_1 to complaint_reason_8. The group's listener either stores the checked
 * reason's Russian text in the shared params, or, for button 8, clears it and shows the free-text
 * field. submit uses the text field only while it is visible, adds the user id when logged in and
 * a source of 1, shows the progress dialog and posts to the ad's complaint path. A success outcome
 * opens a thank-you dialog whose OK leaves the screen; every other response opens an error dialog
 * and keeps the form.
 */
package com.selbevia.housekg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainAdActivity extends RootActivity {
    /**
     * Read from the "ad_id" intent extra, 0 when the extra is absent, and appended to the request
     * path in submit.
     */
    private int ad_id;
    private EditText complaint_txt;
    /**
     * Created once in onCreate and reused by every submit, so keys put by the listener or by an
     * earlier attempt stay until they are overwritten or removed.
     */
    private RequestParams params;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the Iconics factory is in place before the superclass
        // inflates any view; a LayoutInflater accepts only one factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_complain_ad);
        setTitle(getResources().getString(R.string.complain));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        ad_id = getIntent().getIntExtra("ad_id", 0);
        params = new RequestParams();

        complaint_txt = (EditText)findViewById(R.id.complaint_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_ad));

        // This local shadows the params field, which is why the listener below names the field as
        // ComplainAdActivity.this.params.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels: 10 on the right and 20 below, shared by all eight buttons.
        params.setMargins(0, 0, 10, 20);

        RadioGroup radioButtonGroup = (RadioGroup)findViewById(R.id.radioGroup);
        // Each button's id equals its reason number, so the listener's checkId maps straight back
        // to complaint_reason_<checkId>, and id 8 means the free-text option.
        for (int i=1; i <= 8; i++) {
            // getIdentifier returns 0 when no such string exists, and getString(0) then throws
            // Resources.NotFoundException, so all eight resources must be defined.
            int resourceId = getResources().getIdentifier("complaint_reason_" + i, "string", getPackageName());
            String text = getResources().getString(resourceId);
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(i);
            radioButton.setText(text);
            radioButton.setLayoutParams(params);
            radioButtonGroup.addView(radioButton);
        }

        radioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioButtonGroup, int checkId) {
                // Choosing 8 drops any reason stored earlier, so the typed text put by submit is
                // the only complaint sent.
                if (checkId == 8) {
                    ComplainAdActivity.this.params.remove("complaint");
                    complaint_txt.setVisibility(View.VISIBLE);
                } else {
                    // the complaint reason is always sent in Russian
                    Configuration conf = new Configuration(getResources().getConfiguration());
                    // A context of its own with the ru locale makes the stored reason independent
                    // of the UI language, and leaves the screen's resources as they are. For
                    // example, checking button 3 always sends the Russian complaint_reason_3.
                    conf.locale = new Locale("ru");

                    // createConfigurationContext returns a separate context, so the activity's own
                    // resources keep the UI language.
                    Resources customResources = createConfigurationContext(conf).getResources();

                    int resourceId = customResources.getIdentifier("complaint_reason_" + checkId, "string", getPackageName());
                    String text = customResources.getString(resourceId);

                    ComplainAdActivity.this.params.put("complaint", text);
                    // Hiding the field also tells submit to skip reading it and keep the stored
                    // reason.
                    complaint_txt.setVisibility(View.GONE);
                }

            }
        });
        Utilities.hideKeyboard(this);
    }

    /**
     * Validates, builds the parameters and posts them; the typed text replaces any stored reason
     * only while the field is visible. For example, "   " trims to "" and shows
     * complain_cannot_be_empty without sending anything.
     */
    public void submit() {
        if (complaint_txt.getVisibility() == View.VISIBLE) {
            String complaint = complaint_txt.getText().toString().trim();
            if (complaint.isEmpty()) {
                Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
                return;
            }

            params.put("complaint", complaint);
        }

        // if user is logged in, then post his user_id
        if (SharedData.isLoggedIn) {
            // If the user object has no integer "id", the JSONException is swallowed and the
            // complaint is sent without user_id.
            try {
                JSONObject user = app.getUserObject();
                params.put("user_id", user.getInt("id"));
            } catch(JSONException e){}
        }
        params.put("source", 1);
        // Shown before the post; each response handler closes it again.
        progressDialog.show();

        // With ad_id 42, the post goes to "/ads/complain/42".
        ApiRestClient.post("/ads/complain/"+ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // When outcome is missing or not "success", the error message is shown.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // This class's own showDialog, whose OK calls onBackPressed and closes the
                        // screen; the Utilities error dialogs leave the form open for another try.
                        showDialog(ComplainAdActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                    } else {
                        Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                }
                progressDialog.dismiss();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // A top-level JSON array is not the expected object, so it is reported as a failed
                // complaint.
                Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_submit) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Not cancelable, so only OK can close it, and OK goes back, ending this screen after a
     * successful complaint.
     */
    public void showDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name on each resume, so returning from another screen logs it again.
        mFirebaseAnalytics.setCurrentScreen(this,  getResources().getString(R.string.complain), null);
    }
}
