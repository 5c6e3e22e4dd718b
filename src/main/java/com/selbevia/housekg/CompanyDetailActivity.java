/*
 * Shows one dealer's profile with a paged two-column grid of that dealer's ads. The dealer JSON
 * comes from the "data" intent extra, or is fetched by id or by slug. buildAdDetailActivity then
 * fills the header, rating stars, review link, buttons and sale/rent tabs, and sets up the list.
 * Picking a tab sets filterParams, resets the offset and calls getAds. Scrolling to the last item
 * moves the offset on by one page and calls getAds again. isLoadingData stops overlapping page
 * loads, adsRequestSeq drops stale replies, and a failed page moves the offset back.
 */
package com.selbevia.housekg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.libs.SpacesItemDecoration;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.models.AdModel;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own tab listener and as the click handler for items in the ads grid.
 */
public class CompanyDetailActivity extends RootActivity implements TabLayout.OnTabSelectedListener, AdsListAdapter.OnItemClicked {
  /**
   * Base for the copy and share links; the dealer slug is appended to it.
   */
  private static final String HOUSE_KG = "https://www.realty-site.example/";
  /**
   * Set by getAd and again by buildAdDetailActivity; used in the ads URL and in the review
   * intents.
   */
  private int dealer_id;
  private String dealer_slug;
  private AppBarLayout appBarLayout;
  private TabLayout tabLayout;
  /**
   * True while a page request is in flight; the scroll listener checks it so a new page is not
   * requested until the current reply arrives.
   */
  private boolean isLoadingData = false;
  /**
   * Offset of the page last requested; 0 means the reply replaces the list instead of appending to
   * it.
   */
  private int curQueryOffset;
  private int curQueryLimit;
  private RecyclerView recyclerView;
  /**
   * Same list instance the adapter was given, so clearing or adding here changes what the grid
   * shows.
   */
  private List<Object> adArray;
  private AdsListAdapter adsListAdapter;
  private StaggeredGridLayoutManager staggeredGridLayoutManager;
  /**
   * JSON filter text built by doTabSelection; it stays null until a tab selection runs.
   */
  private String filterParams;
  private boolean isOwner;
  /**
   * Bumped by every getAds call; a reply whose captured number no longer matches is ignored, so
   * only the newest request changes the list, the offset or the loading flag.
   */
  private int adsRequestSeq;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Installed before super.onCreate because a LayoutInflater accepts only one factory, and this
    // one must be in place before the superclass sets up its own.
    LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
    super.onCreate(savedInstanceState);
    setContentViewWithCollapseToolbar(R.layout.content_company_detail);

    appBarLayout = findViewById(R.id.app_bar);
    Intent i = getIntent();
    try {
      // Sources are tried in order: a full JSON extra (no fetch, the view is logged by id), then a
      // numeric id, then a slug.
      if (i.hasExtra("data")) {
        JSONObject dataObj = new JSONObject(i.getStringExtra("data"));
        buildAdDetailActivity(dataObj);
        ApiRestClient.logCompany(dataObj.getInt("id"));
        dataObj.put("entity_type_id", 1);
      } else if (i.hasExtra("dealer_id")) getAd(i.getIntExtra("dealer_id", 0));
      else if (i.hasExtra("dealer_slug")) getAdBySlug(i.getStringExtra("dealer_slug"));
    } catch (JSONException e) {
      // A malformed extra is only logged, so the screen stays unfilled.
      Log.d("MyActivity", "buildAdList() JSONException e = " + e.toString());
    }

  }

  /**
   * Stores the id before the request. The screen is built only from a JSON object reply whose
   * "outcome" is "success"; every other reply leaves it empty.
   */
  private void getAd(int dealer_id) {
    this.dealer_id = dealer_id;
    ApiRestClient.get("/dealer/" + dealer_id + "?log_view=1", null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
            JSONObject dataObj = response.getJSONObject("data");
            buildAdDetailActivity(dataObj);
          }
        } catch (JSONException ignored) {
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
      }
    });
  }

  /**
   * Same as getAd but looked up by slug, also asking for categories; dealer_id is known only once
   * buildAdDetailActivity reads the reply.
   */
  private void getAdBySlug(String dealer_slug) {
    ApiRestClient.get("/dealer/slug/" + dealer_slug+"?log_view=1&categories=1", null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
            JSONObject dataObj = response.getJSONObject("data");
            buildAdDetailActivity(dataObj);
          }
        } catch (JSONException ignored) {
        }
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

      }
    });
  }

  /**
   * Any JSONException ends the whole setup silently at that point. For example, a missing
   * "logo_path" leaves the rating, buttons, tabs and ads list unset.
   */
  private void buildAdDetailActivity(final JSONObject dataObj) {
    try {
      dealer_id = dataObj.getInt("id");
      dealer_slug = dataObj.getString("slug");
      setTitle(dataObj.getString("name"));
      appBarLayout.setVisibility(View.VISIBLE);
      CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
      final String title = dataObj.getString("name");
      collapsingToolbarLayout.setTitle(title);
      collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.coll_toolbar_title);
      collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));

      // Picks the plain back icon only when the bar is fully collapsed. For example, with a scroll
      // range of 300, an offset of -300 matches and -299 does not.
      appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
          toolbar.setNavigationIcon(Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange() ? R.drawable.abc_ic_ab_back_material : R.drawable.dealer_back);
        }
      });
      // The placeholder is also used as the error image, and the dark variant is chosen in night
      // mode.
      int imgPlaceholderResource = R.drawable.no_image;
      if (Utilities.isNightMode()) imgPlaceholderResource = R.drawable.no_image_dark;
      // The banner is optional and shown only when present and not null, while the logo below is
      // read with getString, which throws if it is missing.
      if (dataObj.has("banner_path") && !dataObj.isNull("banner_path")) {
        ImageView banner = findViewById(R.id.banner_img);
        Ion.with(banner)
          .placeholder(imgPlaceholderResource)
          .error(imgPlaceholderResource)
          .load(dataObj.getString("banner_path"));
        banner.setVisibility(View.VISIBLE);
      }
      ImageView logo = findViewById(R.id.logo_img);
      Ion.with(logo)
        .placeholder(imgPlaceholderResource)
        .error(imgPlaceholderResource)
        .load(dataObj.getString("logo_path"));
      logo.setVisibility(View.VISIBLE);

      TextView title_txt = findViewById(R.id.title_txt);
      title_txt.setText(dataObj.getString("name"));
      TextView counter_txt = findViewById(R.id.counter_txt);
      // The plural string gets the count both for choosing the form and as its argument; a count
      // of 0 hides the counter instead.
      int count = dataObj.getInt("total_ad_count");
      String description = getResources().getQuantityString(R.plurals.number_of_ads, count, count);
      if (count == 0) {
        counter_txt.setVisibility(View.GONE);
      }
      else {
        counter_txt.setText(description);
      }

      // Defaults to 1 when the data carries no entity type; the final copy lets the click listener
      // below capture it.
      int entity_type_id = 1;
      if (dataObj.has("entity_type_id"))
        entity_type_id = dataObj.getInt("entity_type_id");

      final int entity_type_id_final = entity_type_id;

      LinearLayout rating_lt = findViewById(R.id.rating_lt);
      TextView rating_score_txt = findViewById(R.id.rating_score_txt);
      TextView rating_rate_count_txt = findViewById(R.id.rating_rate_count_txt);
      TableRow rating_value_tr = findViewById(R.id.rating_value_tr);
      Context context = getApplicationContext();
      // Null rating or review count is stored as 0 in dataObj so the parse below gets a number.
      // The changed object is what the contact screen later receives.
      if (dataObj.isNull("rating")) dataObj.put("rating", 0);
      if (dataObj.isNull("review_count")) dataObj.put("review_count", 0);
      // Shows at most one fraction digit with '.' whatever the locale: 4.0 gives "4" and 3.76
      // gives "3.8".
      DecimalFormat df = new DecimalFormat("0.#");
      DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
      decimalFormatSymbols.setDecimalSeparator('.');
      df.setDecimalFormatSymbols(decimalFormatSymbols);
      final float rating_str = Float.parseFloat(dataObj.getString("rating"));
      // Cleared first so the loop always leaves exactly five stars in the row.
      rating_value_tr.removeAllViews();
      if (rating_str == 0) rating_score_txt.setVisibility(View.GONE);
      else rating_score_txt.setText(df.format(Double.parseDouble(String.valueOf(rating_str))));

      // All five stars share one LayoutParams object. Stars up to Math.round(rating) are filled,
      // so 3.5 fills four and 3.4 fills three; an unrated dealer gets a 5 px bottom margin.
      TableRow.LayoutParams lp = new TableRow.LayoutParams(Utilities.dpToPx(context, 16), Utilities.dpToPx(context, 16));
      for (int i = 1; i <= 5; i++) {
        ImageView iv = new ImageView(context);
        lp.setMargins(0, 0, Utilities.dpToPx(context, 3), rating_str == 0 ? 5 : 0);
        iv.setImageResource(i <= Math.round(rating_str) ? R.drawable.star_filled : R.drawable.star_empty);
        iv.setLayoutParams(lp);
        rating_value_tr.addView(iv);
      }
      // Ownership is checked against the signed-in user's info saved in prefs. An owner gets no
      // message button, and the review count is shown only once there is a rating.
      isOwner = false;
      Button write_btn = findViewById(R.id.write_btn);
      if(app.getStringFromPref("selfInfoData") != null && Utilities.isDealerOwner(dealer_id, new JSONObject(app.getStringFromPref("selfInfoData")))) {
        write_btn.setVisibility(View.GONE);
        rating_rate_count_txt.setVisibility(View.GONE);
        isOwner = true;
        if (rating_str > 0) {
          Spanned countOfReviews = Html.fromHtml(getResources().getQuantityString(R.plurals.review_based_count, dataObj.getInt("review_count"), dataObj.getInt("review_count")));
          rating_rate_count_txt.setText(new SpannableStringBuilder(countOfReviews));
          rating_rate_count_txt.setVisibility(View.VISIBLE);
        }
      }
      else {
        // For other users the link text is the server's own text or a default, replaced by the
        // edit title when they already left a review. It is drawn bold and underlined, and once a
        // rating exists it becomes the review count instead.
        String text = "";
        if (dataObj.has("leave_text_string")) text = dataObj.getString("leave_text_string");
        else text = getResources().getString(R.string.leave_review);
        if (dataObj.has("my_review")) text = getResources().getString(R.string.review_edit_title);

        String html = "<b><u>" + text + "</u></b>";
        if (rating_str != 0)
          html = getResources().getQuantityString(R.plurals.review_based_count, dataObj.getInt("review_count"), dataObj.getInt("review_count"));

        Spanned countOfReviews = Html.fromHtml(html);

        rating_rate_count_txt.setText(new SpannableStringBuilder(countOfReviews));
        rating_rate_count_txt.setVisibility(View.VISIBLE);
        write_btn.setVisibility(View.VISIBLE);
        // Opens a chat addressed by the dealer's user hash; without that key the tap does nothing.
        write_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              Intent intent = new Intent(CompanyDetailActivity.this, ChatActivity.class);
              intent.putExtra("to_uh", dataObj.getString("user_hash"));
              startActivity(intent);

            } catch (JSONException ignored) {
            }
          }
        });
        // The "isAutoPush" extra opens the rating screen right away, but only for users who do not
        // own the dealer.
        if (getIntent().getBooleanExtra("isAutoPush", false)) {
          openRatingsView(rating_str, entity_type_id, isOwner);
        }
      }
      // Reads the isOwner field at tap time rather than a copy taken here.
      rating_lt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openRatingsView(rating_str, entity_type_id_final, isOwner);
        }
      });
      rating_lt.setVisibility(View.VISIBLE);

      // A null description becomes empty, and then the "more" button keeps its layout visibility
      // and gets no click handler.
      final String description_str = dataObj.isNull("description") ? "" : dataObj.getString("description");
      TextView desc_txt = findViewById(R.id.desc_txt);
      desc_txt.setText(description_str);
      if (!description_str.isEmpty()) {
        Button desc_btn = findViewById(R.id.more_btn);
        desc_btn.setPaintFlags(desc_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        desc_btn.setVisibility(View.VISIBLE);
        desc_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(CompanyDetailActivity.this, CompanyAboutActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("description", description_str);
            startActivity(intent);
          }
        });
      }
      Button contact_btn = findViewById(R.id.contact_btn);
      contact_btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(CompanyDetailActivity.this, CompanyContactActivity.class);
          // The contact screen receives the whole dealer JSON, including any rating defaults
          // written above.
          intent.putExtra("data", dataObj.toString());
          startActivity(intent);
        }
      });

      // firstTabIndex ends as 1 when there is a sale tab, 2 when there is only a rent tab, and 0
      // when there is neither. With no sales and 5 rentals the single tab sits at position 0, yet
      // the value 2 later loads the rent filter.
      tabLayout = findViewById(R.id.tabLayout);
      int firstTabIndex = 0;
      if (dataObj.has("sale_ad_count") && !dataObj.isNull("sale_ad_count") && dataObj.getInt("sale_ad_count") > 0) {
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.sell).toUpperCase()+ " - "+dataObj.getInt("sale_ad_count")));
        firstTabIndex = 1;
      }
      if (dataObj.has("rent_ad_count") && !dataObj.isNull("rent_ad_count") && dataObj.getInt("rent_ad_count") > 0) {
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.rent).toUpperCase()+ " - "+dataObj.getInt("rent_ad_count")));
        if (firstTabIndex <= 0) firstTabIndex = 2;
      }
      // Registered after the tabs are added, so auto-selecting the first added tab fires no
      // callback; the first load comes from the explicit call at the end.
      tabLayout.addOnTabSelectedListener(this);

      // Paging restarts at offset 0 with pages of 20.
      curQueryOffset = 0;
      curQueryLimit = 20;
      adArray = new ArrayList<>();
      adsListAdapter = new AdsListAdapter(this, adArray);
      adsListAdapter.setOnClick(this);
      staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
      recyclerView = findViewById(R.id.recycle_view);
      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(staggeredGridLayoutManager);
      // add spacing between grid items
      recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
      recyclerView.setAdapter(adsListAdapter);
      // Loads the next page only on a downward scroll, when no load is running and the last item
      // is visible: offset 0 becomes 20, then 40.
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          if (dy > 0) { // check for scroll down
            if (!isLoadingData) {
              if (isLastItemDisplaying(recyclerView)) {
                isLoadingData = true;
                curQueryOffset += curQueryLimit;
                getAds();
              }
            }
          }
        }
      });
      // Turns the 1-based value into a 0-based position for doTabSelection; with no tabs no ads
      // are ever requested.
      if (firstTabIndex > 0) {
        firstTabIndex--;
        doTabSelection(firstTabIndex);
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * With no rating, an owner gets nothing and another user is sent to login or to the add-review
   * screen. With a rating, the reviews list opens with the entity id and type packed as JSON.
   */
  private void openRatingsView(float rating_str, int entity_type_id, boolean isOwner) {
    if(rating_str == 0 && isOwner) return;
    try {
      Intent intent;
      if (rating_str == 0) {
        if (!SharedData.isLoggedIn) {
          Intent loginIntent = new Intent(this, LoginActivity.class);
          startActivity(loginIntent);
          return;
        }
        intent = new Intent(CompanyDetailActivity.this, ReviewsAddActivity.class);
        intent.putExtra("entity_id", dealer_id);
        intent.putExtra("entity_type_id", entity_type_id);
      } else {
        intent = new Intent(CompanyDetailActivity.this, ReviewsActivity.class);
        JSONObject dataObj = new JSONObject();
        dataObj.put("entity_id", dealer_id);
        dataObj.put("entity_type_id", entity_type_id);
        intent.putExtra("data", dataObj.toString());
      }
      startActivity(intent);
    }
    catch (JSONException ignored){}
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    doTabSelection(tab.getPosition());
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

  /**
   * Position 0 gives purpose "1" (sale) and 1 gives "2" (rent); any other position keeps "1".
   */
  private void doTabSelection(int position) {
    String purposeIdString = "1";
    switch (position + 1) {
      case 1:
        //Selected tab #1 - SELL
        purposeIdString = "1";
        break;
      case 2:
        //Selected tab #2 - RENT
        purposeIdString = "2";
        break;
    }

    // For rent this builds {"type_id":{"value":2,"operator":"="}}. Resetting the offset makes the
    // reply replace the list.
    filterParams = "{\"type_id\":{\"value\":" + purposeIdString + ",\"operator\":\"=\"}}";
    curQueryOffset = 0;
    recyclerView.smoothScrollToPosition(0);
    getAds();
  }

  /**
   * True only when the adapter is not empty and the furthest last-visible position across the
   * columns is the adapter's last index.
   */
  private boolean isLastItemDisplaying(RecyclerView recyclerView) {
    if (recyclerView.getAdapter().getItemCount() != 0) {
      int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPositions(null));
      if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
        return true;
    }
    return false;
  }

  /**
   * Returns the largest per-column position, e.g. [17, 19] gives 19; an empty array gives 0.
   */
  private int getLastVisibleItem(int[] lastVisibleItemPositions) {
    int maxSize = 0;
    for (int i = 0; i < lastVisibleItemPositions.length; i++) {
      if (i == 0) {
        maxSize = lastVisibleItemPositions[i];
      } else if (lastVisibleItemPositions[i] > maxSize) {
        maxSize = lastVisibleItemPositions[i];
      }
    }
    return maxSize;
  }

  /**
   * Captures the request number and offset so the reply can tell whether it is still current and
   * which offset to undo.
   */
  private void getAds() {
    isLoadingData = true;
    final int requestSeq = ++adsRequestSeq;
    final int requestOffset = curQueryOffset;
    String urlString = "/dealer/" + dealer_id + "/ads?filter=" + filterParams + "&offset=" + curQueryOffset + "&limit=" + curQueryLimit;
    ApiRestClient.get(urlString, null, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // A newer request has started, so this reply must not touch the list, offset or flag.
        if (requestSeq != adsRequestSeq) return;
        boolean handled = false;
        try {
          if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
            JSONObject dataObj = response.getJSONObject("data");
            // A count of 0 empties the list whatever offset was requested.
            if (dataObj.getInt("count") == 0) {
              adArray.clear();
              adsListAdapter.notifyDataSetChanged();
            } else buildAdList(dataObj);
            handled = true;
          }
        } catch (JSONException ignored) {
        }
        // Undoes the page advance when the reply was not a usable success.
        if (!handled) rollBackOffset(requestOffset);
        // The loading flag is cleared after any current success reply, even one that failed to
        // parse, so scrolling can request again.
        isLoadingData = false;
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
        if (requestSeq != adsRequestSeq) return;
        rollBackOffset(requestOffset);
        isLoadingData = false;
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (requestSeq != adsRequestSeq) return;
        rollBackOffset(requestOffset);
        isLoadingData = false;
      }
    });
  }

  /**
   * Moves back only if the offset is still the one this request used and is above 0. A failed
   * request at 40 returns it to 20, so the next scroll asks for 40 again; the first page is never
   * moved.
   */
  private void rollBackOffset(int requestOffset) {
    if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
  }

  /**
   * Replaces the list at offset 0 and otherwise appends with a ranged notify. With 20 items and a
   * page of 15, that is positionStart 20 and itemCount 15.
   */
  public void buildAdList(JSONObject dataObj) {
    try {
      // Read through getString and reparsed, which works whether "list" holds an array or its JSON
      // text.
      JSONArray listArray = new JSONArray(dataObj.getString("list"));
      AdModel adModel = new AdModel(this, app);
      if (curQueryOffset == 0) {
        adArray.clear();
      }
      int positionStart = adArray.size();
      int itemCount = listArray.length();
      for (int i = 0; i < listArray.length(); i++) {
        // Each raw item goes through adModel.build, and its JSONObject result is what the adapter
        // and onItemClick receive.
        JSONObject modelObject = adModel.build(listArray.getJSONObject(i));
        adArray.add(modelObject);
      }

      adsListAdapter.setData(adArray);
      if (curQueryOffset == 0) {
        adsListAdapter.notifyDataSetChanged();
      } else {
        adsListAdapter.notifyItemRangeInserted(positionStart, itemCount);
      }
    } catch (JSONException e) {
      Log.d("MyActivity", "buildAdList() JSONException e = " + e.toString());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_userseller, menu);
    MenuItem complainMenuItem = menu.findItem(R.id.menu_item_complain);
    // The complaint entry from the shared menu is hidden on this screen.
    complainMenuItem.setVisible(false);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Both actions use the base URL plus the dealer slug.
    if (id == R.id.menu_item_copy) {
      Utilities.copyToClipboard(this, HOUSE_KG + dealer_slug, getResources().getString(R.string.link_copied));
    } else if (id == R.id.menu_item_share) {
      Utilities.share(HOUSE_KG + dealer_slug, this, mFirebaseAnalytics);
    }
    // Passing the item on to the superclass lets it handle entries not matched here.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onItemClick(int position, Object object) {
    // The cast holds because buildAdList stores only JSONObjects from adModel.build.
    JSONObject adModelObject = (JSONObject) object;
    Intent intent = new Intent(this, AdDetailActivity.class);
    intent.putExtra("data", adModelObject.toString());
    startActivityForResult(intent, 1);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reports the screen name to analytics on every resume, not only on creation.
    mFirebaseAnalytics.setCurrentScreen(this, this.getResources().getString(R.string.buildings), null);
  }
}
