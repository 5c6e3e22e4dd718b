/*
 * Lets a user report an ad, either by picking one of nine reasons built as radio buttons or by
 * typing text when the ninth is chosen, and then posts the complaint to the server. The radio
 * listener and submit share one params object: the listener puts or removes "complaint", and
 * submit adds typed text, an optional user id and a source value before posting to
 * "/ads/complain/" followed by the ad id from the launching intent. The send menu item starts
 * submit. Each of the four response callbacks hides the progress dialog and shows a message, and
 * only the success message's OK button leaves the screen.
 */
package com.selbevia.housekg.complain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainAdActivity extends RootActivity {
    private EditText complaint_txt;
    /**
     * Created once in onCreate and never reset, so values put on one submit attempt stay for the
     * next; put overwrites an existing key.
     */
    private RequestParams params;
    /**
     * Read from the "ad_id" intent extra, falling back to 0 when the extra is absent; the value
     * goes straight into the post path.
     */
    private int ad_id;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView, so the factory is in place when the layout
        // is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(),
                new IconicsLayoutInflater(getDelegate())
        );
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_complain_ad);
        setTitle(getResources().getString(R.string.complain));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        Intent intent = getIntent();
        ad_id = intent.getIntExtra("ad_id", 0);
        params = new RequestParams();

        complaint_txt = findViewById(R.id.complaint_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_ad));

        // One layout params object is shared by all nine buttons, giving each a 10 px right and 20
        // px bottom margin.
        RadioGroup.LayoutParams columnLp = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT);
        columnLp.setMargins(0, 0, 10, 20);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Button ids run 1 to 9 and match the resource name suffix, so id 4 shows
        // complaint_reason_4. The listener relies on this to map a checked id back to its reason
        // and treats id 9 as the free-text choice. A missing name makes getIdentifier return 0,
        // and getString then throws.
        for (int i = 1; i <= 9; i++) {
            String id = "complaint_reason_" + i;
            String string = getResources().getString(getResources().getIdentifier(id, "string", getPackageName()));
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(i);
            radioButton.setText(string);
            radioButton.setLayoutParams(columnLp);
            radioGroup.addView(radioButton);
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Removing the preset reason means submit can only send typed text while the field is
            // visible.
            if (checkedId == 9) {
                params.remove("complaint");
                complaint_txt.setVisibility(EditText.VISIBLE);
            } else {
                // Preset reasons are always sent in Russian, whatever the UI language. For
                // example, checking button 3 looks up complaint_reason_3 through a context of its
                // own with the "ru" locale, so the screen's resources keep their language.
                Configuration config = new Configuration(getResources().getConfiguration());
                config.locale = new Locale("ru");
                Resources resources = createConfigurationContext(config).getResources();
                String id = "complaint_reason_" + checkedId;
                String string = resources.getString(resources.getIdentifier(id, "string", getPackageName()));
                params.put("complaint", string);
                // Hiding the field is what makes submit skip the typed text and keep the preset
                // reason already stored in params.
                complaint_txt.setVisibility(EditText.GONE);
            }
        });

        Utilities.hideKeyboard(this);
    }

    /**
     * Sends the complaint asynchronously and returns at once; results arrive in the response
     * handler callbacks.
     */
    public void submit() {
        // A visible field means the free-text choice is active. Text that is empty after trimming
        // shows an error and stops, otherwise it overwrites "complaint".
        if (complaint_txt.getVisibility() == EditText.VISIBLE) {
            String complaint = complaint_txt.getText().toString().trim();
            if (complaint.isEmpty()) {
                Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
                return;
            }

            params.put("complaint", complaint);
        }

        // Catches the case where no reason is stored and no text was taken, and uses the same
        // message as empty text.
        if (!params.has("complaint")) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
            return;
        }

        // The user id is added only when logged in. If reading an int "id" from the user object
        // throws, the complaint is still sent, just without "user_id".
        if (SharedData.isLoggedIn) {
            try {
                JSONObject userObject = app.getUserObject();
                params.put("user_id", userObject.getInt("id"));
            } catch (JSONException ignored) {

            }
        }

        params.put("source", 1);
        // Shown before the request. Every one of the four callbacks below hides it, whatever the
        // outcome.
        progressDialog.show();

        // With ad_id 57 the request goes to "/ads/complain/57".
        ApiRestClient.post("/ads/complain/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of "success" shows the thank-you dialog, whose OK button
                    // leaves this screen. Any other outcome shows the error.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showDialog(ComplainAdActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                    } else {
                        Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                }

                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            // A JSON array reply is not an expected shape, so it is reported as an error.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            // Called when the request fails and the error body parses as a JSON object.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            // Called when the request fails and the error body is not JSON, so it arrives as a
            // plain string.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submitting does not consume the event: the superclass result is still returned.
        if (item.getItemId() == R.id.menu_item_submit) {
            submit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it, and OK runs onBackPressed to leave the
     * screen.
     */
    public void showDialog(Context context, String text) {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(context);
        dialog.setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK",
                        (dialog1, id) -> onBackPressed());

        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's name to Firebase Analytics on every resume.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complain), null);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog's window from outliving the activity.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
