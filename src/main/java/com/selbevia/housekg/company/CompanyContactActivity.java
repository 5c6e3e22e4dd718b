/*
 * Shows a company's contact details as a list and opens the matching app when a row is tapped. The
 * details come either as a JSON string in the launching intent's "data" extra or, failing that,
 * from a GET on /dealer/{dealer_id}. Both routes end in init, which turns the JSON into ItemObj
 * rows tagged with numeric type codes and binds them to the RecyclerView. onItemClick dispatches
 * on those codes. Phone rows store the number in phoneNumber and open BottomSheetContactFragment,
 * whose bottomSheetDone callback wires call, copy, SMS and WhatsApp actions that all read that
 * shared field. Tapped phone, social, website and email rows also report companyId through
 * ApiRestClient.logCompanyContact.
 */
package com.selbevia.housekg.company;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetContactFragment;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the list's click listener and as the bottom sheet's callback, so the sheet hands
 * its view back here to have its actions wired.
 */
public class CompanyContactActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked, BottomSheetContactFragment.CallbackClass {
    /**
     * Rows built by init, in display order; init only appends, so a second call would add to the
     * rows already present.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();
    /**
     * Number of the last tapped phone row. The sheet's action handlers and the permission result
     * read it when they run, not when the sheet was built.
     */
    private String phoneNumber;
    /**
     * Latest sheet shown; each action handler dismisses this one.
     */
    private BottomSheetContactFragment bottomSheetFragment;

    /**
     * Set from the JSON "id" in init. It stays 0 if init never ran or failed before that line, and
     * it is the value the contact logging reports.
     */
    private int companyId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory is installed before super.onCreate, because a
        // LayoutInflater accepts a factory only before it has inflated any view; it lets layouts
        // render icon glyphs.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_company_contact);
        setTitle(getResources().getString(R.string.contacts));

        Intent intent = getIntent();
        // An inline JSON payload takes priority over a dealer id. If the payload fails to parse,
        // the id is not tried, init never runs, and neither the list nor the no-data view is
        // toggled.
        if (intent.hasExtra("data")) {
            try {
                final JSONObject obj = new JSONObject(intent.getStringExtra("data"));
                init(obj);
            } catch (JSONException e) {
                // it was not actually a json... We will just ignore
            }
        } else if (intent.hasExtra("dealer_id")) { // else if there was supplied id
            int item_id = intent.getIntExtra("dealer_id", 0);
            // Loads asynchronously, so the screen stays in its initial layout state until a
            // successful response arrives.
            getAd(item_id);
        }
    }

    private void getAd(int item_id) {
        ApiRestClient.get("/dealer/" + item_id + "?log_view=1", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a JSON object whose "outcome" is "success" reaches init, with its
                    // "data" object; any other outcome or a missing data object leaves the screen
                    // untouched.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject obj = response.getJSONObject("data");
                        init(obj);
                    }
                } catch (JSONException e) {
                    // something unexpected happened, don't do anything
                }
            }

            // Failures and array responses are ignored, with no message shown to the user.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // do nothing

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // do nothing
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // do nothing
            }
        });
    }

    /**
     * Rows are appended in this order: one social-links row, phones, website, email, work
     * schedule, location. A JSONException stops building at the failing step, but the rows added
     * so far are still shown, because the binding below runs after the catch.
     */
    protected void init(JSONObject data) {
        try {
            // getInt throws when "id" is absent, which skips every row and leads straight to the
            // no-data view.
            companyId = data.getInt("id");
            JSONArray arr;
            // isNull is true for both a missing key and a JSON null, so either case gives no phone
            // rows.
            if (data.isNull("phones")) {
                arr = new JSONArray();
            } else {
                arr = data.getJSONArray("phones");
            }

            // Collects only non-empty handles into one row; e.g. {"instagram":"abc","facebook":""}
            // yields {"instagram":"abc"} as that row's dataStr.
            JSONObject lks = new JSONObject();
            if (data.has("instagram") && !data.isNull("instagram") && !data.getString("instagram").isEmpty()) {
                lks.put("instagram", data.getString("instagram"));
            }

            if (data.has("facebook") && !data.isNull("facebook") && !data.getString("facebook").isEmpty()) {
                lks.put("facebook", data.getString("facebook"));
            }

            if (data.has("youtube") && !data.isNull("youtube") && !data.getString("youtube").isEmpty()) {
                lks.put("youtube", data.getString("youtube"));
            }

            if (lks.length() > 0) {
                ItemObj link = new ItemObj("", "", 29, "sociallinks", false, false, -1);
                link.dataStr = lks.toString();
                adapterArray.add(link);
            }

            for (int p = 0; p < arr.length(); p++) {
                String numb;
                // Each entry may be a plain number string or a JSON object with a "number" field;
                // the raw entry is kept in dataStr either way.
                if (Utilities.isJSONValid(arr.getString(p))) {
                    JSONObject o = arr.getJSONObject(p);
                    numb = o.getString("number");
                } else
                    numb = arr.getString(p);
                ItemObj phone = new ItemObj("", numb, 25, "phone_" + p, false, false, -1);
                phone.dataStr = arr.get(p).toString();
                // Only the first phone row carries the phone icon, so later phone rows have none.
                phone.obj = p == 0 ? FontAwesome.Icon.faw_phone : null;
                adapterArray.add(phone);
            }

            if (data.has("website") && !data.isNull("website") && !data.getString("website").isEmpty()) {
                ItemObj website = new ItemObj("", data.getString("website"), 26, "website", false, false, -1);
                website.obj = FontAwesome.Icon.faw_chrome;
                adapterArray.add(website);
            }

            if (data.has("email") && !data.isNull("email") && !data.getString("email").isEmpty()) {
                ItemObj email = new ItemObj("", data.getString("email"), 26, "email", false, false, -1);
                email.obj = FontAwesome.Icon.faw_envelope;
                adapterArray.add(email);
            }

            // The schedule is keyed "all" and/or "1" to "7" for single days. Each entry needs
            // "start" and "end", plus "bstart" and "bend" when "nobreak" is false.
            if (data.has("work_schedule") && !data.isNull("work_schedule")) {
                JSONObject o = data.getJSONObject("work_schedule");
                boolean isClockAdded = false;
                FontAwesome.Icon clock = FontAwesome.Icon.faw_clock;

                if (o.has("all")) {
                    JSONObject scheduleObj = (JSONObject) o.get("all");
                    JSONObject sch = new JSONObject();
                    String desc = scheduleObj.getString("start") + " - " + scheduleObj.getString("end");
                    sch.put("desc", desc);
                    // A missing "nobreak" key counts as no break, so subdesc is set only when the
                    // key is present and false. Example: start 09:00, end 18:00, nobreak false,
                    // bstart 13:00, bend 14:00 gives desc "09:00 - 18:00" and subdesc "13:00 -
                    // 14:00".
                    if (scheduleObj.has("nobreak") && !scheduleObj.getBoolean("nobreak")) {
                        desc = scheduleObj.getString("bstart") + " - " + scheduleObj.getString("bend");
                        sch.put("subdesc", desc);
                    }
                    ItemObj sche = new ItemObj("", getResources().getString(R.string.workdays_all), 27, "work_schedule", false, false, -1);
                    sche.obj = clock;
                    isClockAdded = true;
                    sche.dataStr = sch.toString();
                    adapterArray.add(sche);
                }

                for (int i = 1; i <= 7; i++) {
                    String day = String.valueOf(i);
                    if (o.has(day)) {
                        JSONObject scheduleObj = (JSONObject) o.get(day);
                        // Only the first schedule row gets the clock icon; once isClockAdded is
                        // set, every later day gets null.
                        FontAwesome.Icon ic = isClockAdded ? null : FontAwesome.Icon.faw_clock;
                        JSONObject sch = new JSONObject();
                        String desc = scheduleObj.getString("start") + " - " + scheduleObj.getString("end");
                        sch.put("desc", desc);
                        if (scheduleObj.has("nobreak") && !scheduleObj.getBoolean("nobreak")) {
                            desc = scheduleObj.getString("bstart") + " - " + scheduleObj.getString("bend");
                            sch.put("subdesc", desc);
                        }
                        // Day names come from string resources named workdays_1 to workdays_7,
                        // looked up by name at run time, so each of those resources must exist.
                        String dayName = getResources().getString(getResources().getIdentifier("workdays_" + day, "string", getPackageName()));
                        ItemObj scd = new ItemObj("", dayName, 27, "work_schedule", false, false, -1);
                        scd.obj = ic;
                        isClockAdded = true;
                        scd.dataStr = sch.toString();
                        adapterArray.add(scd);
                    }

                }
            }

            // A row is added if either coordinate or a non-empty address is present. Coordinates
            // go into dataStr only when both are present, so with only an address, dataStr stays
            // unset.
            if (!data.isNull("latitude") || !data.isNull("longitude") || (!data.isNull("address") && !data.getString("address").isEmpty())) {
                String addr = !data.isNull("address") ? data.getString("address") : "";
                ItemObj loc = new ItemObj("", addr, 28, "location", false, false, -1);
                JSONObject o = new JSONObject();
                if (!data.isNull("latitude") && !data.isNull("longitude")) {
                    o.put("latitude", data.getString("latitude"));
                    o.put("longitude", data.getString("longitude"));
                    o.put("address", addr);
                    loc.dataStr = o.toString();
                }

                loc.obj = FontAwesome.Icon.faw_map_marker;
                adapterArray.add(loc);
            }

        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayout nodata_layout = findViewById(R.id.noData_layout);
        // An empty list shows the no-data layout instead of the RecyclerView.
        if (adapterArray.size() > 0) {
            nodata_layout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            RecycleViewAdapter adapter = new RecycleViewAdapter(this, adapterArray);
            adapter.setOnClick(this);
            mRecyclerView.setAdapter(adapter);
        } else {
            nodata_layout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int p, ItemObj obj) {
        // The codes match those set in init: 25 for phone, 29 for social, 26 for website and
        // email. Schedule (27) and location (28) rows do nothing here.
        if (obj.type == 25) {
            phoneNumber = obj.title;
            showContactOptionsBottomSheet(phoneNumber);
            ApiRestClient.logCompanyContact(companyId);
        } else if (obj.type == 29) {
            // For social rows, key selects the network and dataStr is used directly as the handle
            // or path.
            if (obj.key.equals("instagram")) {
                Uri uri = Uri.parse("http://instagram.com/_u/" + obj.dataStr);
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                // Targets the Instagram app first. If it is not installed, startActivity throws,
                // and the same profile opens over plain http in whatever app handles it.
                likeIng.setPackage("com.instagram.android");

                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + obj.dataStr)));
                }
            } else
                if (obj.key.equals("facebook")) {
                    PackageManager packageManager = getPackageManager();
                    String formattedUrl = "https://www.facebook.com/" + obj.dataStr;
                    try {
                        // When the installed Facebook app's version code is at or above the fixed
                        // threshold, it opens the web URL inside the app through facewebmodal;
                        // older versions get a fixed page link. If the app is missing,
                        // NameNotFoundException falls back to the web URL.
                        Uri uri = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850 ? Uri.parse("fb://facewebmodal/f?href=" + formattedUrl) : Uri.parse("fb://page/1396793353953265");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        // If nothing resolves the fb: link, the plain web URL is used instead.
                        if (intent.resolveActivity(getPackageManager()) != null)
                            startActivity(intent);
                        else
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl)));
                    } catch (PackageManager.NameNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl)));
                    }
                } else if (obj.key.equals("youtube")) {
                    String formattedUrl = (obj.dataStr.contains("channel/") ? "https://www.youtube.com/" : "https://www.youtube.com/@") + obj.dataStr;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Tries the YouTube app first; without it, startActivity throws and the
                        // same URL opens in any handler.
                        intent.setPackage("com.google.android.youtube");
                        intent.setData(Uri.parse(formattedUrl));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(formattedUrl));
                        startActivity(intent);
                    }

                }
            ApiRestClient.logCompanyContact(companyId);
        } else if (obj.type == 26) {
            if (obj.key.equals("website")) {
                Uri uri = Uri.parse(obj.title);
                if (!obj.title.startsWith("http://") && !obj.title.startsWith("https://")) {
                    uri = Uri.parse("http://" + obj.title);
                }
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else if (obj.key.equals("email")) {
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; subject and
                // body start empty.
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", obj.title, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.write_email)));
            }
            ApiRestClient.logCompanyContact(companyId);
        }

    }

    /**
     * Replaces the stored fragment reference, so the dismiss calls in the handlers target the
     * newest sheet.
     */
    public void showContactOptionsBottomSheet(String phone_number) {
        bottomSheetFragment = new BottomSheetContactFragment(this);
        Bundle bundle = new Bundle();
        bundle.putString("title", phone_number);
        bottomSheetFragment.setArguments(bundle);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    @Override
    public void bottomSheetDone(View dialog) {
        LinearLayout mCallLayout = dialog.findViewById(R.id.call_action_lt);
        mCallLayout.setOnClickListener(v -> {
            onCall(phoneNumber);
            bottomSheetFragment.dismiss();
        });

        LinearLayout mCopyLayout = dialog.findViewById(R.id.copy_action_lt);
        mCopyLayout.setOnClickListener(v -> {
            Utilities.copyToClipboard(this, phoneNumber, getResources().getString(R.string.number_copied));
            bottomSheetFragment.dismiss();
        });
        LinearLayout mSmsLayout = dialog.findViewById(R.id.sms_action_lt);
        mSmsLayout.setOnClickListener(v -> {
            try {
                // Opens an sms: URI with a body taken from string resources.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                String prefilledMessage = getResources().getString(R.string.request_from_mashina);
                smsIntent.putExtra("sms_body", prefilledMessage);
                startActivity(smsIntent);
                bottomSheetFragment.dismiss();
            } catch (SecurityException e) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        });
        LinearLayout mWhatsappLayout = dialog.findViewById(R.id.whatsapp_action_lt);
        mWhatsappLayout.setOnClickListener(v -> {
            // The number goes into the URL without encoding, and the text parameter is left empty.
            String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            // Without regular WhatsApp a dialog is shown, and the sheet is still dismissed below.
            if (Utilities.isAppInstalled(this, "com.whatsapp")) {
                i.setPackage("com.whatsapp");
                startActivity(i);
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.whatsapp_not_installed));
            }

            bottomSheetFragment.dismiss();
        });

        LinearLayout mWhatsappBusinessLayout = dialog.findViewById(R.id.whatsapp_business_action_lt);

        // The WhatsApp Business row is shown, and given a click handler, only when that app is
        // installed.
        if (Utilities.isAppInstalled(this, "com.whatsapp.w4b")) {
            mWhatsappBusinessLayout.setVisibility(View.VISIBLE);
            mWhatsappBusinessLayout.setOnClickListener(v -> {
                String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                i.setPackage("com.whatsapp.w4b");
                startActivity(i);
                bottomSheetFragment.dismiss();
            });
        } else mWhatsappBusinessLayout.setVisibility(View.GONE);
    }

    public void onCall(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL fills in the dialer rather than placing the call. The number is trimmed
            // and URI-encoded, so "+1 555" becomes tel:%2B1%20555.
            intent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber.trim())));
            startActivity(intent);
        } catch (SecurityException e) {
            Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 123 retries the call with the stored phoneNumber once the first permission
        // is granted; other codes are passed only to super.
        switch (requestCode) {
            case 123:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCall(phoneNumber);
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mFirebaseAnalytics is an inherited field; the screen name is reported on every resume,
        // not only on first display.
        mFirebaseAnalytics.setCurrentScreen(this, "Контакты бизнеса", null);
    }
}
