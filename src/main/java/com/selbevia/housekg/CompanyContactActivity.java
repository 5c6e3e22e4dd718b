/*
 * Shows a dealer's contact details, passed in as a JSON string in the "data" extra, as a list of
 * typed rows and turns taps on those rows into calls, messages, links or e-mail. onCreate parses
 * the JSON once and fills adapterArray in a fixed order (social links, phones, website, e-mail,
 * work schedule, location), then hands the list to RecycleViewAdapter. onItemClick dispatches on
 * the row's type. Phone rows store the number in phoneNumber and open a bottom sheet;
 * bottomSheetDone later wires that sheet's actions, which read phoneNumber when clicked. Taps on
 * phone, social, website or e-mail rows also report dealerId through
 * ApiRestClient.logCompanyContact.
 */
package com.selbevia.housekg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.BottomSheetContactFragment;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyContactActivity  extends RootActivity implements RecycleViewAdapter.OnItemClicked, BottomSheetContactFragment.CallbackClass {

    /**
     * Rows in display order, filled only by onCreate; if it is still empty after parsing, the "no
     * data" layout is shown instead of the list.
     */
    private List<ItemObj> adapterArray = new ArrayList<ItemObj>();
    private SharedData app;
    private JSONObject dataObject;
    private RecycleViewAdapter adapter;
    private RecyclerView recyclerView;
    private RecycleViewAdapter recycleViewAdapter;
    /**
     * Stays 0 when the extra is missing or "id" cannot be read, and that 0 is what
     * logCompanyContact then receives.
     */
    private int dealerId = 0;

    /**
     * Set by onItemClick for a phone row and read later by the bottom-sheet click listeners and
     * the permission callback, so it always holds the last tapped number.
     */
    private String phoneNumber;
    /**
     * Latest sheet opened by showContactOptionsBottomSheet; every action listener dismisses this
     * instance.
     */
    private BottomSheetContactFragment bottomSheetFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory must be installed before super.onCreate, because a LayoutInflater
        // accepts only one factory and throws if one is already set.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_company_contact);
        setTitle(getResources().getString(R.string.contacts));

        Intent i = getIntent();
        if (i.hasExtra("data")) {
            try {
                // Any JSONException from here on ends parsing, but rows already added stay; for
                // example, a bad "website" value keeps the social and phone rows and drops
                // everything after.
                dataObject = new JSONObject(i.getStringExtra("data"));
                dealerId = dataObject.getInt("id");
                JSONArray phonesArray = null;
                // A missing or null "phones" key becomes an empty array, so the phone loop simply
                // adds nothing.
                if (!dataObject.isNull("phones")) phonesArray = dataObject.getJSONArray("phones");
                else phonesArray = new JSONArray();

                //собираем ссылки для соц сетей
                JSONObject socialLinks = new JSONObject();

                // Each network is kept only when its key exists, is not null and is not an empty
                // string.
                if(dataObject.has("instagram") && !dataObject.isNull("instagram") && !dataObject.getString("instagram").isEmpty()) socialLinks.put("instagram", dataObject.getString("instagram")); //instagram
                if(dataObject.has("facebook") && !dataObject.isNull("facebook") && !dataObject.getString("facebook").isEmpty()) socialLinks.put("facebook", dataObject.getString("facebook")); //facebook
                if(dataObject.has("youtube") && !dataObject.isNull("youtube") && !dataObject.getString("youtube").isEmpty()) socialLinks.put("youtube", dataObject.getString("youtube")); //youtube

                if(socialLinks.length() > 0) {
                    // All social links share one row whose dataStr holds them as a JSON object,
                    // and the row is added only if at least one link survived the checks above.
                    ItemObj sociallinksItem = new ItemObj("","", 29,"sociallinks",false,false,-1);
                    sociallinksItem.dataStr = socialLinks.toString();
                    adapterArray.add(sociallinksItem);
                }

                for (int pindx = 0; pindx < phonesArray.length(); pindx++) {
                    String phoneCaption = "";
                    // A phone entry may be an object with a "number" field or a plain string; when
                    // Utilities.isJSONValid accepts the element's string form, it is read as an
                    // object, otherwise the string itself is the caption.
                    if (Utilities.isJSONValid(phonesArray.getString(pindx))) {
                        String phoneText = phonesArray.getJSONObject(pindx).getString("number");
                        phoneCaption = phoneText;
                    } else {
                        phoneCaption = phonesArray.getString(pindx);
                    }

                    ItemObj phone = new ItemObj("", phoneCaption, 25, "phone_" + String.valueOf(pindx), false, false, -1);
                    // dataStr keeps the raw element, object or string, while the caption keeps
                    // only the number.
                    phone.dataStr = phonesArray.get(pindx).toString();
                    // Only the first phone row gets the phone icon, so the following numbers line
                    // up under it without one.
                    if (pindx == 0) phone.obj = FontAwesome.Icon.faw_phone;
                    else phone.obj = null;

                    adapterArray.add(phone);
                }

                if(dataObject.has("website") && !dataObject.isNull("website") && !dataObject.getString("website").isEmpty()) {
                    ItemObj website = new ItemObj("", dataObject.getString("website"), 26, "website", false, false, -1);
                    website.obj = FontAwesome.Icon.faw_chrome;

                    adapterArray.add(website);
                }

                if(dataObject.has("email") && !dataObject.isNull("email") && !dataObject.getString("email").isEmpty()) {
                    ItemObj email = new ItemObj("", dataObject.getString("email"), 26,"email",false,false,-1);
                    email.obj = FontAwesome.Icon.faw_envelope;

                    adapterArray.add(email);
                }

                // work_schedule
                if(dataObject.has("work_schedule") && !dataObject.isNull("work_schedule")) {
                    // Keys are "all" and/or the day numbers "1" to "7"; other keys are ignored.
                    JSONObject schedule = dataObject.getJSONObject("work_schedule");

                    FontAwesome.Icon scheduleIcon = FontAwesome.Icon.faw_clock;

                    // only the first schedule row gets the icon
                    int icnIndx = 0;
                    if (schedule.has("all")) {
                        JSONObject daySchedule = (JSONObject) schedule.get("all");

                        JSONObject dtObj = new JSONObject();
                        dtObj.put("desc", daySchedule.getString("start") + " - " + daySchedule.getString("end"));
                        // The break range goes into subdesc only when "nobreak" is present and
                        // false; without the key no break line is shown.
                        if (daySchedule.has("nobreak") && !daySchedule.getBoolean("nobreak")) {
                            dtObj.put("subdesc", daySchedule.getString("bstart") + " - " + daySchedule.getString("bend"));
                        }

                        ItemObj dt = new ItemObj("", getResources().getString(R.string.workdays_all), 27, "work_schedule", false, false, -1);
                        dt.obj = scheduleIcon;
                        dt.dataStr = dtObj.toString();
                        adapterArray.add(dt);
                        icnIndx = 1;
                    }

                    // Days are visited in numeric order 1 to 7, regardless of key order in the
                    // JSON.
                    for (int i1 = 1; i1 <= 7; i1++) {
                        if (schedule.has(String.valueOf(i1))) {
                            JSONObject daySchedule = (JSONObject) schedule.get(String.valueOf(i1));
                            FontAwesome.Icon nIcon = icnIndx == 0 ? scheduleIcon : null;

                            JSONObject dtObj = new JSONObject();
                            dtObj.put("desc", daySchedule.getString("start") + " - " + daySchedule.getString("end"));
                            if (daySchedule.has("nobreak") && !daySchedule.getBoolean("nobreak")) {
                                dtObj.put("subdesc", daySchedule.getString("bstart") + " - " + daySchedule.getString("bend"));
                            }

                            // The label comes from string resources named workdays_1 to
                            // workdays_7, looked up by name at run time, so those resources must
                            // exist for every day key used.
                            String dayNameText = getResources().getString(getResources().getIdentifier("workdays_" + String.valueOf(i1), "string", getPackageName()));
                            ItemObj dt = new ItemObj("", dayNameText, 27, "work_schedule", false, false, -1);
                            dt.obj = nIcon;
                            dt.dataStr = dtObj.toString();

                            icnIndx = 1;
                            adapterArray.add(dt);
                        }
                    }
                }

                //location
                if (!dataObject.isNull("latitude") || !dataObject.isNull("longitude") || !dataObject.isNull("address")) {
                    String adresText = "";
                    if (!dataObject.isNull("address")) adresText = dataObject.getString("address");

                    ItemObj dealerlocation = new ItemObj("", adresText, 28, "location", false, false, -1);
                    JSONObject locObj = new JSONObject();
                    // Coordinates are stored only as a pair; with just one of them or only an
                    // address, dataStr is left unset and the row shows the address text alone.
                    if (!dataObject.isNull("latitude") && !dataObject.isNull("longitude")) {
                        locObj.put("latitude", dataObject.getString("latitude"));
                        locObj.put("longitude", dataObject.getString("longitude"));
                        locObj.put("address", adresText);

                        dealerlocation.dataStr = locObj.toString();
                    }

                    dealerlocation.obj = FontAwesome.Icon.faw_map_marker;
                    adapterArray.add(dealerlocation);
                }
            } catch(JSONException e){
                // The error is only logged; the screen still shows whatever rows were built.
                Log.d("MyActivity", "JSONException e = " + e.toString());
            }
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayout noData = (LinearLayout) findViewById(R.id.noData_layout);
        // The adapter is created only when there are rows; otherwise the list stays hidden and
        // gets no adapter.
        if (adapterArray.size() > 0) {
            noData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);

            recyclerView.setLayoutManager(layoutManager);
            recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
            recycleViewAdapter.setOnClick(this);

            recyclerView.setAdapter(recycleViewAdapter);
        }
        else {
            noData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        if (item.type == 25) {
            // The row's title is taken as the number, and it is stored in the field because the
            // sheet's listeners run later.
            phoneNumber = item.title;

            showContactOptionsBottomSheet(phoneNumber);

            ApiRestClient.logCompanyContact(dealerId);
        }
        else if (item.type == 29) {
            // Tapped social rows are dispatched by key, with dataStr holding the account part that
            // is appended to each base URL.
            if (item.key.equals("instagram")) { //instagram
                Uri uri = Uri.parse("http://instagram.com/_u/" + item.dataStr);

                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                // Restricting the intent to the app's package throws ActivityNotFoundException
                // when the app is absent, which falls back to the plain profile URL in any
                // handler.
                instagramIntent.setPackage("com.instagram.android");

                try {
                    startActivity(instagramIntent);
                } catch (ActivityNotFoundException e) {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + item.dataStr));
                    startActivity(in);
                }
            }
            else if (item.key.equals("facebook")) { //facebook
                PackageManager packageManager = getPackageManager();
                String url = "https://www.facebook.com/" + item.dataStr;

                try {
                    // NameNotFoundException here means the app is not installed, and the catch
                    // opens the web URL instead.
                    PackageInfo versionInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
                    String foo_url = "";
                    if (versionInfo.versionCode >= 3002850) { //newer versions of fb app
                        foo_url = "fb://facewebmodal/f?href=" + url;
                    } else { //older versions of fb app
                        foo_url = "fb://page/1000000000000000";
                    }

                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                    facebookIntent.setData(Uri.parse(foo_url));
                    boolean activated = facebookIntent.resolveActivity(getPackageManager()) != null;
                    if (activated) {
                        startActivity(facebookIntent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (PackageManager.NameNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            else if (item.key.equals("youtube")) { //youtube
                String url1 = "";
                if (item.dataStr.contains("channel/")) url1 = "https://www.youtube.com/" + item.dataStr;
                else url1 = "https://www.youtube.com/@" + item.dataStr;

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.google.android.youtube");
                    intent.setData(Uri.parse(url1));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url1));
                    startActivity(intent);
                }
            }

            // Logged once per tap on a social row, even if its key matched none of the three
            // networks.
            ApiRestClient.logCompanyContact(dealerId);
        }
        else if (item.type == 26) {
            if (item.key.equals("website")) {
                //открыть ссылку
                Uri uri = Uri.parse(item.title);
                if (!item.title.startsWith("http://") && !item.title.startsWith("https://"))
                    uri = Uri.parse("http://" + item.title);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            else if (item.key.equals("email")) {
                // написать письмо
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", item.title, null));
                // Subject and body are set empty, and the chooser lets the user pick the mail app,
                // titled with the write_email string.
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.write_email)));
            }

            // Website and e-mail taps are logged the same way as phone and social taps.
            ApiRestClient.logCompanyContact(dealerId);
        }
    }



    /**
     * A new sheet is created on each call, with the number passed as its "title" argument.
     */
    public void showContactOptionsBottomSheet(String phone) {
        bottomSheetFragment = new BottomSheetContactFragment(this);

        Bundle addBundle = new Bundle();
        addBundle.putString("title", phone);

        bottomSheetFragment.setArguments(addBundle);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    @Override
    public void bottomSheetDone(View sheetView) {
        LinearLayout callActionLt = sheetView.findViewById(R.id.call_action_lt);
        callActionLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listener reads phoneNumber at click time rather than capturing it when the
                // sheet is built.
                onCall(phoneNumber);
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout copyActionLt = sheetView.findViewById(R.id.copy_action_lt);
        copyActionLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.copyToClipboard(CompanyContactActivity.this, phoneNumber, getResources().getString(R.string.number_copied));
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout smsActionLt = sheetView.findViewById(R.id.sms_action_lt);
        smsActionLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the messaging app on an sms: URI with a preset body; a
                    // SecurityException shows an error dialog and leaves the sheet open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                    intent.putExtra("sms_body", getResources().getString(R.string.request_from_mashina));

                    startActivity(intent);
                    bottomSheetFragment.dismiss();
                } catch (SecurityException ex){
                    Utilities.showDialog(CompanyContactActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                }
            }
        });

        LinearLayout waActionLt = sheetView.findViewById(R.id.whatsapp_action_lt);
        waActionLt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is put into the WhatsApp send URL as is, with an empty text
                // parameter.
                String urls = "https://api.whatsapp.com/send?phone="+ phoneNumber +"&text=";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(urls));

                // The intent is bound to the WhatsApp package only when that app is installed;
                // otherwise a dialog explains it, and the sheet is dismissed in both cases.
                if (Utilities.isAppInstalled(CompanyContactActivity.this, "com.whatsapp")) {
                    browserIntent.setPackage("com.whatsapp");
                    startActivity(browserIntent);
                }
                else  Utilities.showDialog(CompanyContactActivity.this, getResources().getString(R.string.whatsapp_not_installed));

                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout waBusinessActionLt = sheetView.findViewById(R.id.whatsapp_business_action_lt);
        // The WhatsApp Business row is shown and wired only when that app is installed; otherwise
        // it is hidden and gets no listener.
        if (Utilities.isAppInstalled(CompanyContactActivity.this, "com.whatsapp.w4b")) {
            waBusinessActionLt.setVisibility(View.VISIBLE);
            waBusinessActionLt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String urls = "https://api.whatsapp.com/send?phone="+ phoneNumber +"&text=";
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(urls));
                    browserIntent.setPackage("com.whatsapp.w4b");
                    startActivity(browserIntent);

                    bottomSheetFragment.dismiss();
                }
            });
        }
        else waBusinessActionLt.setVisibility(View.GONE);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    public void onCall(String pnumber) {
        //откроем диалог на звонок
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // The number is trimmed and URI-encoded, so " +1 23 " becomes "tel:%2B1%2023" and
            // spaces or plus signs cannot break the URI.
            intent.setData(Uri.parse("tel:" + Uri.encode(pnumber.trim())));
            startActivity(intent);
        } catch (SecurityException e) {
            Utilities.showDialog(CompanyContactActivity.this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 123) {
            // With request code 123 and the first permission granted, the call is retried with the
            // last stored number; a denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) onCall(phoneNumber);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This screen name is reported to Firebase Analytics on every resume, not only on the
        // first display.
        String sname = "Контакты бизнеса";
        mFirebaseAnalytics.setCurrentScreen(this, sname, null);
    }
}
