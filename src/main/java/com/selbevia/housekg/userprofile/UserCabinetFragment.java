/*
 * Shows the signed-in user's cabinet: profile, balance, House Plus state, company block, realty
 * reports and a horizontal strip of the user's own ads filtered by status tabs. onCreateView
 * builds the views and adapters once, then calls getMyAdsCount, which loads /self/account. A call
 * with no extra parameters caches the profile in preferences and passes the data to buildSelfInfo,
 * which rebuilds the tabs from the counters and fills every profile section. A tab change calls
 * getMyAdsCount with a status filter, which only refreshes the ad strip and its count.
 * myadsJsonArray and userInfoData are shared between the loaders and the click handlers, and the
 * host activity is cast to AdsListActivity.
 */
package com.selbevia.housekg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdStatsActivity;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.AdsListAdapter;
import com.selbevia.housekg.ads.MyAdsActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.company.CompanyDetailActivity;
import com.selbevia.housekg.company.CreateCompanyActivity;
import com.selbevia.housekg.company.EditCompanyActivity;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.UserAdModel;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.pages.DocumentPickerActivity;
import com.selbevia.housekg.realtycheck.RealEstateCheckActivity;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import com.selbevia.housekg.userpages.favorites.FavoritesListFragment;
import com.google.android.material.tabs.TabLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements two click callbacks: one receives ItemObj rows from the reports list, the other
 * receives JSONObject ads from the ads adapter.
 */
public class UserCabinetFragment extends Fragment implements RecycleViewAdapter.OnItemClicked, AdsListAdapter.OnItemClicked{
    /**
     * Whole-unit balance, rounded in buildSelfInfo and passed to UserBalanceActivity as the
     * "balance" extra.
     */
    private int balance;
    /**
     * Captured in onCreateView and used as the Context for every Intent and resource lookup
     * afterwards.
     */
    private Activity activity;
    private View view;
    private RecycleViewAdapter myReportsAdapter;
    /**
     * Backing list handed to myReportsAdapter; buildSelfInfo and onActivityResult change it in
     * place and then notify the adapter.
     */
    private List<ItemObj> realtyReportsArray = new ArrayList<>();
    private Button buy_realty_report_btn;
    /**
     * The "data" object from the last full load, kept for the settings screen and company actions.
     */
    private JSONObject userInfoData;
    private AdsListAdapter similarAdsAdapter;
    private LinearLayout myads_lt;
    private TextView look_all_total_count_txt;
    private LinearLayout no_ads_lt;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedData app;
    private TabLayout tabLayout;

    /**
     * Builds an instance with an empty arguments bundle.
     */
    public static UserCabinetFragment newInstance(int tab)
    {
        UserCabinetFragment instance = new UserCabinetFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs before onCreateView, so app is set before the adapters and click handlers use it.
        app = (SharedData)getActivity().getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a second onCreateView returns the same hierarchy without
        // rebuilding adapters or starting another load.
        if(view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.activity_user_cabinet, container, false);
        activity = getActivity();

        RecyclerView myReportsRv = view.findViewById(R.id.myreports_rv);
        myReportsRv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        myReportsRv.setLayoutManager(layoutManager);
        myReportsAdapter = new RecycleViewAdapter(activity, realtyReportsArray);
        // Report row taps arrive at onItemClick(int, ItemObj).
        myReportsAdapter.setOnClick(this);
        myReportsRv.setAdapter(myReportsAdapter);

        buy_realty_report_btn = view.findViewById(R.id.buy_realty_report_btn);
        buy_realty_report_btn.setOnClickListener(v -> {
            Intent it = new Intent(activity, RealEstateCheckActivity.class);
            startActivity(it);
        });
        Button fill_balance_btn = view.findViewById(R.id.fill_balance_btn);
        fill_balance_btn.setOnClickListener(v -> {
            Intent it = new Intent(activity, UserBalanceActivity.class);
            it.putExtra("balance", balance);
            startActivity(it);
        });
        Button postad_btn = view.findViewById(R.id.postad_btn);
        postad_btn.setOnClickListener(v -> {
            AdsListActivity activity1 = (AdsListActivity)activity;
            activity1.postaAdWizard();
        });
        TextView add_ad_txt = view.findViewById(R.id.add_ad_txt);
        add_ad_txt.setOnClickListener(v -> {
            AdsListActivity activity1 = (AdsListActivity)activity;
            activity1.postaAdWizard();
        });

        tabLayout = view.findViewById(R.id.tabLayout);
        no_ads_lt = view.findViewById(R.id.no_ads_lt);
        RecyclerView similarAdsRv = view.findViewById(R.id.my_ads_rv);
        similarAdsRv.setHasFixedSize(true);
        RecyclerView.LayoutManager similarAdsLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        similarAdsRv.setLayoutManager(similarAdsLayoutManager);
        RelativeLayout look_all_rt = view.findViewById(R.id.look_all_rt);
        // Opens the full list of the user's ads, passing the counter entry of the selected tab
        // plus the whole counter array.
        look_all_rt.setOnClickListener(view -> {
            Intent it = new Intent(getContext(), MyAdsActivity.class);
            try {
                // With no tab selected the position is -1, get throws, and the activity starts
                // without the extras.
                it.putExtra("selectedData", myadsJsonArray.get(tabLayout.getSelectedTabPosition()).toString());
                it.putExtra("data", myadsJsonArray.toString());
            } catch (JSONException e) {

            }
            // Every launch here uses request code 1, and onActivityResult does not check the code,
            // so any RESULT_OK return reloads the cabinet.
            startActivityForResult(it, 1);
        });
        look_all_total_count_txt = look_all_rt.findViewById(R.id.look_all_total_count_txt);
        similarAdsAdapter = new AdsListAdapter(activity, new ArrayList<Object>());
        similarAdsAdapter.setIsMyAds(false, app);
        // The cast to JSONObject makes this call resolve to the onItemClick(int, Object) overload,
        // which opens the ad details.
        similarAdsAdapter.setOnClick((position, object) -> onItemClick(position, (JSONObject) object));
        similarAdsAdapter.setIsHorizontalLayout(true, this, app);
        similarAdsRv.setAdapter(similarAdsAdapter);

        myads_lt = view.findViewById(R.id.myads_lt);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull to refresh does a full unfiltered load, which also rebuilds the tabs and so
            // resets the selected tab to the first one.
            getMyAdsCount("");
        });
        getMyAdsCount("");

        return view;
    }
    /**
     * Counter entries from UserAdModel.populateAdsList, one per tab, each read for "name", "value"
     * and "status"; the tab position indexes into it.
     */
    private JSONArray myadsJsonArray = new JSONArray();
    private void getMyAdsCount(final String params) {
        // params is appended to the query, e.g. "&status=2" gives
        // "/self/account?limit=20&status=2"; the strip shows at most the 20 ads the server
        // returns.
        ApiRestClient.getAuth("/self/account?limit=20" + params, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response != null) {
                        if(response.has("outcome") && response.getString("outcome").equals("success")) {

                            JSONObject data = response.getJSONObject("data");
                            // Only the unfiltered load refreshes the profile and tabs; a filtered
                            // load from a tab change updates only the ad strip.
                            if(params.isEmpty()) {
                                // Round-trips through a string to get a separate copy, so removing
                                // "counters" and "ads" from it does not strip them from data,
                                // which buildSelfInfo and the ad list below still read.
                                JSONObject tmpData = new JSONObject(data.toString());
                                tmpData.remove("counters");
                                tmpData.remove("ads");
                                app.saveStringToPref("selfInfoData", tmpData.toString());

                                buildSelfInfo(data);
                            }

                            // Needs myadsJsonArray to be filled already; on the first load
                            // buildSelfInfo fills it just above. If it is empty or no tab is
                            // selected, this throws, the exception is logged, and the strip is not
                            // updated.
                            JSONObject selectedTab = myadsJsonArray.getJSONObject(tabLayout.getSelectedTabPosition());
                            // The "see all" count is the counter value for the selected tab, not
                            // the number of ads returned, which is capped at 20.
                            look_all_total_count_txt.setText(String.valueOf(selectedTab.getInt("value")));
                            if(data.has("ads") && data.getJSONObject("ads").getJSONArray("list").length() > 0) {
                                JSONArray ads = data.getJSONObject("ads").getJSONArray("list");
                                // One AdModel is reused, and its build result for each raw ad JSON
                                // is stored in the adapter list.
                                AdModel ad = new AdModel(activity, app);
                                List<Object> obj = new ArrayList<>();
                                for(int i=0; i < ads.length(); i++) {
                                    obj.add(ad.build((JSONObject) ads.get(i)));
                                }
                                similarAdsAdapter.setData(obj);
                                similarAdsAdapter.notifyDataSetChanged();

                                myads_lt.setVisibility(View.VISIBLE);
                                no_ads_lt.setVisibility(View.GONE);
                            } else {
                                myads_lt.setVisibility(View.GONE);
                                no_ads_lt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Log.d("MyActivity", "JSONException ex = " + ex);
                }
                // Placed after the try block, so the refresh spinner stops whether parsing
                // succeeds, throws, or the outcome is not "success".
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // The other response callbacks do nothing beyond stopping the spinner, so an array
                // body or a failed request leaves the screen as it was.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void buildSelfInfo(JSONObject data) {
        // Any JSONException, for example a missing "image", "counters" or "reports" key, ends the
        // method at that point, so later sections and the menu update are skipped.
        try {
            myadsJsonArray = UserAdModel.populateAdsList(activity, data.getJSONObject("counters"));
            // The listener is removed first because adding the first tab to an empty TabLayout
            // selects it; otherwise that selection would fire onTabSelected and start an extra
            // filtered request on every full load.
            tabLayout.setOnTabSelectedListener(null);
            tabLayout.removeAllTabs();
            for(int i=0;i < myadsJsonArray.length(); i++) {
                JSONObject jsonObject = myadsJsonArray.getJSONObject(i);
                // Title joins the counter name and its count, e.g. name "X" with value 5 gives "X
                // - 5"; the status goes into the tag for filtering.
                String tabTitle = jsonObject.getString("name") + " - " + jsonObject.getInt("value");
                TabLayout.Tab tab = tabLayout.newTab().setText(tabTitle);
                tab.setTag(jsonObject.getInt("status"));
                tabLayout.addTab(tab);
            }
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The tag holds the counter's "status" int, so a tag of 2 requests
                    // "&status=2".
                    getMyAdsCount("&status=" + tab.getTag());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            userInfoData = data;
            LinearLayout userinfo_lt = view.findViewById(R.id.userinfo_layout);
            userinfo_lt.setOnClickListener(view -> {
                Intent it = new Intent(getContext(), UserSettingsActivity.class);
                if(userInfoData != null) {
                    it.putExtra("userdata", userInfoData.toString());
                }
                startActivity(it);
            });
            ImageView userImg = userinfo_lt.findViewById(R.id.user_image);
            int placeHolderResId = R.drawable.account_avatar_ic;
            // Loads the medium-size avatar, using the same drawable while loading and on error.
            Ion.with(userImg).placeholder(placeHolderResId).error(placeHolderResId).load(userInfoData.getJSONObject("image").getString("medium"));
            TextView username_txt = userinfo_lt.findViewById(R.id.username_txt);
            TextView phone_txt = userinfo_lt.findViewById(R.id.phone_txt);
            // An absent or JSON-null name shows as empty text.
            String username = userInfoData.isNull("name") ? "" : userInfoData.getString("name");
            username_txt.setText(username);

            RelativeLayout house_plus_rt = view.findViewById(R.id.house_plus_rt);
            house_plus_rt.setOnClickListener(view -> {
                Intent createHousePlusIt = new Intent(activity, CreateHousePlusActivity.class);
                startActivityForResult(createHousePlusIt, 1);
            });
            TextView house_plus_title_txt = house_plus_rt.findViewById(R.id.house_plus_title_txt);
            // The House Plus end date comes from the app's stored user object, not from this
            // response.
            if(app.isHousePlus()) {
                JSONObject plusJsonObject = app.getUserObject().getJSONObject("plus");
                String endDate = plusJsonObject.getString("end");
                house_plus_title_txt.setText(activity.getResources().getString(R.string.active_till, Utilities.parseToNameDate(endDate)));
            } else {
                house_plus_title_txt.setText(activity.getResources().getString(R.string.go_to_auto_business));
            }


            TextView balance_txt = view.findViewById(R.id.balance_txt);
            if(!userInfoData.isNull("balance")) {
                // The balance arrives as a string and is rounded to the nearest whole unit, e.g.
                // "150.6" gives 151 and "150.4" gives 150, shown as "151 " plus the units string.
                float tmpBalance = Float.parseFloat(userInfoData.getString("balance"));
                balance = Math.round(tmpBalance);
                balance_txt.setText(balance + " " + activity.getResources().getString(R.string.edinits) );
            } else {
                balance_txt.setText("");
            }

            TextView prof_acc_num_lbl_txt = view.findViewById(R.id.profile_account_number_label_txt);
            prof_acc_num_lbl_txt.setText(activity.getResources().getString(R.string.profile_account_number) + ":");
            TextView profile_account_number_txt = view.findViewById(R.id.id_txt);
            profile_account_number_txt.setText(app.getUserId_2());

            List<String> phones = new ArrayList<>();
            if(!userInfoData.isNull("phones")) {
                JSONArray phs = userInfoData.getJSONArray("phones");
                for(int j= 0; j < phs.length(); j++) {
                    // Adds a leading "+" when it is missing, e.g. "12345" becomes "+12345" and
                    // "+12345" stays unchanged.
                    String phone = phs.getString(j).charAt(0) == '+' ? phs.getString(j) : "+" + phs.getString(j);
                    phones.add(phone);
                }
                // The app's phone list is replaced only when "phones" is present and non-null.
                app.setPhones(phones);
            }
            // The contact line prefers the first phone, then the email, and otherwise stays blank.
            if(phones.size() > 0) {
                phone_txt.setText(phones.get(0));
            } else if(!userInfoData.isNull("email")) {
                phone_txt.setText(userInfoData.getString("email"));
            } else {
                phone_txt.setText("");
            }

            // The socket is opened with the account hash only once: only when no socket exists yet
            // and the hash is present.
            if(!userInfoData.isNull("hash") && app.getSocket() == null) {
                app.socketConnect(userInfoData.getString("hash"));
            }

            LinearLayout create_company_lt = view.findViewById(R.id.create_company_lt);
            LinearLayout edit_company_lt = view.findViewById(R.id.edit_company_lt);



            final ImageButton company_stat_btn = view.findViewById(R.id.company_stat_btn);
            final ImageButton company_settings_btn = view.findViewById(R.id.company_settings_btn);

            // A "dealer" object switches the company block into edit mode with stats and settings
            // buttons; without it only the create-company entry is shown.
            if(userInfoData.has("dealer")) {
                view.findViewById(R.id.my_company_layout).setVisibility(View.VISIBLE);
                create_company_lt.setVisibility(View.GONE);
                edit_company_lt.setVisibility(View.VISIBLE);

                JSONObject dealerJsonObject = userInfoData.getJSONObject("dealer");
                company_stat_btn.setVisibility(View.VISIBLE);
                company_stat_btn.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, AdStatsActivity.class);
                    intent.putExtra("slug", "business/stats");
                    startActivity(intent);
                });

                company_settings_btn.setVisibility(View.VISIBLE);
                company_settings_btn.setOnClickListener(view -> {
                    Intent intent = new Intent(activity, EditCompanyActivity.class);
                    intent.putExtra("data", dealerJsonObject.toString());
                    startActivityForResult(intent, 1);
                });

                TextView company_name_txt = view.findViewById(R.id.company_name_txt);
                company_name_txt.setText(dealerJsonObject.getString("name"));
                TextView company_desc_txt = view.findViewById(R.id.company_desc_txt);
                // A null plan_id means no active plan; the same check below turns a tap on the
                // company into a dialog instead of opening its details.
                if(dealerJsonObject.isNull("plan_id")) {
                    company_desc_txt.setText(Html.fromHtml(getResources().getString(R.string.company_plan_expired)));
                } else {
                    company_desc_txt.setText(getResources().getString(R.string.plan) + ": " + dealerJsonObject.getString("plan"));

                    TextView company_plan_end_txt = view.findViewById(R.id.company_plan_end_txt);
                    // Plan end is shown as sent by the server, without date formatting.
                    company_plan_end_txt.setText(Utilities.toCamelCase(getResources().getString(R.string.to_range)) + ": " + dealerJsonObject.getString("plan_end"));
                }

                ImageView company_logo_view = view.findViewById(R.id.magazine_logo_img);
                int cLogoPlaceHolderResId = R.drawable.account_avatar_ic;
                Ion.with(company_logo_view).placeholder(cLogoPlaceHolderResId).error(cLogoPlaceHolderResId).load(dealerJsonObject.getString("logo_path"));

                final JSONObject finalDealerJsonObject = dealerJsonObject;
                edit_company_lt.setOnClickListener(view -> {
                    try {
                        if (finalDealerJsonObject.isNull("plan_id")) {
                            // fromHtml then toString strips the markup so the dialog receives
                            // plain text.
                            Spanned sp = Html.fromHtml(getResources().getString(R.string.your_company_plan_expired));
                            Utilities.showDialog(activity, sp.toString());
                        } else {
                            Intent it = new Intent(activity, CompanyDetailActivity.class);
                            it.putExtra("dealer_id", finalDealerJsonObject.getInt("id"));
                            startActivity(it);
                        }
                    } catch(JSONException ex) {}
                });

                Button prolong_plan_btn = view.findViewById(R.id.prolong_plan_btn);
                prolong_plan_btn.setOnClickListener(view -> {
                    try {
                        Intent it = new Intent(activity, CreateCompanyActivity.class);
                        it.putExtra("dealer_id", finalDealerJsonObject.getInt("id"));
                        // plan_id is forwarded only when the dealer has one, so
                        // CreateCompanyActivity gets just the dealer id and name for an expired
                        // plan.
                        if(!finalDealerJsonObject.isNull("plan_id")) {
                            it.putExtra("plan_id", finalDealerJsonObject.getInt("plan_id"));
                        }
                        it.putExtra("name", finalDealerJsonObject.getString("name"));
                        startActivity(it);

                        Bundle params = new Bundle();
                        params.putString("content_type", "user_cabinet_page");
                        params.putString("item_id", userInfoData.getString("id"));

                    } catch(JSONException ex) {}
                });

                final Button company_verify_btn = view.findViewById(R.id.company_verify_btn);
                LinearLayout dealer_verified_lt = view.findViewById(R.id.dealer_verified_lt);
                // Hidden by default and shown only for verification status 1.
                dealer_verified_lt.setVisibility(View.GONE);
                if(dealerJsonObject.has("verification")) {
                    JSONObject verificationJsonObj = dealerJsonObject.getJSONObject("verification");
                    int status = verificationJsonObj.getInt("status");
                    // Status 1 shows the verified badge, which also opens the document picker; any
                    // other status shows the button with a status label.
                    if(status == 1) {
                        company_verify_btn.setVisibility(View.GONE);
                        dealer_verified_lt.setVisibility(View.VISIBLE);
                        dealer_verified_lt.setOnClickListener(view -> {
                            Intent it = new Intent(activity, DocumentPickerActivity.class);
                            startActivityForResult(it, 1);
                        });
                    } else {
                        company_verify_btn.setVisibility(View.VISIBLE);
                        String background = "@drawable/rounded_bg_type_";
                        String statusResourceId = "COMPANY_STATUS_" + status;
                        // The label text comes from a string resource named "COMPANY_STATUS_" plus
                        // the status, lower-cased, e.g. status 2 reads resource COMPANY_STATUS_2.
                        String status_txt = activity.getResources().getString(R.string.verification_status) + ": " + Utilities.getStringByIdName(activity, statusResourceId).toLowerCase();
                        // Status 0 maps to drawable rounded_bg_type_2 and status 2 to
                        // rounded_bg_type_3; the name is resolved at runtime through
                        // getIdentifier.
                        if(status == 0) {
                            background += "2";
                        } else if(status == 2){
                            background += "3";
                        }
                        int statDrawable = activity.getResources().getIdentifier(background, null, activity.getPackageName());
                        company_verify_btn.setBackground(activity.getResources().getDrawable(statDrawable));
                        company_verify_btn.setText(status_txt);
                    }
                }
                // The handler is set whether or not a verification object exists, so a visible
                // button always opens the document picker.
                company_verify_btn.setOnClickListener(view -> {
                    Intent it = new Intent(activity, DocumentPickerActivity.class);
                    startActivityForResult(it, 1);
                });
            } else {
                company_stat_btn.setVisibility(View.GONE);
                company_settings_btn.setVisibility(View.GONE);
                view.findViewById(R.id.my_company_layout).setVisibility(View.VISIBLE);
                create_company_lt.setVisibility(View.VISIBLE);
                edit_company_lt.setVisibility(View.GONE);

                Button create_company_btn = view.findViewById(R.id.create_company_btn);
                create_company_btn.setOnClickListener(view -> {
                    Intent it = new Intent(activity, CreateCompanyActivity.class);
                    startActivityForResult(it, 1);

                    try {
                        Bundle params = new Bundle();
                        params.putString("content_type", "user_cabinet_page");
                        params.putString("item_id", userInfoData.getString("id"));
                    } catch(JSONException ex) {}
                });
            }

            LinearLayout myreports_lt = view.findViewById(R.id.myreports_layout);
            // The reports section appears only when the app's "products" map has the key "22".
            boolean myReportsAccess = app.getMapData("products").containsKey(String.valueOf(22));
            if(myReportsAccess) {
                JSONObject reportsJsonObject = userInfoData.getJSONObject("reports");
                JSONArray reports = reportsJsonObject.getJSONArray("list");
                // Cleared before refilling, so repeated full loads replace the rows instead of
                // appending duplicates.
                realtyReportsArray.clear();
                for(int i=0; i < reports.length(); i++) {
                    JSONObject report = reports.getJSONObject(i);
                    String repTitle = report.isNull("code") ? "" :  report.getString("code");
                    String repAddress = report.isNull("address") ? "" : report.getString("address");
                    // Type 42 marks a report row; onItemClick(int, ItemObj) branches on it, and
                    // the raw report JSON is kept in dataStr for that handler.
                    ItemObj item = new ItemObj(repTitle, repAddress, 42, "", false, false, 0);
                    item.dataStr = report.toString();
                    realtyReportsArray.add(item);
                }
                if(realtyReportsArray.size() > 0) {
                    TextView allreportsBtn = view.findViewById(R.id.all_reports_btn);
                    allreportsBtn.setVisibility(View.VISIBLE);
                    allreportsBtn.setOnClickListener(view -> {
                        Intent it = new Intent(activity, MyRealtyReportsActivity.class);
                        startActivity(it);
                    });
                }
                myReportsAdapter.setData(realtyReportsArray);
                myReportsAdapter.notifyDataSetChanged();
                myreports_lt.setVisibility(View.VISIBLE);
                buy_realty_report_btn.setVisibility(View.VISIBLE);
            } else {
                myreports_lt.setVisibility(View.GONE);
                buy_realty_report_btn.setVisibility(View.GONE);
            }
            // Assumes the host is AdsListActivity; the cast is outside the JSON catch, so another
            // host would throw here.
            AdsListActivity activity1 = (AdsListActivity)this.activity;
            activity1.updateLoginMenuItem();
        } catch (JSONException ex) {}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the host's menu items before inflating the cabinet menu, so only the settings
        // item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_user_cabinet, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The settings icon is drawn in code as a white 23dp material glyph instead of a drawable
        // resource.
        menu.findItem(R.id.menu_item_settings).setIcon(new IconicsDrawable(activity)
                .icon(GoogleMaterial.Icon.gmd_settings)
                .color(Color.WHITE)
                .sizeDp(23));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_settings) {
            Intent it = new Intent(activity, UserSettingsActivity.class);
            if(userInfoData != null) {
                it.putExtra("userdata", userInfoData.toString());
            }
            startActivity(it);
        }

        // Returns false even after starting settings, so the selection is not reported as
        // consumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            // A return flagged "company_verified" only switches the button to the pending state
            // (status 0, rounded_bg_type_2) without reloading; any other successful return clears
            // the reports and does a full reload.
            if(data != null && data.hasExtra("company_verified")) {
                final Button company_verify_btn = view.findViewById(R.id.company_verify_btn);
                String background = activity.getResources().getString(R.string.verification_status);
                String statusResourceId = "COMPANY_STATUS_0";
                String status_txt = background + ": " + Utilities.getStringByIdName(activity, statusResourceId).toLowerCase();
                int statDrawable = activity.getResources().getIdentifier("@drawable/rounded_bg_type_2", null, activity.getPackageName());
                company_verify_btn.setBackground(activity.getResources().getDrawable(statDrawable));
                company_verify_btn.setText(status_txt);
            } else {
                // Empties the report list before the reload so old rows are not shown while the
                // request runs.
                realtyReportsArray.clear();
                myReportsAdapter.notifyDataSetChanged();
                getMyAdsCount("");
            }
        }
    }

    @Override
    public void onItemClick(int position, Object object) {
        try{
            JSONObject jsonObject = (JSONObject) object;
            Intent it = new Intent(activity, AdDetailActivity.class);
            // Reads the "ad_id" field of the clicked ad JSON; a missing or non-integer id throws
            // and the tap does nothing.
            it.putExtra("ad_id", jsonObject.getInt("ad_id"));
            startActivityForResult(it, 1);

            Bundle params = new Bundle();
            params.putString("content_type", "ad_id");
            params.putString("item_id", jsonObject.getString("ad_id"));
        } catch(JSONException ex) {}
    }

    @Override
    public void onItemClick(int id, ItemObj obj) {
        try {
            if (obj.type == 42) {
                JSONObject reportJsonObject = new JSONObject(obj.dataStr);
                int stat = reportJsonObject.getInt("status");
                // A report with status 0 only shows an explanatory dialog; any other status opens
                // the PDF at its "url".
                if (stat == 0) {
                    Utilities.showDialog(activity, getResources().getString(R.string.eni_status_desc));
                } else {
                    String repUrl = reportJsonObject.getString("url");
                    Utilities.showPDF(activity, repUrl);
                }
            } else if(obj.type == 43) {
                Intent it = new Intent(activity, MyAdsActivity.class);
                // For type 43, the adapter position indexes myadsJsonArray. An out-of-range index
                // throws and the tap is ignored.
                it.putExtra("selectedData", myadsJsonArray.get(id).toString());
                it.putExtra("data", myadsJsonArray.toString());
                startActivityForResult(it, 1);
            }
        } catch (JSONException ex) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshUserCabinet is an app-wide flag; it is reset after one pass, so each request is
        // handled on a single resume.
        if(app.refreshUserCabinet) {
            // When the user is logged out, it refreshes the favorites list, opens the login page
            // and switches the host menu to the main item instead of loading the cabinet.
            if(!app.isLoggedIn) {
                FavoritesListFragment fragment = (FavoritesListFragment) ((AdsListActivity) activity).favoritesFragment;
                if(fragment != null) {
                    fragment.refreshView();
                }
                Utilities.openLoginPage(getContext());
                ((AdsListActivity) activity).setMenuItem(R.id.main_item);
            } else {
                getMyAdsCount("");
            }
            app.refreshUserCabinet = false;
        }
    }
}
