/*
 * A form that asks the server to add a residential complex the user could not find. init fills an
 * ordered map of ItemObj rows (header, name, builder, address, submit) and shows them through
 * PostAdAdapter. The adapter reports edits and clears through onItemClick, which copies text into
 * postParams under each row's key. The submit row calls submitAd: it checks required rows with
 * isValideToSubmit, strips empty values of hidden rows, logs an analytics event and posts
 * postParams to "/buildings/add-request". The response callbacks show a result dialog and always
 * hide the progress dialog.
 */
package com.selbevia.housekg.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.PostAdAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestResidentialComplexActivity extends RootActivity implements PostAdAdapter.OnItemClicked {

    private CustomProgressDialog progressDialog;

    public Activity activity;
    /**
     * Keyed by field key; insertion order is the row order, and isValideToSubmit counts through it
     * to get adapter positions.
     */
    public LinkedHashMap<String, ItemObj> items;

    private PostAdAdapter postAdAdapter;
    /**
     * The request body. Field values are stored under the same keys as their rows in items, next
     * to a fixed "source" entry.
     */
    private JSONObject postParams;
    private RecyclerView mRecyclerView;

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The factory is set before super.onCreate, so the layouts inflated afterwards go through
        // IconicsLayoutInflater.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_request_residential_complex);
        setTitle(getResources().getString(R.string.send_query));

        if (!SharedData.isLoggedIn) {

            Utilities.openLoginPage(this);
            finish();
        }

        init();
    }

    private void init(){

        try {
            postParams = new JSONObject();
            // "source" is placed first and is sent with every request.
            postParams.put("source", 1);

            progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
            activity = this;
            items = new LinkedHashMap<>();

            items.put("header", new ItemObj("",
                    getResources().getString(R.string.residential_complex_not_found_desc), 5,  "header", true, false, -1));
            items.put("name", new ItemObj(getResources().getString(R.string.residential_complex_name),
                    "", 40,  "name", true, true, -1));
            items.put("builder", new ItemObj(getResources().getString(R.string.developer),
                    "",40,  "builder", true, true, -1));
            items.put("address", new ItemObj(getResources().getString(R.string.residential_complex_address),
                    "",40,  "address", true, false, -1));

            // The row with type 8 is the one onItemClick answers by calling submitAd.
            items.put("savead", new ItemObj("",
                    getResources().getString(R.string.send_query), 8,  "savead", true, false, -1));

            postAdAdapter = new PostAdAdapter(this, items);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

            mRecyclerView = findViewById(R.id.recycle_view);

            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            mRecyclerView.setLayoutManager(mLayoutManager);
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);

        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex);
        }
    }

    @Override
    public void onItemClick(int index, ItemObj obj) {
        // Index -1 means the row was cleared: its selection and status are reset and its key is
        // removed from postParams.
        if (index == -1) {
            obj.selectedIndex = -1;
            obj.title = "";
            obj.adapterPosition = null;
            obj.valStatus = "normal";
            obj.obj = null;
            obj.selectedData = null;

            // dataStr is kept for type 2 rows and cleared for all other types.
            if (obj.type != 2) {
                obj.dataStr = null;
            }

            postParams.remove(obj.key);

            if (obj.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(obj.adapterPosition);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }

            return;
        }

        try {
            if (obj.type == 8){
                submitAd();
            }
            else if (obj.type == 1 || obj.type == 40) {
                // The row is looked up by key in items. selectedIndex 0 marks it filled and -1
                // empty, which is what isValideToSubmit checks. For example, typing "Ala" sets 0
                // and stores "name":"Ala"; an empty text sets -1 and stores "".
                ItemObj mObj = this.items.get(obj.key);
                mObj.dataStr = obj.dataStr;
                mObj.selectedIndex = -1;

                if (mObj.dataStr != null && !mObj.dataStr.isEmpty()) {
                    mObj.valStatus = "normal";
                    mObj.selectedIndex = 0;
                }

                this.postParams.put(obj.key, obj.dataStr);
            }
        } catch (JSONException ex) {
        }
    }

    private void submitAd() {

        // Stops without sending when a required visible row is empty; isValideToSubmit has already
        // marked it and shown a toast.
        if (!isValideToSubmit()) {
            return;
        }

        progressDialog.show();

        try {

            // Drop empty values of hidden fields
            JSONArray keys = postParams.names ();
            for (int i = 0; i < keys.length (); ++i) {
                String key = keys.getString (i);
                // getString turns the numeric "source" into "1", so it never counts as empty; keys
                // with no matching row in items are always kept.
                String val = postParams.getString(key);

                ItemObj item_obj = items.get(key);
                if (val.isEmpty() && item_obj != null) {

                    if(item_obj.isHidden){
                        postParams.remove(key);
                    }
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "request_residential_complex_page");
            // If the user object has no "id", getString throws and the event is not logged, but
            // the request below is still sent because it sits after the catch.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, app.getUserObject().getString("id"));
            mFirebaseAnalytics.logEvent("request_residential_complex", bundle);

        }
        catch (JSONException e) {

        }

        ApiRestClient.postJsonBody("/buildings/add-request", postParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headerString, JSONArray jsonArr) {

                // A JSON array reply is not the expected object, so it is treated as an error.
                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headerString, JSONObject jsonRaw) {

                try {
                    // Only an "outcome" of "success" counts. Its dialog cannot be cancelled, and
                    // OK goes back from the form; any other outcome shows the generic error.
                    if (jsonRaw != null && jsonRaw.has("outcome")
                            && jsonRaw.getString("outcome").equals("success")) {
                        // when success do following steps

                        AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(RequestResidentialComplexActivity.this);
                        dialogBuilder.setMessage(getResources().getString(R.string.send_query_success))
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, i) -> {
                                    onBackPressed();
                                });

                        AlertDialog alert = dialogBuilder.create();
                        alert.show();
                    } else {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                } catch (JSONException ex) {

                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headerString, String response, Throwable error) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headerString, Throwable error, JSONObject json) {

                try {
                    // A dialog appears only when the body says "outcome":"error"; any other body
                    // just hides the progress dialog.
                    if (json != null && json.has("outcome")
                            && json.getString("outcome").equals("error")) {

                        JSONObject data_obj = json.getJSONObject("data");
                        // Without a "data" object getJSONObject throws and the catch shows
                        // error_post_ad; a "data" without "user_message" falls back to a fixed
                        // text.
                        String err_msg = data_obj != null && data_obj.has("user_message")
                                ? data_obj.getString("user_message")
                                : "Ошибка регистрации";

                        Utilities.showDialog(activity, err_msg);
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                }

                progressDialog.hide();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }
        });
    }

    /**
     * Walks the rows in order and stops at the first one that is required, not hidden and has
     * selectedIndex below 0. If "name" is still empty, it is marked "error", redrawn at position
     * 1, named in a toast by its hint and scrolled into view.
     */
    private boolean isValideToSubmit() {

        if (items.size() < 1) {
            return false;
        }

        int i = 0;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {

            ItemObj obj = entry.getValue();

            if (obj.isRequired && !obj.isHidden && obj.selectedIndex < 0) {
                obj.valStatus = "error";
                postAdAdapter.notifyItemChanged(i);

                Utilities.showToastMsg(activity,
                        getResources().getString(R.string.field_not_filled) + "\n" + "\"" + obj.hint + "\"");
                mRecyclerView.scrollToPosition(i);

                return false;
            }
            i++;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is reported to Firebase Analytics on every resume, not only on first
        // creation.
        mFirebaseAnalytics.setCurrentScreen(this, "Запрос жилого комплекса", null);
    }

}
