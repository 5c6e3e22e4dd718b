/*
 * Builds the shared shell for the app's screens: a toolbar, a side drawer with an account header,
 * and a bottom navigation bar that switches between three long-lived fragments by hiding and
 * showing them in one frame. It also runs two bottom sheets, one for the post-ad wizard (type,
 * then category) and one for choosing the language, and it keeps the chat badge in step with
 * broadcasts, socket events and a stored count. onCreate registers this activity as the socket and
 * badge listener on the inherited app object. A subclass must then call setContent or one of the
 * setContentView variants before anything touches the toolbar, drawer or bottom bar. State is
 * shared with other screens through fields on app, such as the drawer, the profile items and the
 * badge TextView.
 */
package com.selbevia.housekg.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListFragment;
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.ads.PostAdActivity;
import com.selbevia.housekg.ads.UrgentAdsActivity;
import com.selbevia.housekg.chat.ChatActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomPrimaryDrawerItem;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.pages.ForAdvertisersActivity;
import com.selbevia.housekg.pages.MagazineActivity;
import com.selbevia.housekg.pages.PriceStatsActivity;
import com.selbevia.housekg.pages.SettingsActivity;
import com.selbevia.housekg.search.SearchAdsActivity;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import com.selbevia.housekg.userpages.favorites.FavoritesListFragment;
import com.selbevia.housekg.userprofile.UserCabinetFragment;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.yariksoffice.lingver.Lingver;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity that receives bottom sheet selections, bottom navigation taps, socket
 * initialization and badge loads; onCreate installs it as the socket and badge listener.
 */
public class BaseActivity extends RootActivity implements BottomSheetCustomFragment.CallbackClass,
        NavigationBarView.OnItemSelectedListener,
        SharedData.SocketInitListener, SharedData.SelfBadgeListener {

    /**
     * Set to this activity in onCreate.
     */
    protected Activity rootActivity;
    /**
     * Drawer entry drawn in a fixed orange; its identifier 9 opens the urgent ads screen from the
     * drawer click listener.
     */
    public CustomPrimaryDrawerItem urgentAdsItem;
    /**
     * Drawer items created in initDrawer and null until a layout method calls it; adsItem,
     * favoritesItem and the profile item are passed to openFragment so the drawer can mark the
     * matching entry as selected.
     */
    protected SecondaryDrawerItem helpItem, searchItem, companiesItem, buildingsItem,
            buildersItem, magazineItem, myReports, priceStatsItem, postAdItem,
            adsItem, favoritesItem, settingsItem;
    /**
     * White 18dp hamburger icon created in onCreate and applied by setMenuButton.
     */
    private Drawable menuDrawable;
    /**
     * Looked up only in setContent, so openFragment, onBackPressed and the back stack listener
     * need that layout to be in place.
     */
    public TextView toolbar_txt;
    /**
     * Dropdown arrow next to the title, visible only while the main list shows the saved region
     * name.
     */
    public ImageView arrow_down_img;
    //progressbar
    protected CustomProgressDialog progressDialog;
    /**
     * Created once per activity instance by field initializers, before onCreate. All three live in
     * R.id.frame_layout and are hidden or shown rather than replaced, so each keeps its scroll
     * position and loaded data. They use bottom menu positions 0, 1 and 4.
     */
    public final Fragment adsListFragment = AdsListFragment.newInstance(1, "search", null, null, -1);
    public final Fragment favoritesFragment = FavoritesListFragment.newInstance(null);
    public final Fragment userCabinetFragment = UserCabinetFragment.newInstance(0);
    /**
     * Captured when the activity is constructed and used for every fragment transaction and back
     * stack query below.
     */
    public FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Built by initDrawer and also published as app.drawer for updateBadge and
     * updateLoginMenuItem.
     */
    public Drawer drawer;
    /**
     * The fragment currently shown in the frame; setFragment hides it when it switches to a
     * fragment that is already added.
     */
    private Fragment active;
    /**
     * Found only in setContent; layouts set through the setContentView variants leave it null.
     */
    public BottomNavigationView bottomNavigationView;
    /**
     * Found only by setContentViewWithBackButton, and null after the other layout methods.
     */
    public SegmentedGroup adViewTypeSegmentGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is styled with the app's own progress theme and is available to subclasses.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        rootActivity = this;
        menuDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_menu).color(Color.WHITE).sizeDp(18);
        // Lets the app object call onSocketInit once a socket exists, so the chat event handlers
        // below get attached.
        app.onSocketInitListener = this;
        // The main ads list is treated as the visible fragment until the first tab switch.
        active = adsListFragment;
        // Routes badge counts loaded by the app object to onSelfBadgeLoaded.
        app.onSelfBadgeListener = this;
    }

    /**
     * Shows one of the hosted fragments and brings the toolbar title, the analytics screen name
     * and the drawer selection into line with it. pos is both the bottom menu index passed to
     * setFragment and a switch: 0 means the main list, whose title is taken from the saved region
     * instead of the title argument.
     */
    public void openFragment(String title, Fragment fragment, int pos, SecondaryDrawerItem item) {
        if (pos == 0) {
            // The "region_id" preference holds a JSON object; for {"name":"Osh"} the title becomes
            // "Osh". If the value does not parse or has no name, the title passed in is kept.
            try {
                JSONObject region_id_obj = new JSONObject(app.getStringFromPref("region_id"));
                title = region_id_obj.getString("name");
            } catch (JSONException ignored) {

            }
            // The arrow is shown only for the main list, where it signals that the region title
            // can be changed.
            arrow_down_img.setVisibility(View.VISIBLE);
        } else
            arrow_down_img.setVisibility(View.GONE);

        // toolbar_txt must already be set, which setContent does.
        toolbar_txt.setText(title);
        // Reports the visible title as the current screen, so the main list is logged under the
        // region name.
        mFirebaseAnalytics.setCurrentScreen(this, title, null);
        // The false argument keeps the drawer's click listener from firing, so selecting the entry
        // does not run openFragment a second time.
        drawer.setSelection(item, false);
        // The fragment switch comes after the toolbar update, and setFragment also checks the
        // bottom menu item at pos.
        setFragment(fragment, pos);
    }

    /**
     * Returns false so the bottom bar does not mark the tapped item by itself. Checking happens in
     * setFragment, so taps that open another screen or the login page (post ad, chats, cabinet
     * when logged out) leave the current tab highlighted.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Drawer clicks for the same destinations reach the same fragments through openFragment.
        setMenuItem(item.getItemId());
        return false;
    }

    /**
     * Maps a bottom menu id to an action; ids that match no branch do nothing.
     */
    public void setMenuItem(int actionId) {
        if (actionId == R.id.main_item) {
            // Tapping the main tab while it is already the selected tab scrolls the list back to
            // the top instead of reopening it.
            if (bottomNavigationView.getSelectedItemId() == R.id.main_item) {
                ((AdsListFragment) adsListFragment).scrollToTop();
            } else
                openFragment(getResources().getString(R.string.bottom_menu_main), adsListFragment, 0, adsItem);
        } else if (actionId == R.id.favorites_item) {
            // Favorites use menu index 1 and highlight favoritesItem in the drawer.
            openFragment(getResources().getString(R.string.favorites), favoritesFragment, 1, favoritesItem);
        } else if (actionId == R.id.postad_item) {
            // The wizard checks login itself and sends logged-out users to the login page.
            postaAdWizard();
        } else if (actionId == R.id.notifications_item) {
            // Chats open as a separate activity, and only for a logged-in user.
            if (SharedData.isLoggedIn)
                startActivity(new Intent(this, ChatActivity.class));
            else
                Utilities.openLoginPage(this);
        } else if (actionId == R.id.personal_cabinet_item) {
            // The cabinet tab is login-gated; when logged in it uses menu index 4 and highlights
            // app.profileItem in the drawer.
            if (SharedData.isLoggedIn) {
                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
            } else
                Utilities.openLoginPage(this);
        }
    }

    /**
     * Switches the visible fragment and records it as active. If the target was already added, one
     * transaction hides the previous active fragment and shows it. Otherwise every fragment held
     * in frame_layout is hidden and the target is added. In both cases the bottom menu item at
     * index is checked, so index must be a valid menu position (0, 1 or 4 from the callers here).
     */
    public void setFragment(Fragment fragment, int index) {
        // The quick path relies on active still pointing at the fragment that is actually visible.
        if (fragment.isAdded())
            fragmentManager.beginTransaction().hide(active).show(fragment).commit();
        else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // getFragments returns the fragments the manager holds; the container id filter keeps
            // only those hosted in the frame.
            for (Fragment f : fragmentManager.getFragments())
                if (f.getId() == R.id.frame_layout)
                    transaction.hide(f);
            transaction.add(R.id.frame_layout, fragment).commit();
        }
        // Checking the item directly is what highlights the tab, because onNavigationItemSelected
        // returns false.
        bottomNavigationView.getMenu().getItem(index).setChecked(true);
        active = fragment;
    }

    /**
     * Sets the main tabbed layout, wires the bottom bar and its chat badge, and then registers the
     * three fragments under the tags "usercabinetFragment", "favoritesFragment" and
     * "adsListFragment". The cabinet and favorites are added hidden and the list is added visible.
     * Each add is skipped when the manager already holds a fragment of the right class under that
     * tag, for example after it restored them itself. The method ends by building the drawer and
     * finding the toolbar views.
     */
    public void setContent() {
        // Calls the parent's setContentView directly, so the stub wrapping done by this class's
        // override is skipped.
        super.setContentView(R.layout.base_drawer_layout);

        bottomNavigationView = findViewById(R.id.bottom_nav);
        // Bottom bar taps arrive in onNavigationItemSelected.
        bottomNavigationView.setOnItemSelectedListener(this);
        bottomNavigationView.setVisibility(View.VISIBLE);

        BottomNavigationItemView menuItemView;
        // The badge view is inflated into the notifications item's own view, so it sits on top of
        // that icon.
        menuItemView = bottomNavigationView.findViewById(R.id.notifications_item);
        View v = LayoutInflater.from(this).inflate(R.layout.notification_badge, bottomNavigationView, false);
        menuItemView.addView(v);
        // Storing the badge TextView on app lets updateBadge reach it from any activity that calls
        // it.
        app.badgeCount_txt = v.findViewById(R.id.title_txt);
        // Hidden until updateBadge receives a count other than "0" or empty.
        app.badgeCount_txt.setVisibility(View.GONE);

        // 1. Проверяем, существует ли уже фрагмент с тегом "usercabinetFragment"
        Fragment fragment = fragmentManager.findFragmentByTag("usercabinetFragment");

        // 2. Проверяем, что фрагмент существует и является экземпляром нужного класса
        if (!(fragment instanceof UserCabinetFragment))
            fragmentManager.beginTransaction().add(R.id.frame_layout, userCabinetFragment, "usercabinetFragment").hide(userCabinetFragment).commit();

        // 1. Проверяем, существует ли уже фрагмент с тегом "favoritesFragment"
        fragment = fragmentManager.findFragmentByTag("favoritesFragment");

        // 2. Проверяем, что фрагмент существует и является экземпляром нужного класса
        if (!(fragment instanceof FavoritesListFragment))
            fragmentManager.beginTransaction().add(R.id.frame_layout, favoritesFragment, "favoritesFragment").hide(favoritesFragment).commit();

        // 1. Проверяем, существует ли уже фрагмент с тегом "adsListFragment"
        fragment = fragmentManager.findFragmentByTag("adsListFragment");

        // 2. Проверяем, что фрагмент существует и является экземпляром нужного класса
        if (!(fragment instanceof AdsListFragment))
            fragmentManager.beginTransaction().add(R.id.frame_layout, adsListFragment, "adsListFragment").commit();

        // Adjusts the chrome whenever the back stack changes. While any entry exists, the name of
        // the top entry chooses the toolbar: "searchFragmentForm" gets the search title with a
        // close icon, "adsResultFragment" gets the results title with a back arrow, and any other
        // name gets only the back arrow. In every such case the bottom bar is hidden and the
        // navigation icon pops the stack. When the stack is empty again, the tab chrome and the
        // drawer toggle come back.
        fragmentManager.addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // The top entry sits at count minus one; with two entries that is index 1.
                String fragment_name = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                if (fragment_name != null && fragment_name.equals("searchFragmentForm")) {
                    setTitle(getResources().getString(R.string.search));
                    // The search form shows a close icon instead of a back arrow, although both
                    // pop the same way through onBackPressed.
                    setCloseDrawable();
                    toolbar_txt.setText(getResources().getString(R.string.search));
                    arrow_down_img.setVisibility(View.GONE);

                } else if (fragment_name != null && fragment_name.equals("adsResultFragment")) {
                    setBackButton();
                    setTitle(getResources().getString(R.string.search_results));
                    toolbar_txt.setText(getResources().getString(R.string.search_results));
                    arrow_down_img.setVisibility(View.GONE);
                } else
                    setBackButton();

                // The bottom bar is hidden while a pushed screen is showing, so tabs cannot switch
                // underneath it.
                bottomNavigationView.setVisibility(View.GONE);
                // Replaces the drawer toggle click so the navigation icon pops the stack instead
                // of opening the drawer.
                toolbar.setNavigationOnClickListener(view -> BaseActivity.this.onBackPressed());

            } else {
                // The title follows the selected tab; a selected id outside these four leaves the
                // title unchanged.
                if (bottomNavigationView.getSelectedItemId() == R.id.main_item)
                    setTitle(getResources().getString(R.string.ads));
                else if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item)
                    setTitle(getResources().getString(R.string.favorites));
                else if (bottomNavigationView.getSelectedItemId() == R.id.notifications_item)
                    setTitle(getResources().getString(R.string.chats));
                else if (bottomNavigationView.getSelectedItemId() == R.id.personal_cabinet_item)
                    setTitle(getResources().getString(R.string.personal_cabinet));
                setMenuButton();
                bottomNavigationView.setVisibility(View.VISIBLE);
                // Restores the navigation icon as the drawer opener once the stack is empty.
                toolbar.setNavigationOnClickListener(view -> BaseActivity.this.drawer.openDrawer());
                // Favorites are refreshed on the return, so changes made in a pushed screen appear
                // in the list.
                FavoritesListFragment favoritesListFragment = (FavoritesListFragment) fragmentManager.findFragmentByTag("favoritesFragment");
                if (favoritesListFragment != null)
                    favoritesListFragment.refreshView();
            }

        });
        // Must run before the next two lines, because initDrawer assigns toolbar, which they
        // search.
        initDrawer();
        toolbar_txt = toolbar.findViewById(R.id.toolbar_txt);
        arrow_down_img = toolbar.findViewById(R.id.arrow_down_img);
    }

    /**
     * Sets the drawer layout with no inner content and no drawer, and shows a back arrow that
     * triggers onBackPressed.
     */
    public void setFragmentViewWithBackButton() {
        super.setContentView(R.layout.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was just called
        // with the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> BaseActivity.this.onBackPressed());
    }

    /**
     * Every subclass call to setContentView(id) is routed through here. The screen's layout is
     * inflated into the ViewStub at R.id.content_frame inside drawer_layout, and the drawer is
     * then built around it.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        // The stub comes from the freshly set drawer_layout, so it has not yet been inflated; a
        // ViewStub can be inflated only once.
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        // The toolbar from drawer_layout must be present, because initDrawer looks it up and makes
        // it the action bar.
        initDrawer();
    }

    @Override
    public void setContentViewWithNoToolbar(int layoutResID) {
        super.setContentView(R.layout.drawer_layout_no_toolbar);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
    }

    @Override
    public void setContentViewWithBackButton(int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
        adViewTypeSegmentGroup = findViewById(R.id.adViewTypeSegmentGroup);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> BaseActivity.this.onBackPressed());
    }

    /**
     * Shows the hamburger icon built in onCreate; the click behavior itself is set separately on
     * the toolbar.
     */
    public void setMenuButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(menuDrawable);
    }

    /**
     * Shows the inherited close icon in the home slot.
     */
    public void setCloseButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }

    /**
     * Same icon setup as setCloseButton; the back stack listener uses this one for the search
     * form.
     */
    public void setCloseDrawable() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);
    }


    /**
     * Builds the account header, the language bottom sheet, the drawer item list and the drawer
     * itself, then publishes the drawer on app. The whole body runs inside one try block: a
     * JSONException from the language data, such as a preselected index outside the array, ends
     * the method before the drawer is built.
     */
    private void initDrawer() {
        try {
            // Assigns the inherited toolbar field that setContent and the drawer builder rely on.
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // Header profile with identifier 100 and empty placeholders; updateLoginMenuItem later
            // fills in the name, contact line and avatar.
            app.profile = new ProfileDrawerItem().withName("").withEmail("").withIcon(GoogleMaterial.Icon.gmd_account_circle).withIdentifier(100);
            // A single profile with the selection list turned off, so tapping the header runs this
            // listener instead of a profile switcher. It opens the cabinet or the login page and
            // then closes the drawer if it is open.
            app.headerResult = new AccountHeaderBuilder().withActivity(this).withSelectionListEnabledForSingleProfile(false)
                    .withOnAccountHeaderSelectionViewClickListener((v, profile1) -> {
                        if (SharedData.isLoggedIn)
                            openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
                        else
                            Utilities.openLoginPage(BaseActivity.this);

                        if (drawer != null && drawer.isDrawerOpen())
                            drawer.closeDrawer();

                        return false;
                    }).withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                        @Override
                        public boolean onProfileImageClick(@NonNull View view, @NonNull IProfile profile, boolean current) {
                            if (SharedData.isLoggedIn) {
                                openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
                            } else
                                Utilities.openLoginPage(BaseActivity.this);

                            return false;
                        }

                        @Override
                        public boolean onProfileImageLongClick(@NonNull View view, @NonNull IProfile profile, boolean current) {
                            return false;
                        }
                    }).addProfiles(app.profile).build();

            // The LinkedHashMap keeps insertion order, so the array order matches the stored
            // language order. The index of SharedData.language in that array becomes the sheet's
            // preselected row.
            LinkedHashMap<String, JSONObject> items = app.getMapData("languages");
            JSONArray ja = new JSONArray(items.values());
            int selected_index = Utilities.getPositionIndex(ja, SharedData.language);
            ItemObj itemObj = new ItemObj(getResources().getString(R.string.choose_language), "", 0, "locale", false, false, selected_index);
            // The language sheet is created once here and reused every time item 29 is tapped;
            // selections come back to bottomSheetItemClicked with the key "locale".
            bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, ja, this);
            bottomSheetCustomFragment.setCallback(this);

            // Throws a JSONException when selected_index is outside the array, which skips the
            // rest of the method.
            JSONObject jo = ja.getJSONObject(selected_index);
            // The drawer label is the language label, ": " and the lowercased language name, for
            // example "Language: english".
            String locale_title = getResources().getString(R.string.language) + ": " + jo.getString("name").toLowerCase();
            // Local items reachable only through the drawer list; the click listener recognizes
            // every item by its numeric identifier.
            final SecondaryDrawerItem languageItem, houseplusItem, instagramItem, telegramItem,
                    facebookItem, youtubeItem, tiktokItem, threadsItem, forAdvertisers;
            // Identifiers 29 and 30 send the listener to the language sheet and to the create
            // screen.
            languageItem = new SecondaryDrawerItem().withName(locale_title).withIcon(R.drawable.menu_language).withIdentifier(29).withSelectable(false);
            houseplusItem = new SecondaryDrawerItem().withName(getResources().getString(R.string.house_plus)).withIcon(R.drawable.menu_plus).withIdentifier(30).withSelectable(false);
            // Selectable, so setSelection in openFragment can highlight it; identifier 8 reopens
            // the main list.
            adsItem = new SecondaryDrawerItem().withName(R.string.ads).withIcon(GoogleMaterial.Icon.gmd_dashboard).withIdentifier(8).withSelectable(true);
            // The same orange is used for selected and unselected states, so the item always looks
            // the same.
            urgentAdsItem = (CustomPrimaryDrawerItem) new CustomPrimaryDrawerItem().withTextColor(Color.rgb(255, 153, 2))
                    .withSelectedTextColor(Color.rgb(255, 153, 2))
                    .withIconColor(Color.rgb(255, 153, 2))
                    .withSelectedIconColor(Color.rgb(255, 153, 2))
                    .withName(R.string.urgent_ads).withIdentifier(9).withSelectable(false).withIcon(R.drawable.menu_urgent);
            searchItem = new SecondaryDrawerItem().withName(R.string.search).withIcon(R.drawable.menu_search).withIdentifier(1).withSelectable(false);
            favoritesItem = new SecondaryDrawerItem().withName(R.string.favorites).withIcon(R.drawable.menu_favorites).withIdentifier(2).withSelectable(true);
            companiesItem = new SecondaryDrawerItem().withName(R.string.companies).withIcon(R.drawable.menu_companies).withIdentifier(12).withSelectable(false);
            buildingsItem = new SecondaryDrawerItem().withName(R.string.buildings).withIcon(R.drawable.menu_buildings).withIdentifier(10).withSelectable(false);
            buildersItem = new SecondaryDrawerItem().withName(R.string.builders).withIcon(R.drawable.menu_builders).withIdentifier(11).withSelectable(false);
            priceStatsItem = new SecondaryDrawerItem().withName(R.string.price_stats).withIdentifier(13).withIcon(R.drawable.menu_analytics).withSelectable(false);
            postAdItem = new SecondaryDrawerItem().withName(R.string.post_ad).withIcon(R.drawable.menu_post_ad).withIdentifier(3).withSelectable(false);
            // Stored on app so updateBadge can attach the unread count to it.
            app.notificationsItem = new SecondaryDrawerItem().withName(R.string.chats).withIcon(R.drawable.menu_chats).withIdentifier(4).withSelectable(false);
            // Its name stays empty until updateLoginMenuItem sets either the cabinet or the login
            // label; withSelectable is not called, so it keeps the library default.
            app.profileItem = new SecondaryDrawerItem().withName("").withIcon(R.drawable.menu_account).withIdentifier(5);
            settingsItem = new SecondaryDrawerItem().withName(R.string.settings).withIcon(R.drawable.menu_about).withIdentifier(6).withSelectable(false);
            helpItem = new SecondaryDrawerItem().withName(R.string.help).withIcon(R.drawable.menu_about).withIdentifier(7).withSelectable(false);
            magazineItem = new SecondaryDrawerItem().withName(R.string.magazine).withIdentifier(14).withIcon(R.drawable.menu_magazine).withSelectable(false);
            myReports = new SecondaryDrawerItem().withName(R.string.my_reports).withIdentifier(15).withIcon(GoogleMaterial.Icon.gmd_description).withSelectable(false);
            forAdvertisers = new SecondaryDrawerItem().withName(R.string.for_advertisers).withIcon(R.drawable.menu_for_ads).withIdentifier(28).withSelectable(false);
            instagramItem = new SecondaryDrawerItem().withName("Instagram").withIdentifier(20).withIcon(FontAwesome.Icon.faw_instagram).withSelectable(false);
            telegramItem = new SecondaryDrawerItem().withName("Telegram").withIdentifier(21).withIcon(FontAwesome.Icon.faw_telegram).withSelectable(false);
            facebookItem = new SecondaryDrawerItem().withName("Facebook").withIdentifier(22).withIcon(FontAwesome.Icon.faw_facebook).withSelectable(false);
            youtubeItem = new SecondaryDrawerItem().withName("YouTube").withIdentifier(25).withIcon(FontAwesome.Icon.faw_youtube).withSelectable(false);
            tiktokItem = new SecondaryDrawerItem().withName("TikTok").withIdentifier(26).withIcon(R.drawable.menu_tiktok).withSelectable(false);
            threadsItem = new SecondaryDrawerItem().withName("Threads").withIdentifier(27).withIcon(R.drawable.menu_threads).withSelectable(false);
            // Sale items are stored on app and inserted into the drawer only by
            // updateLoginMenuItem, at positions 10 and 11, for users allowed to see them.
            app.commonSaleItem = new SecondaryDrawerItem().withName(R.string.common_sales).withIdentifier(23).withIcon(R.drawable.menu_common_sales).withSelectable(false);
            app.closedSaleItem = new SecondaryDrawerItem().withName(R.string.closed_sales).withIdentifier(24).withIcon(R.drawable.menu_closed_sales).withSelectable(false);
            List<IDrawerItem> drawerItems;
            // The order in which items are added is the order shown in the drawer.
            drawerItems = new ArrayList<>();

            drawerItems.add(houseplusItem);
            drawerItems.add(languageItem);
            drawerItems.add(new DividerDrawerItem());
            drawerItems.add(postAdItem);
            drawerItems.add(searchItem);
            drawerItems.add(urgentAdsItem);
            drawerItems.add(companiesItem);
            drawerItems.add(buildingsItem);
            drawerItems.add(buildersItem);
            drawerItems.add(priceStatsItem);
            drawerItems.add(myReports);
            drawerItems.add(helpItem);
            drawerItems.add(forAdvertisers);

            drawerItems.add(new DividerDrawerItem());

            drawerItems.add(telegramItem);
            drawerItems.add(instagramItem);
            drawerItems.add(facebookItem);
            drawerItems.add(youtubeItem);
            drawerItems.add(tiktokItem);
            drawerItems.add(threadsItem);

            // Stable ids and the cross-fade animator let updateItem and removeItem refresh single
            // rows; passing the toolbar makes its navigation icon toggle the drawer.
            drawer = new DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(toolbar)
                    .withHasStableIds(true)
                    .withItemAnimator(new AlphaCrossFadeAnimator())
                    .withAccountHeader(app.headerResult) //set the AccountHeader we created earlier for the header
                    .withDrawerItems(drawerItems)
                    .withOnDrawerItemClickListener((view, position, drawerItem) -> {
                        // Branches that only need a plain launch fill in this intent, and it is
                        // started once after the identifier checks; the other branches start their
                        // screens themselves.
                        Intent startActivityIntent = null;
                        if (drawerItem != null) {
                            // Each identifier matches one set in the items above; an identifier
                            // with no branch does nothing.
                            if (drawerItem.getIdentifier() == 8) {
                                openFragment(getResources().getString(R.string.bottom_menu_main), adsListFragment, 0, adsItem);
                            } else if (drawerItem.getIdentifier() == 1) {
                                startActivityIntent = new Intent(this, SearchAdsActivity.class);
                            } else if (drawerItem.getIdentifier() == 2) {
                                openFragment(getResources().getString(R.string.favorites), favoritesFragment, 1, favoritesItem);
                            } else if (drawerItem.getIdentifier() == 3) {
                                postaAdWizard();
                            } else if (drawerItem.getIdentifier() == 4) {
                                if (SharedData.isLoggedIn)
                                    startActivityIntent = new Intent(this, ChatActivity.class);
                                else
                                    Utilities.openLoginPage(this);
                            } else if (drawerItem.getIdentifier() == 5) {
                                if (SharedData.isLoggedIn) {
                                    openFragment(getResources().getString(R.string.personal_cabinet), userCabinetFragment, 4, app.profileItem);
                                } else
                                    Utilities.openLoginPage(BaseActivity.this);

                                // Ends early with the same result as the common return at the end,
                                // since no intent was prepared.
                                return false;
                            } else if (drawerItem.getIdentifier() == 7) {
                                startActivityIntent = new Intent(this, SettingsActivity.class);
                            } else if (drawerItem.getIdentifier() == 9) {
                                startActivityIntent = new Intent(this, UrgentAdsActivity.class);
                                // Both the urgent ads and magazine screens are opened with the
                                // "isBack" extra set to true.
                                startActivityIntent.putExtra("isBack", true);
                            } else if (drawerItem.getIdentifier() == 10) {
                                // Builders, buildings and companies open through Utilities
                                // helpers, each called with true.
                                Utilities.openBuildingsPage(this, true);
                            } else if (drawerItem.getIdentifier() == 11) {
                                Utilities.openBuildersPage(this, true);
                            } else if (drawerItem.getIdentifier() == 12) {
                                Utilities.openCompaniesPage(this, true);
                            } else if (drawerItem.getIdentifier() == 13) {
                                // Price statistics need login; logged-out users get the login page
                                // with an explanatory message.
                                if (SharedData.isLoggedIn)
                                    startActivityIntent = new Intent(this, PriceStatsActivity.class);
                                else
                                    Utilities.openLoginPage(this, getResources().getString(R.string.login_to_see_page));
                            } else if (drawerItem.getIdentifier() == 14) {
                                startActivityIntent = new Intent(this, MagazineActivity.class);
                                startActivityIntent.putExtra("isBack", true);
                            } else if (drawerItem.getIdentifier() == 15) {
                                // Started directly instead of through startActivityIntent, and
                                // only for a logged-in user.
                                if (SharedData.isLoggedIn)
                                    startActivity(new Intent(this, MyRealtyReportsActivity.class));
                                else
                                    Utilities.openLoginPage(this);
                                return false;
                            } else if (drawerItem.getIdentifier() == 28) {
                                Utilities.startActivity(this, ForAdvertisersActivity.class);
                            } else if (drawerItem.getIdentifier() == 20) {
                                // Each social link first targets the matching app's package. If no
                                // activity in that package can handle it,
                                // ActivityNotFoundException is thrown and the same page opens as a
                                // plain view intent, normally in a browser.
                                Uri uri = Uri.parse("http://instagram.com/_u/sample_estate");
                                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
                                instagramIntent.setPackage("com.instagram.android");

                                try {
                                    startActivity(instagramIntent);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://instagram.com/sample_estate")));
                                }
                            } else if (drawerItem.getIdentifier() == 21) {
                                Uri uri = Uri.parse("https://t.me/sample_estate");
                                Intent telegramIntent = new Intent(Intent.ACTION_VIEW, uri);
                                telegramIntent.setPackage("org.telegram.messenger");

                                try {
                                    startActivity(telegramIntent);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://t.me/sample_estate")));
                                }
                            } else if (drawerItem.getIdentifier() == 22) {
                                // Reads the installed app's version code. At or above the fixed
                                // threshold, a link that wraps the web page address is used; below
                                // it, a page link built from a fixed id is used. When nothing
                                // resolves that link, or the package is missing
                                // (NameNotFoundException), the web page opens instead.
                                PackageManager packageManager = getPackageManager();
                                try {
                                    Uri facebookUri;
                                    int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
                                    if (versionCode >= 3002850) {
                                        String url = "https://www.facebook.com/sample.estate";
                                        facebookUri = Uri.parse("fb://facewebmodal/f?href=" + url);
                                    } else {
                                        final String pageName = "000000000000000";

                                        facebookUri = Uri.parse("fb://page/" + pageName);
                                    }

                                    Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                                    facebookIntent.setData(facebookUri);
                                    // resolveActivity returns null when no installed activity
                                    // accepts the link, which avoids an ActivityNotFoundException.
                                    if (facebookIntent.resolveActivity(getPackageManager()) != null)
                                        startActivity(facebookIntent);
                                    else
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://www.facebook.com/sample.estate")));

                                } catch (PackageManager.NameNotFoundException e) {
                                    // Facebook is not installed. Open the browser
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.facebook.com/sample.estate")));
                                }
                            } else if (drawerItem.getIdentifier() == 23) {
                                // Opens the results list filtered by a JSON string extra, here
                                // {"is_common_deal":{"value":1,"operator":"="}}; the closed sales
                                // branch builds the same shape under "is_hidden_deal".
                                try {
                                    Intent resultIntent = new Intent(this, AdsResultListActivity.class);
                                    JSONObject filterJo = new JSONObject();
                                    filterJo.put("value", 1);
                                    filterJo.put("operator", "=");
                                    // The inner object is wrapped under the field name, so the
                                    // filter key is the outermost field.
                                    filterJo = new JSONObject().put("is_common_deal", filterJo);
                                    resultIntent.putExtra("filterQueryStr", filterJo.toString());
                                    startActivity(resultIntent);
                                } catch (JSONException ignored) {

                                }
                            } else if (drawerItem.getIdentifier() == 24) {
                                try {
                                    Intent resultIntent = new Intent(this, AdsResultListActivity.class);
                                    JSONObject filterJo = new JSONObject();
                                    filterJo.put("value", 1);
                                    filterJo.put("operator", "=");
                                    filterJo = new JSONObject().put("is_hidden_deal", filterJo);
                                    resultIntent.putExtra("filterQueryStr", filterJo.toString());
                                    startActivity(resultIntent);
                                } catch (JSONException ignored) {

                                }
                            } else if (drawerItem.getIdentifier() == 25) {
                                // Tries the video app first and falls back to any handler of the
                                // same web channel address.
                                Intent youtubeIntent;
                                try {
                                    youtubeIntent = new Intent(Intent.ACTION_VIEW);
                                    youtubeIntent.setPackage("com.google.android.youtube");
                                    youtubeIntent.setData(Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"));
                                    startActivity(youtubeIntent);
                                } catch (ActivityNotFoundException ex) {
                                    youtubeIntent = new Intent(Intent.ACTION_VIEW);
                                    youtubeIntent.setData(Uri.parse("https://www.youtube.com/channel/UC0000000000000000000000"));
                                    startActivity(youtubeIntent);
                                }
                            } else if (drawerItem.getIdentifier() == 26) {
                                Uri uri = Uri.parse("https://www.tiktok.com/@sample_estate");
                                Intent tiktokIntent = new Intent(Intent.ACTION_VIEW, uri);
                                tiktokIntent.setPackage("com.zhiliaoapp.musically");

                                try {
                                    startActivity(tiktokIntent);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.tiktok.com/@sample_estate")));
                                }
                            } else if (drawerItem.getIdentifier() == 27) {
                                Uri uri = Uri.parse("https://www.threads.net/@sample_estate");
                                Intent threadsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                threadsIntent.setPackage("com.instagram.barcelona");

                                try {
                                    startActivity(threadsIntent);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.threads.net/@sample_estate")));
                                }
                            } else if (drawerItem.getIdentifier() == 29) {
                                // The language sheet's selection arrives in bottomSheetItemClicked
                                // with the key "locale".
                                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
                            } else if (drawerItem.getIdentifier() == 30) {
                                // Opened for a result with request code 1.
                                startActivityForResult(new Intent(this, CreateHousePlusActivity.class), 1);
                            }

                        }

                        if (startActivityIntent != null)
                            startActivity(startActivityIntent);

                        // Returning false leaves the click unconsumed, so the drawer library
                        // carries on with its default handling.
                        return false;
                    })
                    .withShowDrawerOnFirstLaunch(false)
                    .build();
            // Other code, such as updateBadge and updateLoginMenuItem, reaches the drawer through
            // app.drawer.
            app.drawer = drawer;
            // For a logged-out user, sets the header to the login label with the default avatar
            // and removes the sales items.
            if (!SharedData.isLoggedIn)
                updateLoginMenuItem();
        } catch (JSONException e) {

        }
    }

    /**
     * An open drawer is closed first. Otherwise, before the back stack is popped, the title that
     * belongs under the top entry is restored: leaving the search form brings back the region name
     * and arrow, and leaving search results brings back the favorites title on the favorites tab
     * or the region name elsewhere. The back stack listener then also runs after the pop.
     */
    @Override
    public void onBackPressed() {
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            String fragment_name = null;
            // Both checks guard getBackStackEntryAt, which needs an index below the entry count.
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0)
                fragment_name = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

            if (fragment_name != null) {
                if (fragment_name.equals("searchFragmentForm")) {
                    try {
                        // Uses the same "region_id" JSON and "name" field as openFragment; when
                        // parsing fails the title is left as it is.
                        JSONObject region_id_obj = new JSONObject(app.getStringFromPref("region_id"));
                        toolbar_txt.setText(region_id_obj.getString("name"));
                        arrow_down_img.setVisibility(View.VISIBLE);
                    } catch (JSONException ignored) {

                    }

                } else if (fragment_name.equals("adsResultFragment")) {
                    try {
                        if (bottomNavigationView.getSelectedItemId() == R.id.favorites_item) {
                            toolbar_txt.setText(getResources().getString(R.string.favorites));
                            arrow_down_img.setVisibility(View.GONE);
                        } else {
                            JSONObject region_id_obj = new JSONObject(app.getStringFromPref("region_id"));
                            toolbar_txt.setText(region_id_obj.getString("name"));
                            arrow_down_img.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException ignored) {

                    }
                }
            }
            // Pops the fragment stack, or closes the activity when the stack is empty.
            super.onBackPressed();
        }
    }

    /**
     * The first sheet is the language chooser built in initDrawer. The second is the post-ad
     * wizard sheet, reused for both of its steps.
     */
    private BottomSheetCustomFragment bottomSheetCustomFragment, rootBottomSheetCustomFragment;

    /**
     * First wizard step: lists ad types under the key "type" with no preselected row (-1).
     * Logged-out users go to the login page instead.
     */
    public void postaAdWizard() {// wizard
        if (SharedData.isLoggedIn) {
            LinkedHashMap<String, JSONObject> items = app.getMapData("type");
            // Types keep their stored order because the map is a LinkedHashMap.
            JSONArray ja = new JSONArray(items.values());
            ItemObj itemObj = new ItemObj(getResources().getString(R.string.type_ad), "", 0, "type", false, false, -1);
            rootBottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, ja, this);
            rootBottomSheetCustomFragment.setCallback(this);
            rootBottomSheetCustomFragment.show(getSupportFragmentManager(), rootBottomSheetCustomFragment.getTag());
        } else
            Utilities.openLoginPage(this);
    }

    /**
     * Handles a selection from either bottom sheet, dispatching on the ItemObj key. A "type"
     * choice moves the wizard to categories, a "category" choice opens the post-ad screen, and a
     * "locale" choice switches the language and restarts the app.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject selectedJO) {
        // The wizard sheet is dismissed before every branch, including language choices; the
        // "type" branch shows it again with new data.
        if (rootBottomSheetCustomFragment != null)
            rootBottomSheetCustomFragment.dismiss();

        try {
            if (itemObj.key.equals("type")) {
                LinkedHashMap<String, JSONObject> items = app.getMapData("category");
                JSONArray ja = new JSONArray(items.values());
                ItemObj categoryItemObj = new ItemObj(getResources().getString(R.string.type_ad_category), "", 0, "category", false, false, -1);
                // Stores the chosen type id on the category step, so the next call can read it
                // back.
                categoryItemObj.dataStr = selectedJO.getString("id");
                // The same sheet instance is refilled with categories, so only one wizard sheet
                // exists at a time.
                rootBottomSheetCustomFragment.setData(ja, categoryItemObj);
                rootBottomSheetCustomFragment.show(getSupportFragmentManager(), rootBottomSheetCustomFragment.getTag());
            } else if (itemObj.key.equals("category")) {
                // dataStr holds the type id saved in the previous step as a string. For example,
                // type "2" followed by category id 5 starts the post-ad screen with type_id 2 and
                // category_id 5.
                int type_id = Integer.valueOf(itemObj.dataStr);
                int category_id = selectedJO.getInt("id");
                Intent intent = new Intent(this, PostAdActivity.class);
                intent.putExtra("type_id", type_id);
                intent.putExtra("category_id", category_id);
                startActivity(intent);
            } else if (itemObj.key.equals("locale")) {
                // Saves the new locale and drops the two cached search form entries, so they are
                // rebuilt in the new language.
                app.saveStringToPref("locale", selectedJO.getString("id"));
                app.removeStringFromPref("searchFormItems20");
                app.removeStringFromPref("searchFormFilter20");
                SharedData.language = selectedJO.getString("id");
                // The restart applies the new language everywhere, and finish closes this
                // instance.
                Utilities.restartApp(this);
                finish();
            }

        } catch (JSONException e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android 13 and later require an export flag when registering a receiver at runtime; this
        // passes RECEIVER_EXPORTED. Registration here is paired with the unregister in onPause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(myReceiver, new IntentFilter("FIREBASE_PN"),
                    Context.RECEIVER_EXPORTED);
        } else
            this.registerReceiver(myReceiver, new IntentFilter("FIREBASE_PN"));

        // The stored code "kg" is mapped to "ky" before it reaches Lingver; other codes are passed
        // unchanged. For example, "kg" becomes "ky" and "ru" stays "ru".
        String appLanguage = SharedData.language.equals("kg") ? "ky" : SharedData.language;
        Lingver.getInstance().setLocale(this, appLanguage);
        if (app != null) {
            // Restores the last saved count; for a logged-out user the empty string hides the
            // badge instead.
            int badge = app.getIntFromPref("badgeCount");
            String val = SharedData.isLoggedIn ? String.valueOf(badge) : "";
            updateBadge(val);
        }
    }

    /**
     * Receives badge count updates sent with the "FIREBASE_PN" broadcast.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields 0, which updateBadge treats as no badge.
            int intValue = intent.getIntExtra("badgeCount", 0);
            String val = String.valueOf(intValue);
            updateBadge(val);
        }
    };

    /**
     * Clears every notification this app has posted, on API 23 and above, when the badge is
     * cleared.
     */
    private void resetBadgeCounterOfPushMessages() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 23 && notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Shows the unread count on both the drawer's chats item and the bottom bar badge. "0" is
     * normalized to the empty string, so "3" shows 3 while "0" or "" hides both badges and clears
     * posted notifications.
     */
    public void updateBadge(String val) {
        if (val.equals("0"))
            val = "";

        // Both values exist only after initDrawer has run, so calls made earlier update only the
        // bottom bar badge.
        if (app.notificationsItem != null && app.drawer != null) {
            // A valid badge gets the badge circle color; anything else gets a transparent
            // background, so an empty badge shows nothing.
            int bgColor = Utilities.isValidBadge(val) ? R.color.badgeCircle : R.color.transparent;
            app.notificationsItem.withBadge(val);
            BadgeStyle bs = new BadgeStyle().withTextColor(Color.WHITE).withColorRes(bgColor);
            app.notificationsItem.withBadgeStyle(bs);
            // updateItem redraws the changed row in place.
            app.drawer.updateItem(app.notificationsItem);

            if (val.isEmpty())
                resetBadgeCounterOfPushMessages();
        }

        // Set in setContent, so screens without the tabbed layout skip this part.
        if (app.badgeCount_txt != null) {
            if (val.isEmpty())
                app.badgeCount_txt.setVisibility(View.GONE);
            else {
                app.badgeCount_txt.setVisibility(View.VISIBLE);
                app.badgeCount_txt.setText(val);
            }
        }
    }

    /**
     * Fills the drawer header and the profile item from the login state. When logged in, it shows
     * the user's name, the first phone (or the email when there are no phones) and the stored
     * avatar bitmap or the default icon. When logged out, it shows the login label with the
     * default avatar. Requires initDrawer to have run, because it uses app.drawer, app.profile and
     * app.headerResult.
     */
    public void updateLoginMenuItem() {
        String menuTitle = getResources().getString(R.string.login_registration);
        int avatar = R.drawable.account_avatar_ic;
        String headerTitle = "";
        String headerMessage = "";
        if (SharedData.isLoggedIn) {
            menuTitle = getResources().getString(R.string.personal_cabinet);
            try {
                JSONObject jo = app.getUserObject();
                if (jo != null) {
                    headerTitle = jo.getString("name");
                    JSONArray ja_phones = jo.getJSONArray("phones");
                    // For example, phones ["+996..."] shows that number, while an empty phones
                    // array falls back to the "email" field.
                    if (ja_phones.length() > 0)
                        headerMessage = ja_phones.getString(0);
                    else
                        headerMessage = jo.getString("email");
                }
            } catch (JSONException e) {
            }

            Bitmap bitmap = app.getProfileImage();
            // Without a stored profile bitmap, the default avatar resource is used.
            if (bitmap != null)
                app.profile.withIcon(bitmap);
            else
                app.profile.withIcon(avatar);
        } else {
            headerTitle = getResources().getString(R.string.login_registration);
            app.profile.withIcon(avatar);
        }
        app.profile.withName(headerTitle);
        app.profile.withEmail(headerMessage);
        app.profileItem.withName(menuTitle);
        app.drawer.updateItem(app.profileItem);
        app.headerResult.updateProfile(app.profile);

        // The two sales items are removed and then added again only when allowed, so repeated
        // calls never duplicate them.
        app.drawer.removeItem(23);
        app.drawer.removeItem(24);
        if (app.isUserAllowedCommonDeals()) {
            // Position 10 is passed to the drawer library, with the closed sales item right after
            // it at 11.
            app.drawer.addItemAtPosition(app.commonSaleItem, 10);
            app.drawer.addItemAtPosition(app.closedSaleItem, 11);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale after a configuration change, with the same "kg" to "ky" mapping as
        // in onResume.
        String appLanguage = SharedData.language.equals("kg") ? "ky" : SharedData.language;
        Lingver.getInstance().setLocale(this, appLanguage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so badge broadcasts are
        // not received while the activity is in the background.
        unregisterReceiver(myReceiver);
    }

    private Emitter.Listener onConnect = args -> runOnUiThread(() -> {
    });

    private Emitter.Listener onDisconnect = args -> runOnUiThread(() -> {
    });

    private Emitter.Listener onConnectError = args -> runOnUiThread(() -> {

    });

    /**
     * Handles the "private message" socket event. The payload's first argument is a JSON object,
     * and the badge is updated only when it carries a non-null messagesCount and its "to" field
     * equals the current user id. The count is saved to "badgeCount" so onResume can restore it.
     * runOnUiThread is needed because socket callbacks arrive off the main thread.
     */
    private Emitter.Listener onNewMessage = args -> runOnUiThread(() -> {
        JSONObject data = (JSONObject) args[0];

        try {
            String userId = app.getUserId_2();
            if (data.has("messagesCount") && !data.isNull("messagesCount") && userId.equals(data.getString("to"))) {
                int messagesCount = data.getInt("messagesCount");
                app.saveIntToPref("badgeCount", messagesCount);
                String val = String.valueOf(messagesCount);
                updateBadge(val);
            }

        } catch (JSONException e) {
            e.printStackTrace(); // Обработка ошибки парсинга JSON
        }
    });

    /**
     * Handles the "messages count" event, whose first argument is cast to an Integer; it is stored
     * and shown the same way as in onNewMessage.
     */
    private Emitter.Listener onMessagesCount = args -> runOnUiThread(() -> {
        int messagesCount = (Integer) args[0];
        app.saveIntToPref("badgeCount", messagesCount);
        String val = String.valueOf(messagesCount);
        updateBadge(val);
    });

    /**
     * Attaches the event handlers and connects only when the socket is not already active, so a
     * repeated call for a live socket does not register the handlers twice. For a logged-in user
     * it then asks the app object for the current badge.
     */
    @Override
    public void onSocketInit(Socket socket) {
        if (socket != null && !socket.isActive()) {

            socket.on(Socket.EVENT_CONNECT, onConnect);
            socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);

            socket.on("private message", onNewMessage);
            socket.on("messages count", onMessagesCount);
            socket.connect();

            if (SharedData.isLoggedIn)
                app.getBadge();
        }
    }

    @Override
    public void onSelfBadgeLoaded(int messagesCount) {
        String val = String.valueOf(messagesCount);
        updateBadge(val);
    }
}
