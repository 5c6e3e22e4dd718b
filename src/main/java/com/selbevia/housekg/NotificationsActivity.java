/*
 * Shows the user's notifications in a paged list that loads 20 items at a time from the server and
 * adds more as the user scrolls to the bottom. onCreate sets up the list, the scroll listener and
 * swipe-to-refresh. onResume, onActivityResult and the refresh gesture reset curQueryOffset to 0
 * and call getList, which builds the query string for getNotifications. The scroll listener and
 * the response handlers share curQueryOffset, isLoadingData and dataArray: the listener moves the
 * offset forward and sets the flag, and the handlers clear the flag, replace or extend dataArray,
 * and move the offset back when a page fails. Tapping a row goes to onItemClick, which marks every
 * type except comment as read on the server and opens a screen chosen by the item's type.
 */
package com.selbevia.housekg;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.base.BaseActivity;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.BadgeStyle;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row taps from NotificationsAdapter once onCreate registers this activity with
 * setOnClick.
 */
public class NotificationsActivity extends BaseActivity implements NotificationsAdapter.OnItemClicked {

    private SharedData app;
    private Drawer result;
    private RecyclerView recyclerView;
    private NotificationsAdapter adapter;
    private CustomProgressDialog progressDialog;
    private JSONArray dataArray;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Blocks a second page load from starting while one is still in flight; the listener and
     * getNotifications set it, and the response handlers clear it.
     */
    private boolean isLoadingData = false;
    private LinearLayout noNotificationsLayout;

    //paging
    private int curQueryLimit;
    /**
     * Offset of the first item in the most recently requested page; after two scroll loads it is
     * 40, so the request sends offset=40&limit=20.
     */
    private int curQueryOffset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so this factory is in place before AppCompat would set
        // its own, since a LayoutInflater accepts only one factory; passing getDelegate() keeps
        // AppCompat's view creation working.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_notifications);
        setTitle(getResources().getString(R.string.notifications));

        app = (SharedData) getApplication();
        // The false argument selects the drawer entry without firing its click handling.
        drawer.setSelection(app.notificationsItem, false); //set selected drawer tab
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        noNotificationsLayout = (LinearLayout) findViewById(R.id.noNotifications_layout);

        IconicsDrawable iicon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_forum)
                .color(Color.GRAY)
                .sizeDp(24);
        ImageView ico = (ImageView) findViewById(R.id.notificationsImg);
        ico.setImageDrawable(iicon);

        curQueryLimit = 20;
        curQueryOffset = 0;

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with this same array, but a first-page response replaces dataArray
        // with a new array and passes it back through setData.
        dataArray = new JSONArray();
        adapter = new NotificationsAdapter(NotificationsActivity.this, dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        //Lazy load onScroll
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling (dy > 0) can trigger the next page.
                if (dy > 0) {
                    if (!isLoadingData && isLastItemDisplaying(recyclerView)) {
                        //List is at end
                        isLoadingData = true;
                        // The offset moves forward before the request so getList asks for the next
                        // page, for example 0 to 20; the failure handlers move it back.
                        curQueryOffset = curQueryOffset + curQueryLimit;
                        getList();
                    }
                }
            }
        });

        //SwipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting at offset 0 makes the response replace the list instead of appending
                // to it. A page still loading from an earlier scroll is then ignored by its
                // handler, because its captured offset no longer matches.
                curQueryOffset = 0;
                getList();
            }
        });
    }

    /**
     * Returns true only for a non-empty list whose last item is completely visible, for example
     * position 19 of 20 items; NO_POSITION means no item is fully shown.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks one notification as read by posting to the given path. If the response contains a
     * badge value that Utilities.isValidBadge accepts, that value is stored. Failures and JSON
     * errors are ignored, so the stored badge stays unchanged.
     */
    public void doReadByOwner(String slug) {
        ApiRestClient.post(slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jData = response.getJSONObject("data");
                        int badge = jData.getInt("badge");
                        if (Utilities.isValidBadge(String.valueOf(badge))) {
                            app.saveIntToPref("badge", badge);
                        }
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {}

        });
    }


    /**
     * For the second page this produces "offset=20&limit=20".
     */
    private void getList() {
        //now getting only notifications
        String param = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getNotifications(param);
    }

    private void getNotifications(String param) {
        // Set here as well because the refresh, resume and result paths call getList without going
        // through the scroll listener.
        isLoadingData = true;
        // Captured so each handler can tell whether a later reset has replaced its request.
        final int requestOffset = curQueryOffset;

        ApiRestClient.getAuth("/self/notifications?" + param, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response for a request that a later refresh replaced is dropped.
                if (requestOffset != curQueryOffset) return;
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jData = response.getJSONObject("data");

                        // count is compared as a string, so only the exact value "0" shows the
                        // empty state.
                        if (jData.getString("count").equals("0")) {
                            //no notifications
                            recyclerView.setVisibility(View.INVISIBLE);
                            noNotificationsLayout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noNotificationsLayout.setVisibility(View.GONE);
                            JSONArray jArray = new JSONArray(jData.getString("list"));
                            // An empty list alongside a non-zero count leaves the shown rows as
                            // they are.
                            if (jArray.length() > 0) {
                                // Because of the offset check at the top of this handler, this
                                // equals requestOffset. The first page replaces the rows and later
                                // pages are appended one object at a time.
                                if (curQueryOffset == 0) {
                                    dataArray = jArray;
                                } else {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        dataArray.put(jArray.getJSONObject(i));
                                    }
                                }
                                adapter.setData(dataArray);
                                // Rebinds every row, because replacing the array can change any
                                // position.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (requestOffset > 0) curQueryOffset -= curQueryLimit;
                } catch (JSONException e) {}

                // Reached after every object response, including a non-success outcome (whose page
                // is asked for again on the next scroll) or a JSON error. This reopens paging and
                // stops the refresh spinner.
                isLoadingData = false;
                // Stops the spinner whether the load came from a pull, a resume or a scroll.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // A response for a request that a later reset replaced leaves the state alone.
                if (requestOffset != curQueryOffset) return;
                // Step back so the same page is requested again on the next scroll.
                if (requestOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                if (requestOffset != curQueryOffset) return;
                // Step back so the same page is requested again on the next scroll.
                if (requestOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }



    /**
     * On RESULT_OK, reloads the first page and redraws the drawer badge from the stored value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            curQueryOffset = 0;
            getList(); //refresh list

            //refresh drawer badge
            String badgeTxt = "";
            int badgeColor = R.color.transparent;
            // The stored int is turned into a string only so it can be validated. An invalid value
            // leaves the badge text empty with a transparent color, which hides the badge.
            String stored_badge = String.valueOf(app.getIntFromPref("badge"));
            if (Utilities.isValidBadge(stored_badge)) {
                badgeTxt = app.getStringFromPref("badge");
                badgeColor = R.color.badgeCircle;
            }
            // The text color is transparent, so a valid badge shows as a colored circle without a
            // readable number.
            app.notificationsItem.withBadge(badgeTxt).withBadgeStyle(new BadgeStyle().withTextColor(Color.TRANSPARENT).withColorRes(badgeColor));
            drawer.updateItem(app.notificationsItem);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f", null);

        // Every resume reloads the first page, so rows show their current read state after
        // returning from a detail screen.
        curQueryOffset = 0;
        getList();

        //opened from a push notification
        Intent intent = getIntent();
        // The pushData extra marks a launch from a push message; cancelAll clears every
        // notification this app is showing.
        if (intent.hasExtra("pushData")) {
            drawer.setSelection(app.notificationsItem, false); //set selected drawer tab
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * Types not listed here do nothing. A missing key throws a JSONException that is swallowed, so
     * no screen opens, though a read request sent before that point has already gone out.
     */
    @Override
    public void onItemClick(int p, JSONObject item) {
        Intent intent = null;
        try {
            String type = item.getString("type");
            switch (type) {
                // Opens the ad at the tapped comment; this type is not marked read here.
                case "comment":
                    intent = new Intent(this, AdDetailActivity.class);
                    intent.putExtra("ad_id", item.getInt("ad_id"));
                    intent.putExtra("comment_id", item.getInt("comment_id"));
                    intent.putExtra("isAutoPush",true);
                    startActivity(intent);
                    break;

                case "archive_reminder":
                    doReadByOwner("/notification/" + item.getInt("id") + "/read");
                    intent = new Intent(this, AdDetailActivity.class);
                    intent.putExtra("ad_id", item.getInt("ad_id"));
                    startActivity(intent);
                    break;

                case "ad_block":
                    doReadByOwner("/notification/" + item.getInt("id") + "/read");
                    intent = new Intent(this, AdDetailActivity.class);
                    intent.putExtra("ad_id", item.getInt("ad_id"));
                    startActivity(intent);
                    break;

                case "marketing":
                    doReadByOwner("/notification/" + item.getInt("id") + "/read");
                    // Opens an external viewer only when url is present and not null; the item is
                    // marked read either way.
                    if (item.has("url") && !item.isNull("url")) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getString("url")));
                        startActivity(intent);
                    }
                    break;

                case "product_expired":
                    doReadByOwner("/notification/" + item.getInt("id") + "/read");
                    intent = new Intent(this, AdDetailActivity.class);
                    intent.putExtra("ad_id", item.getInt("ad_id"));
                    // product_id is optional and passed only when present and not null.
                    if (item.has("product_id") && !item.isNull("product_id")) {
                        intent.putExtra("product_id", item.getInt("product_id"));
                    }
                    startActivity(intent);
                    break;

                case "balance":
                    // Uses ApiRestClient's own doReadByOwner together with the application object,
                    // instead of this activity's method.
                    ApiRestClient.doReadByOwner("/notification/" + item.getInt("id") + "/read", app);
                    intent = new Intent(this, UserBalanceActivity.class);
                    startActivity(intent);
                    break;
            }

        } catch (JSONException e) {}

    }

}
